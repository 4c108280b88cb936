/*
 * Reconciles a local watch directory with a server folder listing. Local files absent from the
 * server are uploaded fresh. Entries the server marks as uploading are resumed. Files whose
 * checksum differs from the server copy are uploaded again with the existing entry passed along.
 * Server entries are indexed by name first, and then each local file is checked against them. A
 * null listing does nothing, and each upload or resume also needs claimSyncUpload to return true.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.FolderListItemType
import ai.quanerel.server.ktor.response.json.SecureFolder
import java.io.File

internal class PVMainViewModelSyncFolderHandler(private val watchDirectory: File, private val model: PVMainViewModel) : (SecureFolder?) -> Unit {
    override fun invoke(data: SecureFolder?) {
        println("@@@SYNC HERE2")
        if (data != null) {
            println("@@@SYNC secureFolder=" + data)
            // Only file entries are indexed, and names must match exactly; a later duplicate name
            // replaces the earlier one in the map.
            val serverFiles = ArrayList<String>()
            val filesMap = LinkedHashMap<String, FolderListItem>()
            for (i in data.items) {
                if (i.type == FolderListItemType.file) {
                    serverFiles.add(i.name!!)
                    filesMap.put(i.name!!, i)
                }
            }
            val files = watchDirectory.listFiles()
            for (f in files) {
                println("@@@SYNC f=" + f)
                // Only regular files are synced, and none whose name starts with "~"; subdirectories
                // are ignored, and files that exist only on the server are left untouched.
                if (f.isFile && !f.name.startsWith("~")) {
                    // If the name is missing on the server but claimSyncUpload returns false,
                    // control falls to the else branch, where filesMap has no entry for it, so
                    // nothing happens.
                    if (!serverFiles.contains(f.name) && claimSyncUpload(f, null)) {
                        println("@@@SYNC upload file " + f.name)
                        val folder = SecureFolder()
                        folder.unique_id = LoginManager.accountUser!!.syncFolderId!!
                        DownloadUploadManager.uploadFile(f, folder, null, Config.calculateChecksum(f))
                    } else {
                        val old = filesMap.get(f.name)
                        if (old != null) {
                            // A version the model already tracks as uploading is skipped, so the
                            // same file is not sent twice.
                            if (model.isUploading(old.latestVersionId!!)) {
                                println("@@@SYNC file " + f.name + " already uploading skipping")
                            } else {
                                if (old.isUploading()) {
                                    println("@@@SYNC event.file.name=" + f.name + " SHOULD RESTART")
                                    if (claimSyncUpload(f, old)) DownloadUploadManager.resumeFile(old, f)
                                } else {
                                    println("@@@SYNC compare checksums file=" + f.name + " checksum=" + old.checksum)
                                    if (old.checksum != null) {
                                        val newchecksum = Config.calculateChecksum(f)
                                        println("@@@SYNC 2 compare checksums file=" + f.name + " checksum=" + old.checksum + " newchecksum=" + newchecksum)
                                        // Example: a server checksum A and a local checksum B
                                        // trigger an upload. Equal checksums, or a server entry
                                        // with no checksum, leave the file alone. The checksum is
                                        // computed again for the upload call.
                                        if (old.checksum != newchecksum && !old.isUploading() && claimSyncUpload(f, old)) {
                                            val folder = SecureFolder()
                                            folder.unique_id = LoginManager.accountUser!!.syncFolderId!!
                                            DownloadUploadManager.uploadFile(f, folder, old, Config.calculateChecksum(f))
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

}
