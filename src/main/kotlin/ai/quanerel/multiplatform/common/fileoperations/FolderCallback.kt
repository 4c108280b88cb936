/*
 * Adapts a Retrofit folder request to a plain callback. Only an HTTP 200 with a body passes the
 * folder's items on; other outcomes print a message and the callback never runs.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.server.ktor.response.SecureFolderResponse
import ai.quanerel.server.ktor.response.json.FolderListItem
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * callback receives the secureFolder's item list as the response holds it.
 */
class FolderCallback(val callback: (List<FolderListItem>) -> Unit): Callback<SecureFolderResponse> {
    override fun onResponse(call: Call<SecureFolderResponse>, response: Response<SecureFolderResponse>) {
        if(response.code() == 200) {
            val secureFolderResponse = response.body()
            if(secureFolderResponse != null) {
                callback(secureFolderResponse.secureFolder.items)
            } else {
                println("getFolder error 1")
            }
        } else {
            println("getFolder error 2")
        }
    }

    override fun onFailure(call: Call<SecureFolderResponse>, t: Throwable) {
        println("getFolder error 3")
    }
}
