/*
 * Builds the copy and close handlers for the password details dialog; every copy goes through
 * copyToClipboard, so it replaces the system clipboard contents.
 */
package ai.quanerel.multiplatform.common.ui.main.passwordmanager

import ai.quanerel.multiplatform.common.session.LoginManager
import ai.quanerel.server.ktor.response.json.PasswordItem

/**
 * Click handlers of the copy icons in PasswordDetailsLambda. Each copies the value shown beside
 * its icon; a missing value is shown as an empty line, and an empty text is copied for it.
 */
fun copyNotesAction(item: PasswordItem): () -> Unit = {
    copyToClipboard(item.notes ?: "")
}

fun copyAccountAction(item: PasswordItem): () -> Unit = {
    copyToClipboard(item.account ?: "")
}

/**
 * Takes the password text itself rather than the PasswordItem the other two read from.
 */
fun copyPasswordAction(pass: String?): () -> Unit = {
    copyToClipboard(pass ?: "")
}

/**
 * The details dialog's button: hides the dialog and leaves the selected item as it is.
 */
val closePasswordDetailsAction: () -> Unit = {
    LoginManager.model.showPasswordItemDetailDialog = false
}
