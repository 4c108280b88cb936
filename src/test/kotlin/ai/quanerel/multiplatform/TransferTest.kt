package ai.quanerel.multiplatform

import ai.quanerel.multiplatform.common.api.PVApiClient
import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.fileoperations.OperationState
import ai.quanerel.multiplatform.common.fileoperations.ProgressState
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.vault.ClearDownloadJobs
import ai.quanerel.multiplatform.common.ui.main.vault.ClearGlobalError
import ai.quanerel.multiplatform.common.ui.main.vault.cancelOrClearJob
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.SecureFileDownloadPackage
import ai.quanerel.server.ktor.response.json.SecureFileVersion
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.RandomAccessFile
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Upload, download, the activity panel, resume and versions, through the program's own transfer code. */
@OptIn(DelicateCoroutinesApi::class)
class TransferTest {
    companion object {
        /** Every state the transfer jobs emit, copied when emitted (the panel's entries change in place). */
        val emitted = CopyOnWriteArrayList<ProgressState>()

        init {
            TestServer
            GlobalScope.launch(Dispatchers.Unconfined) {
                DownloadUploadManager.uploadDownloadFlow().collect { emitted += it.copy() }
            }
        }
    }

    private val model get() = LoginManager.model
    private val tmp = Files.createTempDirectory("transfer").toFile()

    private fun unique() = "t" + System.nanoTime()

    private fun file(name: String, bytes: ByteArray, dir: File = tmp) =
        File(dir, name).apply { parentFile.mkdirs(); writeBytes(bytes) }

    private fun <T> await(start: ((T) -> Unit) -> Unit): T =
        CompletableFuture<T>().also { f -> start { f.complete(it) } }.get(15, TimeUnit.SECONDS)

    private fun listing(folderId: String): List<FolderListItem> = await { DownloadUploadManager.loadFolder(folderId, it) }

    private fun awaitItem(folderId: String, name: String, ready: (FolderListItem) -> Boolean = { it.isUploaded() }): FolderListItem {
        var found: FolderListItem? = null
        waitFor(60_000) { found = listing(folderId).firstOrNull { it.name == name && ready(it) }; found != null }
        return found!!
    }

    private fun upload(file: File): FolderListItem {
        DownloadUploadManager.uploadFile(file, model.currentFolder!!)
        return awaitItem(model.currentFolder!!.unique_id!!, file.name)
    }

    /** Runs a download (DetailPanel's Download by default) and returns its states up to the last one. */
    private fun download(item: FolderListItem, start: () -> Unit = { DownloadUploadManager.startDownload(item) }): List<ProgressState> {
        val mark = emitted.size
        start()
        waitFor(60_000) { emitted.drop(mark).any { it.jobId == item.unique_id && it.state != OperationState.running } }
        return emitted.drop(mark).filter { it.jobId == item.unique_id }
    }

    private fun completed(name: String) = model.activityList.any { it.fileName == name && it.state == OperationState.completed }

