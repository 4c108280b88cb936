/*
 * Wraps one User for a reply; toString prints only the user and never the session token.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.User

class UserResponse(
    var user: User,
    sessionToken: String? = null
) : ServerResponse(sessionToken = sessionToken) {
    override fun toString(): String {
        return "UserResponse(user=$user)"
    }
}
