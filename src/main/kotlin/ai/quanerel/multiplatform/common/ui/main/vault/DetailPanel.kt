/*
 * Shows details and actions for whatever LoginManager.model.selectedItem holds. With nothing
 * selected it shows only a placeholder; otherwise it shows a large type icon, label/value rows
 * built with DetailInfoRow, and a column of actions built with DetailMenuItem. Which icon, rows
 * and actions appear depends on the item's type, on isUploaded(), and on whether its unique_id
 * matches the account user's sync or shared folder id. Most actions only set a show-flag on
 * LoginManager.model, while Delete and Download call the model and DownloadUploadManager at once.
 */
package ai.quanerel.multiplatform.common.ui.main.vault

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.unselectedColor
import ai.quanerel.multiplatform.common.util.Config
import ai.quanerel.server.ktor.response.json.FolderListItemType

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import androidx.compose.ui.res.painterResource

/**
 * Takes no parameters and reads the selection and account user from LoginManager on each
 * composition, so the panel can only show the current selection.
 */
@Composable
fun DetailPanel() {
    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Gives an abbreviated month, a two-digit day and a four-digit year. No locale is passed,
        // so the month text follows the default locale.
        val formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy")

        val selectedItem = LoginManager.model.selectedItem
        // A null selection shows only this text, with no icon, rows or menu.
        if (null == selectedItem) {
            // show blank
            Text(
                text = "Nothing Selected", color = unselectedColor,
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat()
            )

        } else {
            // This default stays for any type that the when below does not list.
            var icon = "file.png"

           // Because of the !! operators, a selected item with a null type throws here. Name,
           // unique_id and user are treated the same way further down.
           when (selectedItem.type!!) {
                FolderListItemType.file -> {
                    icon = "fileLarge.png"
                }
                FolderListItemType.folder -> {
                    icon = "folderLarge.png"
                    val accountUser = LoginManager.accountUser
                    // The account's sync folder gets its own icon. Selecting any folder therefore
                    // requires a non-null accountUser with a non-null syncFolderId, or this line
                    // throws.
                    if (selectedItem.unique_id!! == accountUser!!.syncFolderId!!) {
                        icon = "syncLarge.png"
                    }
                }
               FolderListItemType.sharedFile -> {
                   icon = "fileSharedLarge.png"
               }
               FolderListItemType.sharedFolder -> {
                   icon = "folderSharedLarge.png"
               }
                else -> {
                    // do nothing
                }
            }
            Image(painterResource(icon), contentDescription = "Logo", modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(10.dp))
            DetailInfoRow("Name:", selectedItem.name!!)
            // Size and Owner appear only for plain and shared files.
            if (selectedItem.type!! == FolderListItemType.file || selectedItem.type!! == FolderListItemType.sharedFile) {
                DetailInfoRow("Size:", Config.humanReadableByteCountBin(selectedItem.currentSizeBytes))
                DetailInfoRow("Owner:", selectedItem.user!!.fullName())
            }
            // Folders and shared folders show Type and, when created_time is positive, a Created
            // date. Every other type falls to the else branch and shows Updated instead. For
            // example, created_time 0 hides the Created row.
            if (selectedItem.type!! == FolderListItemType.folder || selectedItem.type!! == FolderListItemType.sharedFolder) {
                DetailInfoRow("Type:", "Folder")
                if (selectedItem.created_time > 0) {
                    // created_time is read as epoch seconds and converted in the machine's default
                    // time zone. The same item can therefore show a different day on machines in
                    // different zones.
                    var dt: LocalDateTime =
                        Instant.ofEpochSecond(selectedItem.created_time).atZone(ZoneId.systemDefault()).toLocalDateTime()
                    DetailInfoRow("Created:", formatter.format(dt))
                }
            }
            else {
                // updated_time has no positive check, so a zero value is formatted as the epoch's
                // date rather than hidden.
                var dt: LocalDateTime =
                    Instant.ofEpochSecond(selectedItem.updated_time).atZone(ZoneId.systemDefault()).toLocalDateTime()
                DetailInfoRow("Updated:", formatter.format(dt))
            }

            Spacer(modifier = Modifier.height(15.dp))
            // MENU options
            Box(modifier = Modifier.background(Color.Transparent), contentAlignment = Alignment.TopStart) {
                val accountUser = LoginManager.accountUser
                // The account's sync folder and shared folder get no menu at all. accountUser is
                // used without !! after this point because this check has already asserted it.
                if (selectedItem.unique_id!! != accountUser!!.syncFolderId!! && selectedItem.unique_id!! != accountUser.sharedFolderId!!) {
                    Column {
                        // MOVE & RENAME
                        if (selectedItem.isUploaded()) {
                            // Move and Rename, like Download, Share and the version entries below,
                            // appear only when isUploaded() is true. Delete is offered either way.
                            DetailMenuItem("Move", "move.png") { LoginManager.model.showMoveDialog = true }
                            DetailMenuItem("Rename", "rename.png") { LoginManager.model.showRenameDialog = true }
                        }
                        DetailMenuItem("Delete", "fire.png") {
                            val model = LoginManager.model
                            // Shared files and shared folders use the same deleteFile and
                            // deleteFolder calls as owned ones, keyed by unique_id. Any other type
                            // makes the click do nothing.
                            when (selectedItem.type!!) {
                                FolderListItemType.file -> {
                                    model.deleteFile(selectedItem.unique_id!!)
                                }
                                FolderListItemType.folder -> {
                                    model.deleteFolder(selectedItem.unique_id!!)
                                }
                                FolderListItemType.sharedFile -> {
                                    model.deleteFile(selectedItem.unique_id!!)
                                }
                                FolderListItemType.sharedFolder -> {
                                    model.deleteFolder(selectedItem.unique_id!!)
                                }
                                else -> {
                                    // do nothing
                                }
                            }
                        }
                        if (selectedItem.isUploaded()) {
                            DetailMenuItem("Download", "download.png") {
                                // Writes to standard output without a trailing newline, then
                                // passes the whole item to DownloadUploadManager.
                                print("CLICK Download")
                                DownloadUploadManager.startDownload(selectedItem)
                            }
                            // Share
                            when (selectedItem.type!!) {
                                // Only owned files and folders get a Share entry. Shared items
                                // fall to else and get none.
                                FolderListItemType.file -> {
                                    DetailMenuItem("Share", "share.png") { LoginManager.model.showShareEmailDialog = true }
                                }
                                FolderListItemType.folder -> {
                                    DetailMenuItem("Share", "share.png") { LoginManager.model.showShareEmailDialog = true }
                                }
                                else -> {
                                    // do nothing
                                }
                            }
                            // Both plain and shared files can receive and list versions.
                            if (selectedItem.type!! == FolderListItemType.file || selectedItem.type!! == FolderListItemType.sharedFile) {
                                DetailMenuItem("Add New Version", "add.png") { LoginManager.model.showUploadFileVersionPicker = true }
                                DetailMenuItem("View Versions", "history.png") { LoginManager.model.showViewVersionsDialog = true }
                                when (selectedItem.type!!) {
                                    FolderListItemType.file -> {
                                        // Within this file-only block, only owned files get the
                                        // tags entry; shared files get none.
                                        DetailMenuItem("View/Add Tags", "tag.png") { LoginManager.model.showTagsDialog = true }
                                    }

                                    FolderListItemType.folder -> {
                                        DetailMenuItem("View/Add Tags", "tag.png") { LoginManager.model.showTagsDialog = true }
                                    }
                                    else -> {
                                        // do nothing
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each entry places its own 10dp spacer above itself. Consecutive entries in a Column are
 * therefore evenly spaced, and the first entry is also pushed 10dp down. The whole full-width row,
 * not just the text, is the click target.
 */
@Composable
fun DetailMenuItem(text: String, icon: String, onClick: () -> Unit) {
    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.Transparent).clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tint recolors the icon resource entirely in unselectedColor, so icons match the
        // label colour whatever their own colours are.
        Image(
            painterResource(icon), contentDescription = "Sample",
            modifier = Modifier.width(25.dp).height(25.dp),
            colorFilter = ColorFilter.tint(unselectedColor)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = text, color = unselectedColor,
            fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.montserrat()
        )
        // weight(1f) takes all leftover width in the Row, which keeps the icon and text flush
        // left.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Puts a bold label and a gray value side by side, 6dp below the previous row. Top alignment keeps
 * the label level with the value's first line if a long value wraps.
 */
@Composable
fun DetailInfoRow(label: String, value: String) {
    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label, color = Color.Black,
            fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat()
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = value, color = Color.DarkGray,
            fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.montserrat()
        )
    }
}
