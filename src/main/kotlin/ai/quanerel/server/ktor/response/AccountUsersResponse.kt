/*
 * Carries a list of AccountUser entries as an unpaginated response that defaults to success.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.AccountUser

class AccountUsersResponse(var users: List<AccountUser>) : ServerResponse()
