/*
 * Keeps the app's single login session: it signs in through the API, saves the credentials and
 * token in Config.settings, and announces session status on a shared flow. doLogin sends the login
 * call without waiting for it. On a 200 with a body, it first calls the caller's callback and then
 * holds the callback thread on processSuccessfulLogin. That step stores the credentials, sets
 * PVApiClient.AUTH_TOKEN and loggedInUser, opens the two-factor dialog if needed, and emits
 * loggedIn. At startup, checkRegistration either signs in again with saved credentials or emits a
 * status directly, and doLogout clears the same settings keys and resets the shared model.
 */
package ai.quanerel.multiplatform.common.session

import ai.quanerel.multiplatform.common.api.PVApiClient
import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.ui.main.MainVaultMode
import ai.quanerel.multiplatform.common.ui.main.PVMainViewModel
import ai.quanerel.multiplatform.common.ui.main.SessionStatus
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.UserResponse
import ai.quanerel.server.ktor.response.json.AccountUser
import ai.quanerel.server.ktor.response.json.User

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object LoginManager {

    var loggedInUser: User? = null
    /**
     * accountUser and model are Compose state, so UI that reads them recomposes when they change;
     * loggedInUser is a plain field that nothing observes.
     */
    var accountUser: AccountUser? by mutableStateOf(null)
    var model by mutableStateOf(PVMainViewModel())

    /**
     * With no replay, a collector sees only statuses emitted after it subscribes; beyond 10
     * buffered statuses, the oldest is dropped.
     */
    private val _loginFlow = MutableSharedFlow<SessionStatus>(
        replay = 0, // No pre-filled values
        extraBufferCapacity = 10,
        onBufferOverflow = BufferOverflow.DROP_OLDEST // Drop old values if limit is exceeded
    )

    /**
     * Returns the mutable flow itself, so any caller can emit into it as well as collect from it.
     */
    fun loginFlow(): MutableSharedFlow<SessionStatus> {
        return _loginFlow
    }

    private suspend fun processSuccessfulLogin(
        userResponse: UserResponse?,
        username: String,
        password: String
    ) {

        println("PROCESS LOGIN")

        Config.settings.putString("username", username)
        Config.settings.putString("password", password)
        // The !! assertions throw on a null response or token, and username and password are
        // already saved by then.
        Config.settings.putString("auth_token", userResponse!!.sessionToken!!)

        PVApiClient.AUTH_TOKEN = userResponse.sessionToken

        loggedInUser = userResponse.user

        // A response with a null user throws here, after AUTH_TOKEN has already been set.
        model.useTwoFa = loggedInUser!!.useTwoFa

        if (model.useTwoFa) {
            model.showTwoFaDialog = true
        }

        println("BEFORE EMIT")
        // With DROP_OLDEST, emit never suspends, so runBlocking in doLogin returns even when no
        // one is collecting.
        loginFlow().emit(SessionStatus.loggedIn)
        println("AFTER EMIT")
    }

    /**
     * On failure, failure gets the HTTP status of the answer, or 0 when no answer came.
     */
    fun doLogin(username: String, password: String, callback: (Boolean, UserResponse?) -> Unit, failure: (Int) -> Unit = {}) {

        println("1 doLogin")

        val call: Call<UserResponse> = PVApiClient.client.login(username, password)

        call.enqueue(
            object : Callback<UserResponse> {
                override fun onFailure(call: Call<UserResponse>, throwable: Throwable) {
                    println("5 doLogin")
                    throwable.printStackTrace()
                    callback(false, null)
                    failure(0)
                }

                override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                    if (response.code() == 200) {

                        val userResponse = response.body()

                        if (userResponse != null) {

                            println("2 doLogin")

                            // The callback runs before credentials, token and loggedInUser are
                            // stored, so code inside it cannot rely on them yet.
                            callback(true, userResponse)

                            // runBlocking holds the Retrofit callback thread until processing
                            // finishes, so loggedIn is emitted before onResponse returns.
                            runBlocking {
                                processSuccessfulLogin(userResponse, username, password)
                            }

                        } else {
                            println("3 doLogin")
                            callback(false, null)
                            // Sends 200 for an empty body, so callers can tell it apart from 0,
                            // which means no answer came, and from error codes.
                            failure(200)
                        }
                    } else {
                        println("4 doLogin")
                        callback(false, null)
                        failure(response.code())
                    }
                }
            },
        )
    }

    suspend fun checkRegistration(callback: (Boolean, UserResponse?) -> Unit) {

        // Waits 500 ms, then either signs in again with the stored credentials or emits a status
        // itself.
        delay(500)

        if (loggedInUser == null) {

            println("HERE 1")

            val username = Config.settings.getStringOrNull("username")
            val password = Config.settings.getStringOrNull("password")

            println("username $username")


            if (username != null && password != null) {

                if (username.isNotEmpty() && password.isNotEmpty()) {
                    // No status is emitted here: success emits loggedIn through
                    // processSuccessfulLogin, and a failed login only calls the callback with
                    // false.
                    doLogin(username, password, callback)
                } else {
                    loginFlow().emit(SessionStatus.notLoggedIn)
                }
            } else {
                loginFlow().emit(SessionStatus.notLoggedIn)
            }
        } else {
            // A user is already in memory, so loggedIn is reported without a network call.
            loginFlow().emit(SessionStatus.loggedIn)
        }

    }

    /**
     * Checks the code as typed; on success the two-factor dialog closes.
     */
    fun submit2faCode(code: String, onSuccess: () -> Unit, onError: () -> Unit) {
        model.twofa(code) { ok ->
            if (ok) {
                model.showTwoFaDialog = false
                onSuccess()
            } else {
                // On error the dialog flag is left as it is, so the dialog stays open.
                onError()
            }
        }
    }

    fun cancelLogin() {
        model.showTwoFaDialog = false
        // Logging out removes the token and credentials saved during login, even though two-factor
        // was never completed.
        doLogout()
    }

    fun doLogout() {

        Config.settings.remove("auth_token")
        Config.settings.remove("password")
        Config.settings.remove("username")
        // The private key entry is removed first, so hasPrivateKey below is read after it is gone.
        Config.settings.remove(Config.privateKeyKey)

        loggedInUser = null
        accountUser = null

        PVApiClient.AUTH_TOKEN = null

        model.currentFolder = null
        model.selectedItem = null
        model.mainMode = MainVaultMode.quanerel
        model.passwordItems.clear()
        model.searchMode = false
        // Logout sets the model's status directly and emits nothing on the login flow.
        model.sessionStatus = SessionStatus.notLoggedIn
        model.hasPrivateKey = KeyManager.hasPrivateKey()
    }
}
