/*
 * Reports whether a forgot-password request was accepted, as a Boolean. true needs status 200 and
 * a non-null parsed body, and the body's content is never inspected, so any ServerResponse on a
 * 200 counts as success. Non-200 replies, a missing body and network failures all report false.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordCallback(private val callback: (Boolean) -> Unit) : Callback<ServerResponse> {

    override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
        if (response.code() == 200) {
            val serverResponse = response.body()
            println("loadFolder secureFolderResponse $serverResponse")
            if (serverResponse != null) {
                callback.invoke(true)
            } else {
                println("loadFolder error 1")
                callback.invoke(false)
            }
        } else {
            println("loadFolder error 2")
            callback.invoke(false)
        }
    }

    override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
            println("loadFolder error 3")
            callback.invoke(false)

    }

}
