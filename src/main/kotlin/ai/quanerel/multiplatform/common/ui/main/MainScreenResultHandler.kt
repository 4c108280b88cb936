package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.UserResponse

/**
 * Result of the stored-login check: when the stored credentials do not log in, the session is
 * ended, which shows the login screen.
 */
internal object MainScreenResultHandler: (Boolean, UserResponse?) -> Unit {
    override fun invoke(result: Boolean, userResponse: UserResponse?) {
        if (!result) {
            CheckRegistrationLogoutAction()
        }
    }
}
