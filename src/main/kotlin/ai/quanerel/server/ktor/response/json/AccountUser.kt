/*
 * Holds one user's profile, storage figures, folder ids, keys and admin flag, plus the shared
 * JsonAbstract fields.
 */
package ai.quanerel.server.ktor.response.json

class AccountUser : JsonAbstract() {
    var maxStorageBytes: Long = 0
    var storageBytesUsed: Long = 0
    var publicKey: String? = null
    /**
     * Nests the full Account, whose storage figures sit beside this user's own.
     */
    var account: Account? = null
    var rootFolderId: String? = null
    var sharedFolderId: String? = null
    var syncFolderId: String? = null
    var isAdmin: Boolean = false
    var first_name: String? = null
    var last_name: String? = null
    var email: String? = null
    var phone: String? = null
    var passwordManagerEnabled: Boolean = false
    var encryptedKey: String? = null
    var tokenizedPrivateKey: String? = null
}
