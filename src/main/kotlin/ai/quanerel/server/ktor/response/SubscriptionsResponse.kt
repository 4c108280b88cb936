/*
 * Carries a list of Subscription entries without any paging fields.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.Subscription

class SubscriptionsResponse(var subscriptions: List<Subscription>) : ServerResponse()
