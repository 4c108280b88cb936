/*
 * No-op callback for the select-account-to-share dialog.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

private object ViewSelectAccountToShareDialogEmptyAction : () -> Unit {
    override fun invoke() {}
}