    @Test
    fun `upload files and a folder, then download them back`() {
        TestServer.loginAs("alice@example.com")
        val parent = model.currentFolder!!
        val n = unique()
        val a = file("$n.bin", Random.nextBytes(100_000))
        val empty = file("$n-empty.txt", ByteArray(0))
        val dir = File(tmp, "$n-dir")
        val b = file("b.txt", "bee".toByteArray(), dir)
        val c = file("c.txt", Random.nextBytes(5000), File(dir, "sub"))
        // What UploadDialog does with each picked entry
        listOf(a, empty, dir).forEach {
            if (it.isDirectory) DownloadUploadManager.uploadFolder(it, parent) else DownloadUploadManager.uploadFile(it, parent)
        }

        val item = awaitItem(parent.unique_id!!, a.name)
        assertEquals(100_000, item.currentSizeBytes)
        waitFor { completed(a.name) }
        val folder = awaitItem(parent.unique_id!!, dir.name)
        val bItem = awaitItem(folder.unique_id!!, b.name)
        val cItem = awaitItem(awaitItem(folder.unique_id!!, "sub").unique_id!!, c.name)
        assertTrue(listing(parent.unique_id!!).none { it.name == empty.name })

        val downloaded = { File(System.getProperty("java.io.tmpdir")).list { _, name -> name.startsWith("files") && name.endsWith("index") }!!.toSet() }
        val before = downloaded()
        val stdout = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        val states = try { download(item) } finally { System.setOut(stdout) }
        assertEquals(listOf("downloading", "decrypting", "completed"), states.map { it.progress.substringBefore(' ') }.distinct())
        // The file key is not printed, and the downloaded ciphertext is not left in the temp folder
        val fileKey = await<String> { done -> model.getDownloadPackageForFile(item) { done(it!!.fileInfo.encryptedKey) } }
        assertFalse(KeyManager.decryptAesKey(fileKey) in printed.toString())
        waitFor { (downloaded() - before).isEmpty() }
        val first = states.last().file!!
        assertContentEquals(a.readBytes(), first.readBytes())
        val second = download(item).last().file!!
        assertNotEquals(first.name, second.name)
        assertContentEquals(a.readBytes(), second.readBytes())

        DownloadUploadManager.startDownload(folder)
        waitFor { listOf(bItem, cItem).all { i -> emitted.any { it.jobId == i.unique_id && it.state == OperationState.completed } } }
        assertContentEquals(b.readBytes(), File(TestServer.downloadDir, "${dir.name}/b.txt").readBytes())
        assertContentEquals(c.readBytes(), File(TestServer.downloadDir, "${dir.name}/sub/c.txt").readBytes())
    }

    @Test
    fun `cancel a two-chunk upload, then resume it from the chunks the server holds`() {
        TestServer.loginAs("alice@example.com")
        val parent = model.currentFolder!!
        val n = unique()
        val whole = Random.nextBytes(16_000_010)
        val f = file("$n.bin", whole)
        DownloadUploadManager.uploadFile(f, parent)
        var running: ProgressState? = null
        waitFor { running = model.activityList.firstOrNull { it.fileName == f.name }; running?.let { DownloadUploadManager.runningJobs[it.jobId] } != null }
        val versionId = running!!.jobId
        val job = DownloadUploadManager.runningJobs[versionId]!!
        runBlocking { cancelOrClearJob(running!!) } // the activity panel's Cancel
        var cause: Throwable? = null
        job.invokeOnCompletion { cause = it }
        assertIs<CancellationException>(cause) // ended by the cancel, not by reading a closed stream
        waitFor { model.getProgressStateForJob(versionId)?.state == OperationState.canceled }
        assertTrue(emitted.none { it.jobId == versionId && it.state == OperationState.completed })
        // Left "(upload incomplete)": unfinished on the server, no running job here; 16,000,010 bytes are 2 chunks
        var item = awaitItem(parent.unique_id!!, f.name) { it.isUploading() && !model.isUploading(it.latestVersionId!!) }
        assertEquals(2, item.numchunks)
        // The open folder's listing shows it at once, with Resume
        waitFor { model.sortedFolderList.any { it.name == f.name && it.isUploading() && !model.isUploading(it.latestVersionId!!) } }

        // Resume with the first chunk only, so the server holds exactly one chunk
        val part = file("$n-part.bin", whole.copyOf(16_000_000))
        DownloadUploadManager.resumeFile(item, part)
        waitFor(60_000) { completed(part.name) }
        item = awaitItem(parent.unique_id!!, f.name) { it.chunksReceived == 1 }
        assertFalse(item.isUploaded())
        // Resume with a file whose first chunk differs: only the chunks the server lacks may be sent
        val rest = file("$n-rest.bin", whole.copyOf().also { it.fill(0, 0, 16_000_000) })
        DownloadUploadManager.resumeFile(item, rest)
        item = awaitItem(parent.unique_id!!, f.name)
        assertEquals(16_000_010, item.currentSizeBytes)

        // Each stored chunk is a 12-byte IV, the ciphertext and a 16-byte tag
        val fileInfo = await<SecureFileDownloadPackage> { done -> model.getDownloadPackageForFile(item) { done(it!!.fileInfo) } }
        assertEquals(16_000_010 + 2 * 28, URL(fileInfo.url).readBytes().size)
        assertContentEquals(whole, download(item).last().file!!.readBytes())

        // An unfinished upload of 10 bytes resumed with the two-chunk file: the server refuses the
        // second chunk, and the upload ends in an error, not completed.
        PVApiClient.client.initUpload(parent.unique_id, "$n-short.bin", fileInfo.encryptedKey, null, 1, 10, null).execute()
        val short = awaitItem(parent.unique_id!!, "$n-short.bin") { it.isUploading() }
        DownloadUploadManager.resumeFile(short, f)
        waitFor(60_000) { emitted.any { it.jobId == short.latestVersionId && it.state != OperationState.running } }
        assertEquals(OperationState.error, emitted.last { it.jobId == short.latestVersionId }.state)
    }

