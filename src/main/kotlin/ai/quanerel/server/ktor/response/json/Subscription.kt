/*
 * Mutable response model for a subscription plan, with its storage limit, account type, monthly
 * and yearly prices and Stripe ids.
 */
package ai.quanerel.server.ktor.response.json

import ai.quanerel.server.persistence.en.AccountType

class Subscription: JsonAbstract() {
    var name: String? = null
    var code: String? = null
    var maxStorageBytes: Long = 0
    var custom = false
    var type: AccountType? = null
    /**
     * Both prices are nullable, so a plan may carry either, both or neither.
     */
    var priceMonthly: Int? = null
    var priceYearly: Int? = null
    var isFree: Boolean = false
    var stripeIdMonthly: String? = null
    var stripeIdYearly: String? = null
}
