/*
 * No-op callback for the no-users-found dialog.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

private object ShareNoUsersFoundDialogEmptyAction : () -> Unit {
    override fun invoke() {}
}
