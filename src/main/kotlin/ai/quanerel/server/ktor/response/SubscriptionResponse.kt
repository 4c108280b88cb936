/*
 * Wraps a single Subscription in a response that defaults to success.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.Subscription

class SubscriptionResponse(var subscription: Subscription) : ServerResponse()
