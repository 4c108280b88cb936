/*
 * Runs the e-mail search for sharing: clears the previous error and invite address, checks the
 * typed text, then either starts a server search whose result goes to a result handler or shows an
 * error.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

internal class ShareEmailDialogSearchAction(
    private val errorState: MutableState<String>,
    private val nameFieldState: MutableState<String>,
    private val rowScope: RowScope,
) : () -> Unit {
    override fun invoke() {
        // Reset first so a stale error or invite address from an earlier search does not linger.
        errorState.value = ""
        LoginManager.model.inviteUserEmail = null
        if (nameFieldState.value.isNotEmpty() && Config.isValidEmail(
                nameFieldState.value
            )
        ) {
            LoginManager.model.searchShare(
                nameFieldState.value, ShareEmailDialogSearchResultHandler(
                    rowScope = rowScope,
                    nameFieldState = nameFieldState,
                    errorState = errorState
                )
            )
        } else {
            errorState.value = "Please enter an email address"
        }
    }
}
