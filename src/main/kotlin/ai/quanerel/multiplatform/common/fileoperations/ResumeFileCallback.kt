/*
 * Resumes an interrupted upload once the file's download package arrives. The package supplies the
 * encrypted key, and the item's chunksReceived becomes startChunk, so chunks the server already
 * holds are skipped.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.SecureFileVersion
import java.io.File

class ResumeFileCallback(val file: File,val version: SecureFileVersion,val item:FolderListItem):
    (FileDownloadPackageResponse?)->Unit {
    override fun invoke(downloadPackage: FileDownloadPackageResponse?) {
        // A null package does nothing, so the upload stays paused with no error shown. The parent
        // is the folder currently open, which must be non-null.
        if(downloadPackage != null) {
            DownloadUploadManager.handleFileUpload(
                parent = LoginManager.model.currentFolder!!,
                file = file,
                secureFileVersion = version,
                encryptedKey = downloadPackage.fileInfo.encryptedKey,
                name = file.name,
                startChunk = item.chunksReceived)
        }
    }
}
