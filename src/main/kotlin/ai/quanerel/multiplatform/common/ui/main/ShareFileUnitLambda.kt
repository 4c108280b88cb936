/*
 * Hides the select-share-user dialog after a share attempt, whether it succeeded or not.
 */
package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.multiplatform.common.session.LoginManager

internal object ShareFileUnitLambda : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        LoginManager.model.showSelectShareUserDialog = false
    }
}
