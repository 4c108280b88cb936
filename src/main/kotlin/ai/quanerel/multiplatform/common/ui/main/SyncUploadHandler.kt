package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.multiplatform.common.util.KWatchEvent
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.SecureFolder
import java.io.File

// Sync uploads started but maybe not in the listing yet: file name to the latest version id
// listed when it started (null for a new file) and the start time. A new file gives a Created and a
// Modified event, and the sync folder is checked at every account load, so several of these can
// list the folder before the first upload has reached it.
private val syncStarts = HashMap<String, Pair<String?, Long>>()

/**
 * Whether a sync upload of file may start, given its item in the listing. False while an upload
 * started in the last minute is not yet in the listing, or still uploading.
 */
internal fun claimSyncUpload(file: File, item: FolderListItem?): Boolean {
  synchronized(syncStarts) {
    val started = syncStarts[file.name]
    if (started != null && System.currentTimeMillis() - started.second < 60_000 &&
      (item == null || item.latestVersionId == started.first || item.isUploading())) return false
    // uploadFile skips an empty file, so it does not hold the name.
    if (file.length() > 0) syncStarts[file.name] = Pair(item?.latestVersionId, System.currentTimeMillis())
    return true
  }
}

class SyncUploadHandler(var event: KWatchEvent, val model: PVMainViewModel): (SecureFolder?) ->Unit {
  override fun invoke(syncFolder: SecureFolder?) {
    // A null listing leaves nothing to compare against, so the event is dropped without uploading.
    if (syncFolder == null) return

    //File exsists ?

    var item: FolderListItem? = null
    // Matching is by file name only; the first item with that name wins and later duplicates are
    // ignored.
    for (fl in syncFolder.items) {

      println("@@@SYNC check item.name=${fl.name!!} event.file.name=${event.file.name} checksum=${ fl.checksum }")
      if (fl.name!! == event.file.name) {
        item = fl
        break
      }
    }
    var isUploading = false
    var isComplete = true
    item?.let {
      isUploading = model.isUploading(it.latestVersionId!!)
      isComplete = !it.isUploading()
    }

    // With no matching item, isUploading stays false and isComplete true, so a new file is
    // uploaded with a null item.
    if (!isUploading) {
      val folder = SecureFolder()
      folder.unique_id = LoginManager.accountUser!!.syncFolderId!!
      if (isComplete) {
        // A changed file is told by its checksum, and claimSyncUpload keeps the other event of a
        // new file, or a folder check, from uploading it a second time.
        val checksum = Config.calculateChecksum(event.file)
        if (item?.checksum != checksum && claimSyncUpload(event.file, item))
        DownloadUploadManager.uploadFile(event.file, folder, item, checksum)
      } else {
        println("@@@SYNC event.file.name=${event.file.name} SHOULD RESTART")
      }

    } else {
      println("@@@SYNC item=${event.file.name} already uploading, skipping")
    }
  }

}
