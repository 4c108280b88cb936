/*
 * Shows a modal folder picker that moves the currently selected vault item into whichever folder
 * the user taps. MoveDialog reads the folder list from LoginManager.model, sorts it by name and
 * renders one MoveRow per folder. A row tap reads model.selectedItem, sends it to moveFolder or
 * moveFile by its type, and then clears model.showMoveDialog. All state, including the selection,
 * the folders and the dialog visibility flag, lives in that shared model, so the caller must set
 * selectedItem before it shows this dialog.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.FolderListItemType
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.res.painterResource

@Composable
fun MoveDialog() {
    // Back presses and outside taps close the dialog; picking a folder row moves the item.
    Dialog(
        onDismissRequest = { LoginManager.model.showMoveDialog = false },
        content = {
            val list = LoginManager.model.getFolders()
            val sorted =
                list.sortedBy {
                    // The non-null assertion throws if any folder has a null name. String order is
                    // by character code, so "Zeta" sorts before "alpha".
                    it.name!!
                }
            Surface(modifier = Modifier.fillMaxWidth().padding(10.dp),
                shape = MaterialTheme.shapes.large, elevation = 5.dp) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        fontSize = 18.sp,
                        modifier = Modifier.padding(10.dp),
                        fontWeight = FontWeight.Bold,
                        text = "Select Folder",
                        color = selectedColor,
                        fontFamily = Fonts.montserrat()
                    )
                    LazyColumn(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Each sorted folder becomes one clickable row, in the same order.
                        items(sorted) { item: FolderListItem ->
                            MoveRow(item)
                        }
                    }
                }
            }
        },
    )

}


@Composable
fun MoveRow(item: FolderListItem) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            // The selection is read when the row is clicked, not when it is composed, so it
            // reflects the model at tap time.
            val selectedItem = LoginManager.model.selectedItem
            // With no selection, nothing is moved, but the dialog still closes below.
            if(selectedItem != null) {
                // Only file and sharedFile go to moveFile; every other type, folders included,
                // goes to moveFolder. For example, a sharedFile takes the else branch. A null type
                // throws here.
                if (selectedItem.type!! != FolderListItemType.file && !(selectedItem.type!! == FolderListItemType.sharedFile)) {
                    // The first argument is the item being moved and the second is the destination
                    // folder's id.
                    LoginManager.model.moveFolder(selectedItem.unique_id!!, item.unique_id!!)
                } else {
                    LoginManager.model.moveFile(selectedItem.unique_id!!, item.unique_id!!)
                }
            }
            // This runs after either branch, or none, so every row tap dismisses the dialog.
            LoginManager.model.showMoveDialog = false
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The tint recolours the folder icon to selectedColor, whatever colours the image itself
        // has.
        Image(
            painter = painterResource("folder.png"),
            contentDescription = "Sample",
            modifier = Modifier.width(25.dp).height(25.dp),
            colorFilter = ColorFilter.tint(
                color = selectedColor,
            )
        )
        Spacer(modifier = Modifier.width(10.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The name was already asserted non-null by the sort, so this assertion holds for
            // every listed folder.
            Text(
                item.name!!, color = selectedColor, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                fontFamily = Fonts.montserrat()
            )
        }
    }
}
