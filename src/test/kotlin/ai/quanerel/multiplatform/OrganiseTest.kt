package ai.quanerel.multiplatform

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.TagsDialogSaveAction
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.TagsDialogClearAction
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.TagsDialogAddTagAction
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.onDeleteEverything
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.syncEnabledChanged
import ai.quanerel.multiplatform.common.ui.main.vault.getFolderName
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.SecureFolder
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The vault organising jobs: browse, create, rename, move, delete, tags, search, storage, desktop sync. */
class OrganiseTest {
    init { TestServer.loginAs("alice@example.com") }

    private val model get() = LoginManager.model
    private val root get() = LoginManager.accountUser!!.rootFolderId!!
    private val t = UUID.randomUUID().toString().take(8)
    private val tmp = Files.createTempDirectory("organise").toFile()

    private fun list(id: String): List<FolderListItem> =
        CompletableFuture<SecureFolder?>().also { f -> model.listFolder(id) { f.complete(it) } }.get(15, TimeUnit.SECONDS)!!.items

    private fun item(folderId: String, name: String) = list(folderId).singleOrNull { it.name == name }

    private fun awaitItem(folderId: String, name: String, ready: (FolderListItem) -> Boolean = { it.isUploaded() }): FolderListItem {
        var found: FolderListItem? = null
        waitFor { found = item(folderId, name)?.takeIf(ready); found != null }
        return found!!
    }

    private fun upload(name: String, text: String = "text of $name", folderId: String = root): FolderListItem {
        DownloadUploadManager.uploadFile(File(tmp, name).apply { writeText(text) }, SecureFolder().apply { unique_id = folderId })
        return awaitItem(folderId, name)
    }

    private fun mkdir(name: String, parentId: String = root): FolderListItem {
        model.createFolder(parentId, name) {}
        return awaitItem(parentId, name)
    }

    /** Opens a folder as a double-click does and waits until the listing shows it. */
    private fun open(id: String, shows: (List<FolderListItem>) -> Boolean = { true }) {
        model.loadFolder(id)
        waitFor { model.currentFolder?.unique_id == id && shows(model.sortedFolderList.toList()) }
    }

    private fun rows() = model.sortedFolderList.map { it.name }

    @Test
    fun `browse lists the root's two rows, then folders, then files, and opens and leaves a folder`() {
        upload("b-$t.txt")
        val folder = mkdir("B-$t")
        open(root) { it.any { i -> i.name == "B-$t" } && it.any { i -> i.name == "b-$t.txt" } }
        assertEquals(listOf("Shared with Me", "Desktop Sync"), rows().take(2))
        val fileFlags = model.sortedFolderList.drop(2).map { it.isFile() }
        assertEquals(fileFlags.sorted(), fileFlags, "folders come before files")
        open(folder.unique_id!!)
        waitFor { model.previousFolder?.unique_id == root }
        assertEquals("Main Vault / B-$t", getFolderName(model.previousFolder!!) + " / " + getFolderName(model.currentFolder!!))
        assertEquals(emptyList(), rows(), "only the root has the two extra rows")
        // Desktop Sync has no parent id: its parent is the root as well.
        open(LoginManager.accountUser!!.syncFolderId!!)
        waitFor { model.previousFolder?.unique_id == root }
        open(model.previousFolder!!.unique_id!!) { it.size >= 4 }
        assertNull(model.previousFolder)
    }

    @Test
    fun `create folder puts the named folder in the open folder`() {
        val parent = mkdir("P-$t")
        open(parent.unique_id!!)
        // as CreateFolderDialog's Create does
        model.createFolder(model.currentFolder!!.unique_id!!, "C-$t") { model.loadFolder(model.currentFolder!!.unique_id!!) }
        waitFor { rows() == listOf("C-$t") }
    }

    @Test
    fun `rename gives a file and a folder their new names`() {
        val file = upload("r-$t.txt")
        val folder = mkdir("R-$t")
        open(root)
        model.renameFile(file.unique_id!!, "r2-$t.txt")
        model.renameFolder(folder.unique_id!!, "R2-$t")
        waitFor { rows().containsAll(listOf("r2-$t.txt", "R2-$t")) && !rows().contains("r-$t.txt") && !rows().contains("R-$t") }
    }

