/*
 * Runs after an account switch and ignores both arguments: clears the current folder, reloads
 * passwords in password-manager mode or the root folder otherwise, then hides the dialog.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.MainVaultMode

internal data object ReloadAfterSwitch : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        LoginManager.model.currentFolder = null
        when  (LoginManager.model.mainMode) {
            MainVaultMode.passwordmanager -> LoginManager.model.reloadAllPasswords()
            else -> LoginManager.model.loadRootFolder()
        }
        LoginManager.model.showSwitchAccountsDialog = false
    }
}
