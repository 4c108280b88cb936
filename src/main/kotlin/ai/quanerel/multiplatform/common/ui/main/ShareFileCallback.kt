/*
 * Reports a share request's outcome as a Boolean: true only for HTTP 200, false for any other
 * status or a network failure.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ShareFileCallback(
    private val callback: ((Boolean) -> Unit)
) : Callback<ServerResponse> {

    override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
        // The response body is not read; the status code alone decides the result.
        if (response.code() == 200) {
            callback(true)
        } else {
            println("getFileDownloadPackage error 2")
            callback(false)
        }
    }

    override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
        println("getFileDownloadPackage error 3")
        callback(false)
    }

}