    @Test
    fun `move offers the other folders and the parent, and moves files and folders there`() {
        val a = mkdir("MA-$t")
        val b = mkdir("MB-$t")
        val file = upload("m-$t.txt")
        open(root) { it.any { i -> i.name == "m-$t.txt" } }
        model.selectedItem = model.sortedFolderList.first { it.name == "m-$t.txt" }
        val targets = model.getFolders().map { it.name }
        assertTrue(targets.containsAll(listOf("MA-$t", "MB-$t")))
        assertFalse(targets.any { it == "Desktop Sync" || it == "Shared with Me" || it!!.endsWith(".txt") })
        model.selectedItem = model.sortedFolderList.first { it.name == "MA-$t" }
        assertFalse("MA-$t" in model.getFolders().map { it.name }, "a folder cannot move into itself")
        // One move at a time: each move reloads the open folder, and a late reload would pull the
        // view back from the folder opened next.
        model.moveFile(file.unique_id!!, a.unique_id!!)
        waitFor { rows().none { it == "m-$t.txt" } }
        model.moveFolder(b.unique_id!!, a.unique_id!!)
        waitFor { list(a.unique_id!!).map { it.name }.toSet() == setOf("m-$t.txt", "MB-$t") }
        waitFor { rows().none { it == "MB-$t" } }
        open(a.unique_id!!) { it.size == 2 }
        waitFor { model.previousFolder != null }
        model.selectedItem = model.sortedFolderList.first { it.name == "m-$t.txt" }
        val up = model.getFolders().single { it.unique_id == root }
        assertEquals(setOf("MB-$t", "Main Vault"), model.getFolders().map { it.name }.toSet())
        model.moveFile(file.unique_id!!, up.unique_id!!)
        waitFor { rows() == listOf("MB-$t") }
        assertTrue(item(root, "m-$t.txt") != null)
    }

    @Test
    fun `delete removes a file and a folder, and Delete Everything empties the Main Vault and Desktop Sync`() {
        val folder = mkdir("D-$t")
        val file = upload("d-$t.txt")
        open(root)
        model.deleteFile(file.unique_id!!)
        model.deleteFolder(folder.unique_id!!)
        waitFor { rows().none { it == "D-$t" || it == "d-$t.txt" } && list(root).none { it.name!!.endsWith(t) } }

        upload("e-$t.txt")
        val sync = LoginManager.accountUser!!.syncFolderId!!
        upload("s-$t.txt", folderId = sync)
        mkdir("E-$t").also { open(it.unique_id!!); upload("e2-$t.txt", folderId = it.unique_id!!) }
        waitFor { rows() == listOf("e2-$t.txt") } // the reload after the upload has landed
        onDeleteEverything()
        waitFor { list(root).isEmpty() && list(sync).isEmpty() }
        // The view ends on the Main Vault root, not on the deleted folder that was open.
        waitFor { model.currentFolder?.unique_id == root && rows() == listOf("Shared with Me", "Desktop Sync") }
    }

    @Test
    fun `tags are added, applied, shown again and cleared`() {
        val file = upload("tag-$t.txt")
        open(root) { it.any { i -> i.name == file.name } }
        model.selectedItem = model.sortedFolderList.first { it.name == file.name }
        model.workingTags.clear()
        model.showTagsDialog = true
        val (name, error) = mutableStateOf("") to mutableStateOf("")
        TagsDialogAddTagAction(error, name)()                     // New Tag with an empty name
        assertEquals("Please enter a tag", error.value)
        listOf("alpha", "two words").forEach { name.value = it; TagsDialogAddTagAction(error, name)() }
        assertEquals("", error.value)
        assertEquals(listOf("alpha", "two words"), model.workingTags)
        TagsDialogSaveAction()()                                // Apply
        assertFalse(model.showTagsDialog)
        // Reopening reads the selected item's tags, which the reload after Apply brings.
        waitFor { model.selectedItem?.tags == "alpha,two words" }
        TagsDialogClearAction()()                                // Clear
        assertEquals(emptyList(), model.workingTags)
        TagsDialogSaveAction()()
        waitFor { model.selectedItem?.let { it.unique_id == file.unique_id && it.tags == null } == true }
    }

    @Test
    fun `search lists files by name or tag, and clearing it goes back to the folder`() {
        val byName = upload("find-$t.txt")
        val byTag = upload("other-$t.txt")
        model.setFileTags(byTag.unique_id!!, "k$t")
        awaitItem(root, byTag.name!!) { it.tags == "k$t" }
        open(root)
        // as the search row does on Enter
        val search = { q: String ->
            model.searchMode = true
            model.searchFiles(q) { it?.let { r -> model.sortedFolderList.clear(); model.sortedFolderList.addAll(r.files) } }
        }
        search("find-$t")
        waitFor { rows() == listOf(byName.name) }
        search("k$t")
        waitFor { rows() == listOf(byTag.name) }
        val shown = model.currentFolder
        model.loadFolder(root) // a reload behind the results, as when an upload ends
        waitFor { model.currentFolder !== shown }
        assertEquals(listOf(byTag.name), rows())
        // the clear icon
        model.searchMode = false
        model.refresh()
        waitFor { rows().take(2) == listOf("Shared with Me", "Desktop Sync") && rows().containsAll(listOf(byName.name, byTag.name)) }
    }

