/*
 * Hands the server's list of password items to the caller, or null if the request did not succeed.
 * Success means status 200 and a non-null body, and the full PasswordItemsResponse goes through
 * unchanged. On a transport failure the stack trace is printed before the callback runs with null.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.PasswordItemsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetPasswordsCallback(private val callback: (PasswordItemsResponse?) -> Unit) : Callback<PasswordItemsResponse> {

    override fun onResponse(call: Call<PasswordItemsResponse>, response: Response<PasswordItemsResponse>) {
        if (response.code() == 200) {
            val passwordItemsResponse = response.body()
            if (passwordItemsResponse != null) {
                callback.invoke(passwordItemsResponse)
            } else {
                println("createFolder error 1")
                callback.invoke(null)
            }
        } else {
            callback.invoke(null)
            println("createFolder error 2")
        }
    }

    override fun onFailure(call: Call<PasswordItemsResponse>, t: Throwable) {
        t.printStackTrace()
        callback.invoke(null)
        println("createFolder error 3")
    }

}
