package ai.quanerel.multiplatform.common.ui.main.passwordmanager

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.server.ktor.response.json.PasswordItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.LaunchedEffect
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
import kotlin.jvm.internal.Ref

//passwordItemDetailDialog
@Composable
fun PasswordItemDetailDialog() {
    // A back press or outside tap closes the dialog, as its Close button does.
    Dialog(onDismissRequest = {
            LoginManager.model.showPasswordItemDetailDialog = false
        },
        content = {
            Card(Modifier.width(500.dp)
                .height(400.dp),
                elevation = 8.dp
            ) {
                PasswordDetailsLambda()
            }
        })
}

/**
 * Label of the details dialog's Close button (PasswordDetailsLambda).
 */
val passwordDetailsCloseLabel: @Composable () -> Unit = {
    Text(
        text = "Close",
        fontFamily = Fonts.montserrat(),
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp
    )
}

//addPasswordItemDetailDialog
/**
 * Both the create and the edit dialog: with a selected item its fields fill the form and Save
 * updates it, with none Save creates a new item.
 */
@Composable
fun AddPasswordItemDetailDialog() {
    val selected = LoginManager.model.selectedPasswordItem
    // The fields start from the selected item, or empty, each time the dialog enters composition.
    var domainField by remember { mutableStateOf(selected?.domain ?: "") }
    var accountField by remember { mutableStateOf(selected?.account ?: "") }
    var passwordField by remember { mutableStateOf(selected?.let { LoginManager.model.decryptPasswordItem(it) } ?: "") }
    var notesField by remember { mutableStateOf(selected?.notes ?: "") }

    // A password handed over by the generator's YES fills the password field once; it is then
    // cleared so it does not fill a later form.
    val generatedPassword = LoginManager.model.generatedPassword
    LaunchedEffect(generatedPassword) {
        if (generatedPassword != null) {
            passwordField = generatedPassword
            LoginManager.model.generatedPassword = null
        }
    }

    // Dismiss requests such as a back press or an outside tap do nothing here; only the Cancel and
    // Save buttons clear showPasswordCreateDialog.
    Dialog(onDismissRequest = {

    },
        content = {
            Card(Modifier.width(500.dp)
                .height(450.dp),
                elevation = 8.dp
            ) {
                Column(Modifier.padding(20.dp)
                    .height(IntrinsicSize.Min)
                    .fillMaxWidth()){

                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically){
                        Text(if (selected == null) "Add Password" else "Edit Password",
                            color = selectedColor,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fonts.montserrat())
                    }

                    Spacer(Modifier.height(8.dp))

                    PasswordFormField(domainField, "Domain") { domainField = it }
                    PasswordFormField(accountField, "Account") { accountField = it }
                    PasswordFormField(passwordField, "Password") { passwordField = it }
                    PasswordFormField(notesField, "Notes") { notesField = it }

                    // This takes the leftover height of the fixed card, which pushes the buttons
                    // to the bottom.
                    Spacer(Modifier.weight(1f))

                    Row(verticalAlignment = Alignment.Top){
                        // The generator opens over this form; its YES fills the password field.
                        PasswordDialogButton("Generate", buttonColor) {
                            LoginManager.model.showPasswordGenerateDialog = true
                        }

                        Spacer(Modifier.weight(1f))

                        PasswordDialogButton("Cancel", Color.Red) {
                            LoginManager.model.showPasswordCreateDialog = false
                        }

                        Spacer(Modifier.width(8.dp))

                        // The dialog is closed right after the request is sent, without waiting
                        // for its callback. With domain, account or password empty nothing is
                        // sent; notes may stay empty.
                        PasswordDialogButton("Save", buttonColor) {
                            savePasswordItem(selected, domainField, accountField, passwordField, notesField)
                        }
                    }
                }
            }
        })
}

/**
 * The Save button of AddPasswordItemDetailDialog: creates the item, or updates the selected one,
 * reloads the list once the server answers, and closes the dialog.
 */
