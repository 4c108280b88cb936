/*
 * Reduced user view carrying only names, email and external account entries.
 */
package ai.quanerel.server.ktor.response.json

class UserExternal {
    var first_name: String? = null
    var last_name: String? = null
    var email: String? = null
    var accounts: MutableList<AccountExternal> = mutableListOf()
}
