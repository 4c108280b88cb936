/*
 * Renders a dialog body where the user supplies a private key, either by typing it into a tall
 * text field or by choosing a PEM file. The typed text lives only in local Compose state and
 * reaches submitKey only when Submit is pressed. Cancel and Select File call their handlers with
 * no arguments. Any nonempty error string in LoginManager.model appears in red between the field
 * and the buttons.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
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

internal val KeyEntryContent: @Composable () -> Unit = {
    Column(modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min)) {
        Spacer(modifier = Modifier.height(8.dp))

        // The weight lets this box fill whatever height the outer column has left. That outer
        // column's height is sized to its minimum intrinsic height rather than stretching to its
        // parent.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Column {
                Text(
                    "Enter Your Private Key:",
                    color = Color.DarkGray,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat(),
                )

                Spacer(modifier = Modifier.height(10.dp))

                // The key starts empty and survives recomposition, but it is lost once this
                // content leaves the composition. It is not trimmed or checked before being
                // submitted.
                var privateKey by remember { mutableStateOf("") }

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Each edit is written back through onValueChange; without that write the
                    // field would keep showing the old value. ImeAction.Search only changes the
                    // keyboard's action key, since no keyboardActions handler is set here.
                    OutlinedTextField(
                        value = privateKey,
                        onValueChange = { privateKey = it },
                        modifier = Modifier.height(200.dp).fillMaxWidth(),
                        label = {
                            Text(
                                "Key Value",
                                color = Color.DarkGray,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = Fonts.montserrat(),
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Search,
                        ),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            focusedBorderColor = buttonColor,
                            unfocusedBorderColor = Color.Gray,
                        ),
                    )
                }

                // The spacers sit inside the check, so an empty error string leaves no gap between
                // the field and the buttons.
                if (LoginManager.model.error.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        LoginManager.model.error,
                        color = Color.Red,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                }

                // The weighted spacer between the two buttons takes all free width, which places
                // Submit at the start of the row and Cancel at the end.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End) {
                    // Submit is always enabled, so an empty string is passed on if nothing was
                    // typed.
                    Button(
                        onClick = { submitKey(privateKey) },
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor),
                    ) {
                        Text("Submit")
                    }

                    Spacer(modifier = Modifier.weight(1f))

                    // Cancelling does not clear privateKey here; the text is kept until this
                    // content leaves the composition.
                    Button(
                        onClick = { cancelKeyEntry() },
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red),
                    ) {
                        Text("Cancel")
                    }
                }

                Spacer(modifier = Modifier.height(15.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Or Select a PEM file: ",
                        color = Color.DarkGray,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                    )

                    // This path ignores whatever was typed into the key field above.
                    Button(
                        onClick = { selectPemFile() },
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor),
                    ) {
                        Text("Select File")
                    }
                }
            }
        }
    }
}
