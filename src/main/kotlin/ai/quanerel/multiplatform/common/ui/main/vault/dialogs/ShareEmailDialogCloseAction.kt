/*
 * Closes the share-by-email dialog by clearing its visibility flag in the session model.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

internal object ShareEmailDialogCloseAction : () -> Unit {
    override fun invoke() {
        LoginManager.model.showShareEmailDialog = false
    }
}
