package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.PasswordItemResponse
import retrofit2.Response

internal class CreateEditPasswordItemOnResponse(private val response: Response<PasswordItemResponse>, private val owner: CreateEditPasswordItemCallback, private val callback: (PasswordItemResponse?) -> Unit) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) {
        // A success with an empty body reports null, and so does a failure after its message is
        // printed.
        if(success) {
            val passwordItemResponse = response.body()
            if(passwordItemResponse != null) {
                callback(passwordItemResponse)
            } else {
                println("createFolder error 1")
                callback(null)
            }
        } else {
            println(message)
            callback(null)
        }
    }

}