    @Test
    fun `storage follows an upload and a delete, and Get More Storage sends a request`() {
        waitFor { model.maxStorageBytes > 0 }
        val before = model.storageBytesUsed
        val file = upload("s-$t.bin", "y".repeat(7000))
        waitFor { model.storageBytesUsed >= before + 7000 }
        model.deleteFile(file.unique_id!!)
        waitFor { model.storageBytesUsed == before }
        val requests = TestServer.server.storageRequests.size
        model.requestAdditionalStorage()
        waitFor { TestServer.server.storageRequests.size == requests + 1 }
    }

    private fun sync(on: Boolean, dir: File) {
        Config.syncDir = dir.path
        syncEnabledChanged(on, mutableStateOf(!on))
        Thread.sleep(500) // the watcher starts and stops on its own coroutine
    }

    private fun syncNames(syncId: String) = list(syncId).mapNotNull { it.name }.filter { t in it }.sorted()

    @Test
    fun `desktop sync uploads present, new and changed files once each, and nothing when off`() {
        val syncId = LoginManager.accountUser!!.syncFolderId!!
        val dir = Files.createTempDirectory("sync").toFile()
        File(dir, "a-$t.txt").writeText("before")
        try {
            sync(true, dir)
            awaitItem(syncId, "a-$t.txt")
            (1..3).forEach { File(dir, "n$it-$t.txt").writeText("new $it") } // each a Created and a Modified event
            (1..3).forEach { awaitItem(syncId, "n$it-$t.txt") }
            File(dir, "a-$t.txt").writeText("after")
            awaitItem(syncId, "a-$t.txt") { it.latestVersion == 1 && it.isUploaded() }
            Thread.sleep(1500)
            assertEquals(listOf("a-$t.txt", "n1-$t.txt", "n2-$t.txt", "n3-$t.txt"), syncNames(syncId))
            assertEquals(listOf(1, 0, 0, 0), list(syncId).filter { t in it.name!! }.sortedBy { it.name }.map { it.latestVersion })
            LoginManager.doLogout()
            File(dir, "out-$t.txt").apply { writeText("out"); Thread.sleep(500); delete() } // an event with no account
            TestServer.loginAs("alice@example.com")
            Thread.sleep(1000) // the folder checks of the login are over
            File(dir, "back-$t.txt").writeText("back") // the watcher still uploads after a new login
            awaitItem(syncId, "back-$t.txt")
            sync(false, dir)
            File(dir, "off-$t.txt").writeText("off")
            model.loadAccount(false) // an account load checks the sync folder only while sync is on
            Thread.sleep(1500)
            assertNull(item(syncId, "off-$t.txt"))
        } finally {
            sync(false, dir)
        }
    }

    @Test
    fun `sync compares checksums and skips names starting with a tilde and subfolders`() {
        val syncId = LoginManager.accountUser!!.syncFolderId!!
        val dir = Files.createTempDirectory("sync").toFile()
        val same = File(dir, "same-$t.txt").apply { writeText("same") }
        val changed = File(dir, "changed-$t.txt").apply { writeText("one") }
        try {
            sync(true, dir)
            awaitItem(syncId, same.name)
            awaitItem(syncId, changed.name)
            sync(false, dir)
            changed.writeText("two")
            File(dir, "~lock-$t.txt").writeText("lock")
            sync(true, dir) // switching on uploads what differs by checksum
            awaitItem(syncId, changed.name) { it.latestVersion == 1 && it.isUploaded() }
            same.setLastModified(System.currentTimeMillis() - 60_000) // a Modified event, same content
            File(dir, "~tmp-$t.txt").writeText("tmp")
            File(dir, "sub").mkdir()
            File(dir, "sub/inner-$t.txt").writeText("inner")
            Thread.sleep(2000)
            assertEquals(listOf(changed.name, same.name), syncNames(syncId))
            assertEquals(0, item(syncId, same.name)!!.latestVersion)
        } finally {
            sync(false, dir)
        }
    }
}
