/*
 * Copies each edited name text into the dialog's shared field state.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import androidx.compose.runtime.MutableState

private class ShareEmailDialogNameChangedHandler(
    private val nameFieldState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        nameFieldState.value = text
    }
}