    @Test
    fun `an upload over the storage maximum shows the server's error, and the panel's Clear and Clear All`() {
        TestServer.loginAs("carol@example.com")
        val parent = model.currentFolder!!
        val one = upload(file(unique() + ".txt", Random.nextBytes(1000)))
        val two = upload(file(unique() + ".txt", Random.nextBytes(1000)))
        waitFor { completed(one.name!!) && completed(two.name!!) }

        val big = File(tmp, unique() + ".bin")
        RandomAccessFile(big, "rw").use { it.setLength(TestServer.server.account("carol@example.com").maxStorageBytes + 1) }
        DownloadUploadManager.uploadFile(big, parent)
        waitFor { model.globalError != null }
        assertEquals("Storage limit exceeded", model.globalError)
        assertTrue(listing(parent.unique_id!!).none { it.name == big.name })
        ClearGlobalError()
        assertNull(model.globalError)

        runBlocking { cancelOrClearJob(model.activityList.first { it.fileName == one.name }) }
        assertTrue(model.activityList.none { it.fileName == one.name })
        assertTrue(model.activityList.any { it.fileName == two.name })
        ClearDownloadJobs()
        assertTrue(model.activityList.isEmpty())
    }

    @Test
    fun `a download or an upload with the wrong private key ends in an error state`() {
        TestServer.loginAs("alice@example.com")
        val item = upload(file(unique() + ".txt", Random.nextBytes(2000)))
        KeyManager.storePrivateKey(TestServer.server.privateKeyPem("carol@example.com"))
        try {
            assertEquals(OperationState.error, download(item).last().state)
            assertFalse(File(TestServer.downloadDir, item.name!!).exists())
            val f = file(unique() + ".txt", Random.nextBytes(2000))
            DownloadUploadManager.uploadFile(f, model.currentFolder!!)
            waitFor { emitted.any { it.fileName == f.name && it.state == OperationState.error } }
        } finally {
            KeyManager.storePrivateKey(TestServer.server.privateKeyPem("alice@example.com"))
        }
    }

    @Test
    fun `add a new version under the same key, list the versions and download each`() {
        TestServer.loginAs("alice@example.com")
        val parent = model.currentFolder!!
        val v1 = Random.nextBytes(3000)
        val v2 = Random.nextBytes(4000)
        val f = file(unique() + ".bin", v1)
        var item = upload(f)
        // Add New Version: the version picker uploads the picked file as the next version of the selected item
        DownloadUploadManager.uploadFile(file(f.name, v2, File(tmp, "v2")), parent, item)
        item = awaitItem(parent.unique_id!!, f.name) { it.latestVersion == 1 && it.isUploaded() }
        assertEquals(4000, item.currentSizeBytes)

        // What View Versions lists, and the key of each version
        val versions = await<List<SecureFileVersion>> { done -> model.getFileVersions(item.unique_id!!) { done(it!!.versions) } }
        assertEquals(listOf(0, 1), versions.map { it.version })
        assertTrue(versions.all { it.created_time > 0 })
        val keys = (0..1).map { v -> await<String> { done -> model.getDownloadPackageForFile(item, v) { done(it!!.fileInfo.encryptedKey) } } }
        assertEquals(keys[0], keys[1])

        // The dialog's download icon, then DetailPanel's Download
        assertContentEquals(v1, download(item) { DownloadUploadManager.downloadFile(item, version = 0) }.last().file!!.readBytes())
        assertContentEquals(v2, download(item).last().file!!.readBytes())
    }
}
