/*
 * Callback that holds a view model and sets its showSwitchAccountsDialog flag to true whenever
 * invoked, never back to false.
 */
package ai.quanerel.multiplatform.common.ui.main

internal class SwitchAccountsDialogAction(private val model: PVMainViewModel): () -> Unit {
    override fun invoke() {
        model.showSwitchAccountsDialog = true
    }
}
