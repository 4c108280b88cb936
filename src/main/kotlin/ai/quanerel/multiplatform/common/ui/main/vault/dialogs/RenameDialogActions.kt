/*
 * Handlers of the rename dialog; both close it through the model's showRenameDialog flag, and
 * confirming renames the model's selectedItem.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.json.FolderListItemType
import androidx.compose.runtime.MutableState

internal fun RenameDialogCancelAction(): () -> Unit = { LoginManager.model.showRenameDialog = false }

/**
 * Renames the selected file or folder to the field's text and closes the dialog. An empty name
 * renames nothing.
 */
internal fun MutableState<String>.RenameDialogConfirmAction(): () -> Unit = {
    LoginManager.model.showRenameDialog = false
    val item = LoginManager.model.selectedItem
    if (item != null && value.isNotEmpty()) {
        // Plain and shared files go to renameFile, and plain and shared folders to renameFolder;
        // the type and the id are asserted present.
        when (item.type!!) {
            FolderListItemType.file, FolderListItemType.sharedFile -> LoginManager.model.renameFile(item.unique_id!!, value)
            FolderListItemType.folder, FolderListItemType.sharedFolder -> LoginManager.model.renameFolder(item.unique_id!!, value)
        }
    }
}
