/*
 * Bridges a package lookup and the start of a new upload: the constructor keeps the target folder,
 * local file, previous version item and checksum until invoke receives the package.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.SecureFolder
import java.io.File

/**
 * Asks for a new file version with the fetched encrypted key. A null package does nothing.
 */
class UploadFileCallback(val parent: SecureFolder,
                         val file: File,
                         val previousVersion: FolderListItem,
                         val checksum: String?

): (FileDownloadPackageResponse?)->Unit {

    /**
     * Only fileInfo.encryptedKey is read from the package, so the new version reuses that
     * encrypted key rather than getting a fresh one.
     */
    override fun invoke(downloadPackage: FileDownloadPackageResponse?) {
        if(downloadPackage != null) {
            DownloadUploadManager.initFileUpload(
                parent = parent,
                file = file,
                encryptedKey = downloadPackage.fileInfo.encryptedKey,
                previousVersion = previousVersion,
                checksum = checksum)
        }
    }
}
