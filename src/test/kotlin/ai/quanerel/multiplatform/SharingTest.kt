package ai.quanerel.multiplatform

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.ShareType
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ShareAccountRowSelectionHandler
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ShareEmailDialogSearchAction
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ShareRowUnshareHandler
import ai.quanerel.server.ktor.response.json.AccountExternal
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.FolderListItemType
import ai.quanerel.server.ktor.response.json.SecureFolder
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SharingTest {
    init { TestServer }
    private val server get() = TestServer.server
    private val model get() = LoginManager.model
    private val carol get() = server.account("carol@example.com")
    private val rowScope = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RowScope::class.java)) { _, _, _ -> null } as RowScope

    private fun <T> await(call: ((T) -> Unit) -> Unit): T =
        CompletableFuture<T>().also { f -> call { f.complete(it) } }.get(15, TimeUnit.SECONDS)

    private fun items(folderId: String) = await<List<FolderListItem>> { DownloadUploadManager.loadFolder(folderId, it) }

    private fun sharedWith(type: ShareType, id: String) =
        await { cb -> model.getShares(type, id, cb) }!!.accounts.map { it.accountUserId }

    /** The email dialog's Share button as the program runs it; returns the error text. */
    private fun search(address: String): String {
        val error = mutableStateOf("x")
        model.showSelectShareUserDialog = false
        model.showNoUsersForShareDialog = false
        ShareEmailDialogSearchAction(error, mutableStateOf(address), rowScope)()
        waitFor { error.value.isNotEmpty() || model.showSelectShareUserDialog || model.showNoUsersForShareDialog }
        return error.value
    }

    /** The account the picker offers for the address (the one account it has besides the sharer's own). */
    private fun pick(email: String): AccountExternal {
        assertEquals("", search(email))
        return model.accountsToShareSelection.single()
    }

    /** Uploads a new file of random bytes into the folder and waits until it is stored. */
    private fun upload(folder: SecureFolder): Pair<FolderListItem, ByteArray> {
        val bytes = Random.nextBytes(40_000)
        val file = File.createTempFile("share-", ".bin").apply { writeBytes(bytes); deleteOnExit() }
        DownloadUploadManager.uploadFile(file, folder)
        lateinit var item: FolderListItem
        waitFor { items(folder.unique_id!!).firstOrNull { it.name == file.name && it.isUploaded() }?.also { item = it } != null }
        return item to bytes
    }

    private fun newFolder(name: String) =
        await<SecureFolder?> { model.createFolder(model.currentFolder!!.unique_id!!, name + System.nanoTime(), it) }!!

    /** As the recipient: the item of that name in the folder, downloaded, has the same bytes. */
    private fun assertDownloads(folderId: String, name: String, bytes: ByteArray) {
        val item = items(folderId).single { it.name == name }
        assertEquals(FolderListItemType.sharedFile, item.type)
        DownloadUploadManager.downloadFile(item)
        val out = File(TestServer.downloadDir, name)
        waitFor { out.exists() && out.readBytes().contentEquals(bytes) }
    }

    private fun shareFile(item: FolderListItem, to: AccountExternal) {
        model.selectedItem = item
        model.shareFile(item, to)
        waitFor { to.accountUserId in sharedWith(ShareType.file, item.unique_id!!) }
    }

    private fun shareFolder(folder: SecureFolder, to: AccountExternal, fileIds: List<String>) {
        val item = FolderListItem(folder.unique_id!!, FolderListItemType.folder, folder.name!!)
        model.showSelectShareUserDialog = true
        model.shareFolder(item.unique_id!!, to.accountUserId!!, ShareAccountRowSelectionHandler(item, to))
        waitFor { !model.showSelectShareUserDialog }
        fileIds.forEach { id -> waitFor { to.accountUserId in sharedWith(ShareType.file, id) } }
    }

    @Test
    fun `share a file by email, the recipient downloads the same bytes from Shared with Me`() {
        TestServer.loginAs("alice@example.com")
        val (item, bytes) = upload(model.currentFolder!!)
        val to = pick("carol@example.com")
        assertTrue(model.showSelectShareUserDialog)
        shareFile(item, to)
        waitFor { !model.showSelectShareUserDialog }

        TestServer.loginAs("carol@example.com")
        assertDownloads(carol.sharedFolderId, item.name!!, bytes)
    }

    @Test
    fun `share a folder, the recipient sees it and downloads its files`() {
        TestServer.loginAs("alice@example.com")
        val folder = newFolder("Team")
        val (item, bytes) = upload(folder)
        shareFolder(folder, pick("carol@example.com"), listOf(item.unique_id!!))

        TestServer.loginAs("carol@example.com")
        val view = items(carol.sharedFolderId).single { it.name == folder.name }
        assertEquals(FolderListItemType.sharedFolder, view.type)
        assertDownloads(view.unique_id!!, item.name!!, bytes)
    }

    @Test
    fun `a file uploaded into a shared folder is shared with the folder's accounts`() {
        TestServer.loginAs("alice@example.com")
        val folder = newFolder("Later")
        shareFolder(folder, pick("carol@example.com"), emptyList())
        val (item, bytes) = upload(folder)
        waitFor { carol.accountUserId in sharedWith(ShareType.file, item.unique_id!!) }

        TestServer.loginAs("carol@example.com")
        val view = items(carol.sharedFolderId).single { it.name == folder.name }
        assertDownloads(view.unique_id!!, item.name!!, bytes)
    }

    @Test
    fun `no users found, bad addresses, a failed search, and the invite`() {
        TestServer.loginAs("alice@example.com")
        assertEquals("Please enter an email address", search(""))
        assertEquals("Please enter an email address", search("not an address"))
        TestServer.restart { assertEquals("Sorry there was an error, please try again.", search("carol@example.com")) }
        TestServer.loginAs("alice@example.com")
        val address = "nobody${System.nanoTime()}@example.com"
        assertEquals("", search(address))
        assertTrue(model.showNoUsersForShareDialog)
        assertEquals(address, model.inviteUserEmail)
        model.inviteUser(model.inviteUserEmail!!)
        waitFor { server.invites.any { it.email == address && it.fromEmail == "alice@example.com" } }
    }

    @Test
    fun `view shares lists the accounts, Remove Share takes one out and the list follows`() {
        TestServer.loginAs("alice@example.com")
        val (item, _) = upload(model.currentFolder!!)
        val toCarol = pick("carol@example.com")
        val toBusiness = pick("alice@example.com")
        shareFile(item, toCarol)
        shareFile(item, toBusiness)

        val shown = mutableStateListOf<AccountExternal>()
        shown.addAll(await { cb -> model.getShares(ShareType.file, item.unique_id!!, cb) }!!.accounts)
        assertEquals(setOf(toCarol.accountUserId, toBusiness.accountUserId), shown.map { it.accountUserId }.toSet())
        val row = shown.single { it.accountUserId == toCarol.accountUserId }
        model.unShare(ShareType.file, item.unique_id!!, row.accountUserId, ShareRowUnshareHandler(shown, row))
        waitFor { shown.size == 1 }
        assertEquals(listOf(toBusiness.accountUserId), shown.map { it.accountUserId })
        assertEquals(listOf(toBusiness.accountUserId), sharedWith(ShareType.file, item.unique_id!!))
    }

    @Test
    fun `the re-wrapped key opens only with the recipient's key`() {
        TestServer.loginAs("alice@example.com")
        val (item, _) = upload(model.currentFolder!!)
        val aesKey = KeyManager.decryptAesKey(await { cb -> model.getDownloadPackageForFile(item, callback = cb) }!!.fileInfo.encryptedKey)
        shareFile(item, pick("carol@example.com"))

        TestServer.loginAs("carol@example.com")
        val wrapped = await { cb -> model.getDownloadPackageForFile(item, callback = cb) }!!.fileInfo.encryptedKey
        assertEquals(aesKey, KeyManager.decryptAesKey(wrapped))
        KeyManager.storePrivateKey(server.privateKeyPem("alice@example.com"))
        assertFailsWith<Exception> { KeyManager.decryptAesKey(wrapped) }
    }

    @Test
    fun `unshare removes the recipient's access to a file and a folder`() {
        TestServer.loginAs("alice@example.com")
        val folder = newFolder("Gone")
        val (item, _) = upload(folder)
        val to = pick("carol@example.com")
        shareFolder(folder, to, listOf(item.unique_id!!))
        assertEquals(true, await { cb -> model.unShare(ShareType.file, item.unique_id!!, to.accountUserId, cb) })
        assertEquals(true, await { cb -> model.unShare(ShareType.folder, folder.unique_id!!, to.accountUserId, cb) })
        assertEquals(emptyList(), sharedWith(ShareType.folder, folder.unique_id!!))

        TestServer.loginAs("carol@example.com")
        assertTrue(items(carol.sharedFolderId).none { it.name == folder.name })
        assertNull(await { cb -> model.getDownloadPackageForFile(item, callback = cb) })
    }
}
