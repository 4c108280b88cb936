/*
 * Removes the share of the model's selected item, choosing file or folder share type from the item
 * kind, and hides the view-shares dialog when the unshare callback runs.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.ShareType
import ai.quanerel.server.ktor.response.json.FolderListItemType

private object ViewSharesDialogUnshareAction : () -> Unit {
    override fun invoke() {
        val item = LoginManager.model.selectedItem
        // With nothing selected the action does nothing.
        if (item != null) {
            val model = LoginManager.model
            val type = if (item.type!! == FolderListItemType.file) {
                ShareType.file
            } else {
                ShareType.folder
            }
            // The third parameter keeps its default value
            model.unShare(
                type,
                item.unique_id!!,
            ) { ViewSharesDialogToggleHandler(it) }
        }
    }
}
