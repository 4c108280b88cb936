/*
 * Wraps one AccountUser in a response that defaults to success with no error.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.AccountUser

class AccountUserResponse(var accountUser: AccountUser) : ServerResponse()
