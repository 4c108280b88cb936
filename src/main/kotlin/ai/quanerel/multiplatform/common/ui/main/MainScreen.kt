/*
 * Lays out the logged-in screen from LoginManager.model: a fixed left pane, then either the
 * password manager panel or the vault's folder, detail and activity panels, chosen by the model's
 * mainMode. Every dialog here is shown by a model flag and hidden by code that clears it, so
 * opening one only means setting its flag. LeftPane's menu items switch the mode and start the
 * matching reload, and its storage figures come from the model's byte counts.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.passwordmanager.PasswordManagerMainPanel
import ai.quanerel.multiplatform.common.ui.main.vault.ActivityPanel
import ai.quanerel.multiplatform.common.ui.main.vault.DetailPanel
import ai.quanerel.multiplatform.common.ui.main.vault.FolderPanel
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.DetokenizeDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.GetMoreStorageDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.KeyEntryContent
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.NotTokenizedDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.SettingsDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.SwitchAccountsDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.cancelKeyEntry
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.submitKey
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.leftPaneColor
import ai.quanerel.multiplatform.common.ui.util.lineColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.multiplatform.common.ui.util.unselectedColor
import ai.quanerel.multiplatform.common.util.Config
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.darkrockstudios.libraries.mpfilepicker.FilePicker
import java.io.File

/**
 * The logged-in screen: the left pane, then the vault or the password manager, and the dialogs
 * that the left pane opens.
 */
@Composable
fun MainScreen() {
    val model = LoginManager.model
    // An account without a stored private key is asked for one once it is loaded.
    LaunchedEffect(LoginManager.accountUser, model.hasPrivateKey) {
        // The effect restarts whenever the account or the key flag changes, so loading a user
        // without a key, or the flag turning false, brings up the prompt, while storing a key
        // stops it.
        if (LoginManager.accountUser != null && !model.hasPrivateKey) EnterKeyDialogAction(model)()
    }
    Row(modifier = Modifier.fillMaxSize()) {
        LeftPane()
        Divider(modifier = Modifier.fillMaxHeight().width(1.dp), color = lineColor)
        if (model.mainMode == MainVaultMode.passwordmanager) {
            PasswordManagerMainPanel()
        } else {
            // The folder panel takes all the width left over after the fixed 250 dp pane and the
            // 320 dp right column.
            Box(modifier = Modifier.weight(1f)) { FolderPanel() }
            Divider(modifier = Modifier.fillMaxHeight().width(1.dp), color = lineColor)
            Column(modifier = Modifier.width(320.dp).fillMaxHeight()) {
                // The detail panel gets the column's height above the 300 dp activity panel.
                Box(modifier = Modifier.weight(1f)) { DetailPanel() }
                Box(modifier = Modifier.height(300.dp)) { ActivityPanel() }
            }
        }
    }
    // FolderPanel hosts these in the vault view; the password manager view hosts them here.
    if (model.mainMode == MainVaultMode.passwordmanager) {
        if (model.showGetMoreStorageDialog) GetMoreStorageDialog()
        if (model.showDetokenizeDialog) {
            // An account must be loaded here; without a tokenized key the explanation dialog
            // appears instead of the detokenize form, which reads that key unchecked.
            if (LoginManager.accountUser!!.tokenizedPrivateKey == null) NotTokenizedDialog() else DetokenizeDialog()
        }
    }
    if (model.showSettingsDialog) {
        SettingsDialog()
    }
    if (model.showSwitchAccountsDialog) {
        SwitchAccountsDialog()
    }
    if (model.showEnterKeyDialog) {
        // Dismissing runs cancelKeyEntry, so any error from a failed attempt is cleared along with
        // the dialog.
        Dialog(onDismissRequest = { cancelKeyEntry() }) {
            Card(modifier = Modifier.width(600.dp), elevation = 8.dp) { KeyEntryContent() }
        }
    }
    // The picker offers only .pem files, and only while showPemFilePicker is set.
    FilePicker(show = model.showPemFilePicker, fileExtensions = listOf("pem")) { file ->
        model.showPemFilePicker = false
        // The file's text goes to submitKey, which checks and stores it just as if it had been
        // typed.
        file?.let { submitKey(File(it.path).readText()) }
    }
}

/**
 * The fixed-width, full-height navigation column: logo, mode switches, storage use, and the
 * account actions pinned to the bottom.
 */
@Composable
fun LeftPane() {
    val model = LoginManager.model
    Column(modifier = Modifier.width(250.dp).fillMaxHeight().background(leftPaneColor).padding(15.dp)) {
        Image(painterResource("full_logo_horiz_black.png"), contentDescription = "Logo", modifier = Modifier.width(200.dp))
        Spacer(Modifier.height(20.dp))
        LeftBottomMenuItem("Vault", "folder.png") {
            // Switching to the vault also calls loadRootFolder, just as the password manager item
            // reloads all passwords.
            model.mainMode = MainVaultMode.quanerel
            model.loadRootFolder()
        }
        // Shown only when an account is loaded and its passwordManagerEnabled is true; a null
        // account or a null flag hides it.
        if (LoginManager.accountUser?.passwordManagerEnabled == true) {
            LeftBottomMenuItem("Password Manager", "password.png") {
                model.mainMode = MainVaultMode.passwordmanager
                model.reloadAllPasswords()
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(
            text = "Storage: " + Config.humanReadableByteRatio(model.storageBytesUsed, model.maxStorageBytes),
            color = unselectedColor, fontSize = 13.sp, fontFamily = Fonts.montserrat()
        )
        Spacer(Modifier.height(5.dp))
        // Progress is used bytes over the maximum, e.g. 250 of 1000 gives 0.25; with no maximum it
        // stays 0 instead of dividing by zero.
        LinearProgressIndicator(
            progress = if (model.maxStorageBytes > 0) model.storageBytesUsed.toFloat() / model.maxStorageBytes else 0f,
            modifier = Modifier.fillMaxWidth(), color = selectedColor
        )
        Spacer(Modifier.height(5.dp))
        Text(
            text = "Get More Storage",
            modifier = Modifier.clickable { model.showGetMoreStorageDialog = true },
            color = selectedColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat()
        )
        // The weighted spacer takes all free height, pushing the remaining items to the bottom of
        // the pane.
        Spacer(Modifier.weight(1f))
        // Each of these actions is built with the model during composition and runs on click.
        LeftBottomMenuItem("Settings", "edit.png", SettingsDialogAction(model))
        LeftBottomMenuItem("Switch Accounts", "swap.png", SwitchAccountsDialogAction(model))
        LeftBottomMenuItem("Enter Key", "password.png", EnterKeyDialogAction(model))
        LeftBottomMenuItem("Detokenize", "refresh.png", DetokenizeDialogAction(model))
        LeftBottomMenuItem("Logout", "close.png", LeftBottomLogoutAction)
    }
}

/**
 * One row of the left pane: a tinted icon and its label; the whole row takes clicks.
 */
@Composable
fun LeftBottomMenuItem(menuItem: String, iconFilePath: String, onClick: () -> Unit) {
    // The spacer sits above each row, so items are 10 dp apart and the first sits 10 dp below
    // whatever comes before it.
    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is tinted to the unselected colour whatever its own colours, so every item
        // matches its label.
        Image(
            painterResource(iconFilePath), contentDescription = menuItem,
            modifier = Modifier.width(20.dp).height(20.dp),
            colorFilter = ColorFilter.tint(unselectedColor)
        )
        Spacer(Modifier.width(10.dp))
        Text(text = menuItem, color = unselectedColor, fontSize = 14.sp, fontFamily = Fonts.montserrat())
    }
}
