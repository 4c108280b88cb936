/*
 * Detokenizes a value through two chained asynchronous requests. First a session is created from
 * the client secret and data owner id. Its session token is then sent with the token value to the
 * detokenize endpoint. The second request is only enqueued from inside the first one's success
 * handler, so the two steps always run in that order. On each path the caller's callback is
 * invoked once, with the detokenize response body or with null when a step fails.
 */
package ai.quanerel.multiplatform.common.rixonapi

import ai.quanerel.multiplatform.common.rixonapi.request.CreateSessionRequest
import ai.quanerel.multiplatform.common.rixonapi.request.DetokenizeRequest
import ai.quanerel.multiplatform.common.rixonapi.response.CreateSessionResponse
import ai.quanerel.multiplatform.common.rixonapi.response.DetokenizeResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object Rixon {

    fun detokenize(clientSecret: String, dataOwnerId:String, tokenValue:String,
                       callback: (DetokenizeResponse?) -> Unit
    ) {
        val request = CreateSessionRequest(
            clientSecret = clientSecret,
            dataOwnerId = dataOwnerId)


        RixonApiClient.client.createSession(request).enqueue(object : Callback<CreateSessionResponse> {
            override fun onResponse(
                call: Call<CreateSessionResponse>,
                response: Response<CreateSessionResponse>
            ) {
                // Only HTTP 200 counts as success; any other status, including other 2xx codes,
                // ends with callback(null).
                if (response.code() == 200) {
                    val sessionResponse = response.body()
                    if(sessionResponse != null) {

                        // The SessionToken from the first response goes into this request, which
                        // is why it cannot be sent before createSession completes.
                        val detokenizeRequest = DetokenizeRequest(sessionToken = sessionResponse.SessionToken,
                                                                   tokenValue = tokenValue)
                        RixonApiClient.client.detokenize(detokenizeRequest).enqueue(object : Callback<DetokenizeResponse> {
                            override fun onResponse(
                                call: Call<DetokenizeResponse>,
                                response: Response<DetokenizeResponse>
                            ) {
                                if (response.code() == 200) {
                                    // The body is passed on as is, and Retrofit's body() is
                                    // nullable, so the callback must handle null on this path too.
                                    callback(response.body())
                                } else {
                                    println("deleteFile error 2")
                                    callback(null)
                                }
                            }
                            override fun onFailure(
                                call: Call<DetokenizeResponse>,
                                t: Throwable
                            ) {
                                println("deleteFile error 3")
                                callback(null)
                            }
                        })
                    }
                    else
                    {
                        println("createFolder error 1")
                        callback(null)
                    }

                } else {
                        println("createFolder error 2")
                    callback(null)
                }
            }

            // Network errors and conversion failures of the session request arrive here and reach
            // the caller as null.
            override fun onFailure(call: Call<CreateSessionResponse>, t: Throwable) {
                t.printStackTrace()
                println("createFolder error 3")
                callback(null)
            }
        })
    }
}
