/*
 * Holds an account's organization, address, storage and subscription fields on top of the shared
 * JsonAbstract fields.
 */
package ai.quanerel.server.ktor.response.json

import ai.quanerel.server.persistence.en.AccountType

class Account : JsonAbstract() {
    var organizationName: String? = null
    var address1: String? = null
    var address2: String? = null
    var city: String? = null
    var state: String? = null
    var zipCode: String? = null
    var country: String? = null
    var phone: String? = null
    /**
     * Storage counters start at zero, so an unset account reads as no quota and nothing used.
     */
    var maxStorageBytes: Long = 0
    var usedStorageBytes: Long = 0
    var type: AccountType? = null
    var subscription: Subscription? = null
    var subscription_expires: String? = null
    var subscription_active: Boolean = false
    var user_trial: Boolean = false
}
