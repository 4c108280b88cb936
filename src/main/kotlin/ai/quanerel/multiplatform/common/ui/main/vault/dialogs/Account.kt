/*
 * Builds the account dialogs: one lists the logged-in user's accounts and lets them switch between
 * accounts, and another confirms a request for more storage. SwitchAccountsDialog copies
 * LoginManager.loggedInUser's accounts into a state list and draws an AccountRow for each one.
 * Each row reads LoginManager.accountUser to choose between a "Current Account" label and a
 * tappable swap icon that calls LoginManager.model.switchAccount. GetMoreStorageDialog sends
 * requestAdditionalStorage when it opens and closes by clearing showGetMoreStorageDialog on the
 * same shared model.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.multiplatform.common.ui.util.Fonts
import ai.quanerel.multiplatform.common.ui.util.buttonColor
import ai.quanerel.multiplatform.common.ui.util.selectedColor
import ai.quanerel.multiplatform.common.ui.util.unselectedColor
import ai.quanerel.server.ktor.response.json.AccountUser
import ai.quanerel.server.persistence.en.AccountType
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.res.painterResource
import java.time.Instant
import java.time.ZoneId

@Composable
fun SwitchAccountsDialog() {

    // The list is not wrapped in remember, so every composition builds it again from loggedInUser.
    // The !! throws if no user is logged in when the dialog is shown.
    val accounts = mutableStateListOf<AccountUser>()
    accounts.addAll(LoginManager.loggedInUser!!.accounts)

    // Back presses and outside taps close the dialog.
    Dialog(onDismissRequest = HideSwitchAccountsDialog) {
        Card(
            modifier = Modifier
                .width(500.dp)
                .height(600.dp),
            elevation = 8.dp
        ) {
            Column {
                accounts.forEach { account ->
                    AccountRow(account)
                }
            }
        }
    }
}

@Composable
fun AccountRow(accountUser: AccountUser) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {


        // A row needs a non-null account; the !! throws for an AccountUser without one.
        val account = accountUser.account!!

        // Only the personal type gets the profile icon; every other AccountType value falls
        // through to the business icon.
        val logo = when (account.type!!) {
            AccountType.personal -> "profile.png"
            else -> "business.png"
        }

        Image(
            painter = painterResource(logo),
            contentDescription = "Sample",
            modifier = Modifier
                .width(25.dp)
                .height(25.dp),
            colorFilter = ColorFilter.tint(selectedColor)
        )
        Spacer(modifier = Modifier.width(10.dp))

        Column()
        {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Personal accounts show a fixed label, and every other type shows
                // organizationName, which must be non-null or the !! throws.
                val name = when (accountUser.account!!.type!!) {
                    AccountType.personal -> "Personal"
                    else -> accountUser.account!!.organizationName!!
                }

                Text(
                    text = name,
                    color = selectedColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = Fonts.montserrat()
                )


            }

            // created_time is read as epoch seconds, so zero or a negative value hides the
            // "Created" line. For example, 86400 is 1970-01-02 00:00 UTC, which is shifted into
            // the machine's default zone before it is formatted.
            if (accountUser.created_time > 0) {
                val dt = Instant
                    .ofEpochSecond(accountUser.created_time)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()

                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    Text(
                        text = "Created: ${formatter.format(dt)}",
                        color = unselectedColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = Fonts.montserrat()
                    )
                }
            }
        }

        // The weighted spacer takes all the leftover width in the row, so the label or swap icon
        // sits at the right edge.
        Spacer(modifier = Modifier.weight(1f))


        val currentAccount = LoginManager.accountUser



        // With no current account set, the row shows neither the label nor the swap icon, so no
        // switch can start from it.
        if (currentAccount != null) {
            // Accounts are matched by unique_id, and both ids must be non-null. The matching row
            // only gets a label, so the user cannot switch to the account already in use.
            if (currentAccount.unique_id!! == accountUser.unique_id!!) {

                Text(
                    text = "Current Account",
                    color = selectedColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = Fonts.montserrat()
                )
            } else {

                Image(
                    painter = painterResource("swap.png"),
                    contentDescription = "Sample",
                    modifier = Modifier
                        .width(25.dp)
                        .height(25.dp)
                        .let {
                            // clickable is chained after the size modifiers, so the tap target is
                            // just the 25dp icon.
                            it.clickable {
                                // The switch result reloads the view and closes the dialog.
                                LoginManager.model
                                    .switchAccount(
                                        accountUser.unique_id!!,
                                        ReloadAfterSwitch
                                    )
                            }
                        },
                    colorFilter = ColorFilter.tint(selectedColor)
                )
            }
        }
    }
}


@Composable
fun GetMoreStorageDialog() {
    // The request is sent once, when the dialog opens.
    LaunchedEffect(Unit) { LoginManager.model.requestAdditionalStorage() }
    // Dismissing the dialog and pressing Close both only write false to showGetMoreStorageDialog
    // on the model.
    Dialog(onDismissRequest = { LoginManager.model.showGetMoreStorageDialog = false }) {
        Card(elevation = 8.dp) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = "Get More Storage",
                    fontFamily = Fonts.montserrat()
                )
                Text(
                    text = "Your request for more storage has been sent.",
                    color = unselectedColor,
                    fontFamily = Fonts.montserrat()
                )
                Button(onClick = { LoginManager.model.showGetMoreStorageDialog = false },
                    colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)) {
                    Text("Close", fontFamily = Fonts.montserrat())
                }
            }
        }
    }
}
