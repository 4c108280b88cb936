/*
 * Compose dialogs for sharing the vault item held in LoginManager.model.selectedItem: entering an
 * email, offering an email invite when no accounts are available, listing and removing current
 * shares, and picking an account to share with through an email search. Visibility is driven by
 * flags on LoginManager.model, such as showNoUsersForShareDialog and showSelectShareUserDialog,
 * which the buttons and dismiss handlers clear. Each action calls a model method (getShares,
 * unShare, shareFile, shareFolder, inviteUser) and handles the result in a callback. Every share
 * call maps FolderListItemType.file to ShareType.file and any other type to ShareType.folder. If
 * selectedItem is null, the fetch, remove and select actions do nothing, because each runs inside
 * a let on it.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.main.ShareType
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.multiplatform.common.ui.util.unselectedColor
import ai.quanerel.server.ktor.response.json.AccountExternal
import ai.quanerel.server.ktor.response.json.FolderListItemType
import ai.quanerel.server.persistence.en.AccountType

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import androidx.compose.ui.res.painterResource

/**
 * This dialog keeps the entered name and error text in remembered state, so they survive
 * recomposition while the dialog is shown. shareEmailDialogContent reads and updates both values.
 */
@Composable
fun ShareEmailDialog() {
    // Both values are kept as MutableState holders rather than delegated vars, so the child
    // composable gets the holder itself, and its writes recompose this dialog.
    val nameField = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }

    // Dismissing only closes this dialog.
    Dialog(
        onDismissRequest = ShareEmailDialogCloseAction,
        content = {
            Card(
                modifier = Modifier
                    .width(500.dp)
                    .height(250.dp),
                elevation = 8.dp
            ) {
                shareEmailDialogContent(error = error, nameField = nameField)
            }
        }
    )
}

/**
 * This dialog offers email sharing as an alternative. Cancel closes it, and Share invites the
 * searched address (inviteUserEmail) and closes it, which leaves the share-by-email dialog shown.
 */
@Composable
fun ShareNoUsersFoundDialog() {
    // Clicking outside clears showNoUsersForShareDialog just as Cancel does, and sends no invite.
    Dialog(
        onDismissRequest = { LoginManager.model.showNoUsersForShareDialog = false },
        content = {
            Card(
                modifier = Modifier
                    .width(500.dp)
                    .height(350.dp),
                elevation = 8.dp
            ) {
                Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {

                    Text(
                        "You have no active accounts to share with",
                        modifier = Modifier.padding(20.dp),
                        fontSize = 20.sp,
                        color = selectedColor
                    )

                    Text(
                        "Would you like to share this item to to an email address?",
                        modifier = Modifier.padding(20.dp),
                        fontSize = 20.sp,
                        color = selectedColor
                    )

                    Row {
                        // The weighted spacer takes all spare width, so Cancel and Share sit
                        // together at the right edge.
                        Spacer(modifier = Modifier.weight(1f))

                        Button(
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = buttonColor
                            ),
                            content = {
                                Row(
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "Cancel",
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = Fonts.montserrat()

                                    )
                                }
                            },
                            onClick = {
                                LoginManager.model.showNoUsersForShareDialog = false
                            }
                        )
                        
                        // The Share click asserts inviteUserEmail with !!, so it throws if no
                        // address was stored before this dialog opened. The invite call is made
                        // before the flag is cleared.
                        Spacer(modifier = Modifier.width(50.dp))

                        // This button sends an invite to the address that found no users, then
                        // closes this dialog.
                        Button(
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.Gray
                            ),
                            content = {
                                Row(
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "Share",
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = Fonts.montserrat()

                                    )
                                }
                            },
                            onClick = {
                                LoginManager.model.inviteUser(LoginManager.model.inviteUserEmail!!)
                                LoginManager.model.showNoUsersForShareDialog = false
                            }
                        )
                    }
                }
            }
        }
    )
}

/**
 * Lists the accounts the selected item is shared with. The shares list is a snapshot state list
 * held in remember, so both the accounts appended by the getShares callback and removals made from
 * a ShareRow recompose the rows.
 */
