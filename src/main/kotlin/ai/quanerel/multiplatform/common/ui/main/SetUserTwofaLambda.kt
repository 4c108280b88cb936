package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.session.LoginManager

/**
 * enabled is the two-factor setting to apply, and it is stored only after the server confirms.
 */
internal class SetUserTwofaLambda(
    private val enabled: Boolean,
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            LoginManager.loggedInUser!!.useTwoFa = enabled
            // The model mirrors the user's flag so the UI matches. This requires loggedInUser to
            // be non-null.
            LoginManager.model.useTwoFa = LoginManager.loggedInUser!!.useTwoFa
        } else {
            println(error)
        }
    }
}
