/*
 * A second logout callback object whose invoke has the same effect as
 * CheckRegistrationLogoutAction: each call runs LoginManager.doLogout.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.session.LoginManager

internal object LeftBottomLogoutAction: () -> Unit {
    override fun invoke() {
        LoginManager.doLogout()
    }
}
