/*
 * Sends a file-search reply through the view model's handleResponse, which judges success and then
 * runs a SearchFilesLambda to deliver the body to the caller.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.SearchResponse
import ai.quanerel.server.ktor.response.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class SearchFilesCallback(
    private val viewModel: PVMainViewModel,
    private val callback: ((SearchResponse?) -> Unit)
) : Callback<SearchResponse> {

    override fun onResponse(call: Call<SearchResponse>, response: Response<SearchResponse>) {
        @Suppress("UNCHECKED_CAST")
        viewModel.handleResponse(response as Response<ServerResponse>, SearchFilesLambda(response, this, callback))
    }

    override fun onFailure(call: Call<SearchResponse>, t: Throwable) {
        t.printStackTrace()
        // Network failures reach the caller as null, just as a missing body does.
        callback(null)
        println("createFolder error 3")
    }
}
