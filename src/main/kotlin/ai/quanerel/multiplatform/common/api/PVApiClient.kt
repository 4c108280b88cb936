/*
 * Builds and caches a Retrofit client for the server's REST API and declares every endpoint it can
 * call. Callers go through client, which on first access sets up OkHttp with a password-masking
 * logger and a bearer-token header, adds Gson parsing and the base URL, then keeps that instance
 * for all later calls. BASE_URL is read only at that first build, while AUTH_TOKEN is read on
 * every request, so a token set later applies without a rebuild. Each endpoint returns an
 * unexecuted Call that the caller runs or enqueues.
 */
package ai.quanerel.multiplatform.common.api

import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.AccountUserResponse
import ai.quanerel.server.ktor.response.ExternalAccountsResponse
import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import ai.quanerel.server.ktor.response.FileVersionResponse
import ai.quanerel.server.ktor.response.FileVersionsResponse
import ai.quanerel.server.ktor.response.PasswordItemResponse
import ai.quanerel.server.ktor.response.PasswordItemsResponse
import ai.quanerel.server.ktor.response.SearchResponse
import ai.quanerel.server.ktor.response.SecureFileResponse
import ai.quanerel.server.ktor.response.SecureFolderResponse
import ai.quanerel.server.ktor.response.ServerResponse
import ai.quanerel.server.ktor.response.ShareFolderResponse
import ai.quanerel.server.ktor.response.UserResponse
import ai.quanerel.server.ktor.response.UsersExternalResponse

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

object PVApiClient {
    interface ApiClient {
        @GET("unauth/ping")
        fun ping(): Call<ServerResponse>

        /**
         * Username and password travel in the query string, so they appear in the logged request
         * line; the logger set up in client masks the password value.
         */
        @GET("auth/login")
        fun login(@Query("username") username: String, @Query("password") password: String): Call<UserResponse>

        @GET("auth/forgotPassword")
        fun forgotPassword(@Query("email") email: String): Call<ServerResponse>

        @GET("user/me")
        fun me(): Call<UserResponse>

        /**
         * Retrofit omits form fields whose value is null, so encryptedKey, previousVersionId and
         * checksum are left out when not given, while numchunks and filesize are always sent, as 0
         * by default.
         */
        @FormUrlEncoded
        @POST("file/initUpload")
        fun initUpload(
                @Field("folderId") folderId: String?,
                @Field("filename") filename: String?,
                @Field("encryptedKey") encryptedKey: String? = null,
                @Field("previousVersionId") previousVersionId: String? = null,
                @Field("numchunks") numchunks: Int = 0,
                @Field("filesize") filesize: Long = 0,
                @Field("checksum") checksum: String?
        ): Call<FileVersionResponse>

        /**
         * The leading slash makes Retrofit resolve this path from the host root rather than
         * relative to any path inside BASE_URL; renameFolder, moveFolder and moveFile behave the
         * same way.
         */
        @FormUrlEncoded
        @PUT("/file/{fileId}/rename")
        fun renameFile(
                @Path("fileId") fileId: String,
                @Field("filename") filename: String
        ): Call<ServerResponse>

        @FormUrlEncoded
        @PUT("/folder/{folderId}/rename")
        fun renameFolder(
                @Path("folderId") folderId: String,
                @Field("name") name: String
        ): Call<ServerResponse>

        @PUT("/folder/{folderId}/move/{targetFolderId}")
        fun moveFolder(
                @Path("folderId") folderId: String,
                @Path("targetFolderId") targetFolderId: String
        ): Call<ServerResponse>

        @PUT("/file/{fileId}/move/{targetFolderId}")
        fun moveFile(
                @Path("fileId") fileId: String,
                @Path("targetFolderId") targetFolderId: String
        ): Call<ServerResponse>

        /**
         * The body is sent as raw bytes under the fixed octet-stream header, addressed to an
         * existing file version by its id.
         */
        @POST("file/upload/{fileVersionId}")
        @Headers("Content-Type: application/octet-stream")
        fun uploadFile(@Path("fileVersionId") fileVersionId: String, @Body body: RequestBody?): Call<FileVersionResponse>

