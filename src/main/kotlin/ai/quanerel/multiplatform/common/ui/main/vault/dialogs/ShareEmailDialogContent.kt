/*
 * Renders the body of a share-by-email dialog: a heading, an optional red error line, an email
 * field and a row of three buttons. The caller owns two MutableState strings. The field writes
 * each keystroke into nameField. Only the Share button's action gets both states, so it can read
 * the address and set an error, which appears here on the next recomposition. Cancel and View
 * Shares pass ShareEmailDialogCloseAction and ShareEmailDialogViewSharesAction unchanged, and the
 * button label composables share one text style.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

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

/**
 * Draws the dialog body from the two caller-owned states. An empty error string hides the error
 * line, and any other value is shown as it is.
 */
@Composable
fun shareEmailDialogContent(
    error: MutableState<String>,
    nameField: MutableState<String>
) {
    // IntrinsicSize.Min sizes the column to its children's minimum intrinsic height. That gives
    // the Box's fillMaxHeight a finite height to fill.
    Column(
        modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min).fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The heading is 18 sp in selectedColor, which sets it apart from the 16 sp button
            // labels.
            Text(
                "Please enter the email of the account you want to share to:",
                color = selectedColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.montserrat()
            )
        }
        // The 8 dp spacer sits inside this check, so an empty error adds no gap and the field
        // stays right under the heading.
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    error.value,
                    color = Color.Red,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The Box fills the rest of the column and starts 10 dp lower, so its content sits below
        // the heading and any error line.
        Box(
            modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column() {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Every change is copied straight into nameField with no trimming or checking.
                    // KeyboardType.Email only picks the soft keyboard layout and does not check
                    // the format.
                    OutlinedTextField(
                        value = nameField.value,
                        onValueChange = { nameField.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            ShareEmailNameLabel()
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email, imeAction = ImeAction.Done
                        ),
                        singleLine = true,
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            focusedBorderColor = buttonColor,
                            unfocusedBorderColor = Color.Gray
                        )
                    )
                }
                // The weighted spacer takes the free height in the Box and pushes the button row
                // to the bottom.
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The weighted spacer takes the row's free width, so the three buttons line up
                    // at the end of the row.
                    Spacer(Modifier.weight(1f))
                    Button(
                        onClick = ShareEmailDialogCloseAction,
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                    ) {
                        ShareEmailCancelLabel()
                    }
                    // A fixed 8 dp gap separates each pair of buttons.
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = ShareEmailDialogViewSharesAction,
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                    ) {
                        ShareEmailViewSharesLabel()
                    }
                    // Besides the two states, the Share action also gets this row's RowScope
                    // through rowScope = this.
                    Spacer(Modifier.width(8.dp))
                    // A new ShareEmailDialogSearchAction is built on each recomposition; only this
                    // button receives the error and name states.
                    Button(
                        onClick = ShareEmailDialogSearchAction(errorState = error, nameFieldState = nameField, rowScope = this),
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                    ) {
                        ShareEmailShareLabel()
                    }
                }
            }

        }
    }
}

/**
 * The label of the email field.
 */
@Composable
fun ShareEmailNameLabel() {
    // Unlike the button labels, the field label sets only the font and keeps the text field's
    // default size and weight.
    Text("Email", fontFamily = Fonts.montserrat())
}

/**
 * The label of the button that closes the share-by-email dialog.
 */
@Composable
fun ShareEmailCancelLabel() = SharingButtonLabel("Cancel")

/**
 * The label of the button that opens the view-shares dialog.
 */
@Composable
fun ShareEmailViewSharesLabel() = SharingButtonLabel("View Shares")

/**
 * The label of the button that searches for the entered address to share with.
 */
@Composable
fun ShareEmailShareLabel() = SharingButtonLabel("Share")

/**
 * Gives all three button labels the same 16 sp bold Montserrat style, so a style change made here
 * reaches every button.
 */
@Composable
private fun SharingButtonLabel(text: String) {
    Text(
        text = text,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = Fonts.montserrat()
    )
}
