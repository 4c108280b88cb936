/*
 * Draws the vault's folder browser: a header with a breadcrumb or search title, action buttons, a
 * search field and a scrollable list of the current folder's items. The composables share state
 * through LoginManager.model and LoginManager.accountUser, reading folders, lists and flags from
 * them and writing the selection, dialog flags and search mode back. A click on a row selects it,
 * a double click on a folder loads it, and Enter in the search field swaps the shared list's
 * contents for search results. TopButtons also hosts the vault dialogs and the directory and file
 * pickers, which open from model flags and pass chosen paths to DownloadUploadManager.
 */
package ai.quanerel.multiplatform.common.ui.main.vault

import ai.quanerel.multiplatform.common.fileoperations.DownloadUploadManager
import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.common.fileChooserDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.GetMoreStorageDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.CreateFolderDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.FileVersionsDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.DetokenizeDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.NotTokenizedDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.MoveDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.RenameDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ShareEmailDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ShareNoUsersFoundDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ViewSelectAccountToShareDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ViewSharesDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.ViewTagsDialog
import ai.quanerel.multiplatform.common.ui.main.vault.dialogs.UploadDialog
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.buttonTextColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.multiplatform.common.ui.util.unselectedColor
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.server.ktor.response.json.FolderListItem
import ai.quanerel.server.ktor.response.json.FolderListItemType
import ai.quanerel.server.ktor.response.json.SecureFolder

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.darkrockstudios.libraries.mpfilepicker.DirectoryPicker
import com.darkrockstudios.libraries.mpfilepicker.FilePicker

import java.io.File

import androidx.compose.ui.res.painterResource

@Composable
fun FolderPanel() {
    // Nothing is drawn until the model has a current folder. While it is null, the whole panel
    // is empty.
    val currentFolder = LoginManager.model.currentFolder ?: return
    // This is the list object that SearchRow's search callback clears and refills, so search
    // results appear here without a separate list.
    val sortedFolderList = LoginManager.model.sortedFolderList

    Column(
        modifier = Modifier.fillMaxSize().padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // TopButtons also composes the dialogs and pickers, so they only exist while a current
        // folder is set and this panel is drawn.
        TopButtons()

        SearchRow()

        Box(modifier = Modifier.padding(top = 10.dp)) {
            // Both ScrollStates are remembered so scroll offsets survive recomposition, and each
            // is shared with the matching scrollbar below.
            val stateVertical = rememberScrollState()
            val stateHorizontal = rememberScrollState()

            // Vertical scroll wraps the end and bottom padding of 12dp, which leaves room for the
            // scrollbars drawn over this Box. The inner horizontal scroll lets long names scroll
            // sideways instead of being clipped.
            Box(Modifier.fillMaxSize().verticalScroll(stateVertical)
                .padding(end = 12.dp, bottom = 12.dp).horizontalScroll(stateHorizontal))
            {
                Column(modifier = Modifier.fillMaxWidth()) {
                    sortedFolderList.forEachIndexed { index, item ->
                        ListRow(item)
                        // Spacers go only between rows, so n items get n-1 gaps; for example, 3
                        // items give 2 spacers and no trailing gap.
                        if (index < sortedFolderList.size - 1) {
                            Spacer(Modifier.height(15.dp))
                        }
                    }
                }
            }
            // Dragging this scrollbar moves the list because it reads and writes the same
            // stateVertical as the scrolled Box.
            VerticalScrollbar(
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                adapter = rememberScrollbarAdapter(stateVertical)
            )
            // The end padding keeps this bar from running under the vertical bar in the
            // bottom-right corner.
            HorizontalScrollbar(
                adapter = rememberScrollbarAdapter(stateHorizontal),
                modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = 12.dp),
            )

        }
    }
}

