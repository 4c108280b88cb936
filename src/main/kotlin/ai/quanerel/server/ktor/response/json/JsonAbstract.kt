/*
 * Shared id, status and time fields inherited by JSON response models; times default to zero.
 */
package ai.quanerel.server.ktor.response.json

abstract class JsonAbstract {
    var unique_id: String? = null
    var created: String? = null
    var entity_status: String? = null
    var created_time: Long = 0
    var updated_time: Long = 0
    var created_formatted: String? = null
}
