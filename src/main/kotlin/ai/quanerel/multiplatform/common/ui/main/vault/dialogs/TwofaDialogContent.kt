/*
 * Renders the second-factor step of login: a title, a prompt naming the logged-in user's email, a
 * sender hint, an optional error line, a single-line code field and two buttons. Each edit to the
 * field is written into the caller's codeField state. Pressing Enter clears error, checks that the
 * code is non-empty and all digits, and only then passes it to LoginManager.submit2faCode, whose
 * callbacks write the outcome back into error. Back To Login clears error and calls
 * LoginManager.cancelLogin. Validation messages and the submit result share the one error state,
 * so each press replaces the previous message.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowBack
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

/**
 * Second-factor prompt shown during login. Both states are owned by the caller. This composable
 * writes the typed code into codeField and validation or submit results into error, so they
 * outlive recomposition and stay visible to the caller.
 */
@Composable
fun TwofaDialogContent(error: MutableState<String>, codeField: MutableState<String>) {
    // Outer column. height(IntrinsicSize.Min) sizes it from its children's minimum intrinsic
    // height, which gives the nested fillMaxHeight column below a finite height to fill.
    Column(
        modifier = Modifier
            .padding(20.dp)
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
    ) {
        // Title row, centred horizontally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = "Two-Factor Authentication",
                color = selectedColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.montserrat()
            )

        }
        Spacer(Modifier.height(5.dp))
        // Prompt row. It reads LoginManager on every recomposition, so the email follows whatever
        // user LoginManager holds at that moment.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center
        ) {
            // Needs a logged-in user in LoginManager while this is shown; the !! throws if
            // loggedInUser is null.
            Text(
                text = "A code was sent to ${LoginManager.loggedInUser!!.email}, please enter it here:",
                color = selectedColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = Fonts.montserrat()
            )
        }
        Spacer(Modifier.height(3.dp))
        // Fixed hint naming the sender to expect. It is literal text and is not read from
        // LoginManager.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center
        ) {
            Text(
                text = "(Should be from support@securestore.example)",
                color = selectedColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = Fonts.montserrat()
            )

        }
        Spacer(Modifier.height(8.dp))

        // Inner column holding the error line, the field and the buttons. fillMaxHeight takes the
        // height the outer column settled on, so the weight spacer further down has space to
        // share.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(top = 10.dp)
        ) {
            // Red error line driven by the hoisted error state, above the code field. It is shown
            // only while that state is non-empty, so writing "" hides it.
            if (error.value.isNotEmpty()) {
                // This spacer sits inside the if, so the gap above the error appears and
                // disappears together with the message.
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = error.value,
                        color = Color.Red,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()
                    )
                }
            }
            // Plain column wrapping the field and the buttons. Its height is what the weight
            // spacer below divides.
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Controlled field: value is read from codeField and onValueChange writes each
                    // edit back, so the caller can prefill or clear it by setting codeField.value.
                    // ImeAction.Search only sets the keyboard's action key, and no keyboardActions
                    // are given, so that key does not submit. KeyboardType.Text lets letters be
                    // typed; they are caught only by the digit check when Enter is pressed.
                    OutlinedTextField(
                        value = codeField.value,
                        onValueChange = {
                            codeField.value = it
                        },
                        modifier = Modifier
                            .fillMaxWidth(),
                        label = {
                            Text(
                                text = "Authentication Code",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = Fonts.montserrat()
                            )
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Search,
                        ),
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            focusedBorderColor = buttonColor,
                            unfocusedBorderColor = Color.Gray
                        )
                    )
                }
                // Takes the leftover height so the buttons sit at the bottom of the box.
                Spacer(Modifier.weight(1f))
                // Button row: Enter first, then Back To Login, with an 8 dp gap between them.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Pushes the buttons to the trailing edge of the row.
                    Spacer(Modifier.weight(1f))
                    // Submit handler. Worked cases: "0123" passes both checks and is sent as
                    // "0123". "12a4" fails the digit check. An empty field gets the missing-code
                    // message. Char.isDigit accepts any Unicode decimal digit, so digits from
                    // other scripts also pass. Because error is cleared first, an earlier
                    // "Authentication Failed" disappears until the new callback fires.
                    Button(
                        onClick = {
                            error.value = ""
                            if (codeField.value.isNotEmpty()) {
                                // The empty check has to come first: all() returns true for an
                                // empty string. The code is sent as typed, leading zeros kept.
                                if (codeField.value.all { it.isDigit() }) {
                                    // The code goes to LoginManager as typed. The callbacks only
                                    // update the error text; what happens to the session on
                                    // success is left to LoginManager.
                                    LoginManager.submit2faCode(
                                        codeField.value,
                                        onSuccess = {
                                            error.value = ""
                                        },
                                        onError = {
                                            error.value = "Authentication Failed"
                                        })
                                } else {
                                    // Reached for any non-digit character. For example, "12 34"
                                    // lands here because the space is not a digit.
                                    error.value = "Only numeric values should be entered"
                                }
                            } else {
                                // Reached only for a truly empty field. A whitespace-only entry
                                // such as " " is non-empty, so it gets the numeric message
                                // instead.
                                error.value = "A code must be provided."
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = buttonColor
                        )
                    ) {
                        // Lays the icon and the label side by side inside the button.
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // Decorative icon; the Enter text beside it is the button's readable
                            // label.
                            Icon(
                                imageVector = Icons.Default.AddCircle,
                                contentDescription = "",
                                tint = Color.White
                            )
                            // Gap between icon and label, matching the Back button.
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "Enter",
                                fontSize = 16.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                fontFamily = Fonts.montserrat()
                            )
                        }
                    }
                    // Gap between the two buttons.
                    Spacer(Modifier.width(8.dp))
                    // Cancel handler. It empties the caller's error state before handing control
                    // to LoginManager.cancelLogin. codeField is not cleared, so the typed code
                    // stays in the caller's state.
                    Button(
                        onClick = {
                            error.value = ""
                            LoginManager.cancelLogin()
                        },
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = buttonColor
                        )
                    ) {
                        // Same icon-and-label layout as the Enter button, using the back arrow.
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                contentDescription = "",
                                tint = Color.White
                            )
                            Spacer(Modifier.width(8.dp))
                            // Label for the cancel action. Its style matches the Enter label, so
                            // both buttons look alike apart from icon and text.
                            Text(
                                text = "Back To Login",
                                fontSize = 16.sp,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                fontFamily = Fonts.montserrat()
                            )
                        }
                    }
                }
            }
        }
    }
}
