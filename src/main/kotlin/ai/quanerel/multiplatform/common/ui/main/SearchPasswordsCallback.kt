/*
 * Turns a password-search reply into one callback call: the body on HTTP 200 with a body,
 * otherwise null.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.PasswordItemsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SearchPasswordsCallback(
    private val callback: ((PasswordItemsResponse?) -> Unit)
) : Callback<PasswordItemsResponse> {

    override fun onResponse(call: Call<PasswordItemsResponse>, response: Response<PasswordItemsResponse>) {
        // Only status 200 counts as success; any other code, including other 2xx codes, yields
        // null.
        if (response.code() == 200) {
            val passwordItemsResponse = response.body()
            if (passwordItemsResponse != null) {
                callback(passwordItemsResponse)
            } else {
                println("createFolder error 1")
                callback(null)
            }
        } else {
            callback(null)
            println("createFolder error 2")
        }
    }

    /**
     * Transport errors also yield null after the stack trace is printed.
     */
    override fun onFailure(call: Call<PasswordItemsResponse>, t: Throwable) {
        t.printStackTrace()
        callback(null)
        println("createFolder error 3")
    }

}
