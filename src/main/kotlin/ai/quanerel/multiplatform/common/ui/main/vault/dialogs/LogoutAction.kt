/*
 * Singleton no-argument callback that, when invoked, just calls LoginManager.doLogout.
 */
package ai.quanerel.multiplatform.common.ui.main.vault.dialogs

import ai.quanerel.multiplatform.common.session.LoginManager

object LogoutAction : () -> Unit {
  override fun invoke() {
    LoginManager.doLogout()
  }
}
