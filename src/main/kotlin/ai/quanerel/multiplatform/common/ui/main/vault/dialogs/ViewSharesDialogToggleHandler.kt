/*
 * Hides the view-shares dialog when invoked, whatever the success value.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

internal object ViewSharesDialogToggleHandler : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        LoginManager.model.showViewSharesDialog = false
    }
}
