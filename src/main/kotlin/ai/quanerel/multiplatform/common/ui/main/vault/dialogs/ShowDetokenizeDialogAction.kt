/*
 * Singleton no-argument callback that sets showDetokenizeDialog to true on LoginManager's shared
 * model and never resets it.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

object ShowDetokenizeDialogAction : () -> Unit {
  override fun invoke() {
    LoginManager.model.showDetokenizeDialog = true
  }
}
