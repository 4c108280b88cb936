/*
 * Builds the callback for a folder creation, so a local directory's contents are uploaded only
 * after its remote folder exists; a null folder uploads nothing.
 */
package ai.quanerel.multiplatform.common.fileoperations

import ai.quanerel.server.ktor.response.json.SecureFolder
import java.io.File

/**
 * Once the folder for dir is created, uploads each of dir's files into it and creates each of its
 * subfolders the same way.
 */
fun uploadFolderCallback(dir: File): (SecureFolder?) -> Unit = { folder ->
    if (folder != null) {
        dir.listFiles()?.forEach {
            if (it.isDirectory) DownloadUploadManager.uploadFolder(it, folder)
            else DownloadUploadManager.uploadFile(it, folder)
        }
    }
}
