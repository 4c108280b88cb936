/*
 * Hands the account-switch response to the view model's handleResponse with an
 * AccountUserResponseHandler, which updates the session and then calls callback. A failed call
 * reports false with the error's message.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.AccountUserResponse
import ai.quanerel.server.ktor.response.ServerResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SwitchAccountCallback(
  var viewModel: PVMainViewModel,
  var callback: (Boolean, String?)->Unit
  ): Callback<AccountUserResponse> {
  override fun onResponse(call: Call<AccountUserResponse>, response: Response<AccountUserResponse>) {

    // The cast only changes the generic type, which is erased at runtime, and the handler keeps
    // the typed response.
    @Suppress("UNCHECKED_CAST")
    viewModel.handleResponse(response as Response<ServerResponse>, AccountUserResponseHandler(response , this, callback))

  }

  override fun onFailure(call: Call<AccountUserResponse>, t: Throwable) {
    print("Set current account error 3")
    callback(false, t.message)
  }
}
