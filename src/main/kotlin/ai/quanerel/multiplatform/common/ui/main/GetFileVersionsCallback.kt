/*
 * Passes the list of a file's versions, as returned by the server, to the caller, or null on
 * failure. It follows a three-way split: 200 with a body, 200 without one, and any other status,
 * with network errors handled apart in onFailure.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.FileVersionsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetFileVersionsCallback(private val callback: (FileVersionsResponse?) -> Unit) : Callback<FileVersionsResponse> {

    override fun onResponse(call: Call<FileVersionsResponse>, response: Response<FileVersionsResponse>) {
        if (response.code() == 200) {
            // body() can be null even on a 200, so it is checked before use.
            val fileVersions = response.body()
            if (fileVersions != null) {
                callback.invoke(fileVersions)
            } else {
                println("getFileDownloadPackage error 1")
                callback.invoke(null)
            }
        } else {
            println("getFileDownloadPackage error 2")
            callback.invoke(null)
        }
    }

    override fun onFailure(call: Call<FileVersionsResponse>, t: Throwable) {
        println("getFileDownloadPackage error 3")
        callback.invoke(null)
    }

}
