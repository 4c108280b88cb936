/*
 * Carries a list of ShareAccount entries without any paging fields.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.ShareAccount

class ShareAccountsResponse(var accounts: List<ShareAccount>) : ServerResponse()
