/*
 * Wraps a single Account in a response whose inherited isSuccess defaults to true.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.Account

class AccountResponse(var account: Account) : ServerResponse()
