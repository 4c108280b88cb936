/*
 * Delivers a file download package from the server to the caller, or null when it can't be had.
 * The whole FileDownloadPackageResponse is handed on as it came, not unwrapped. Status 200 with a
 * body succeeds, while other statuses, an empty body or a transport error give null.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetDownloadPackageForFileCallback(private val callback: (FileDownloadPackageResponse?) -> Unit) : Callback<FileDownloadPackageResponse> {

    override fun onResponse(call: Call<FileDownloadPackageResponse>, response: Response<FileDownloadPackageResponse>) {
        if (response.code() == 200) {
            val downloadPackage = response.body()
            if (downloadPackage != null) {
                callback.invoke(downloadPackage)
            } else {
                println("getFileDownloadPackage error 1")
                callback.invoke(null)
            }
        } else {
            println("getFileDownloadPackage error 2")
            callback.invoke(null)
        }
    }

    /**
     * The Throwable is not printed; only the numbered message is logged.
     */
    override fun onFailure(call: Call<FileDownloadPackageResponse>, t: Throwable) {
        println("getFileDownloadPackage error 3")
        callback.invoke(null)
    }

}
