/*
 * Applies an account-switch result to the session. When the call succeeded and a body is present,
 * the account user and storage figures are copied into LoginManager and the sync folder is
 * checked. Only then is the callback told, so it sees the new state; any other outcome reports
 * false.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.AccountUserResponse
import retrofit2.Response

class AccountUserResponseHandler(
  var response: Response<AccountUserResponse>,
  var parent: SwitchAccountCallback,
  var callback: (Boolean, String?) -> Unit
  ) : (Boolean, String?)->Unit {
  override fun invoke(success: Boolean, errormsg: String?) {

    if (success) {
      val serverResponse = response.body()
      serverResponse?.let {
        LoginManager.accountUser = it.accountUser
        LoginManager.model.hasPrivateKey = KeyManager.hasPrivateKey()
        LoginManager.model.maxStorageBytes = it.accountUser.maxStorageBytes
        LoginManager.model.storageBytesUsed = it.accountUser.storageBytesUsed

        LoginManager.model.checkSyncFolder()



        callback(success, errormsg)

      } ?: run {
        println("Set current account error 1")
        // A success flag with no body still counts as a failure.
        callback(false, "Sorry there was an error")
      }

    } else {
      println(errormsg)
      callback(false, errormsg)
    }
  }
}
