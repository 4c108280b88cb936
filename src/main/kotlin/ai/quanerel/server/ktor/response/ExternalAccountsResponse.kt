/*
 * Returns AccountExternal entries together with the paging fields inherited from
 * PaginatedResponse.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.AccountExternal

class ExternalAccountsResponse(var accounts: List<AccountExternal>) : PaginatedResponse()
