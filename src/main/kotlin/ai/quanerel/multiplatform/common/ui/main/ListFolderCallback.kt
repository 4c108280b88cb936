/*
 * Loads a folder from the server and gives the caller the SecureFolder unwrapped from the
 * response, or null. Each 200 response is printed before the null check, so an empty body logs as
 * null. A non-200 status and a network failure also yield null, each with its own message.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.SecureFolderResponse
import ai.quanerel.server.ktor.response.json.SecureFolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListFolderCallback(private val callback: (SecureFolder?) -> Unit) : Callback<SecureFolderResponse> {

    override fun onResponse(call: Call<SecureFolderResponse>, response: Response<SecureFolderResponse>) {
        if (response.code() == 200) {
            val secureFolderResponse = response.body()
            println("loadFolder secureFolderResponse $secureFolderResponse")
            if (secureFolderResponse != null) {
                // Only the secureFolder field is passed on; the rest of the response object is
                // dropped.
                callback.invoke(secureFolderResponse.secureFolder)
            } else {
                println("loadFolder error 1")
                callback.invoke(null)
            }
        } else {
            println("loadFolder error 2")
            callback.invoke(null)
        }
    }

    override fun onFailure(call: Call<SecureFolderResponse>, t: Throwable) {
            println("loadFolder error 3")
            callback.invoke(null)

    }

}
