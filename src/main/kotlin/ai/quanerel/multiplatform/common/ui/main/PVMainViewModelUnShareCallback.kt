/*
 * Reduces a Retrofit call for a ServerResponse to one Boolean, which each branch passes once to
 * the given callback.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PVMainViewModelUnShareCallback(private val callback: (Boolean) -> Unit) : Callback<ServerResponse> {
    override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
        // Only exactly 200 counts as success, so 201 or 204 also give false.
        if (response.code() == 200) {
            callback(true)
        } else {
            System.out.println("getFileDownloadPackage error 2")
            callback(false)
        }
    }

    override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
        System.out.println("getFileDownloadPackage error 3")
        callback(false)
    }
}
