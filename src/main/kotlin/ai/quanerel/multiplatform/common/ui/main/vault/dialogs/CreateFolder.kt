/*
 * Shows a modal dialog where the user types a folder name and then either cancels or creates a new
 * folder inside the folder currently open in LoginManager.model. The typed text lives only in
 * local remembered state, while opening and closing are driven by the showCreateFolderDialog flag
 * on the shared model. On Create, a non-empty name is passed to createFolder with the current
 * folder's unique_id as parent, and the completion callback reloads that parent so the new entry
 * can be listed.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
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
fun CreateFolderDialog(){
    // Holds the typed name across recompositions; it starts empty each time the dialog enters
    // composition, so a cancelled name is not kept.
    var nameField by remember { mutableStateOf("") }

    // The dismiss handler is empty, so clicking outside the dialog or pressing back or escape has
    // no effect; only the two buttons change showCreateFolderDialog.
    Dialog(onDismissRequest = {

        }) {
        // The card has a fixed height so that the inner column has a bounded height to fill,
        // letting the weighted spacer below push the buttons to the card's bottom edge.
        Card(Modifier.width(400.dp)
            .height(250.dp),
            elevation = 8.dp
        ) {
            Column(Modifier.padding(20.dp)
                .height(IntrinsicSize.Min)
                .fillMaxWidth()){

                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically){
                    Text("Create New Folder",
                        color = selectedColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat())
                }

                Spacer(Modifier.height(8.dp))

                // fillMaxHeight gives the inner Column all the height left in the card, which the
                // weighted Spacer needs in order to have leftover space to absorb.
                Box(modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp),
                    contentAlignment = Alignment.TopStart){
                    Column{
                        Row(Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically){

                            // ImeAction.Search only sets the keyboard's action key; no
                            // keyboardActions are given, so pressing it does not create the
                            // folder.
                            OutlinedTextField(
                                value = nameField,
                                onValueChange = { nameField = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Folder Name",
                                    fontFamily = Fonts.montserrat()) },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Text,
                                    imeAction = ImeAction.Search
                                ),
                                singleLine = true,
                                colors = TextFieldDefaults.outlinedTextFieldColors(
                                    focusedBorderColor = buttonColor,
                                    unfocusedBorderColor = Color.Gray,
                                )
                            )
                        }

                        // Takes all remaining vertical space, placing the button row at the bottom
                        // of the dialog.
                        Spacer(Modifier.weight(1f))

                        Row(verticalAlignment = Alignment.Top){
                            // Pushes Cancel and Create to the right end of the row.
                            Spacer(Modifier.weight(1f))

                            // Cancel only clears the flag; nothing is sent to the model and the
                            // typed name is dropped.
                            Button(onClick = {
                                LoginManager.model.showCreateFolderDialog = false
                            }, colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.Red
                            )){
                                Text(
                                    text = "Cancel",
                                    fontFamily = Fonts.montserrat(),
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 14.sp
                                )
                            }

                            Spacer(Modifier.width(8.dp))

                            // The dialog is closed on every Create click, including when the name
                            // is empty, and the flag is cleared right away rather than after the
                            // callback runs.
                            Button(onClick = {
                                if(nameField.length > 0){
                                    // For a name such as "Docs", this calls createFolder(parentId,
                                    // "Docs", callback); the double-bang operators throw if no
                                    // folder is open or it has no unique_id.
                                    LoginManager.model.createFolder(LoginManager.model.currentFolder!!.unique_id!!,nameField,{
                                        // The callback reads currentFolder again when it runs, so
                                        // it reloads whichever folder is current at that moment,
                                        // not necessarily the parent captured above.
                                        LoginManager.model.loadFolder(LoginManager.model.currentFolder!!.unique_id!!)
                                    })
                                }
                                LoginManager.model.showCreateFolderDialog = false
                            }, colors = ButtonDefaults.buttonColors(
                                backgroundColor = buttonColor
                            )){
                                Text(
                                    text = "Create",
                                    fontFamily = Fonts.montserrat(),
                                    fontWeight = FontWeight.Bold,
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
