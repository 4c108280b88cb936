/*
 * Handles the server's reply to creating a file version. An HTTP 200 with a successful body passes
 * the file, its parent folder and the new version to DownloadUploadManager.handleFileUpload, which
 * starts the upload. A body that reports failure sets the global error, and the other outcomes are
 * only printed.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.FileVersionResponse
import ai.quanerel.server.ktor.response.json.SecureFolder
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * encryptedKey may be null, but it must be set whenever a successful response arrives, because !!
 * throws at the handoff.
 */
class FileVersionCallback(val parent: SecureFolder,
                             val file: File,
                             val encryptedKey: String?
): Callback<FileVersionResponse> {
    override fun onResponse(call: Call<FileVersionResponse>, response: Response<FileVersionResponse>) {
        if(response.code() == 200) {
            val fileVersionResponse = response.body()
            if(fileVersionResponse != null) {
                if(fileVersionResponse.isSuccess) {
                    DownloadUploadManager.handleFileUpload(
                        parent = parent,
                        file = file,
                        secureFileVersion = fileVersionResponse.fileVersion,
                        encryptedKey = encryptedKey!!,
                        name = file.name
                    )
                } else {
                    // Only this path shows an error to the user. A non-200 response, a missing
                    // body and a network failure leave the model unchanged.
                    LoginManager.model.globalError = fileVersionResponse.error
                    println("Error: ${fileVersionResponse.error}")
                }
            } else {
                println("initUpload error 1")
            }
        } else {
            println("initUpload error 2")
        }
    }

    override fun onFailure(call: Call<FileVersionResponse>, t: Throwable) {
        println("initUpload error 3")
    }
}
