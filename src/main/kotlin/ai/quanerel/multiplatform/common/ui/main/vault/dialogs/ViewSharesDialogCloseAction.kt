/*
 * Closes the view-shares dialog by clearing its flag in the session model.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

internal object ViewSharesDialogCloseAction : () -> Unit {
    override fun invoke() {
        LoginManager.model.showViewSharesDialog = false
    }
}
