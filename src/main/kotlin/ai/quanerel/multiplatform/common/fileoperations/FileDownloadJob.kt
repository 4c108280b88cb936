/*
 * Downloads an encrypted file into a temporary file, then decrypts it chunk by chunk with AES-GCM
 * into its destination. The HTTP response is handed to DownloadResponseHandler, and the AES key
 * comes from KeyManager. Progress goes out as ProgressState values on DownloadUploadManager's
 * flow: download progress first, then the decrypt share on top of it. Every exit path that reaches
 * decryption or key setup emits a final state, removes the job from runningJobs and deletes the
 * temporary file.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import ai.quanerel.server.ktor.response.json.FolderListItem
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.iterator
import unnamed.CRC16Modbus

/**
 * downloadPercentageOfTask is the progress already reached when decryption starts.
 * decryptPercentageOfTask is the share of progress that decryption adds. A null writeToDir sends
 * the output to a unique name in the configured download directory.
 */
class FileDownloadJob(
    private val downloadPackage: FileDownloadPackageResponse,
    private val writeToDir: File?,
    private val selectedItem: FolderListItem,
    private val downloadPercentageOfTask: Float,
    private val decryptPercentageOfTask: Float,
) {

    suspend fun run() {
        val client = HttpClient(CIO, ClientConfigurer)
        val indexFile = File.createTempFile("files", "index")
        val url = downloadPackage.fileInfo.url
        print(url)

        try {

            // The handler runs inside execute, so the response body is consumed while the
            // statement is still open, before the client is closed in finally.
            val statement: HttpStatement = client.prepareGet(downloadPackage.fileInfo.url)
            // Store the encrypted response body in the temporary file
            statement.execute { response ->
                DownloadResponseHandler(indexFile, selectedItem, downloadPercentageOfTask).handle(response)
            }


        } finally {
            client.close()
        }

        // skey stays null only if this try fails, and that path returns, so skey!! in the chunk
        // loop always has a key.
        var skey : SecretKeySpec? = null
        var decryptedFile : File = File("")
        try {
            println("### ENCRYPTED KEY 1 ===>"+downloadPackage.fileInfo.encryptedKey+"<===")
            val aesKey = KeyManager.decryptAesKey(downloadPackage.fileInfo.encryptedKey)

            // fileInsideDir throws for names that escape writeToDir; the catch below turns that
            // into an error state.
            if (writeToDir != null) {
                decryptedFile = fileInsideDir(writeToDir, selectedItem.name!!)
            } else {
                decryptedFile = Config.getDownloadDirUniqueName(selectedItem.name!!)
            }

            // The decrypted key is Base64 text. If the decoded bytes are not a valid AES key
            // length, cipher.init throws later and the decrypt catch handles it.
            val keyBytes = Base64.getDecoder().decode(aesKey)
            skey = SecretKeySpec(keyBytes, "AES")
        } catch (e : Exception) {
            e.printStackTrace()
            DownloadUploadManager._uploadDownloadFlow.emit(
                ProgressState(OperationType.download ,OperationState.error,
                    selectedItem.name!!  , selectedItem.type!! ,
                    "error "+Config.humanReadableByteCountBin(indexFile.length()) , 1F , selectedItem.unique_id!! , decryptedFile)
            )
            DownloadUploadManager.runningJobs.remove(selectedItem.unique_id!!)
            indexFile.delete()
            return
        }


        // Opened with append false, so an existing file is truncated. It is opened before the try
        // so that finally always closes it.
        val outputStream = FileOutputStream(decryptedFile, false)
        var inputStream: InputStream? = null
        try {
            inputStream = indexFile.inputStream()

            // Bytes of the temporary file processed so far; only the last chunk may be shorter.
            var size = 0L
            // Each chunk must match the size the uploader sealed, because every chunk is an
            // independent GCM message: a 12-byte nonce, then ciphertext, then a 16-byte tag. For
            // example, a 1,000-byte chunk yields 972 plaintext bytes.
            inputStream.buffered().iterator().asSequence().chunked(DownloadUploadManager.chunkSize).forEach { chunk ->

                val chunkBytes = chunk.toByteArray()

                // The checksum is only printed and never checked.
                val crc16 = CRC16Modbus()
                crc16.update(chunkBytes)
                val checkSum = crc16.crcBytes
                size += chunk.size
                println(
                    "PROCESS CHUNK ${chunk.size} ${
                        String.format(
                            "CheckSum = 0x%02X, 0x%02X",
                            checkSum[0], checkSum[1]
                        )
                    }"
                )
                // The first 12 bytes of each chunk hold the GCM nonce
                val gcmParameterSpec = GCMParameterSpec(128, chunkBytes, 0, 12)

                // A fresh cipher is created per chunk, since each chunk has its own nonce. doFinal
                // verifies the tag and throws on a corrupted chunk, which jumps to the error path.
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, skey!!, gcmParameterSpec)
                val finalData = cipher.doFinal(chunkBytes, 12, chunkBytes.size - 12)
                outputStream.write(finalData)
                // Progress example: download share 0.5, decrypt share 0.5, 250 of 1,000 bytes done
                // gives 0.5 + 0.25 × 0.5 = 0.625.
                DownloadUploadManager._uploadDownloadFlow.emit(
                    ProgressState(OperationType.download ,OperationState.running,
                        selectedItem.name!!, selectedItem.type!!,
                        "decrypting " + Config.humanReadableByteRatio(size,indexFile.length()),
                        downloadPercentageOfTask + size.toFloat()/indexFile.length()*decryptPercentageOfTask, selectedItem.unique_id!!)
                )
            }
        } catch (e : Exception) {
            e.printStackTrace()
            DownloadUploadManager._uploadDownloadFlow.emit(
                ProgressState(OperationType.download ,OperationState.error,
                    selectedItem.name!!  , selectedItem.type!! ,
                    "error "+Config.humanReadableByteCountBin(indexFile.length()) , 1F , selectedItem.unique_id!! , decryptedFile)
            )
            DownloadUploadManager.runningJobs.remove(selectedItem.unique_id!!)
            indexFile.delete()
            return
        } finally {
            outputStream.close()
            inputStream?.close()
        }

        println("WROTE FINAL FILE "+decryptedFile.absolutePath)
        // Sent only after finally has closed both streams, so the file in the state is fully
        // written.
        DownloadUploadManager._uploadDownloadFlow.emit(ProgressState(OperationType.download ,OperationState.completed,
            selectedItem.name!!, selectedItem.type!!, "completed " + Config.humanReadableByteCountBin(indexFile.length()), 1F, selectedItem.unique_id!!, decryptedFile)
        )
        DownloadUploadManager.runningJobs.remove(selectedItem.unique_id!!)
        indexFile.delete()

    }

    /**
     * Canonical paths resolve ".." and symlinks. A name like "../x" lands outside dir and is
     * rejected, and so is a name that resolves to dir itself.
     */
    private fun fileInsideDir(dir: File, name: String): File {
        val file = File(dir, name)
        val base = dir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        if (target == base || !target.startsWith(base)) {
            throw IllegalArgumentException("File name resolves outside of the target directory: $name")
        }
        return file
    }

}
