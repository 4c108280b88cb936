/*
 * Carries a list of Notification entries without paging fields, and defaults to success.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.Notification

class NotificationsResponse(var notifications: List<Notification>) : ServerResponse()
