package ai.quanerel.multiplatform.common.ui.main

import ai.quanerel.server.ktor.response.UserResponse

/**
 * Callback taking a success flag and an optional UserResponse error.
 */
private object MainScreenResultHandler: (result: Boolean, error: UserResponse?) -> Unit {
    override fun invoke(result: Boolean, error: UserResponse?) {
    }
}
