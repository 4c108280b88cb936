package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog

@Composable
fun UploadDialog() {
    // Dismiss requests are ignored; the dialog stays until it leaves composition.
    Dialog(onDismissRequest = { }) {
        Text("Uploading...")
    }
}
