/*
 * Mutable response model for a user, holding profile fields, role and security flags and account
 * links, plus a full-name helper and a readable toString.
 */
package ai.quanerel.server.ktor.response.json

class User : JsonAbstract() {
    var is_admin: Boolean = false
    var is_me: Boolean = false
    var first_name: String? = null
    var last_name: String? = null
    var username: String? = null
    var email: String? = null
    var phone: String? = null
    var isEmailVerified: Boolean = false
    var accounts: MutableList<AccountUser> = mutableListOf()
    var isSuperAdmin: Boolean = false
    var useTwoFa: Boolean = false

    /**
     * Joins the names with one space, e.g. "Ann" and "Lee" give "Ann Lee"; a null first or last
     * name throws NullPointerException.
     */
    fun fullName(): String {
        return first_name!! + " " + last_name!!
    }

    /**
     * Prints the profile fields and the admin and me flags only, leaving out email verification,
     * accounts, super admin and two-factor.
     */
    override fun toString(): String {
        return "JsonUser(" +
                "is_admin=$is_admin, " +
                "is_me=$is_me, " +
                "first_name=$first_name, " +
                "last_name=$last_name, " +
                "username=$username, " +
                "email=$email, " +
                "phone=$phone" +
                ")"
    }
}
