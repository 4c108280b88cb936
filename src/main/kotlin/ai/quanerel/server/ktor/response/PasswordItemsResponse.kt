/*
 * Returns PasswordItem entries together with the paging fields inherited from PaginatedResponse.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.PasswordItem

class PasswordItemsResponse (var passwordItems: List<PasswordItem>) : PaginatedResponse()
