/*
 * Turns login-screen actions into LoginManager calls and model flags. login wraps the
 * callback-based doLogin as a suspend call that returns the screen's result code. The
 * forgot-password helpers check the address, send the request, and open or close the dialog.
 */
package ai.quanerel.multiplatform.common.ui.main.login

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import androidx.compose.runtime.MutableState
import java.awt.Desktop
import java.net.URI
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LoginViewModel {

    /**
     * Registration happens on the service's web page, opened in the browser.
     */
    fun navigateToRegisterScreen() {
        Desktop.getDesktop().browse(URI(Config.registerUrl))
    }

    fun navigateToForgotPasswordScreen() {
        LoginManager.model.showForgotPasswordDialog = true
    }

    /**
     * Logs in and answers the login screen's result code: 0 registration not completed, 1 ok,
     * 2 bad credentials, 3 two-factor code required, 4 locked, 5 server or network error,
     * 6 unknown.
     */
    suspend fun login(email: String, password: String): Int = suspendCoroutine { continuation ->
        LoginManager.doLogin(email, password, { success, response ->
            if (success) {
                val user = response!!.user
                continuation.resume(
                    when {
                        // Checks run in this order, so an unverified email gives 0 even for a
                        // locked account, and a locked account gives 4 even with two-factor on; a
                        // null entity_status counts as active.
                        !user.isEmailVerified -> 0
                        user.entity_status != null && user.entity_status != "active" -> 4
                        user.useTwoFa -> 3
                        else -> 1
                    }
                )
            }
        }) { code ->
            continuation.resume(
                when (code) {
                    // Failure codes map as follows: 0 gives 5, 200 gives 6, and anything else,
                    // e.g. 401, gives 2.
                    0 -> 5
                    200 -> 6
                    else -> 2
                }
            )
        }
    }
}

/**
 * Sends the reset request for a valid address and closes the dialog; otherwise shows the error.
 */
internal fun forgotPasswordSubmitClick(error: MutableState<String>, emailField: MutableState<String>) {
    val email = emailField.value
    if (email.isEmpty() || !Config.isValidEmail(email)) {
        error.value = "Please enter a valid email address"
        return
    }
    error.value = ""
    // The error is cleared before sending so an old message is not shown while the request runs;
    // on failure the dialog stays open and shows a message.
    LoginManager.model.forgotPassword(email) { ok ->
        if (ok) {
            LoginManager.model.showForgotPasswordDialog = false
        } else {
            error.value = "Sorry, the request could not be sent."
        }
    }
}

internal fun forgotPasswordCancel() {
    LoginManager.model.showForgotPasswordDialog = false
}
