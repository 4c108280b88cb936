/*
 * Carries a UserExternal list in a ServerResponse built without a session token.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.UserExternal

class UsersExternalResponse(
    var users: List<UserExternal>,
) : ServerResponse()
