/*
 * Streams an HTTP response body into a file in chunks of up to 400 KiB, appending each chunk and
 * then emitting a running ProgressState to DownloadUploadManager. Progress is scaled by
 * downloadPercentageOfTask so this download fills only its share of a larger task's bar.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.json.FolderListItem
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.isEmpty
import io.ktor.utils.io.core.readBytes
import java.io.File

class DownloadResponseHandler(
    private val file: File,
    private val selectedItem: FolderListItem,
    private val downloadPercentageOfTask: Float
) {
    suspend fun handle(response: HttpResponse) {
        val channel: ByteReadChannel = response.body()
        // 1024 × 400 = 409,600 bytes at most per readRemaining call.
        val bufferSize = 1024L * 400

        while (!channel.isClosedForRead) {
            val packet = channel.readRemaining(bufferSize)

            while (!packet.isEmpty) {
                val bytes = packet.readBytes()
                // Appending keeps earlier contents, so file.length() also counts bytes already in
                // the file.
                file.appendBytes(bytes)
                println(
                    "Received ${file.length()} bytes from ${response.contentLength()}"
                )
                // Example: 500 of 1,000 bytes with downloadPercentageOfTask 0.8 gives 0.4; a
                // missing Content-Length makes the !! throw.
                DownloadUploadManager._uploadDownloadFlow.emit(
                    ProgressState(
                        OperationType.download,
                        OperationState.running,
                        selectedItem.name!!,
                        selectedItem.type!!,
                        "downloading ${Config.humanReadableByteRatio(file.length(), response.contentLength()!!)}",
                        file.length().toFloat() / response.contentLength()!!
                            .toFloat() * downloadPercentageOfTask,
                        selectedItem.unique_id!!
                    )
                )
            }
        }

        println("A file saved to ${file.path}")
    }
}
