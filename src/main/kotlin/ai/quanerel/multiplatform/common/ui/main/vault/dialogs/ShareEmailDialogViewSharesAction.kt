/*
 * Opens the view-shares dialog by setting its flag in the session model.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

internal object ShareEmailDialogViewSharesAction : () -> Unit {
    override fun invoke() {
        LoginManager.model.showViewSharesDialog = true
    }
}
