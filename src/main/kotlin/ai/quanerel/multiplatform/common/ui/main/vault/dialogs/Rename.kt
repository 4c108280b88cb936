/*
 * Shows a fixed-size modal card that asks for a new name for the item currently selected in
 * LoginManager.model and passes that name to the model's rename call for the item's type. The
 * typed text lives only in the local remembered nameField, which starts empty each time the dialog
 * enters composition. Both buttons set model.showRenameDialog to false, and only Rename then calls
 * renameFile or renameFolder with the item's unique_id. The header reads the selected item and its
 * name with non-null assertions, so both must be set whenever this dialog is composed.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.server.ktor.response.json.FolderListItemType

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun RenameDialog() {

    // Remembered only for this composition, so reopening the dialog after it leaves composition
    // starts again from an empty name.
    var nameField by remember { mutableStateOf("") }

    // The dismiss callback is empty, so a dismiss request leaves the dialog up; the shown ways to
    // close it are the two buttons, which clear showRenameDialog.
    Dialog(onDismissRequest = {
    }) {
        // Fixed 400 by 250 dp, so the inner Box's fillMaxHeight takes whatever height is left
        // below the title and spacer.
        Card(
            modifier = Modifier
                .width(400.dp)
                .height(250.dp),
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(20.dp)
                    .height(IntrinsicSize.Min)
                    .fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Throws if there is no selected item, and the next line throws if the item's
                    // name is null; the Rename handler below checks for null instead.
                    val item = LoginManager.model.selectedItem!!
                    Text(
                        "Rename ${item.name!!} ?",
                        color = selectedColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Each keystroke replaces nameField, which recomposes the field with
                            // the new value.
                            OutlinedTextField(
                                value = nameField,
                                onValueChange = {
                                    nameField = it
                                },
                                label = {
                                    Text("New name")
                                },
                                singleLine = true,
                                readOnly = false,
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Text,
                                    imeAction = ImeAction.Search
                                ),
                                colors = TextFieldDefaults.outlinedTextFieldColors(
                                    focusedBorderColor = buttonColor,
                                    unfocusedBorderColor = Color.Gray
                                )
                            )

                        }

                        // Takes the free height of the Column, pushing the button row to the
                        // bottom of the Box.
                        Spacer(modifier = Modifier.weight(1f))

                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Spacer(modifier = Modifier.weight(1f))

                            // Cancel only hides the dialog; nameField is left as typed and nothing
                            // is sent to the model.
                            Button(
                                onClick = {
                                    LoginManager.model.showRenameDialog = false
                                },
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = Color.Red
                                )
                            ) {
                                Text(
                                    "Cancel",
                                    fontFamily = Fonts.montserrat(),
                                    color = Color.White,
                                    fontSize = 14.sp
                                )
                            }

                            Spacer(modifier = Modifier.width(8.dp))

                            // Renames the selected item when one exists and the typed name is not
                            // empty.
                            Button(
                                onClick = {
                                    LoginManager.model.showRenameDialog = false
                                    val item = LoginManager.model.selectedItem
                                    if(item != null) {
                                        // isNotEmpty lets through a name of spaces alone, for
                                        // example " " has length 1 and is sent as typed.
                                        if(nameField.isNotEmpty()) {
                                            // Throws if the item's type is null; the branches
                                            // below also assert that unique_id is set.
                                            when (item.type!!) {
                                                FolderListItemType.file -> {
                                                    LoginManager.model.renameFile(item.unique_id!!, nameField)
                                                }
                                                FolderListItemType.folder -> {
                                                    LoginManager.model.renameFolder(item.unique_id!!, nameField)
                                                }
                                                // Shared files use the same renameFile call as owned
                                                // files, keyed only by unique_id.
                                                FolderListItemType.sharedFile -> {
                                                    LoginManager.model.renameFile(item.unique_id!!, nameField)
                                                }
                                                // Shared folders likewise go through renameFolder,
                                                // the same call the folder branch uses.
                                                FolderListItemType.sharedFolder -> {
                                                    LoginManager.model.renameFolder(item.unique_id!!, nameField)
                                                }
                                            }
                                        }
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = buttonColor
                                )
                            ) {
                                Text(
                                    "Rename",
                                    fontFamily = Fonts.montserrat(),
                                    color = Color.White,
                                    fontSize = 14.sp
                                )
                            }
                        }
                    }
                }

            }
        }
    }

}