        /**
         * chunk is a path segment, so a chunk index is passed in its string form; for example, "3"
         * yields file/upload/{fileVersionId}/chunk/3.
         */
        @POST("file/upload/{fileVersionId}/chunk/{chunk}")
        @Headers("Content-Type: application/octet-stream")
        fun uploadFileChunk(
                @Path("fileVersionId") fileVersionId: String,
                @Path("chunk") chunk: String,
                @Body body: RequestBody?
        ): Call<FileVersionResponse>

        @GET("account/current")
        fun current(): Call<AccountUserResponse>

        @GET("folder/{folderId}")
        fun getFolder(@Path("folderId") folderId: String): Call<SecureFolderResponse>

        @GET("file/{fileId}/{version}")
        fun getFileDownloadPackage(@Path("fileId") fileId: String, @Path("version") version: String): Call<FileDownloadPackageResponse>

        @GET("file/{fileId}/versions")
        fun getFileVersions(@Path("fileId") fileId: String): Call<FileVersionsResponse>

        @DELETE("file/{fileId}")
        fun deleteFile(@Path("fileId") fileId: String): Call<ServerResponse>

        @DELETE("folder/{folderId}")
        fun deleteFolder(@Path("folderId") folderId: String): Call<ServerResponse>

        /**
         * The folder name is a path segment that Retrofit URL-encodes, so a name such as "a b" is
         * sent as a%20b.
         */
        @POST("folder/{folderId}/{name}")
        fun createFolder(
                @Path("folderId") folderId: String,
                @Path("name") name: String
        ): Call<SecureFolderResponse>

        @GET("passwords")
        fun getPasswords(@Query("page") page: Int): Call<PasswordItemsResponse>

        @GET("passwords/search")
        fun searchPasswords(@Query("query") query: String, @Query("page") page: Int): Call<PasswordItemsResponse>

        @GET("share/search")
        fun searchShare(@Query("query") query: String): Call<UsersExternalResponse>

        @GET("account/invite")
        fun inviteUser(@Query("email") email: String): Call<ServerResponse>

        @FormUrlEncoded
        @POST("share/file/{fileId}")
        fun shareFile(
                @Path("fileId") fileId: String?,
                @Field("encryptedKey") encryptedKey: String,
                @Field("accountId") accountId: String,
                @Field("destinationFolderId") destinationFolderId: String? = null
        ): Call<ServerResponse>

        @FormUrlEncoded
        @POST("unshare/folder/{folderId}")
        fun unshareFolder(
                @Path("folderId") folderId: String,
                @Field("accountId") accountId: String? = null
        ): Call<ServerResponse>

        @FormUrlEncoded
        @POST("unshare/file/{fileId}")
        fun unshareFile(
                @Path("fileId") fileId: String,
                @Field("accountId") accountId: String? = null
        ): Call<ServerResponse>

        @FormUrlEncoded
        @POST("share/folder/{folderId}")
        fun shareFolder(
                @Path("folderId") folderId: String?,
                @Field("accountId") accountId: String? = null
        ): Call<ShareFolderResponse>

        @GET("file/{fileId}/shares")
        fun getFileShares(@Path("fileId") fileId: String?): Call<ExternalAccountsResponse>

        @GET("folder/{folderId}/shares")
        fun getFolderShares(@Path("folderId") folderId: String?): Call<ExternalAccountsResponse>

        @FormUrlEncoded
        @PUT("file/{fileId}/tags")
        fun setFileTags(@Path("fileId") fileId: String, @Field("tags") tags: String? = null): Call<SecureFileResponse>

        @GET("file/search")
        fun searchFiles(@Query("query") query: String): Call<SearchResponse>

        /**
         * The Boolean is written into the path in its string form, so true calls user/twofa/true
         * and false calls user/twofa/false.
         */
        @PUT("user/twofa/{how}")
        fun setUserTwofa(@Path("how") how: Boolean): Call<UserResponse>

        @GET("user/resendtwofa")
        fun resendTwofa(): Call<ServerResponse>

        @GET("account/requestAdditionalStorage")
        fun requestAdditionalStorage(): Call<ServerResponse>