/**
 * Renders one list entry as an icon and a name, and hooks up selection, folder navigation and
 * resuming an unfinished upload.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListRow(item: FolderListItem) {
        // A single click only records the selection in the model. A double click also loads the
        // item, but only for folders and shared folders; double-clicking a file does nothing
        // beyond the selection that the click sets.
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Color.Transparent).combinedClickable(
                    onClick = {
                        println("CLICK ITEM")
                        LoginManager.model.selectedItem = item
                    },
                    onDoubleClick = {
                        println("DOUBLE CLICK ITEM")
                        if (item.type == FolderListItemType.folder
                            || item.type == FolderListItemType.sharedFolder) {
                            // A folder item with a null unique_id throws here.
                            LoginManager.model.loadFolder(item.unique_id!!)
                        }
                    }
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // file.png is the fallback, so any type not matched below keeps the plain file icon.
            var icon = "file.png"
            // A null type throws here before anything is drawn.
            when (item.type!!) {
                FolderListItemType.file -> icon = "file.png"
                FolderListItemType.folder -> {
                    icon = "folder.png"
                    // The desktop sync folder gets its own icon
                    if (item.unique_id!! == LoginManager.accountUser!!.syncFolderId!!) {
                        icon = "sync.png"
                    }
                }
                FolderListItemType.sharedFile -> icon = "fileShared.png"
                FolderListItemType.sharedFolder -> icon = "folderShared.png"
                else -> {}
            }
            // Selection is compared by unique_id, not by object identity, so a row stays
            // highlighted when the list is reloaded with new objects for the same item.
            var selected = false
            LoginManager.model.selectedItem?.let {
                if (it.unique_id!! == item.unique_id!!) {
                    selected = true
                }
            }
            // One color tints both the icon and the name, so a selected row changes as a whole.
            val color = if (selected) selectedColor else unselectedColor
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(10.dp))
                // The icon is loaded from resources by the file name chosen above.
                Image(
                    painter = painterResource(icon),
                    contentDescription = "Sample",
                    modifier = Modifier.width(25.dp).height(25.dp),
                    colorFilter = ColorFilter.tint(color),
                )
                Spacer(Modifier.width(20.dp))
                // The name suffix comes from the upload state. If an item named a.pdf is still
                // uploading and the model reports no active upload for its latestVersionId, it
                // shows as "a.pdf (upload incomplete)". If that upload is active, it shows as
                // "a.pdf (uploading)". A processing file gets " (processing)". Folders always show
                // the bare name.
                val name = if (item.isFile()) {
                    if (item.isUploading()) {
                        if (!LoginManager.model.isUploading(item.latestVersionId!!)) item.name!! + " (upload incomplete)"
                        else item.name!! + " (uploading)"
                    }
                    else if (item.isProcessing()) item.name!! + " (processing)"
                    else item.name!!
                } else {
                    item.name!!
                }

                Text(text=name,
                    color=color,
                    fontSize=16.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = Fonts.montserrat())

                // This is the same test as the "upload incomplete" case above, so a Resume link
                // appears only beside rows labelled that way.
                if (item.isFile() && item.isUploading() && !LoginManager.model.isUploading(item.latestVersionId!!)) {
                    val folder = LoginManager.model.currentFolder!!
                    // Resume is not offered when the current folder is the account's sync folder.
                    if (folder.unique_id != LoginManager.accountUser!!.syncFolderId!!) {
                        Spacer(Modifier.width(10.dp))
                        Text(
                            text = "Resume",
                            modifier = Modifier.clickable(true) {
                                println("RESUME chunksReceived=${item.chunksReceived}")

                                // Cancelling the chooser returns null and nothing happens. If
                                // several files are chosen, each one is passed to resumeFile
                                // against this same item.
                                val files = fileChooserDialog("Select File")
                                files?.forEach {
                                    println(it.absoluteFile)
                                    DownloadUploadManager.resumeFile(item, it)
                                }

                            },
                            color = selectedColor,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fonts.montserrat(),
                            textAlign = TextAlign.Right,
                        )
                    }
                }
            }

    }
}


/**
 * Holds the search text and sends a search to the model when Enter is released. The clear icon
 * leaves search mode.
 */
