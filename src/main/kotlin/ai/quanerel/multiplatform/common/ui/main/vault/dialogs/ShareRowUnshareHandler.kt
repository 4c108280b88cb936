package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.server.ktor.response.json.AccountExternal

/**
 * The unShare callback of a ShareRow: once the share is removed, the account leaves the shown
 * list, so the view-shares dialog stays open with the remaining accounts.
 */
internal class ShareRowUnshareHandler(
    private val shares: MutableList<AccountExternal>,
    private val account: AccountExternal,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // A failed unshare leaves the row in place.
        if (success) {
            shares.remove(account)
        }
    }
}
