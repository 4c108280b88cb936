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
import org.jetbrains.compose.resources.painterResource

@Composable
fun ViewTagsDialog(
) {

     var nameField by remember { mutableStateOf("") }
     var error by remember { mutableStateOf("") }
     var originalTags: String? = null

    // Rebuild the working tag list from the selected item's comma-separated tags
    LoginManager.model.workingTags.clear()
    // Together with the clear above, this runs each time this function recomposes, so the list is
    // rebuilt from the selected item every time, not once per dialog.
    LoginManager.model.selectedItem?.tags?.let {
        val str = "ADD TO TAG $it"
        print(str)
        originalTags = it

        // The split keeps spaces and empty pieces: "a, b" gives "a" and " b", and an empty tags
        // string gives one empty tag.
        LoginManager.model.workingTags.addAll(
            it.split(",").toTypedArray()
        )
    }

    // An empty dismiss handler ignores outside clicks and back presses, so they leave the dialog
    // open.
    Dialog(onDismissRequest = {}) {
        Card(
            modifier = Modifier.width(500.dp).height(600.dp),
            elevation = 8.dp
        ) {
            Column {
                LoginManager.model.workingTags.forEachIndexed { index, item ->
                    TagRow(item, index)
                }
                TextField(
                    value = nameField,
                    onValueChange = {
                        nameField = it
                        error = ""
                    }
                )
                // Any edit in the field clears this, so the message shows only until the next
                // keystroke.
                if (error.isNotEmpty()) {
                    Text(text = error)
                }
                Button(
                    onClick = {
                        if (nameField.isBlank()) {
                            error = "Tag name is required"
                        } else {
                            // Stored as typed, with no trimming or duplicate check; isBlank
                            // rejects names that are empty or only whitespace.
                            LoginManager.model.workingTags.add(nameField)
                            nameField = ""
                        }
                    }
                ) {
                    Text("Add")
                }
            }
        }
    }
}

@Composable
fun TagRow(item: String, index: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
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
        // Takes the leftover width so the Remove button sits at the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // Removes by the index captured when this row was composed, not by tag text, so duplicate
        // tags are removed one at a time.
        Button(
            colors = ButtonDefaults.buttonColors(
                backgroundColor = buttonColor
            ),
            onClick = {
                val str = "REMOVE AT INDEX $index"
                print(str)

                LoginManager.model.workingTags.removeAt(index)
            }
        ) {
            Text("Remove")
        }
    }
}
