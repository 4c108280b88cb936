/*
 * Draws the password-manager screen from the shared LoginManager.model state: a header with Add
 * and Generate buttons, a search box, a paged lazy list of entries, and up to four dialogs. The
 * buttons and rows never open a dialog themselves; they set selectedPasswordItem and a show flag
 * on the model, and the main panel composes each dialog whose flag is set. The list asks the model
 * for the next page when it is scrolled to its last loaded item and the model reports more pages
 * and no load in progress. Search keeps its text locally and writes the mode and query to the
 * model only on Enter or clear, then asks the model to reload the whole list.
 */
package ai.quanerel.multiplatform.common.ui.main.passwordmanager

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.server.ktor.response.json.PasswordItem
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource

/**
 * Lays out header, search row and list top to bottom in one padded column, then adds each dialog
 * whose model flag is true; the flags are checked one by one, so if several are set, all of those
 * dialogs are composed together.
 */
@Composable
fun PasswordManagerMainPanel(){
    Row(modifier = Modifier.fillMaxSize().background(Color.White), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.fillMaxSize().padding(15.dp), verticalArrangement = Arrangement.Top) {
            PasswordsTopButtons()
            PasswordSearchRow()
            PasswordsPanel()
            if(LoginManager.model.showPasswordItemDetailDialog){
                PasswordItemDetailDialog()
            }
            if(LoginManager.model.showPasswordCreateDialog){
                AddPasswordItemDetailDialog()
            }
            if(LoginManager.model.showPasswordGenerateDialog){
                GeneratePasswordDialog()
            }
            if(LoginManager.model.showPasswordDeleteDialog){
                PasswordDeleteDialog()
            }
        }
    }
}

/**
 * Builds one lazy item per entry of presentablePasswords, each holding the row and its divider, so
 * the item count equals the list size; the end-of-list check below relies on that equality.
 */
@Composable
fun PasswordsPanel(){
    Column(modifier = Modifier.padding(20.dp).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Created here and passed to the LazyColumn so the same state is read by both the list and
        // the end-of-list check.
        val scrollState = rememberLazyListState()
        Box(modifier = Modifier.fillMaxWidth().padding(top = 10.dp)){
            Box(modifier = Modifier.fillMaxSize().padding(end = 12.dp, bottom = 12.dp)) {
                LazyColumn(state = scrollState) {
                    LoginManager.model.presentablePasswords.forEach { passwordItem ->
                        item {
                            PasswordRow(passwordItem)
                            Divider(color = Color.LightGray, thickness = 1.dp)
                        }
                    }
                }
                // derivedStateOf limits recomposition to changes of the boolean itself, not every
                // scroll offset. remember keeps the same derived state across recompositions. The
                // end counts only once the list has laid out every loaded item, so a page that has
                // just arrived is not taken for the end before it is shown.
                val endOfListReached by remember { derivedStateOf { scrollState.isScrolledToEnd() && scrollState.layoutInfo.totalItemsCount == LoginManager.model.presentablePasswords.size } }
                // Runs whenever the end-of-list flag, has_more or the page loading flag changes, so
                // a reload that refills the list within one frame still loads its next page, no
                // second page is asked for while one is on its way, and scrolling away from the end
                // loads nothing.
                LaunchedEffect(endOfListReached, LoginManager.model.passwordsHasMore, LoginManager.model.passwordPageLoading) {
                    println("END OF PASS LIST REACHED")
                    // Checked again inside the effect because the effect also restarts when
                    // has_more or the loading flag changes while the list is not at its end.
                    if(endOfListReached && LoginManager.model.passwordsHasMore && !LoginManager.model.passwordPageLoading){
                        LoginManager.model.loadNextPasswordsPage()
                    }
                }
            }
        }
    }
}

/**
 * A click anywhere on the row selects the item and opens the detail dialog, while the edit and
 * fire icons select the same item but open the create or delete dialog.
 */
