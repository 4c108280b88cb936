package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.ServerResponse
import retrofit2.Response

class TwofaResponseHandler(
  var response: Response<ServerResponse>,
  var callback: (Boolean) -> Unit): (Boolean, String?)->Unit {

  override fun invoke(success: Boolean, errormsg: String?) {
    val serverResponse = response.body()
    // Uses the body's isSuccess, not the success flag; with no body (an error status) it reports
    // false.
    serverResponse?.let {
      callback(serverResponse.isSuccess)
    } ?: callback(false)

  }

}
