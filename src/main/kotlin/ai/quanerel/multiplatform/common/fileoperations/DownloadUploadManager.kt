/*
 * Starts encrypted file uploads and downloads as background coroutines and publishes their
 * progress on a shared flow. A new upload gets a fresh 256-bit AES key, which is wrapped with the
 * account user's public key. It is then registered through the API client, whose reply goes to
 * FileVersionCallback; handleFileUpload later launches the chunked upload job. Downloads pass
 * through startDownload, which fetches a download package per file or walks a folder tree through
 * loadFolder callbacks, creating local directories as it goes. Every launched job is stored in
 * runningJobs under its version or item id, so cancelJob can find it, cancel it and emit a
 * canceled state.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.multiplatform.common.api.PVApiClient
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.FolderListItemType
import ai.quanerel.server.ktor.response.json.SecureFileVersion
import ai.quanerel.server.ktor.response.json.SecureFolder

import java.io.File
import java.security.Security
import java.util.Base64

import javax.crypto.KeyGenerator

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

import org.bouncycastle.jce.provider.BouncyCastleProvider

object DownloadUploadManager {

    /**
     * Runs once, on first access of the object, so the provider is registered before any key or
     * cipher work here.
     */
    init {
        // Register the Bouncy Castle security provider
        Security.addProvider(BouncyCastleProvider())
    }

    /**
     * Upload jobs are keyed by the secure file version's unique_id and download jobs by the item's
     * unique_id; cancelJob looks jobs up by these same keys.
     */
    var runningJobs = mutableMapOf<String, Job>()
    /**
     * initFileUpload divides the file length by chunkSize - 28, so each chunk holds 16,000,000
     * bytes of file data; a 40,000,000-byte file gives ceil(2.5) = 3 chunks.
     */
    val chunkSize = 16000028

    /**
     * When the 1000 extra slots are full, emit suspends until collectors catch up instead of
     * dropping progress updates.
     */
    internal val _uploadDownloadFlow = MutableSharedFlow<ProgressState>(
        extraBufferCapacity = 1000,
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    /**
     * Hands out the mutable flow itself, so callers can emit to it as well as collect from it.
     */
    fun uploadDownloadFlow(): MutableSharedFlow<ProgressState> = _uploadDownloadFlow


    fun startDownload(selectedItem: FolderListItem) {
        // A null type throws here; shared items take the same path as owned ones, and any other
        // type is ignored.
        when (selectedItem.type!!) {
            FolderListItemType.file -> {
                downloadFile(selectedItem)
            }

            FolderListItemType.folder -> {
                downloadFolder(selectedItem)
            }

            FolderListItemType.sharedFile -> {
                downloadFile(selectedItem)
            }

            FolderListItemType.sharedFolder -> {
                downloadFolder(selectedItem)
            }

            else -> {
                // Nothing to do here
            }
        }
    }


    /**
     * Walks oldArray's indices; at the first differing byte it returns whether the new byte is
     * smaller, compared as unsigned (0x7F against 0x80 gives true, where signed bytes would give
     * false). If no byte differs, forEachIndexed finishes with Unit and the result is true. A
     * newArray shorter than oldArray throws on indexing.
     */
    fun compareArrays(oldArray: ByteArray, newArray: ByteArray): Boolean = oldArray.forEachIndexed { index, byte ->
        if (newArray[index] != byte) {
            // workaround to handle unsigned values from bytes
            return (newArray[index].toInt() and 0xff) < (byte.toInt() and 0xff)
        }
    } == Unit


    fun uploadFolder(dir: File, currentFolder: SecureFolder) {
        println("===== FOLDER ${dir.absolutePath}")
        println("@@@@@@ create dir ${dir.name} parent=${currentFolder.name}")

        // The server creates the folder under currentFolder, and the callback built for dir
        // receives the result.
        LoginManager.model.createFolder(currentFolder.unique_id!!, dir.name, uploadFolderCallback(dir))
    }


    /**
     * Uploads new or updated file. Updated file needs to provide the item of its previous version.
     */
    fun uploadFile(file: File, parent: SecureFolder, previousVersion: FolderListItem? = null, checksum: String? = null) {
        // A zero-length file would give a chunk count of ceil(0) = 0.
        if (file.length() == 0L) {
            println("######## ZERO LENGTH FILE, skipping: ${file.name}")
            return
        }

        // new SecureFile
        var encryptedKey: String? = null
        // Only a brand-new file gets a fresh key; an update instead fetches the previous version's
        // download package and hands it to UploadFileCallback.
        if (previousVersion == null) {
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(256)
            val key = keyGen.generateKey()
            val aesKey = key.encoded
            println("@@@ new aesKey RAW: $aesKey")

            val encodedAesKey = Base64.getEncoder().encodeToString(aesKey)

            // The raw key is Base64-encoded before being encrypted, and the encrypted bytes are
            // Base64-encoded again. Both the logged-in user and their public key must be non-null.
            encryptedKey = Base64.getEncoder().encodeToString(KeyManager.encryptAesKey(encodedAesKey, LoginManager.accountUser!!.publicKey!!))
            println("@@@ encryptedKey: $encryptedKey")

            initFileUpload(parent, file, encryptedKey, previousVersion, checksum)
        }
        else {
            LoginManager.model.getDownloadPackageForFile(previousVersion) { downloadPackage ->
                UploadFileCallback(parent, file, previousVersion, checksum)(downloadPackage)
            }
        }
    }


    /**
     * Resumes upload of existing file from the point at which it was canceled.
     */
    fun resumeFile(item: FolderListItem, file: File) {
        // Only unique_id is set, taken from the item's latest version, so the resume callback
        // knows which version to continue.
        val lastFileVersion = SecureFileVersion()
        lastFileVersion.unique_id = item.latestVersionId!!
        LoginManager.model.getDownloadPackageForFile(item) { downloadPackage ->
            ResumeFileCallback(file, lastFileVersion, item)(downloadPackage)
        }
    }


    /**
     * Init the upload of file. Check the docs for [PVApiClient]
     */
    internal fun initFileUpload(
            parent: SecureFolder,
            file: File,
            encryptedKey: String,
            previousVersion: FolderListItem?,
            checksum: String?
    ) {
        val client = PVApiClient.client
        // previousVersion is null for a new file, so no previous version id is sent; the chunk
        // count uses the same chunkSize - 28 payload size as the upload job.
        val call = client.initUpload(
                parent.unique_id!!,
                file.name,
                encryptedKey,
                previousVersion?.latestVersionId,
                ceil(file.length().toDouble() / (chunkSize - 28)).toInt(),
                file.length(),
                checksum
        )
        call.enqueue(FileVersionCallback(parent, file, encryptedKey))
    }


    fun handleFileUpload(
            parent: SecureFolder,
            file: File,
            secureFileVersion: SecureFileVersion,
            encryptedKey: String,
            name: String,
            startChunk: Int = 0
    ) {
        // Launched in GlobalScope, so the job is not tied to the caller and ends only when it
        // finishes or is cancelled through cancelJob.
        val fileUploadJob = GlobalScope.launch(Dispatchers.Default) {
            fileUploadJob(name, file, secureFileVersion, encryptedKey, parent, startChunk)
        }
        runningJobs[secureFileVersion.unique_id!!] = fileUploadJob
        println("STARTED JOB ${fileUploadJob}")
    }


    fun handleFileDownload(
            selectedItem: FolderListItem,
            downloadPackage: FileDownloadPackageResponse,
            writeToDir: File? = null
    ) {
        // Shares of the whole task given to download and to decryption; together they make one
        val downloadPercentageOfTask = 0.8f
        val decryptPercentageOfTask = 0.2f
        val fileDownloadJob = GlobalScope.launch(Dispatchers.Default) {
            FileDownloadJob(downloadPackage, writeToDir, selectedItem, downloadPercentageOfTask, decryptPercentageOfTask).run()
        }
        runningJobs[selectedItem.unique_id!!] = fileDownloadJob
        println("STARTED DOWNLOAD JOB ${fileDownloadJob}")
    }


    /**
     * An id with no running job returns without emitting. cancelAndJoin waits until the job has
     * stopped, so the canceled state is emitted after the job's last progress update.
     */
    suspend fun cancelJob(jobId: String) {
        val job = runningJobs[jobId]
        if (job != null) {
            job.cancelAndJoin()
        }
        else {
            return
        }

        val progressState = LoginManager.model.getProgressStateForJob(jobId)
        if (progressState != null) {
            progressState.state = OperationState.canceled
            _uploadDownloadFlow.emit(progressState)
            // The open folder is reloaded, so the cancelled file shows as incomplete with Resume.
            if (progressState.type == OperationType.upload) LoginManager.model.currentFolder?.let { LoginManager.model.loadFolder(it.unique_id!!) }
        }
    }


    fun clearJob(jobId: String) {
        LoginManager.model.removeProgressStateForJob(jobId)
    }


    fun clearJobs() {
        LoginManager.model.clearAllProgressStates()
    }


    /**
     * The latest version is downloaded unless another is given; a null download package is
     * silently ignored.
     */
    fun downloadFile(selectedItem: FolderListItem, writeToDir: File? = null, version: Int = selectedItem.latestVersion) {
        LoginManager.model.getDownloadPackageForFile(selectedItem, version) { downloadPackageResponse ->
            if (downloadPackageResponse != null)
                handleFileDownload(selectedItem, downloadPackageResponse, writeToDir)
        }
    }


    /**
     * By default the tree goes into a uniquely named directory in the download location, and
     * mkdirs also creates any missing parents.
     */
    fun downloadFolder(selectedItem: FolderListItem, parent: File = Config.getDownloadDirUniqueName(selectedItem.name!!)) {
        println("===== FOLDER ${parent.absolutePath}")
        if (!parent.exists())
            parent.mkdirs()
        // Files go straight into parent, while subfolders recurse with their own directory. Only
        // file, folder and sharedFolder entries are handled; other types, sharedFile included, are
        // skipped.
        loadFolder(selectedItem.unique_id!!) { folderListItems ->
            folderListItems.forEach {
                when (it.type!!) {
                    FolderListItemType.file -> {
                        val file = File(parent, it.name)
                        if (isInsideDir(parent, file)) {
                            println("===== FILE ${file.absolutePath}")
                            downloadFile(it, parent)
                        }
                        else {
                            println("######## INVALID FILE NAME, skipping: ${it.name}")
                        }
                    }

                    FolderListItemType.folder -> {
                        val folder = File(parent, it.name)
                        if (isInsideDir(parent, folder))
                            downloadFolder(it, folder)
                        else
                            println("######## INVALID FOLDER NAME, skipping: ${it.name}")
                    }
                    FolderListItemType.sharedFolder -> {
                        val folder = File(parent, it.name)
                        if (isInsideDir(parent, folder))
                            downloadFolder(it, folder)
                        else
                            println("######## INVALID FOLDER NAME, skipping: ${it.name}")
                    }

                    else -> {
                        // Nothing to do here
                    }
                }
            }
        }
    }


    /**
     * Canonical paths resolve ".." and symlinks, and File.startsWith compares whole path
     * components. So a name like "../x" resolves outside base and gives false, and "." resolves to
     * base itself and is rejected by the inequality check.
     */
    private fun isInsideDir(base: File, child: File): Boolean {
        val basePath = base.canonicalFile
        val childPath = child.canonicalFile
        return childPath != basePath && childPath.startsWith(basePath)
    }


    fun loadFolder(folderId: String, callback: (List<FolderListItem>) -> Unit) {
        // The request is asynchronous; its reply goes to a FolderCallback built around callback.
        PVApiClient.client.getFolder(folderId).enqueue(FolderCallback(callback))
    }


}
