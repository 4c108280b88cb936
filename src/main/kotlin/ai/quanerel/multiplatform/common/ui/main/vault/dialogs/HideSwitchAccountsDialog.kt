/*
 * Callback that hides the switch-accounts dialog by clearing the model's flag.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

internal data object HideSwitchAccountsDialog : () -> Unit {
    override fun invoke() {
        LoginManager.model.showSwitchAccountsDialog = false
    }
}
