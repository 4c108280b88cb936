/*
 * Turns the server's reply to a folder-creation request into a SecureFolder for the caller, or
 * null on any failure. Only status 200 with a non-null body yields a folder. Other statuses, an
 * empty body and transport errors each invoke the callback with null and print a numbered message.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.SecureFolderResponse
import ai.quanerel.server.ktor.response.json.SecureFolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateFolderCallback(private val callback: (SecureFolder?) -> Unit) : Callback<SecureFolderResponse> {

    override fun onResponse(call: Call<SecureFolderResponse>, response: Response<SecureFolderResponse>) {
        // Any other code, including another 2xx such as 201, is treated as failure.
        if (response.code() == 200) {
            val secureFolderResponse = response.body()
            if (secureFolderResponse != null) {
                callback.invoke(secureFolderResponse.secureFolder)
            } else {
                println("createFolder error 1")
                callback.invoke(null)
            }
        } else {
            callback.invoke(null)
            println("createFolder error 2")
        }
    }

    override fun onFailure(call: Call<SecureFolderResponse>, t: Throwable) {
        t.printStackTrace()
        callback.invoke(null)
        println("createFolder error 3")
    }

}