@Composable
fun ViewSharesDialog() {

    val shares = remember { mutableStateListOf<AccountExternal>() }

    // The shares are fetched once each time the dialog opens; Remove Share takes the account out
    // of this list.
    LaunchedEffect(Unit) {
    // With no selected item, nothing is fetched and the dialog shows only the placeholder row. The
    // type and unique_id are asserted with !!, so a selected item missing either one throws inside
    // the effect.
    LoginManager.model.selectedItem?.let { selectedItem ->

        LoginManager.model.getShares(
            if (selectedItem.type!! == FolderListItemType.file) ShareType.file else ShareType.folder,
            selectedItem.unique_id!!
        ) {
            // A null response leaves the list empty, so the "not shared" placeholder is shown
            // rather than any error text. Because the effect is keyed on Unit and the list is
            // remembered, one fetch fills a list that starts empty each time the dialog enters
            // composition.
            if (it != null) {
                shares.addAll(it.accounts)
            }
        }
    }
    }

    // The card has a fixed 600 dp height. The list inside it is weighted, so long share lists
    // scroll instead of pushing the Close button off the card.
    Dialog(
        onDismissRequest = ViewSharesDialogCloseAction,
        content = {
            Card(
                modifier = Modifier
                    .width(500.dp)
                    .height(600.dp),
                elevation = 8.dp
            ) {
                viewSharesContent(shares)
            }
        }
    )
}

/**
 * The card body of ViewSharesDialog: one ShareRow per account in shares, a placeholder row while the
 * list is empty, and a Close button that hides the dialog.
 */
@Composable
fun viewSharesContent(shares: MutableList<AccountExternal>) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {

        Text(
            "Accounts this item is shared with",
            fontSize = 20.sp,
            color = selectedColor
        )

        Spacer(modifier = Modifier.height(16.dp))

        Divider(color = unselectedColor, thickness = 1.dp)

        Spacer(modifier = Modifier.height(16.dp))

        // The weight leaves room below the list for the Close button.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Rows are built by index and read shares[it] when composed. Each row also gets the
            // whole list so that it can take itself out. For example, with 3 accounts, indexes 0
            // to 2 give three rows, and after one removal the state list has size 2 and the column
            // recomposes with two rows. This depends on the caller passing a state-backed list, as
            // ViewSharesDialog does.
            items(shares.size) {
                ShareRow(shares[it], shares)
            }

            // The placeholder row is added only when there are no shares, so it never appears
            // next to real rows.
            if (shares.isEmpty()) {
                item {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text("This item is not shared with anyone")
                    }
                }
            }
        }

        Row {
            // The weighted spacer pushes the Close button to the right edge.
            Spacer(modifier = Modifier.weight(1f))

            // The Close button uses the same action as the dialog's onDismissRequest, so Close and
            // clicking outside behave alike.
            Button(
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = buttonColor
                ),
                content = {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Close",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Fonts.montserrat()

                        )
                    }
                },
                onClick = ViewSharesDialogCloseAction
            )
        }
    }
}

/**
 * One row per shared account, with a profile icon, the full name, the email and a Remove Share
 * button that runs unShare for the selected item and this account.
 */
@Composable
fun ShareRow(item: AccountExternal, shares: MutableList<AccountExternal>) {

    // The selected item's type, its unique_id and this account's accountUserId must be non-null,
    // or the !! operator throws. The unShare callback takes this account out of shares.
    val unShare: () -> Unit =
        {
            LoginManager.model.selectedItem?.let { selectedItem ->
                LoginManager.model.unShare(
                    if (selectedItem.type!! == FolderListItemType.file) ShareType.file else ShareType.folder,
                    selectedItem.unique_id!!,
                    item.accountUserId!!
                ) {
                    // A new handler is built from shares and this row's account each time the
                    // callback fires, and it is then invoked with the unShare result.
                    ShareRowUnshareHandler(shares, item)(it)
                }
            }
        }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Every row here uses the same profile icon tinted with selectedColor, whereas
        // ShareAccountRow picks its icon by account type.
        Image(
            painter = painterResource("profile.png"),
            contentDescription = "Sample",
            modifier = Modifier
                .width(25.dp)
                .height(25.dp),
            colorFilter = ColorFilter.tint(selectedColor)
        )

        Spacer(modifier = Modifier.width(10.dp))

        Column(
            horizontalAlignment = Alignment.Start
        ) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.first_name + " " + item.last_name,
                    color = selectedColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The email is asserted with !!, so a shared account with a null email makes this
                // row throw while composing.
                Text(
                    item.email!!, color = unselectedColor, fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = Fonts.montserrat()
                )
            }
        }

        // The weighted spacer pushes Remove Share to the right edge, whatever the name and email
        // lengths are.
        Spacer(modifier = Modifier.weight(1f))

        Button(
            colors = ButtonDefaults.buttonColors(
                backgroundColor = buttonColor
            ),
            content = {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Remove Share",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()

                    )
                }
            },
            onClick = unShare
        )
    }
}

