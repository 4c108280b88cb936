/*
 * Writes the working tags onto the selected item as one comma-joined string, then closes the tags
 * dialog.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

internal object SaveTagsAction : () -> Unit {
    override fun invoke() {
        val newtags = LoginManager.model.workingTags.joinToString(",")
        println("SETTING NEW TAGS -->$newtags")
        // The selected item and its unique_id must be non-null. An empty list is sent as null: []
        // gives "" then null, and [a, b] gives "a,b".
        LoginManager.model.setFileTags(LoginManager.model.selectedItem!!.unique_id!!,
            newtags.ifEmpty { null })
        LoginManager.model.showTagsDialog = false
    }
}
