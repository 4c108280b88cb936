/*
 * No-op callback for share-by-email dialog actions needing no response.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

private object ShareEmailDialogEmptyAction : () -> Unit {
    override fun invoke() {}
}
