/*
 * Refreshes the signed-in account's details in the shared LoginManager state once the server
 * returns the current user. Success is judged by handleResponse. On success, the account user, key
 * presence and storage figures are copied into LoginManager, then the root folder is reloaded if
 * asked and the sync folder is checked. There is no caller callback, so failures are only printed.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.AccountUserResponse
import ai.quanerel.server.ktor.response.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadAccountCallback(
    private val viewModel: PVMainViewModel,
    val reloadRoot: Boolean
) : Callback<AccountUserResponse> {

    override fun onResponse(call: Call<AccountUserResponse>, response: Response<AccountUserResponse>) {
        viewModel.handleResponse(
            response as Response<ServerResponse>
        ) { success, error ->
            if (success) {
                val accountUserResponse = response.body()
                if (accountUserResponse != null) {
                    LoginManager.accountUser = accountUserResponse.accountUser
                    // Key presence is read from KeyManager, not from the server response.
                    LoginManager.model.hasPrivateKey = KeyManager.hasPrivateKey()
                    LoginManager.model.maxStorageBytes = accountUserResponse.accountUser.maxStorageBytes
                    LoginManager.model.storageBytesUsed = accountUserResponse.accountUser.storageBytesUsed
                    if (reloadRoot) {
                        viewModel.loadRootFolder()
                    }
                    // Runs after the storage fields are set, on every successful load whatever
                    // reloadRoot is.
                    LoginManager.model.checkSyncFolder()
                }
                else {
                    println("Get current account error 1")
                }
            } else {
                println(error)
            }
        }
    }

    override fun onFailure(call: Call<AccountUserResponse>, t: Throwable) {
        // A transport failure leaves LoginManager unchanged and notifies nobody.
        print("Get current account error 3")
    }
}
