/*
 * Singleton callback that only sets showSwitchAccountsDialog to true on LoginManager's shared
 * model and never clears it.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

object ShowSwitchAccountsDialogAction : () -> Unit {
  override fun invoke() {
    LoginManager.model.showSwitchAccountsDialog = true
  }
}
