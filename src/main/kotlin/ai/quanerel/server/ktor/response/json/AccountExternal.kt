/*
 * Describes an account's user for outside callers; every field is nullable and, unlike Account, it
 * has no JsonAbstract id or timestamps.
 */
package ai.quanerel.server.ktor.response.json

import ai.quanerel.server.persistence.en.AccountType

class AccountExternal {
    var accountUserId: String? = null
    var type: AccountType? = null
    var organizationName: String? = null
    var publicKey: String? = null
    var first_name: String? = null
    var last_name: String? = null
    var email: String? = null
    var folderForShare: String? = null
}
