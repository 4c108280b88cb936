/*
 * Renders a modal settings dialog where the user picks download and sync directories, turns sync
 * on or off, and reaches the delete-everything and multifactor actions. Remembered local state
 * mirrors Config values for display, and every click, toggle or pick goes to a named handler;
 * where that handler must change what is shown, the state holder is passed along with it. The two
 * directory pickers open and close on flags read from LoginManager.model, not on local state, so
 * their visibility follows that shared model. Dismissing the dialog and pressing the close button
 * go through separate handlers.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.LeftBottomMenuItem
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.multiplatform.common.ui.util.unselectedColor
import ai.quanerel.multiplatform.common.util.Config
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.darkrockstudios.libraries.mpfilepicker.DirectoryPicker

@Composable
fun SettingsDialog() {

    // An empty string means no error, and the error row below is left out of the layout entirely.
    val errorState = remember { mutableStateOf("") }

    // This is seeded from Config only on the first composition. Toggling the switch saves it to
    // Config.
    val syncEnabledState = remember { mutableStateOf(Config.syncEnabled) }

    // Like the sync flag, both paths are read from Config only on first composition, so later
    // Config changes appear here only if a handler writes the new value into these holders.
    val syncDirState = remember { mutableStateOf(Config.syncDir) }
    val downloadDirState = remember { mutableStateOf(Config.downloadDir) }

    // Tapping outside or pressing back calls onDismissSettings, while the bottom button calls
    // onCloseSettings, so the two exits can behave differently.
    Dialog(onDismissRequest = { onDismissSettings() }) {

        // The card has a fixed 500 by 490 dp size, so long paths or an error message must fit
        // inside it rather than grow the dialog.
        Card(
            modifier = Modifier.width(500.dp).height(490.dp),
            elevation = 8.dp
        ) {

            Column(
                modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    Text(
                        text = "Privacy Vault Desktop Settings",
                        color = selectedColor,
                        fontSize = 18.sp,
                        fontFamily = Fonts.montserrat(),
                        fontWeight = FontWeight.Bold
                    )
                }

                // Because this is read from state, setting errorState to any non-empty text
                // recomposes the dialog and inserts the red message with its own spacer under the
                // title.
                if (errorState.value.isNotEmpty()) {

                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Text(
                            text = errorState.value,
                            color = Color.Red,
                            fontSize = 18.sp,
                            fontFamily = Fonts.montserrat(),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Filling the card's height gives the inner column a bounded height, which the
                // weighted spacer near the bottom needs to push the close button down.
                Box(
                    modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {

                    Column {

                        Text(
                            text = "Download Directory",
                            color = selectedColor,
                            fontSize = 18.sp,
                            fontFamily = Fonts.montserrat(),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Left
                        )

                        Spacer(Modifier.height(3.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            // A fixed 350 dp width leaves room for the Browse button that
                            // SpaceBetween places at the right edge, so a long path wraps instead
                            // of pushing the button off.
                            Text(
                                text = downloadDirState.value,
                                modifier = Modifier.width(350.dp),
                                color = unselectedColor,
                                fontSize = 14.sp,
                                fontFamily = Fonts.montserrat(),
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Left
                            )

                            // The button only calls a handler; the picker at the end of the dialog
                            // appears when LoginManager.model.showDownloadFolderPicker is true,
                            // not because of this click directly.
                            Button(
                                onClick = { onBrowseDownload() },
                                colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                            ) {

                                downloadBrowseLabel()
                            }
                        }

                        Spacer(Modifier.height(8.dp))

                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {

                            Text(
                                text = "Sync Directory",
                                color = selectedColor,
                                fontSize = 18.sp,
                                fontFamily = Fonts.montserrat(),
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Left
                            )

                            Spacer(Modifier.width(5.dp))

                            // The state holder is passed in so syncEnabledChanged can flip the
                            // switch itself; the switch reflects only what is in syncEnabledState
                            // after that call.
                            Switch(
                                checked = syncEnabledState.value,
                                onCheckedChange = { checked -> syncEnabledChanged(checked, syncEnabledState) },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = selectedColor
                                )
                            )

                        }

                        // The sync directory row exists only while sync is on, so turning sync off
                        // hides the chosen path but leaves syncDirState unchanged.
                        if (syncEnabledState.value) {

                            Spacer(Modifier.height(3.dp))

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {

                                // When no sync directory has been chosen and the value is null,
                                // the row shows "None Selected" instead of an empty line.
                                Text(
                                    text = syncDirState.value ?: "None Selected",
                                    modifier = Modifier.width(350.dp),
                                    color = unselectedColor,
                                    fontSize = 14.sp,
                                    fontFamily = Fonts.montserrat(),
                                    fontWeight = FontWeight.Normal,
                                    textAlign = TextAlign.Left
                                )

                                Button(
                                    onClick = { onBrowseSync() },
                                    colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                                ) {

                                    syncBrowseLabel()
                                }
                            }

                        }

                        Spacer(Modifier.height(7.dp))

                        Text(
                            text = "Other",
                            color = selectedColor,
                            fontSize = 18.sp,
                            fontFamily = Fonts.montserrat(),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Left
                        )

                        Spacer(Modifier.height(3.dp))

                        // Icons are given as file paths that LeftBottomMenuItem loads; this entry
                        // always shows the same icon.
                        LeftBottomMenuItem(menuItem = "Delete Everything", iconFilePath = "fire.png", onClick = { onDeleteEverything() })

                        Spacer(Modifier.height(7.dp))

                        // The icon is chosen at each recomposition from
                        // LoginManager.model.useTwoFa, check when enabled and close otherwise, so
                        // it updates only when something triggers a recomposition that reads the
                        // new value.
                        LeftBottomMenuItem(menuItem = "Multifactor Authentication", iconFilePath = if (LoginManager.model.useTwoFa) "check.png" else "close.png", onClick = { onToggleMfa() })

                        // This weighted spacer takes any leftover height in the column, so the
                        // close button row sits at the bottom of the card rather than right under
                        // the menu items.
                        Spacer(Modifier.weight(1f))

                        Row(
                            verticalAlignment = Alignment.Top
                        ) {

                            // A weighted spacer in front of the button pushes it to the right edge
                            // of the row.
                            Spacer(Modifier.weight(1f))

                            Button(
                                onClick = { onCloseSettings() },
                                colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                            ) {

                                closeSettingsLabel()
                            }
                        }

                    }

                }
            }

        }

        // Both pickers sit inside the Dialog content but outside the Card, so they are composed on
        // every pass and show only while their model flag is true.
        DirectoryPicker(LoginManager.model.showSyncFolderPicker) { syncDir ->

            syncDirPicked(syncDir, syncDirState)
        }

        // Works like the sync picker, but writes into downloadDirState, which the Download
        // Directory row always shows whether or not sync is on.
        DirectoryPicker(LoginManager.model.showDownloadFolderPicker) { downloadDir ->

            downloadDirPicked(downloadDir, downloadDirState)
        }
    }
}
