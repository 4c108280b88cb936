/*
 * Passes the server's ExternalAccountsResponse for a shares request to the caller, or null when
 * the request fails. Only status 200 with a non-null body counts as success.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.ExternalAccountsResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetSharesCallback(private val callback: (ExternalAccountsResponse?) -> Unit) : Callback<ExternalAccountsResponse> {

    override fun onResponse(call: Call<ExternalAccountsResponse>, response: Response<ExternalAccountsResponse>) {
        if (response.code() == 200) {
            val accountsResponse = response.body()
            if (accountsResponse != null) {
                callback.invoke(accountsResponse)
            } else {
                println("getFileDownloadPackage error 1")
                callback.invoke(null)
            }
        } else {
            println("getFileDownloadPackage error 2")
            callback.invoke(null)
        }
    }

    /**
     * A network-layer failure is not printed; the Throwable is discarded and the caller only gets
     * null.
     */
    override fun onFailure(call: Call<ExternalAccountsResponse>, t: Throwable) {
        println("getFileDownloadPackage error 3")
        callback.invoke(null)
    }

}
