/*
 * Creates and caches a single Retrofit service for the tokenization API, built on first access
 * from the configured base URL. The OkHttp client it uses has ten-minute timeouts and basic
 * request logging. Responses are converted either by a scalars converter or by a lenient Gson
 * instance. The nested interface declares the two JSON POST endpoints that the
 * session-then-detokenize flow calls in sequence.
 */
package ai.quanerel.multiplatform.common.rixonapi

import ai.quanerel.multiplatform.common.rixonapi.request.CreateSessionRequest
import ai.quanerel.multiplatform.common.rixonapi.request.DetokenizeRequest
import ai.quanerel.multiplatform.common.rixonapi.response.CreateSessionResponse
import ai.quanerel.multiplatform.common.rixonapi.response.DetokenizeResponse
import ai.quanerel.multiplatform.common.util.Config
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

object RixonApiClient {

    /**
     * Read only when the service is first built; changing it afterwards does not affect the cached
     * client.
     */
    var BASE_URL = Config.rixonUrl

    private var CLIENT: ApiClient? = null

    val client: ApiClient
        get() {
            // Builds the service the first time client is read; later reads return the cached
            // instance.
            if (CLIENT == null) {
                val httpClient = OkHttpClient.Builder().readTimeout(10, TimeUnit.MINUTES).writeTimeout(
                    10,
                    TimeUnit.MINUTES
                ).connectTimeout(10, TimeUnit.MINUTES)


                val logging = HttpLoggingInterceptor()

                logging.level = HttpLoggingInterceptor.Level.BASIC
                httpClient.addInterceptor(logging)

                val gson = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .setLenient()
                    .create()

                // Converter order matters: the scalars factory is tried first for String and
                // primitive types, and Gson handles all other bodies.
                val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(httpClient.build())
                    .build()
                CLIENT = retrofit.create(ApiClient::class.java)
            }
            return CLIENT!!
        }

    interface ApiClient {


        @Headers(
            "Accept: application/json",
            "Content-Type: application/json"
        )
        /**
         * This relative path is resolved against BASE_URL, which Retrofit requires to end with a
         * slash.
         */
        @POST("api/services/evtservice/createsession")
        fun createSession(
            @Body request: CreateSessionRequest
        ): Call<CreateSessionResponse>


        @Headers(
            "Accept: application/json",
            "Content-Type: application/json"
        )
        @POST("api/services/evtservice/detokenize")
        fun detokenize(
            @Body request: DetokenizeRequest
        ): Call<DetokenizeResponse>


    }
}
