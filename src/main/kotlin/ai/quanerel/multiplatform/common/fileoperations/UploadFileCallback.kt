package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.server.ktor.response.FileDownloadPackageResponse
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.SecureFolder
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Puts the fetched encrypted key into the shared ref, so the holder of the ref sees it too. It
 * then asks for a new file version with that key. A null package does nothing.
 */
class UploadFileCallback(val encryptedKey: Ref.ObjectRef<String>,
                         val parent: SecureFolder,
                         val file: File,
                         val previousVersionId: FolderListItem,
                         val checksum: String?

): (FileDownloadPackageResponse?)->Unit {

    override fun invoke(p1: FileDownloadPackageResponse?) {
        if(p1 != null) {
            encryptedKey.element = p1.fileInfo.encryptedKey
            DownloadUploadManager.initFileUpload(
                parent = parent,
                file = file,
                encryptedKey = encryptedKey.element,
                previousVersionId = previousVersionId,
                checksum = checksum)
        }
    }
}
