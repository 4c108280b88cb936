/*
 * Handles the folder-selection result for sharing: loads the selected item's contents, shares its
 * files with the account, then hides the account dialog.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.json.AccountExternal
import ai.quanerel.server.ktor.response.json.FolderListItem

internal class ShareAccountRowSelectionHandler(
    private val selectedItem: FolderListItem,
    private val externalAccount: AccountExternal,
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, folderId: String?) {
        DownloadUploadManager.loadFolder(
            selectedItem.unique_id!!,
            ShareAccountRowFilesSharer(externalAccount, folderId)
        )
        // Runs regardless of the success flag, which is never read.
        LoginManager.model.showSelectShareUserDialog = false
    }
}
