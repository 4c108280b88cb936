/*
 * Renders the body of a rename dialog: a title naming the currently selected item, a single-line
 * text field bound to the caller's nameField state, and Cancel and Submit buttons. Each keystroke
 * writes straight into nameField, so the caller that owns the state sees every edit. The Submit
 * handler is built from that same state by RenameDialogConfirmAction. The Cancel handler comes
 * from RenameDialogCancelAction.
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
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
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
 * The caller owns nameField, and its current value is what the field shows first.
 */
@Composable
internal fun RenameDialogContent(nameField: MutableState<String>) {
    // IntrinsicSize.Min limits this column to its children's minimum intrinsic height, so the
    // fillMaxHeight Box below fills only that height and not the whole window.
    Column(
        modifier = Modifier
            .padding(20.dp)
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both !! operators throw a NullPointerException if no item is selected or the
            // selected item has no name. The dialog must only be composed after a named item is
            // selected.
            Text(
                "Rename ${LoginManager.model.selectedItem!!.name!!} ?",
                color = selectedColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.montserrat(),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(top = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column() {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onValueChange replaces the whole value on every edit with no trimming or
                    // checks, so an empty or blank name can reach the confirm action.
                    OutlinedTextField(
                        value = nameField.value,
                        onValueChange = { nameField.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(text = "name") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Search,
                        ),
                        singleLine = true,
                        colors = TextFieldDefaults.outlinedTextFieldColors(
                            focusedBorderColor = buttonColor,
                            unfocusedBorderColor = Color.Gray
                        )
                    )
                }
                // This weighted spacer takes the column's leftover height, keeping the button row
                // below the text field.
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    // This weighted spacer takes the row's free width, pushing both buttons to the
                    // right end.
                    Spacer(modifier = Modifier.weight(1f))
                    // RenameDialogCancelAction() is called during composition, and the function it
                    // returns becomes the click handler.
                    Button(
                        onClick = RenameDialogCancelAction(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red)
                    ) {
                        Text(text = "Cancel")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Calling the handler builder as an extension on nameField gives the confirm
                    // action the same state object the text field edits.
                    Button(
                        onClick = nameField.RenameDialogConfirmAction(),
                        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                    ) {
                        Text(text = "Submit")
                    }
                }
            }
        }
    }
}
