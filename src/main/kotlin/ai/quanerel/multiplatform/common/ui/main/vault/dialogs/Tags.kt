/*
 * Two composables that let the user edit an item's tags through the shared `LoginManager.model`.
 * `ViewTagsDialog` loads the selected item's tags into `workingTags` and hosts `TagsDialogContent`
 * in a dialog card. `TagRow` draws one tag with a Remove button that deletes from that same list
 * by position, so both depend on `workingTags` holding what the dialog loaded.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.res.painterResource

@Composable
fun ViewTagsDialog(
) {

     // These holders persist while the dialog stays composed; `TagsDialogContent` receives the
     // state objects themselves, not their values, so it can write to them.
     val nameField = remember { mutableStateOf("") }
     val error = remember { mutableStateOf("") }

    // Rebuild the working tag list from the selected item's comma-separated tags, once each time
    // the dialog opens, so edits survive recomposition.
    remember {
        // Clearing first stops tags from a previously opened item from carrying over; if there is
        // no selected item or its tags are null, the list stays empty.
        LoginManager.model.workingTags.clear()
        LoginManager.model.selectedItem?.tags?.let {
            // The split keeps spaces and empty pieces: "a, b" gives "a" and " b".
            LoginManager.model.workingTags.addAll(
                it.split(",")
            )
        }
    }

    // Outside clicks and back presses close the dialog without saving.
    Dialog(onDismissRequest = { LoginManager.model.showTagsDialog = false }) {
        // The card has a fixed width of 500dp, whatever the window size.
        Card(
            modifier = Modifier.width(500.dp),
            elevation = 8.dp
        ) {
            TagsDialogContent(nameField, error)
        }
    }
}

/**
 * Shows one tag; `index` must be that tag's current position in `workingTags`, because Remove
 * deletes by position.
 */
@Composable
fun TagRow(item: String, index: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon gets the same `selectedColor` tint as the tag text.
        Image(
            painter = painterResource("tag.png"), "Sample",
            modifier = Modifier.width(25.dp).height(25.dp),
            colorFilter = ColorFilter.tint(selectedColor)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = item,
                color = selectedColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Fonts.montserrat()
            )
        }
        // This weighted spacer takes all leftover width, pushing the Remove button to the row's
        // right edge.
        Spacer(modifier = Modifier.weight(1f))
        // `removeAt` shifts later tags down: removing index 1 from [a, b, c] leaves [a, c], with c
        // now at 1.
        Button(
            colors = ButtonDefaults.buttonColors(
                backgroundColor = buttonColor
            ),
            onClick = {
                print("REMOVE AT INDEX $index")

                LoginManager.model.workingTags.removeAt(index)
            }
        ) {
            Text("Remove")
        }
    }
}
