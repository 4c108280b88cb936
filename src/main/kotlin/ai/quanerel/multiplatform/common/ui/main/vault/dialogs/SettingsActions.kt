/*
 * Handlers behind SettingsDialog's controls. Each choice is mirrored in the dialog's own state and
 * in Config, and any change to sync's switch or folder stops sync watching and then rechecks it on
 * a background coroutine. Browse buttons only raise picker flags, which the picked callbacks
 * clear. onDeleteEverything lists the Main Vault root, shows it, then deletes its items and then
 * those of the sync folder.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.json.FolderListItemType
import ai.quanerel.server.ktor.response.json.SecureFolder
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// The actions of SettingsDialog: each saves to Config as soon as it is made.

internal fun onDismissSettings() {
    LoginManager.model.showSettingsDialog = false
}

internal fun onCloseSettings() = onDismissSettings()

@Composable
internal fun closeSettingsLabel() {
    Text("Close")
}

// These only raise the model flag; the DirectoryPicker in SettingsDialog reacts to it.
internal fun onBrowseDownload() {
    LoginManager.model.showDownloadFolderPicker = true
}

internal fun onBrowseSync() {
    LoginManager.model.showSyncFolderPicker = true
}

@Composable
internal fun downloadBrowseLabel() {
    Text("Browse")
}

@Composable
internal fun syncBrowseLabel() = downloadBrowseLabel()

/**
 * Local state and Config are updated together so the switch and the saved setting stay in step;
 * watching starts or stops with it.
 */
internal fun syncEnabledChanged(checked: Boolean, syncEnabledState: MutableState<Boolean>) {
    syncEnabledState.value = checked
    Config.syncEnabled = checked
    // The restart comes after the Config write, so checkSyncFolder runs once the new value is
    // saved.
    restartSyncWatching()
}

// The flag is cleared before the result is checked, so a cancelled pick (null) still closes the
// picker and keeps the previous directory.
internal fun syncDirPicked(dir: String?, syncDirState: MutableState<String?>) {
    LoginManager.model.showSyncFolderPicker = false
    if (dir != null) {
        syncDirState.value = dir
        Config.syncDir = dir
        restartSyncWatching()
    }
}

/**
 * Same pattern as syncDirPicked, but changing where downloads go needs no watch restart.
 */
internal fun downloadDirPicked(dir: String?, downloadDirState: MutableState<String>) {
    LoginManager.model.showDownloadFolderPicker = false
    if (dir != null) {
        downloadDirState.value = dir
        Config.downloadDir = dir
    }
}

private fun restartSyncWatching() {
    // Launched on a fresh Default-dispatcher scope, so the caller returns at once; inside it
    // stopSyncWatching is called before checkSyncFolder.
    CoroutineScope(Dispatchers.Default).launch {
        LoginManager.model.stopSyncWatching()
        LoginManager.model.checkSyncFolder()
    }
}

internal fun onToggleMfa() {
    // Requests the opposite of the model's current useTwoFa value.
    LoginManager.model.setUserTwofa(!LoginManager.model.useTwoFa)
}

/**
 * Deletes every file and folder of the Main Vault and of Desktop Sync, through the same calls as
 * the Delete menu item. The view moves to the Main Vault root first, so the reload after each
 * delete shows it and not a folder being deleted.
 */
internal fun onDeleteEverything() {
    val model = LoginManager.model
    val user = LoginManager.accountUser!!
    // The sync folder is listed only inside the root's callback, so it is emptied only after the
    // root's deletes have been issued.
    model.listFolder(user.rootFolderId!!) { root ->
        if (root != null) {
            model.previousFolder = null
            model.currentFolder = root
            model.sortFolder(true)
        }
        deleteItems(root)
        model.listFolder(user.syncFolderId!!, ::deleteItems)
    }
}

private fun deleteItems(folder: SecureFolder?) {
    // Only the listed folder's direct children are deleted here; a null folder or a null item list
    // deletes nothing.
    val model = LoginManager.model
    folder?.items?.forEach {
        when (it.type!!) {
            FolderListItemType.file, FolderListItemType.sharedFile -> model.deleteFile(it.unique_id!!)
            FolderListItemType.folder, FolderListItemType.sharedFolder -> model.deleteFolder(it.unique_id!!)
        }
    }
}
