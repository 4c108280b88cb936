/*
 * Builds the body of a folder-creation dialog from the caller's nameField state. A centered bold
 * title sits above a box that holds a single-line outlined text field and, at the bottom right, a
 * red cancel button and a create button. Typing and the create click both go to function
 * references bound to nameField, so they act on the state the caller passed in. The column's
 * intrinsic-height bound lets the box and the weighted spacers inside it share out a finite
 * height.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dialog body as a composable function object. The caller owns nameField, so the text field and
 * the confirm button share the state it passes in.
 */
private class CreateFolderDialogContent(
    private val nameField: MutableState<String>,
) : @Composable () -> Unit {

    /**
     * Reading nameField.value during composition subscribes this body to that state, so each
     * change to the name recomposes it and the field shows the new text.
     */
    @Composable
    override fun invoke() {
        // IntrinsicSize.Min bounds the column to its children's minimum intrinsic height, so
        // fillMaxHeight on the Box below fills only that height, not the whole space offered.
        Column(
            modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min)
                .fillMaxWidth(),
        ) {
            // The Center arrangement on a full-width row centers the title horizontally, whatever
            // the dialog's width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Create New Folder",
                    color = selectedColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat(),
                )
            }
            // Together with the box's 10dp top padding, this puts an 18dp gap between the title
            // and the text field.
            Spacer(Modifier.height(8.dp))
            // The box passes the column's bounded height down to its content, which gives the
            // inner weighted spacer a finite amount of height to take.
            Box(
                Modifier.fillMaxWidth()
                    .fillMaxHeight()
                    .padding(top = 10.dp),
            ) {
                // Modifier.weight exists only inside Row and Column scopes, not in a Box, so this
                // inner column is needed for the spacer weight below to work.
                Column {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The onValueChange reference is bound to nameField and kept by remember
                        // keyed on nameField. The same object is reused across recompositions and
                        // is only rebuilt when the caller passes in a different state.
                        OutlinedTextField(
                            value = nameField.value,
                            onValueChange = remember(nameField) { nameField::folderNameChanged },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(text = folderLabel) },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Search,
                            ),
                            singleLine = true,
                            colors = TextFieldDefaults.outlinedTextFieldColors(
                                focusedBorderColor = buttonColor,
                                unfocusedBorderColor = Color.Gray,
                            ),
                        )
                    }
                    // The weighted spacer takes the leftover height, pushing the button row to the
                    // bottom of the box.
                    Spacer(Modifier.weight(1f))
                    // The row takes the full width of the inner column, so its leading spacer can
                    // push the buttons to the right edge.
                    Row {
                        // The weighted spacer takes the free width, so both buttons sit at the end
                        // of the row.
                        Spacer(Modifier.weight(1f))
                        // cancelFolderClick is passed directly, without remember, and does not
                        // receive nameField.
                        Button(
                            onClick = cancelFolderClick,
                            colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red)
                        ) {
                            cancelButtonContent()
                        }
                        // This fixed 8dp gap between the two buttons is the only space they do not
                        // share with the weighted spacer.
                        Spacer(Modifier.width(8.dp))
                        // The bound reference calls confirmFolderClick with nameField as its
                        // receiver and no arguments, so it sees whatever name the state holds at
                        // the moment of the click.
                        Button(
                            onClick = remember(nameField) { nameField::confirmFolderClick },
                            colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
                        ) {
                            createButtonContent()
                        }
                    }
                }
            }
        }
    }
}
