/*
 * Encrypts a local file chunk by chunk with AES-GCM and uploads each chunk for an existing file
 * version, reporting progress through DownloadUploadManager's shared flow. The wrapped AES key is
 * unwrapped by KeyManager before the file is opened. Chunks below startChunk are read but not
 * sent, so a resumed upload continues at the server's chunk number. After the last chunk it emits
 * a completed state, removes the job from runningJobs, reloads the current folder and account, and
 * requests the parent folder's shares.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.multiplatform.common.api.PVApiClient
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.ShareType
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.json.FolderListItemType
import ai.quanerel.server.ktor.response.json.SecureFileVersion
import ai.quanerel.server.ktor.response.json.SecureFolder
import java.io.File
import java.io.FileInputStream
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The CoroutineScope receiver supplies isActive, which is checked before each chunk, so cancelling
 * the scope stops the upload only between chunks. The version's unique_id serves as jobId
 * throughout and must be non-null or !! throws.
 */
suspend fun CoroutineScope.fileUploadJob(
    name: String,
    file: File,
    secureFileVersion: SecureFileVersion,
    encryptedKey: String,
    parent: SecureFolder,
    startChunk: Int
) {
    // Ends the upload in an error, as when the key can't be decrypted or a chunk is refused; the
    // file stays incomplete, with Resume.
    suspend fun failed(progress: String) {
        DownloadUploadManager._uploadDownloadFlow.emit(
            ProgressState(
                type = OperationType.upload,
                state = OperationState.error,
                fileName = name,
                fileType = FolderListItemType.file,
                progress = progress,
                percent = 1.0f,
                jobId = secureFileVersion.unique_id!!
            )
        )
        DownloadUploadManager.runningJobs.remove(secureFileVersion.unique_id!!)
    }

    // This running state at 0 bytes is emitted before the key is decrypted, so a key failure still
    // follows a running state for the same jobId.
    DownloadUploadManager._uploadDownloadFlow.emit(
        ProgressState(
            type = OperationType.upload,
            state = OperationState.running,
            fileName = name,
            fileType = FolderListItemType.file,
            progress = "uploading ${Config.humanReadableByteRatio(0,file.length())}",
            percent = 0.0f,
            jobId = secureFileVersion.unique_id!!
        )
    )
    // Any exception while unwrapping ends the job through failed before the file is opened.
    val decryptedKey = try {
        KeyManager.decryptAesKey(encryptedKey)
    } catch (e: Exception) {
        e.printStackTrace()
        failed("error")
        return
    }
    // The unwrapped key is Base64 text; its decoded byte length decides which AES key size
    // SecretKeySpec holds.
    val decodedKey = Base64.getDecoder().decode(decryptedKey)
    val skey = SecretKeySpec(decodedKey,"AES")

    val inputStream = FileInputStream(file)
    var chunkNum =0
    // Each plain chunk leaves room for the 12-byte IV and the 16-byte GCM tag. use closes the file
    // however the loop ends.
    inputStream.use { _ -> inputStream.buffered().iterator().asSequence().chunked(DownloadUploadManager.chunkSize-28).forEach {
        println("PROCESS CHUNK ${it.size}")
        // Skipped chunks still have to be read to move the stream forward, and counting them makes
        // the first sent chunk carry number startChunk.
        if(chunkNum < startChunk) {
            println("SKIPPING CHUNK ${it.size}")
            chunkNum++
            return@forEach
        }
        if (isActive) {
            // A new Cipher, initialised without an IV, gets a fresh random 12-byte IV from the
            // provider, so chunks under the same key never share an IV.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, skey)
            val iv = cipher.iv
            assert(iv.size == 12)
            val plainChunk = it.toByteArray()
            val ciphertext = cipher.doFinal(plainChunk)
            assert(ciphertext.size == plainChunk.size + 16)
            // Uploaded chunk layout: IV followed by ciphertext with tag.
            val data = ByteArray(12 + plainChunk.size + 16)

            System.arraycopy(iv, 0, data, 0,  12)
            System.arraycopy(ciphertext, 0, data, 12, ciphertext.size)

            val requestFile = data.toRequestBody("application/octet-stream".toMediaTypeOrNull())
            println("chunk bodysize=${requestFile.contentLength()} datasize=${data.size}")

            val call = PVApiClient.client.uploadFileChunk(secureFileVersion.unique_id!!,chunkNum.toString(),requestFile)

            // execute blocks the current thread until the server answers.
            val response = call.execute()
            // A refused chunk ends the job with "error <code>", and later chunks are not sent.
            if (!response.isSuccessful) {
                failed("error ${response.code()}")
                return
            }
            // Bytes done are chunkNum full chunks plus this chunk's size; for the third chunk
            // above, 2 × 1,048,576 + 402,848 = 2,500,000, giving percent 1.0. When resuming,
            // skipped chunks count as already done.
            DownloadUploadManager._uploadDownloadFlow.emit(
                ProgressState(
                    type = OperationType.upload,
                    state = OperationState.running,
                    fileName = name,
                    fileType = FolderListItemType.file,
                    progress = "uploading ${Config.humanReadableByteRatio(chunkNum * (DownloadUploadManager.chunkSize - 28L) + it.size, file.length())}",
                    percent = (1.0f * chunkNum * (DownloadUploadManager.chunkSize - 28) + it.size) / file.length(),
                    jobId = secureFileVersion.unique_id!!
                )
            )
        } else {
            // Cancellation returns without a completed or error state and leaves the job in
            // runningJobs.
            println("@CANCEL UPLOAD, bailing")
            inputStream.close()
            return
        }

        // Reached only after a successful upload or on the active path, so chunk numbers stay
        // consecutive.
        chunkNum++
    } }
    println("DONE FILE UPLOAD ==>${name}")
    DownloadUploadManager._uploadDownloadFlow.emit(
        ProgressState(
            type = OperationType.upload,
            state = OperationState.completed,
            fileName = name,
            fileType = FolderListItemType.file,
            progress = "completed ${Config.humanReadableByteRatio(file.length(),file.length())}",
            percent = 1.0f,
            jobId = secureFileVersion.unique_id!!)
    )
    DownloadUploadManager.runningJobs.remove(secureFileVersion.unique_id!!)
    // currentFolder must be non-null here, or !! throws after the upload has already finished.
    LoginManager.model.loadFolder(folderId = LoginManager.model.currentFolder!!.unique_id!!)
    LoginManager.model.loadAccount(reloadRoot = false)
    LoginManager.model.getShares(
        type = ShareType.folder,
        id = parent.unique_id!!,
        FileUploadShareCallback(parent, secureFileVersion))
}