fun savePasswordItem(selected: PasswordItem?, domain: String, account: String, password: String, notes: String) {
    if(domain.length > 0 && account.length > 0 && password.length > 0){
        // encryptPasswordItem gives null when no account is loaded, and then nothing is sent.
        LoginManager.model.encryptPasswordItem(password)?.let { encryptedPassword ->
            LoginManager.model.createEditPasswordItem(selected?.unique_id, domain, account, encryptedPassword, notes) {
                LoginManager.model.reloadAllPasswords()
            }
        }
    }
    LoginManager.model.showPasswordCreateDialog = false
}

@Composable
private fun PasswordFormField(value: String, label: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label,
            fontFamily = Fonts.montserrat()) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Next
        ),
        singleLine = true,
        colors = TextFieldDefaults.outlinedTextFieldColors(
            focusedBorderColor = buttonColor,
            unfocusedBorderColor = Color.Gray,
        )
    )
}

//generatePasswordDialog
@Composable
fun GeneratePasswordDialog() {
    // The option flags are Compose state here. PasswordGeneratorContent gets them as Ref holders
    // rebuilt on each composition, with change handlers that write the state back, so a toggle
    // redraws the checkboxes.
    var checkedLower by remember { mutableStateOf(true) }
    var checkedUpper by remember { mutableStateOf(true) }
    var checkedNumbers by remember { mutableStateOf(true) }
    var checkedSpecial by remember { mutableStateOf(true) }
    val sliderPosition = remember { mutableStateOf(16f) }
    val generatedPass = remember {
        mutableStateOf(getRandomPassword(sliderPosition.value.toInt(), checkedUpper, checkedLower, checkedNumbers, checkedSpecial))
    }

    // A back press or outside tap closes the generator, as its NO button does.
    Dialog(onDismissRequest = {
        LoginManager.model.showPasswordGenerateDialog = false
    },
        content = {
            Card(Modifier.width(500.dp)
                .height(560.dp),
                elevation = 8.dp
            ) {
                PasswordGeneratorContent(
                    checkedStateLower = Ref.BooleanRef().apply { element = checkedLower },
                    checkedStateUpper = Ref.BooleanRef().apply { element = checkedUpper },
                    checkedStateNumbers = Ref.BooleanRef().apply { element = checkedNumbers },
                    checkedStateSpecial = Ref.BooleanRef().apply { element = checkedSpecial },
                    sliderPosition = sliderPosition,
                    generatedPass = generatedPass,
                    onLowerChange = { checkedLower = it },
                    onUpperChange = { checkedUpper = it },
                    onNumbersChange = { checkedNumbers = it },
                    onSpecialChange = { checkedSpecial = it }
                )
            }
        })
}

//passwordDeleteDialog
@Composable
fun PasswordDeleteDialog() {
    // Back presses and outside taps do nothing here. Only the NO and YES buttons close the
    // dialog; NO keeps the item.
    Dialog(onDismissRequest = {

    },
        content = {
            Card(Modifier.width(400.dp)
                .height(200.dp),
                elevation = 8.dp
            ) {
                Column(Modifier.padding(20.dp)
                    .height(IntrinsicSize.Min)
                    .fillMaxWidth()){

                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically){
                        // The rows set the item before they raise the flag, so it is there when
                        // this composes.
                        val selected = LoginManager.model.selectedPasswordItem!!
                        Text("Delete ${selected.domain ?: ""} ?",
                            color = selectedColor,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fonts.montserrat())
                    }

                    Spacer(Modifier.weight(1f))

                    Row(verticalAlignment = Alignment.Top){
                        Spacer(Modifier.weight(1f))

                        PasswordDialogButton("NO", Color.Red) {
                            LoginManager.model.showPasswordDeleteDialog = false
                        }

                        Spacer(Modifier.width(8.dp))

                        // deletePasswordItem reloads the list once the server confirms.
                        PasswordDialogButton("YES", buttonColor) {
                            LoginManager.model.deletePasswordItem(LoginManager.model.selectedPasswordItem!!.unique_id!!)
                            LoginManager.model.showPasswordDeleteDialog = false
                        }
                    }
                }
            }
        })
}

/**
 * One button of these dialogs: its label in bold Montserrat on the given colour.
 */
@Composable
private fun PasswordDialogButton(label: String, backgroundColor: Color, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(backgroundColor = backgroundColor)) {
        Text(
            text = label,
            fontFamily = Fonts.montserrat(),
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp
        )
    }
}
