/*
 * Receives a file's download package and shares that file with an external account by re-wrapping
 * its AES key for that account's public key, then calling shareFile with ShareFileUnitLambda,
 * which closes the user-selection dialog.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import ai.quanerel.server.ktor.response.json.AccountExternal
import ai.quanerel.server.ktor.response.json.FolderListItem
import java.util.Base64

internal class ShareFileDownloadHandler(
    private val externalAccount: AccountExternal,
    private val viewModel: PVMainViewModel,
    private val fileItem: FolderListItem,
    private val destinationId: String?
) : (FileDownloadPackageResponse?) -> Unit {
    override fun invoke(downloadPackage: FileDownloadPackageResponse?) {
        // A null package or an account without a public key ends here silently: no share call is
        // made.
        if (downloadPackage != null) {
            externalAccount.publicKey?.let { publicKey ->
                // Re-encrypt the file's AES key with the recipient's public key
                val aesKey = KeyManager.decryptAesKey(downloadPackage.fileInfo.encryptedKey)
                // The decrypted key is decoded from Base64 to bytes and re-encoded, so
                // encryptAesKey receives Base64 text.
                val keyBytes = Base64.getDecoder().decode(aesKey)
                val newAesKey = Base64.getEncoder().encodeToString(keyBytes)
                val encryptedKey = Base64.getEncoder().encodeToString(
                    KeyManager.encryptAesKey(newAesKey, publicKey)
                )
                viewModel.shareFile(
                    fileItem.unique_id!!,
                    externalAccount.accountUserId!!,
                    encryptedKey,
                    destinationId,
                    ShareFileUnitLambda
                )
            }
        }
    }
}
