/*
 * Renders the body of a dialog for editing the tags of the item currently selected in
 * LoginManager.model. It shows a title naming that item, a fixed-height scrollable list built from
 * model.workingTags, a single-line name field, an optional error line and three action buttons.
 * The caller owns both MutableState values: the field reads nameField and writes it through
 * TagsDialogNameChange, the error line shows whatever non-empty text error holds, and only the New
 * Tag action receives both states. The title dereferences selectedItem and its name with !!, so
 * composing this without a selected, named item throws.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.lineColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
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

@Composable
internal fun TagsDialogContent(
    nameField: MutableState<String>,
    error: MutableState<String>
) {
    // IntrinsicSize.Min makes the column as tall as its children's minimum intrinsic heights, so
    // the dialog wraps its content instead of filling the window.
    Column(
        modifier = Modifier.padding(20.dp).height(IntrinsicSize.Min).fillMaxWidth()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Tags for: " + LoginManager.model.selectedItem!!.name!!,
                color = selectedColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.montserrat()
            )
        }
        Spacer(Modifier.height(8.dp))
        // The fixed 380 dp height keeps the dialog the same size however many tags there are.
        // Overflow scrolls inside the inner box, and the scrollbar overlays this box's right edge.
        Box(Modifier.height(380.dp).fillMaxWidth().padding(top = 10.dp)) {
            val stateVertical = rememberScrollState()
            // The 12 dp end padding leaves room for the scrollbar so it does not cover the rows.
            Box(modifier = Modifier
                .fillMaxSize()
                .verticalScroll(stateVertical)
                .padding(end = 12.dp, bottom = 12.dp)) {
                Column(Modifier.fillMaxWidth()) {
                    // workingTags is read on every composition, and each entry is drawn by TagRow
                    // with its index, followed by a divider.
                    LoginManager.model.workingTags.forEachIndexed { idx, tag ->
                        TagRow(tag, idx)
                        Divider(
                            modifier = Modifier.fillMaxWidth().height(1.dp),
                            color = lineColor,
                            thickness = 1.dp,
                        )
                        // Spacing goes only between entries. With three tags, indices 0 and 1 get
                        // a spacer and index 2 does not, so the last divider ends the list with no
                        // gap below it.
                        if (idx < LoginManager.model.workingTags.size - 1) Spacer(Modifier.height(15.dp))
                    }
                }
            }
            // This uses the same stateVertical as the scrolling box, so the thumb follows the
            // list's scroll position.
            VerticalScrollbar(
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                adapter = rememberScrollbarAdapter(stateVertical)
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val nameOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done
            )
            // The field shows nameField.value, so typed text appears only once the handler
            // returned by TagsDialogNameChange writes it back into nameField.
            OutlinedTextField(
                value = nameField.value,
                onValueChange = TagsDialogNameChange(nameField),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Set Tag Name") },
                singleLine = true,
                keyboardOptions = nameOptions,
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedBorderColor = buttonColor,
                    unfocusedBorderColor = Color.Gray
                )
            )
        }
        Spacer(Modifier.height(8.dp))
        // Reading error.value during composition makes this part recompose whenever the error text
        // changes.
        val errorStr = error.value
        // An empty string means no error. The extra spacer gives the error row 16 dp above it
        // instead of 8.
        if (errorStr.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = errorStr,
                    color = Color.Red,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The weighted spacer takes the leftover width, pushing the three buttons toward the
            // row's end.
            Spacer(Modifier.weight(1f))
            // Each action factory is called during composition, and the lambda it returns becomes
            // the click handler.
            Button(
                onClick = TagsDialogSaveAction(),
                colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
            ) { Text("Apply") }
            Spacer(Modifier.width(10.dp))
            Button(
                onClick = TagsDialogClearAction(),
                colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
            ) { Text("Clear") }
            Spacer(Modifier.width(10.dp))
            Button(
                onClick = TagsDialogAddTagAction(error, nameField),
                colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
            ) { Text("New Tag") }
        }
    }
}
