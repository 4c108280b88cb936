/*
 * Passes the result of a create-or-edit password item request to the caller as the parsed body, or
 * null. Success is decided by the view model's handleResponse, not by a status check here. A
 * transport error prints its stack trace and also ends in null.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.PasswordItemResponse
import ai.quanerel.server.ktor.response.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateEditPasswordItemCallback(
    private val viewModel: PVMainViewModel,
    private val callback: (PasswordItemResponse?) -> Unit
) : Callback<PasswordItemResponse> {

    override fun onResponse(call: Call<PasswordItemResponse>, response: Response<PasswordItemResponse>) {
        // The unchecked cast lets the shared handleResponse judge this typed response; the success
        // branch still reads response.body() as a PasswordItemResponse, which may itself be null.
        viewModel.handleResponse(response as Response<ServerResponse>) { success, error ->
            if (success) {
                callback.invoke(response.body())
            } else {
                println(error)
                callback.invoke(null)
            }
        }
    }

    override fun onFailure(call: Call<PasswordItemResponse>, t: Throwable) {
        t.printStackTrace()
        callback.invoke(null)
        println("createFolder error 3")
    }

}
