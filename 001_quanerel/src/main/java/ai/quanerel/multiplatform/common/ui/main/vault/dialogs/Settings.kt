package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.util.Config
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.darkrockstudios.libraries.mpfilepicker.DirectoryPicker

@Composable
fun SettingsDialog() {
    // The states below read Config once, on first composition; remember keeps them across
    // recompositions, so later Config changes made elsewhere do not show here.
    val errorState = remember { mutableStateOf("") }
    val mCheckedState = remember {
        mutableStateOf(
            Config.getSyncEnabled()
        )
    }
    val syncDirState = remember {
        mutableStateOf(
            Config.getSyncDir()
        )
    }
    val downloadDirState = remember {
        mutableStateOf(
            Config.getDownloadDir()
        )
    }
    // The dismiss callback is empty, so tapping outside or pressing back does not close the
    // dialog; only Close clears showSettingsDialog.
    Dialog(onDismissRequest = {
    }) {
        Card(
            modifier = Modifier.width(500.dp).height(490.dp),
            elevation = 8.dp,
            content = {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(errorState.value)
                    // This only raises the model flag; the DirectoryPicker further down reacts to
                    // it.
                    Button(onClick = { LoginManager.model.showDownloadFolderPicker = true }) {
                        Text(downloadDirState.value)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Local state and Config are updated together so the checkbox and the
                        // saved setting stay in step.
                        Checkbox(
                            checked = mCheckedState.value,
                            onCheckedChange = {
                                mCheckedState.value = it
                                Config.setSyncEnabled(it)
                            }
                        )
                        Text("Sync enabled")
                    }
                    Button(onClick = { LoginManager.model.showSyncFolderPicker = true }) {
                        Text(syncDirState.value)
                    }
                    Button(onClick = { print("CLICK LOGOUT") }) {
                        Text("Logout")
                    }
                    Button(onClick = { LoginManager.model.userTwofa = !LoginManager.model.useTwoFa }) {
                        Text("Two-factor authentication")
                    }
                    Button(onClick = { LoginManager.model.showSettingsDialog = false }) {
                        Text("Close")
                    }
                }
            }
        )
        // The flag is cleared before the result is checked, so a cancelled pick (null) still
        // closes the picker and keeps the previous directory.
        DirectoryPicker(LoginManager.model.showSyncFolderPicker) {
            LoginManager.model.showSyncFolderPicker = false
            if (it != null) {
                syncDirState.value = it
                Config.setSyncDir(it)
            }
        }
        DirectoryPicker(LoginManager.model.showDownloadFolderPicker) {
            LoginManager.model.showDownloadFolderPicker = false
            if (it != null) {
                downloadDirState.value = it
                Config.setDownloadDir(it)
            }
        }
    }
}
