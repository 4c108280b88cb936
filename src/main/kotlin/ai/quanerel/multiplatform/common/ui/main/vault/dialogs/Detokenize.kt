/*
 * Two dialogs behind the left pane's Detokenize item, both closed by clearing the model's
 * showDetokenizeDialog flag. The form keeps its two fields and its error in state remembered while
 * it is composed, and sends them with the account's tokenized key to Rixon.detokenize. On a reply
 * it stores the returned key through KeyManager, so the model's hasPrivateKey follows the stored
 * settings. Any failure in that reply path leaves the dialog open with an error message;
 * NotTokenizedDialog only explains why the form is not offered.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.fileoperations.KeyManager
import ai.quanerel.multiplatform.common.rixonapi.Rixon
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * Fetches the account's private key from the tokenization service with the client secret and
 * data owner id, and stores it as an entered key would be.
 */
@Composable
fun DetokenizeDialog() {
    // These start empty each time the dialog enters composition, so reopening it clears earlier
    // input and errors.
    val clientSecret = remember { mutableStateOf("") }
    val dataOwnerId = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // One closing lambda serves dismissal, Cancel and success, so all three leave the same state.
    val close = { LoginManager.model.showDetokenizeDialog = false }
    Dialog(onDismissRequest = close) {
        Card(modifier = Modifier.width(500.dp), elevation = 8.dp) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("Detokenize Private Key", color = selectedColor, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat())
                OutlinedTextField(value = clientSecret.value, onValueChange = { clientSecret.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Client Secret") }, singleLine = true)
                OutlinedTextField(value = dataOwnerId.value, onValueChange = { dataOwnerId.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Data Owner Id") }, singleLine = true)
                // The error line and its spacer appear only while there is a message.
                if (error.value.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(error.value, color = Color.Red, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat())
                }
                Spacer(Modifier.height(8.dp))
                Row {
                    Spacer(Modifier.weight(1f))
                    Button(onClick = close, colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red)) {
                        Text("Cancel")
                    }
                    Spacer(Modifier.width(8.dp))
                    // The error is cleared on each attempt so an old message does not outlast a
                    // new try.
                    Button(
                        onClick = {
                            error.value = ""
                            Rixon.detokenize(clientSecret.value, dataOwnerId.value,
                                LoginManager.accountUser!!.tokenizedPrivateKey!!) { response ->
                                try {
                                    // A null response fails the assertion, and text that is not a
                                    // PEM private key fails storePrivateKey; both land in the
                                    // catch below, and nothing is stored.
                                    KeyManager.storePrivateKey(response!!.Value)
                                    // The flag is read back from the settings rather than set to
                                    // true, so it reflects what was saved.
                                    LoginManager.model.hasPrivateKey = KeyManager.hasPrivateKey()
                                    // Closing comes last, only after the key is stored.
                                    close()
                                } catch (e: Exception) {
                                    // The message does not tell a bad reply apart from a bad key.
                                    error.value = "The key could not be detokenized."
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                    ) {
                        Text("Detokenize")
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of DetokenizeDialog when the account has no tokenized private key.
 */
@Composable
fun NotTokenizedDialog() {
    // Clicking outside and Close both just clear the flag.
    val close = { LoginManager.model.showDetokenizeDialog = false }
    Dialog(onDismissRequest = close) {
        Card(modifier = Modifier.width(400.dp), elevation = 8.dp) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("This account has no tokenized private key.", color = selectedColor,
                    fontSize = 16.sp, fontFamily = Fonts.montserrat())
                Spacer(Modifier.height(8.dp))
                Button(onClick = close, colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)) {
                    Text("Close")
                }
            }
        }
    }
}
