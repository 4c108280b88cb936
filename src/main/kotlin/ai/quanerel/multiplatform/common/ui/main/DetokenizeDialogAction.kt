/*
 * Callback that holds a view model and sets its showDetokenizeDialog flag to true whenever
 * invoked, never back to false.
 */
package ai.quanerel.multiplatform.common.ui.main

internal class DetokenizeDialogAction(private val model: PVMainViewModel): () -> Unit {
    override fun invoke() {
        model.showDetokenizeDialog = true
    }
}