@Composable
fun SearchRow() {
    // The query is local remembered state, not part of the model, so the text is lost if this
    // composable leaves the composition.
    val searchQuery = remember { mutableStateOf("") }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { newQuery ->
                searchQuery.value = newQuery
            },
            modifier = Modifier
                .fillMaxWidth().onKeyEvent {
                    // Enter events are consumed on both key down and key up so they don't reach
                    // other handlers. Only key up starts a search, so one press sends one search.
                    if (it.key == Key.Enter) {
                        // An empty query still consumes Enter but starts no search and leaves
                        // search mode unchanged.
                        if (it.type == KeyEventType.KeyUp && searchQuery.value.length > 0) {
                            // Search mode is set before results arrive, so the header switches to
                            // "Search Results" right away while the list still shows the folder.
                            LoginManager.model.searchMode = true
                            LoginManager.model.searchFiles(searchQuery.value) {
                                println("LOADED UICOOLECTION")
                                // A null result leaves the list as it was. Otherwise its contents
                                // are replaced in place with result.files, which FolderPanel
                                // draws.
                                it?.let { result ->
                                    LoginManager.model.sortedFolderList.clear()
                                    LoginManager.model.sortedFolderList.addAll(result.files)
                                }
                            }
                        }
                        true
                    } else {
                        false
                    }
                },
            label = {
                Text(
                    text = "Search",
                    fontSize = 6.sp
                )
            },
            trailingIcon = {
                Icon(
                    imageVector = Icons.Default.Clear,
                    "clear text",
                    modifier = Modifier.clickable {
                        // Clearing the text leaves search mode and reloads the folder.
                        searchQuery.value = ""
                        LoginManager.model.searchMode = false
                        LoginManager.model.refresh()
                    }
                )
                           },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Search,
            ),
            singleLine = true,
            colors = TextFieldDefaults.outlinedTextFieldColors(
                focusedBorderColor = buttonColor, // Border color when focused
                unfocusedBorderColor = Color.Gray // Border color when not focused
            ),
        )
    }
}

/**
 * Maps the account's special folders to fixed labels and falls back to the folder's own name. For
 * example, a folder whose unique_id equals syncFolderId shows as "Desktop Sync".
 */
fun getFolderName(folder: SecureFolder): String {
    println("getFolderName ${folder.unique_id}")
    // With no logged-in account user, no special label can apply, so the stored name is returned.
    var accountUser = LoginManager.accountUser ?: return folder.name!!
    // The ids are checked in the order root, shared, sync. Each check uses !!, so a null id on the
    // account throws before the later checks run.
    if (folder.unique_id!! == accountUser.rootFolderId!!) return "Main Vault"
    if (folder.unique_id!! == accountUser.sharedFolderId!!) return "Shared with Me"
    if (folder.unique_id!! == accountUser.syncFolderId!!) return "Desktop Sync"
    return folder.name!!
}



/**
 * Draws the header: a title or breadcrumb, the action buttons, the dialogs chosen by model flags,
 * and the two upload pickers.
 */
