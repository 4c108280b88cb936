/*
 * No-op callback for view-shares dialog actions.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

private object ViewSharesDialogEmptyAction : () -> Unit {
    override fun invoke() {}
}
