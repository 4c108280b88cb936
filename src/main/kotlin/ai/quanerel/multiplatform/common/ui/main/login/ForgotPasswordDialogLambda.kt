/*
 * Renders the body of a forgot-password dialog as a composable lambda object: a centred title, a
 * single-line email field, an optional red error line and a pair of Cancel and Submit buttons.
 * Both MutableState holders come from the caller. The field writes each keystroke into emailField.
 * Because invoke reads both states while composing, Compose redraws the content whenever either
 * one changes, whether from typing, the submit handler or the caller.
 */
package ai.quanerel.multiplatform.common.ui.main.login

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
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ForgotPasswordDialogLambda(
    private val emailField: MutableState<String>,
    private val error: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // IntrinsicSize.Min sets the column's height to the smallest height its children report
        // they need. That gives the fillMaxHeight box below a bounded height to fill, rather than
        // letting it stretch to whatever space the dialog offers.
        Column(
            modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The row uses fillMaxWidth with centred arrangement, so the title sits in the
                // middle of the dialog while the rest of the content stays start-aligned.
                Text(
                    text = "Enter Email",
                    color = selectedColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }
            // This gap, together with the box's 10.dp top padding, separates the title from the
            // email field by 18.dp in total.
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The field is controlled: it displays emailField.value, and onValueChange
                        // stores each edit back into that state. The shown text therefore always
                        // equals the state. Without the write-back, typed characters would vanish
                        // on the next recomposition. The keyboard options request an email layout
                        // and a Send action key.
                        OutlinedTextField(
                            value = emailField.value,
                            onValueChange = { emailField.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Email") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Send
                            ),
                            singleLine = true,
                            colors = TextFieldDefaults.outlinedTextFieldColors(
                                focusedBorderColor = buttonColor,
                                unfocusedBorderColor = Color.Gray
                            )
                        )

                    }
                    // An empty string means no error, so the red message and its spacer are left
                    // out entirely instead of leaving blank space.
                    if (error.value.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The error string is shown exactly as stored, with no trimming. Any
                            // non-empty value, even a single space, makes this line and its spacer
                            // appear.
                            Text(
                                text = error.value,
                                color = Color.Red,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = Fonts.montserrat()
                            )
                        }
                    }
                    // The weighted spacer takes whatever height is left in the column, which keeps
                    // the buttons at the bottom however tall the error text makes the content.
                    Spacer(Modifier.weight(1f))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Pushes both buttons to the trailing edge. The weighted child makes the
                        // row take the full available width.
                        Spacer(Modifier.weight(1f))
                        // Cancel calls forgotPasswordCancel with no arguments, so nothing in this
                        // block changes emailField or error when it is pressed.
                        Button(
                            onClick = { forgotPasswordCancel() },
                            colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red),
                            content = {Text("Cancel")}
                        )
                        // This fixed 8.dp gap is the only space between the two buttons. The
                        // weighted spacer before them absorbs all the remaining width.
                        Spacer(Modifier.width(8.dp))
                        // The submit handler receives both states, so it can read the entered
                        // email and set the error shown above.
                        Button(
                            onClick = { forgotPasswordSubmitClick(error,emailField) },
                            colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor),
                            content = {Text("Submit")}
                        )
                    }
                }
            }
        }
    }
}
