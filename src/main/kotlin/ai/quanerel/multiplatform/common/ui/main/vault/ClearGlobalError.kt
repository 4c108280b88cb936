/*
 * Callback object that removes the session model's global error by setting it to null.
 */
package ai.quanerel.multiplatform.common.ui.main.vault

import ai.quanerel.multiplatform.common.session.LoginManager

internal data object ClearGlobalError : () -> Unit {

    override fun invoke() {
        LoginManager.model.globalError = null
    }
}
