/*
 * Singleton callback that sets showEnterKeyDialog to true on LoginManager's shared model, so
 * repeated calls change nothing further.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

object ShowEnterKeyDialogAction : () -> Unit {
  override fun invoke() {
    LoginManager.model.showEnterKeyDialog = true
  }
}
