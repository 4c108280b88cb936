/*
 * Supplies the create-folder dialog's texts, labels and handlers. Confirming creates the folder
 * under the model's currentFolder and reloads that folder, and both buttons close the dialog
 * through the model flag.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal fun MutableState<String>.folderNameChanged(name: String) = NameFieldChange(this)(name)

internal const val folderLabel = "Folder Name"

internal val cancelFolderClick: () -> Unit = { LoginManager.model.showCreateFolderDialog = false }

@Composable
internal fun cancelButtonContent() {
    Text(text = "Cancel", fontFamily = Fonts.montserrat(), fontWeight = FontWeight.Bold, fontSize = 14.sp)
}

@Composable
internal fun createButtonContent() {
    Text(text = "Create", fontFamily = Fonts.montserrat(), fontWeight = FontWeight.Bold, fontSize = 14.sp)
}

/**
 * Creates the named folder in the current folder, reloads it, and closes the dialog. An empty
 * name creates nothing.
 */
internal fun MutableState<String>.confirmFolderClick() {
    if (value.isNotEmpty()) {
        // Both the current folder and its id are asserted present, and the reload runs in
        // createFolder's callback.
        LoginManager.model.createFolder(LoginManager.model.currentFolder!!.unique_id!!, value) {
            LoginManager.model.loadFolder(LoginManager.model.currentFolder!!.unique_id!!)
        }
    }
    // The dialog closes at once, without waiting for the creation and even when the name was
    // empty.
    LoginManager.model.showCreateFolderDialog = false
}
