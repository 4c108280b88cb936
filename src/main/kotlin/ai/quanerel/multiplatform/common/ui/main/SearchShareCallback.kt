/*
 * Delivers a users reply to its callback: the body on HTTP 200, or null for a missing body,
 * another status or a network failure.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.UsersExternalResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SearchShareCallback(
    private val callback: ((UsersExternalResponse?) -> Unit)
) : Callback<UsersExternalResponse> {

    override fun onResponse(call: Call<UsersExternalResponse>, response: Response<UsersExternalResponse>) {
        // Every path calls the callback exactly once, so a waiting caller always gets an answer,
        // even on error.
        if (response.code() == 200) {
            val usersResponse = response.body()
            if (usersResponse != null) {
                callback(usersResponse)
            } else {
                println("getFileDownloadPackage error 1")
                callback(null)
            }
        } else {
            println("getFileDownloadPackage error 2")
            callback(null)
        }
    }

    override fun onFailure(call: Call<UsersExternalResponse>, t: Throwable) {
        println("getFileDownloadPackage error 3")
        callback(null)
    }

}
