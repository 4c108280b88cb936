/*
 * Stores a domain's account, encrypted password and notes on JsonAbstract fields.
 */
package ai.quanerel.server.ktor.response.json

class PasswordItem : JsonAbstract() {
    var domain: String? = null
    var account: String? = null
    var encryptedPassword: String? = null
    var notes: String? = null
}
