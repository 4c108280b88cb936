/*
 * Login session states: still being checked, logged in, or not.
 */
package ai.quanerel.multiplatform.common.ui.main

enum class SessionStatus {
    checking,
    loggedIn,
    notLoggedIn
}