@Composable
fun TopButtons() {
    Column(modifier = Modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In search mode a fixed title replaces the breadcrumb, so the folder links can't be
            // clicked until search mode is cleared.
            if (LoginManager.model.searchMode) {
                Text(
                    modifier = Modifier,
                    text = "Search Results",
                    color = Color.Black,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            } else {
                // The breadcrumb shows at most two levels, previous / current. Each part is a link
                // that loads its folder, and clicking the current one loads it again.
                val previousFolder = LoginManager.model.previousFolder
                if (previousFolder != null) {
                    Text(
                        modifier = Modifier.clickable {
                            LoginManager.model.loadFolder(previousFolder.unique_id!!)
                        },
                        text = getFolderName(previousFolder),
                        color = Color.Black,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()
                    )
                    Text(
                        modifier = Modifier,
                        text = " / ",
                        color = Color.Black,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()
                    )
                    val currentFolder = LoginManager.model.currentFolder
                    if (currentFolder != null) {
                        Text(
                            modifier = Modifier.clickable {
                                LoginManager.model.loadFolder(currentFolder.unique_id!!)
                            },
                            text = getFolderName(currentFolder),
                            color = Color.Black,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fonts.montserrat()
                        )
                    }
                } else {
                    // With no previous folder, only the current folder's label is shown.
                    LoginManager.model.currentFolder?.let {
                        Text(
                            modifier = Modifier.clickable {
                                println("@@@@   fix this Shared Folder ----> Main Vault")
                            },
                            text = getFolderName(it),
                            color = Color.Black,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fonts.montserrat()
                        )
                    }
                }

            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted spacer takes all free width, so the four buttons sit at the right end
            // of the row.
            Spacer(Modifier.weight(1.0f))
            // Upload and Create Folder only raise model flags. The matching dialogs are composed
            // further down while those flags are true.
            Button(
                onClick = {
                    LoginManager.model.showUploadDialog = true
                },
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = buttonColor,
                ),
                content = {
                    Text(
                        text = "Upload",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                        color = buttonTextColor,
                    )
                },
            )
            Spacer(Modifier.width(5.dp))
            Button(
                onClick = {
                    LoginManager.model.showCreateFolderDialog = true
                },
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = buttonColor,
                ),
                content = {
                    Text(
                        text = "Create Folder",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                        color = buttonTextColor,
                    )
                },
            )
            Spacer(Modifier.width(5.dp))
            // The != true test covers two cases, no selection (null) and a selected folder
            // (false); both show the error instead of opening the tags dialog.
            Button(
                onClick = {
                    if (LoginManager.model.selectedItem?.isFile() != true) {
                        LoginManager.model.showErrorDialog("Please select a file to tag.")
                    } else {
                        LoginManager.model.showTagsDialog = true
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = buttonColor,
                ),
                content = {
                    Text(
                        text = "Tags",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                        color = buttonTextColor,
                    )
                },
            )
            Spacer(Modifier.width(5.dp))
            // Detokenize only checks that something is selected, so a selected folder also opens
            // the dialog.
            Button(
                onClick = {
                          if (LoginManager.model.selectedItem == null) {
                              LoginManager.model.showErrorDialog("Please select a file to detokenize.")
                          } else {
                              LoginManager.model.showDetokenizeDialog = true
                          }
                },
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = buttonColor,
                ),
                content = {
                    Text(
                        text = "Detokenize",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat(),
                        color = buttonTextColor,
                    )
                },
            )
        }
        // Each dialog is composed only while its model flag is true. The checks are independent,
        // so if several flags are true, several dialogs are composed in this order.
        if (LoginManager.model.showUploadDialog) {
            UploadDialog()
        }
        if (LoginManager.model.showViewVersionsDialog) {
            FileVersionsDialog()
        }
        if (LoginManager.model.showRenameDialog) {
            RenameDialog()
        }
        if (LoginManager.model.showMoveDialog) {
            MoveDialog()
        }
        if (LoginManager.model.showCreateFolderDialog) {
            CreateFolderDialog()
        }
        if (LoginManager.model.showShareEmailDialog) {
            ShareEmailDialog()
        }
        if (LoginManager.model.showViewSharesDialog) {
            ViewSharesDialog()
        }
        if (LoginManager.model.showNoUsersForShareDialog) {
            ShareNoUsersFoundDialog()
        }
        if (LoginManager.model.showSelectShareUserDialog) {
            ViewSelectAccountToShareDialog()
        }
        if (LoginManager.model.showTagsDialog) {
            ViewTagsDialog()
        }
        if (LoginManager.model.showGetMoreStorageDialog) {
            GetMoreStorageDialog()
        }
        if (LoginManager.model.showDetokenizeDialog) {
            // The dialog is chosen by the account's key. With no tokenizedPrivateKey,
            // NotTokenizedDialog is shown instead of DetokenizeDialog. A null accountUser throws
            // here.
            if (LoginManager.accountUser!!.tokenizedPrivateKey == null) {
                NotTokenizedDialog()
            } else {
                DetokenizeDialog()
            }
        }

        // The picker opens while showUploadFolderPicker is true. The callback clears the flag
        // first so the picker does not reopen on the next recomposition.
        DirectoryPicker(show = LoginManager.model.showUploadFolderPicker) { path ->
            LoginManager.model.showUploadFolderPicker = false
            println("SELECTED PATH $path")
            // A null path means the picker was cancelled, so the selected file is cleared and
            // nothing is uploaded.
            if (path == null) {
                LoginManager.model.selectedFile = null
            } else {
                LoginManager.model.selectedFile = File(path)
                // The chosen directory is uploaded into the current folder. A null currentFolder
                // throws here.
                DownloadUploadManager.uploadFolder(File(path), LoginManager.model.currentFolder!!)
            }
        }
        // Same flow as the directory picker: clear the flag, clear the selection on cancel,
        // otherwise upload.
        FilePicker(show = LoginManager.model.showUploadFileVersionPicker) { filePath ->
            LoginManager.model.showUploadFileVersionPicker = false
            println("SELECTED PATH $filePath")
            if (filePath == null) {
                LoginManager.model.selectedFile = null
            } else {
                LoginManager.model.selectedFile = File(filePath.path)
                // Unlike the folder upload, this call also passes the current selectedItem, which
                // may be null, to uploadFile.
                DownloadUploadManager.uploadFile(File(filePath.path), LoginManager.model.currentFolder!!, LoginManager.model.selectedItem)
            }
        }
    }
}