/**
 * This dialog lists LoginManager.model.accountsToShareSelection, filtered by a case-insensitive email
 * search.
 */
@Composable
fun ViewSelectAccountToShareDialog() {

    // Dismissing clears showSelectShareUserDialog, the same flag that the Select actions clear
    // once sharing is triggered.
    Dialog(
        onDismissRequest = { LoginManager.model.showSelectShareUserDialog = false },
        content = {
            Card(
                modifier = Modifier
                    .width(500.dp)
                    .height(550.dp),
                elevation = 8.dp
            ) {
                Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {

                    Text(
                        "Select an account to share with",
                        fontSize = 20.sp,
                        color = selectedColor
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    Divider(color = unselectedColor, thickness = 1.dp)

                    // searchText is remembered inside the dialog content, so it starts empty again
                    // each time the dialog is reopened.
                    var searchText by remember { mutableStateOf("") }

                    // The filter is recomputed on every recomposition, that is, on each keystroke.
                    // An empty search matches every account with a non-null email, since any
                    // string contains "". A null email compares null == true, which is false, so
                    // those accounts never show. For example, the search "ANN" matches an email
                    // containing "hannah", because case is ignored.
                    val filteredItems = LoginManager.model.accountsToShareSelection.filter {
                        it.email?.contains(searchText, ignoreCase = true) == true
                    }

                    Column(modifier = Modifier.fillMaxSize()) {
                        // TextField for search
                        TextField(
                            value = searchText,
                            onValueChange = { searchText = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Search") }
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // LazyColumn for filtered items
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Rows are built from the filtered list, so indexes refer to
                            // filteredItems and not to accountsToShareSelection.
                            items(filteredItems.size) {
                                ShareAccountRow(externalAccount = filteredItems[it])
                            }

                            // The placeholder covers both an empty accountsToShareSelection and a
                            // search with no match, and it never shows beside real rows.
                            if (filteredItems.isEmpty()) {
                                item {
                                    Row(modifier = Modifier.fillMaxWidth()) {
                                        Text("No users found")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Each row is one candidate account. Select shares the current selection with that account and
 * closes the account picker, and does nothing if no item is selected.
 */
@Composable
fun ShareAccountRow(externalAccount: AccountExternal) {

    // Files go through shareFile with the whole selected item, and the picker closes at once. Every
    // other type goes through shareFolder, whose callback shares the folder's files into the
    // returned folderId and closes the picker.
    val shareItem: () -> Unit = {
        LoginManager.model.selectedItem?.let { selectedItem ->
            if (selectedItem.type!! == FolderListItemType.file) {
                // shareFile is given no callback here, so the picker flag is cleared as soon as
                // the call returns, without waiting for any result.
                LoginManager.model.shareFile(selectedItem, externalAccount)
                LoginManager.model.showSelectShareUserDialog = false
            } else {
                // Both ids are asserted with !!, so a folder without unique_id or an account
                // without accountUserId throws when Select is clicked.
                LoginManager.model.shareFolder(
                    selectedItem.unique_id!!,
                    externalAccount.accountUserId!!,
                    ShareAccountRowSelectionHandler(selectedItem, externalAccount)
                )
            }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // The account type is asserted with !!. AccountType.personal shows profile.png, and any
        // other type shows business.png, both tinted with selectedColor.
        Image(
            painter = painterResource(if (externalAccount.type!! == AccountType.personal) "profile.png" else "business.png"),
            contentDescription = "Sample",
            modifier = Modifier
                .width(25.dp)
                .height(25.dp),
            colorFilter = ColorFilter.tint(selectedColor)
        )

        Spacer(modifier = Modifier.width(10.dp))

        Column(
            horizontalAlignment = Alignment.Start
        ) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(externalAccount.first_name + " " + externalAccount.last_name,
                    color = selectedColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )
            }

            // The organization line is composed only when organizationName is non-null, so rows
            // without one show just the name line.
            externalAccount.organizationName?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        it, color = unselectedColor, fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Fonts.montserrat()
                    )
                }
            }
        }

        // The weighted spacer pushes the Select button to the right edge of every row, however
        // long the name or organization text is.
        Spacer(modifier = Modifier.weight(1f))

        Button(
            colors = ButtonDefaults.buttonColors(
                backgroundColor = buttonColor
            ),
            content = {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Select",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Fonts.montserrat()

                    )
                }
            },
            onClick = shareItem
        )
    }
}
