/*
 * Holder linking an external account to a folder id; it extends no base class.
 */
package ai.quanerel.server.ktor.response.json

class ShareAccount {
    var account: AccountExternal? = null
    var folderId: String? = null
}
