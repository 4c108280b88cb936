/*
 * Turns the share-folder call's result into callback(success, folderId). Only an HTTP 200 gives
 * true with the body's folder id; any other status, or a transport failure, gives false with null.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.ShareFolderResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShareFolderCallback(var callback: (Boolean, String?) -> Unit): Callback<ShareFolderResponse> {



  override fun onResponse(call: Call<ShareFolderResponse>, response: Response<ShareFolderResponse>) {
    if (response.code() == 200) {

      val shareFolderResponse = response.body()

      // A 200 with no body throws here.
      callback(true, shareFolderResponse!!.folderId)
    } else {
      println("getFileDownloadPackage error 2")
      callback(false, null )
    }
  }

  override fun onFailure(call: Call<ShareFolderResponse>, t: Throwable) {
    println("getFileDownloadPackage error 3")
    callback(false, null )
  }
}
