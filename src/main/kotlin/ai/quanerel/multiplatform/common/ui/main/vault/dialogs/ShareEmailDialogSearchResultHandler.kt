/*
 * Turns a user search result into the next dialog step: the share-account selection, the no-users
 * invite dialog, or an inline error.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.UsersExternalResponse
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

// A null response means the search failed; an empty user list means nobody has that e-mail yet
internal class ShareEmailDialogSearchResultHandler(
    private val rowScope: RowScope,
    private val nameFieldState: MutableState<String>,
    private val errorState: MutableState<String>,
) : (UsersExternalResponse?) -> Unit {
    override fun invoke(usersExternalResponse: UsersExternalResponse?) {
        if (usersExternalResponse != null && usersExternalResponse.users.size > 0) {
            // Clear before adding so the selection shows only accounts of the first matching user,
            // e.g. a result with two users lists only the first one's accounts.
            LoginManager.model.accountsToShareSelection.clear()
            LoginManager.model.accountsToShareSelection.addAll(usersExternalResponse.users[0].accounts)
            LoginManager.model.showSelectShareUserDialog = true
        } else if (usersExternalResponse != null) {
            // Kept so the invite dialog knows which address to invite.
            LoginManager.model.inviteUserEmail = nameFieldState.value
            LoginManager.model.showNoUsersForShareDialog = true
        } else {
            errorState.value = "Sorry there was an error, please try again."
        }
    }
}
