/*
 * Empties the shared working tag list that SaveTagsAction later joins and stores.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

internal object ClearTagsAction : () -> Unit {
    override fun invoke() {
        LoginManager.model.workingTags.clear()
    }
}
