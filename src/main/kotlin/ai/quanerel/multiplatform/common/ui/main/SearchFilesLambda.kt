/*
 * Runs after handleResponse judges a search reply: on success the body, or null if it is absent,
 * goes to the callback.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.SearchResponse
import retrofit2.Response

internal class SearchFilesLambda(
    private val response: Response<SearchResponse>,
    private val owner: SearchFilesCallback,
    private val callback: ((SearchResponse?) -> Unit)
) : (Boolean, String?) -> Unit {
    override fun invoke(
        success: Boolean,
        message: String?
    ) {
        if (success) {
            val searchResponse = response.body()
            if (searchResponse != null) {
                callback(searchResponse)
            } else {
                println("createFolder error 1")
                callback(null)
            }
        } else {
            // When success is false only the message is printed; the callback is not called in
            // this branch.
            println(message)
        }
    }
}
