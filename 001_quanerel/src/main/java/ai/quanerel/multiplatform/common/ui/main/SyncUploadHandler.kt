package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.multiplatform.common.util.KWatchEvent
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.SecureFolder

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
      val f = SecureFolder()
      f.unique_id = LoginManager.accountUser!!.syncFolderId!!
      if (isComplete) {
        DownloadUploadManager.uploadFile(event.file, f, item, Config.calculateChecksum(event.file))
      } else {
        println("@@@SYNC event.file.name=${event.file.name} SHOULD RESTART")
      }

    } else {
      println("@@@SYNC item=${event.file.name} already uploading, skipping")
    }
  }

}