        @GET("user/twofa")
        fun twofa(@Query("code") code: String): Call<ServerResponse>

        @FormUrlEncoded
        @POST("passwords")
        fun createPasswordItem(
                @Field("domain") domain: String,
                @Field("account") account: String,
                @Field("encryptedPassword") encryptedPassword: String,
                @Field("notes") notes: String? = null
        ): Call<PasswordItemResponse>

        @FormUrlEncoded
        @PUT("passwords/{passwordItemId}")
        fun updatePasswordItem(
                @Path("passwordItemId") passwordItemId: String,
                @Field("domain") domain: String,
                @Field("account") account: String,
                @Field("encryptedPassword") encryptedPassword: String,
                @Field("notes") notes: String? = null
        ): Call<PasswordItemResponse>

        @DELETE("passwords/{passwordItemId}")
        fun deletePasswordItem(@Path("passwordItemId") passwordItemId: String): Call<ServerResponse>

        /**
         * Shares the account/current path with current but uses POST with a form body, so the two
         * calls differ only by method.
         */
        @FormUrlEncoded
        @POST("account/current")
        fun setCurrentAccount(@Field("account_user_id") account_user_id: String): Call<AccountUserResponse>
    }

    /**
     * Null until client is first read; after that it is reused, so later changes to BASE_URL do
     * not reach it.
     */
    private var CLIENT: ApiClient? = null
    /**
     * Group 1 captures ?password= or &password=, and the value runs up to the next & or
     * whitespace; a logged line ending "&password=s3cret HTTP/1.1" becomes "&password=***
     * HTTP/1.1".
     */
    private val PASSWORD_QUERY_PARAM = Regex("([?&]password=)[^&\\s]*")
    var BASE_URL: String = Config.apiUrl
    /**
     * Read by the auth interceptor on each request; while it is null, requests go out without an
     * Authorization header.
     */
    var AUTH_TOKEN: String? = null

    val client: ApiClient
        get() {
            if (CLIENT == null) {
                // Connect, read and write each wait up to an hour before the call fails with a
                // timeout.
                val httpClient = OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.MINUTES)
                        .writeTimeout(60, TimeUnit.MINUTES)
                        .connectTimeout(60, TimeUnit.MINUTES)
                // Every log line passes through the regex before it reaches OkHttp's default
                // logger.
                val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                    override fun log(message: String) {
                        HttpLoggingInterceptor.Logger.DEFAULT.log(message.replace(PASSWORD_QUERY_PARAM, "$1***"))
                    }
                })
                // BASIC logs only request and response lines, not headers or bodies, so neither
                // the bearer token nor upload bytes are printed.
                interceptor.level = HttpLoggingInterceptor.Level.BASIC
                // Interceptors run in the order they are added, so the logger sees the request
                // before the auth interceptor below adds its header.
                httpClient.addInterceptor(interceptor)
                // Adds the bearer token to every request once one is set
                httpClient.addInterceptor { chain ->
                    val original = chain.request()
                    // For the token abc this sets "Authorization: Bearer abc"; header() replaces
                    // any existing value instead of adding a second one.
                    val request = when {
                        AUTH_TOKEN != null -> original.newBuilder()
                                .header("Authorization", "Bearer " + AUTH_TOKEN!!)
                                .build()
                        else -> original
                    }
                    // The request with the header, or the untouched original, continues down the
                    // chain and its response is returned to the caller.
                    chain.proceed(request)
                }
                // The date pattern has no time zone, so dates are read in the JVM's default zone;
                // lenient mode accepts JSON that strict parsing would reject.
                val gson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .setLenient()
                        .create()
                // Retrofit tries converter factories in order; the scalars one handles only
                // strings, primitives and their boxed forms, so every response type here falls
                // through to Gson. baseUrl throws if the URL does not end in a slash.
                val retrofit = Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .client(httpClient.build())
                        .build()
                // Creates a dynamic proxy that implements ApiClient from its annotations.
                CLIENT = retrofit.create(ApiClient::class.java)
            }
            // Never null here, because the block above assigns CLIENT whenever it was null.
            return CLIENT!!
        }
}
