/*
 * After a tag update, success reloads the view through refresh and failure prints the error.
 */
package ai.quanerel.multiplatform.common.ui.main

internal class SetFileTagsLambda(
    private val viewModel: PVMainViewModel
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, error: String?) {
        if (success) {
            viewModel.refresh()
        } else {
            println(error)
        }
    }
}
