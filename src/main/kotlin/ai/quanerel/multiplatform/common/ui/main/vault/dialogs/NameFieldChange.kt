/*
 * Text-change handler that copies each typed value into the name field state that AddTagAction
 * reads.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import androidx.compose.runtime.MutableState

internal class NameFieldChange(private val nameField: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        nameField.value = text
    }
}
