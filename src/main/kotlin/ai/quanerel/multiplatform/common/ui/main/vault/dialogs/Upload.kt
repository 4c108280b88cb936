package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.common.fileChooserDialog
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.Dialog

@Composable
fun UploadDialog() {
    // The dialog stays while the chooser is open; each picked file is uploaded and each picked
    // folder is created with its contents, into the current folder.
    LaunchedEffect(Unit) {
        val files = fileChooserDialog("Upload")
        LoginManager.model.showUploadDialog = false
        val parent = LoginManager.model.currentFolder ?: return@LaunchedEffect
        files?.forEach {
            if (it.isDirectory) DownloadUploadManager.uploadFolder(it, parent)
            else DownloadUploadManager.uploadFile(it, parent)
        }
    }
    Dialog(onDismissRequest = { }) {
        Text("Uploading...")
    }
}
