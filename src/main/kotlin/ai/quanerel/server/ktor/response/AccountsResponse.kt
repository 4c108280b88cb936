/*
 * Returns Account entries together with the paging fields inherited from PaginatedResponse.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.Account

class AccountsResponse(var accounts: List<Account>) : PaginatedResponse()
