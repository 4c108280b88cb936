/*
 * A JsonAbstract record carrying one nullable text message.
 */
package ai.quanerel.server.ktor.response.json

class Notification : JsonAbstract() {
    var text: String? = null
}