@Composable
fun PasswordRow(passwordItem: PasswordItem){
    Row(modifier = Modifier.fillMaxWidth().height(40.dp).clickable {
        LoginManager.model.selectedPasswordItem = passwordItem
        LoginManager.model.showPasswordItemDetailDialog = true
    },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        Image(
            painterResource("password.png"),
            contentDescription = "Sample",
            modifier = Modifier.width(25.dp).height(25.dp),
            colorFilter = ColorFilter.tint(Color.Gray)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Row(modifier = Modifier.width(600.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Shows only the domain in bold gray; other fields of the item are not drawn in the
            // row.
            Text(passwordItem.domain!!, color = Color.Gray, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat())
        }
        // The weighted spacer takes the leftover width, pushing the edit and fire icons to the
        // right edge of the row.
        Spacer(modifier = Modifier.weight(1f))
        Image(
            painterResource("edit.png"),
            contentDescription = "Sample",
            modifier = Modifier.width(25.dp).height(25.dp).clickable {
                LoginManager.model.selectedPasswordItem = passwordItem
                // Edit reuses the create dialog with selectedPasswordItem set to this row, whereas
                // Add Password clears the selection to null first, so the selection is the only
                // difference between editing and adding.
                LoginManager.model.showPasswordCreateDialog = true
            },
            colorFilter = ColorFilter.tint(Color.Gray),

            )
        Spacer(modifier = Modifier.width(10.dp))
        Image(
            painterResource("fire.png"),
            contentDescription = "Sample",
            modifier = Modifier.width(25.dp).height(25.dp).clickable {
                LoginManager.model.selectedPasswordItem = passwordItem
                // Delete only selects the item and raises the flag; removal is left to the delete
                // dialog.
                LoginManager.model.showPasswordDeleteDialog = true
            },
            colorFilter = ColorFilter.tint(Color.Gray)
        )
    }

}


/**
 * True when the last visible index is the last index overall, e.g. 20 items with item 19 visible
 * gives 19 == 20 - 1. With no items, lastOrNull is null and null never equals -1, so an empty list
 * never counts as scrolled to its end.
 */
fun LazyListState.isScrolledToEnd() = layoutInfo.visibleItemsInfo.lastOrNull()?.index == layoutInfo.totalItemsCount - 1

/**
 * Title on the left; the weighted spacer pushes the two buttons to the right end of the header.
 */
@Composable
fun PasswordsTopButtons(){
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically){
        Text("My Passwords", color = Color.Black, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = Fonts.montserrat())
        Spacer(modifier = Modifier.weight(1f))
        // The selection is cleared before the create dialog opens so that it starts empty instead
        // of showing the row last clicked.
        Button(onClick = {
            LoginManager.model.selectedPasswordItem = null
            LoginManager.model.showPasswordCreateDialog = true
        },
            colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)) {
            Text("Add Password")
        }
        Spacer(modifier = Modifier.width(5.dp))
        // Raises only the generate flag and leaves the current selection as it is.
        Button(onClick = {
            LoginManager.model.showPasswordGenerateDialog = true
        },
            colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)) {
            Text("Generate Password")
        }
    }

}

/**
 * Typing changes only the local text, so the list is not reloaded on each keystroke; the model
 * sees the query only when Enter is released or the clear icon is tapped.
 */
@Composable
fun PasswordSearchRow(){
    // The text lives in this composable; when it re-enters composition while the model is still
    // in search mode, it starts from the model's query, so the box shows what the list is
    // filtered by.
    val searchQuery = remember { mutableStateOf(if (LoginManager.model.passwordSearchMode) LoginManager.model.passwordSearchQuery ?: "" else "") }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The search itself runs from the Enter key handler below, not from a keyboard action
        // callback.
        val options = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search)

        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = {
                searchQuery.value = it
            },
            modifier = Modifier.fillMaxWidth().onKeyEvent { keyEvent: KeyEvent ->
                if (keyEvent.key != Key.Enter) {
                    // Returning false for other keys leaves them to the text field as ordinary
                    // typing.
                    false
                } else {
                    // Enter is consumed on both press and release, returning true below, but only
                    // the release acts, so one Enter press runs one search.
                    when (keyEvent.type) {
                        KeyEventType.KeyUp -> {
                            // An empty query leaves search mode and reloads the full list, as the
                            // clear icon does.
                            if (searchQuery.value.length > 0) {
                                LoginManager.model.passwordSearchMode =
                                    true
                                LoginManager.model.passwordSearchQuery = searchQuery.value
                                println("PASS SEARCH MODE")
                                LoginManager.model.reloadAllPasswords()
                            } else {
                                // Only the mode is cleared; the stored query stays in the model
                                // but is not shown again, because the box takes its start value
                                // from the query only while search mode is on.
                                LoginManager.model.passwordSearchMode = false
                                LoginManager.model.reloadAllPasswords()
                            }
                        }

                        else -> {}
                    }
                    true
                }
            },
            label = { Text("Search") },
            trailingIcon =  {
                Icon(
                    imageVector = Icons.Default.Clear,
                    contentDescription = "clear text",
                    modifier = Modifier.clickable {
                        // Empties the local text and leaves search mode, reloading the full
                        // list.
                        searchQuery.value = ""
                        // Clearing the mode without touching the stored query matches the
                        // empty-Enter path above.
                        LoginManager.model.passwordSearchMode = false
                        LoginManager.model.reloadAllPasswords()
                    }
                )
            },
            keyboardOptions = options,
            singleLine = true,
            colors = TextFieldDefaults.outlinedTextFieldColors(focusedBorderColor = buttonColor, unfocusedBorderColor = Color.Gray)
        )
    }

}
