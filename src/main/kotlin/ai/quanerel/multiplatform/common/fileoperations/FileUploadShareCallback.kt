/*
 * Called with the external accounts that a parent folder is shared with. It shares the newly
 * uploaded file version with each account, into that account's share folder, through
 * LoginManager.model. A null response shares nothing.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.ExternalAccountsResponse
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.SecureFileVersion
import ai.quanerel.server.ktor.response.json.SecureFolder

class FileUploadShareCallback(private val parent : SecureFolder, private val secureFileVersion : SecureFileVersion)  : ((ExternalAccountsResponse?) -> Unit){

    override fun invoke(externalAccountsResponse : ExternalAccountsResponse?) {
        println("@@@@ CHECK IF PARENT HAS SHARES "+ parent.unique_id!!)
        if (externalAccountsResponse!=null) {
            println("@@@@ PARENT TOTAL SHARES " + externalAccountsResponse.accounts.size)
            externalAccountsResponse.accounts.forEach { externalAccount ->
                println("@@@@ secureFileVersion.fileId=" + secureFileVersion.fileId)
                // The file id and version become a FolderListItem. fileId and folderForShare must
                // be non-null, or the !! throws.
                LoginManager.model.shareFile(
                    FolderListItem(secureFileVersion.fileId!!, secureFileVersion.version),
                    externalAccount,
                    externalAccount.folderForShare!!
                )
            }
        }
    }
}
