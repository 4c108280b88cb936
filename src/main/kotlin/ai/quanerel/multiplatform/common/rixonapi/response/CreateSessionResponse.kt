/*
 * Wraps one string, SessionToken, the result of a session-creation call.
 */
package ai.quanerel.multiplatform.common.rixonapi.response

data class CreateSessionResponse(
    val SessionToken: String
)
