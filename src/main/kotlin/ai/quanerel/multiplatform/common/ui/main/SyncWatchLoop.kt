package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.KWatchChannel
import ai.quanerel.multiplatform.common.util.KWatchEvent
import java.io.File
import kotlinx.coroutines.channels.consumeEach

/**
 * Turns watch events into sync uploads, but only for files directly inside watchDirectory, not in
 * its subdirectories.
 */
class SyncWatchLoop(val watchChannel: KWatchChannel, val watchDirectory: File, val viewModel: PVMainViewModel) {

  suspend fun run() {
    println("@@@SYNC STARTING")
    watchChannel.consumeEach { event ->
      println("@@@SYNC EVENT ${event}")
      when ( event.kind ) {
        KWatchEvent.Kind.Created -> {

          if (event.file.isFile) {
            println("@@@SYNC parent=${event.file.parentFile.canonicalPath} dir=${watchDirectory.canonicalPath}")
            // Canonical paths are compared so that different spellings of the same directory still
            // match.
            if (event.file.parentFile.canonicalPath == watchDirectory.canonicalPath) {
              println("@@@SYNC SHOULD UPLOAD")


              // Names starting with "~" are skipped; return@consumeEach ends only this event, and
              // the loop keeps consuming.
              if (event.file.name .startsWith("~")) return@consumeEach

              // Go look for the file. While no account is loaded (logged out) the event is let
              // go, so the watcher lives on; the folder check at the next login uploads the file.

              viewModel.listFolder(LoginManager.accountUser?.syncFolderId ?: return@consumeEach, SyncUploadHandler(event, viewModel))
            }
          }

        }
        // Modified is handled exactly like Created, so a changed file is listed again and
        // uploaded as a new version when its checksum differs.
        KWatchEvent.Kind.Modified -> {

          if (event.file.isFile) {
            println("@@@SYNC parent=${event.file.parentFile.canonicalPath} dir=${watchDirectory.canonicalPath}")
            if (event.file.parentFile.canonicalPath == watchDirectory.canonicalPath) {
              println("@@@SYNC SHOULD UPLOAD")


              if (event.file.name .startsWith("~")) return@consumeEach

              // Go look for the file.

              viewModel.listFolder(LoginManager.accountUser?.syncFolderId ?: return@consumeEach, SyncUploadHandler(event, viewModel))
            }
          }

        }
        else -> {}
      }
    }
  }

}
