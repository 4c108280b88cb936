/*
 * Carries a list of User entries in a PaginatedResponse.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.User

class UsersResponse(
    var users: List<User>
) : PaginatedResponse()
