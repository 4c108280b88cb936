/*
 * Hides the view-shares dialog on any callback, ignoring the success flag.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

internal object ShareRowViewSharesDismissHandler : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        LoginManager.model.showViewSharesDialog = false
    }
}
