/*
 * Handles a tag-add click: a non-empty name field is appended to the shared working tag list and
 * cleared; an empty one sets an error message.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import androidx.compose.runtime.MutableState

internal class AddTagAction(
    private val error: MutableState<String>,
    private val nameField: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clearing first removes any earlier message once a valid tag is added.
        error.value = ""
        if (nameField.value.isNotEmpty()) {
            LoginManager.model.workingTags.add(nameField.value)
            nameField.value = ""
        } else {
            error.value = "Please enter a tag"
        }
    }
}
