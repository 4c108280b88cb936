/*
 * Callback for a folder load: asks the session model to share each file-type child with one
 * external account, passing the optional target folder id.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.json.AccountExternal
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.FolderListItemType

// Shares every file (not sub-folders) of a loaded folder with the given account
internal class ShareAccountRowFilesSharer(
    private val externalAccount: AccountExternal,
    private val folderId: String?,
) : (List<FolderListItem>) -> Unit {
    override fun invoke(children: List<FolderListItem>) {
        children.forEach {
            // type must be set on every child; a null type throws and stops sharing the remaining
            // children.
            if (it.type!! == FolderListItemType.file) {
                LoginManager.model.shareFile(
                    it,
                    externalAccount,
                    folderId
                )
            }
        }
    }
}
