/*
 * Base of these response classes: a success flag, optional error text and an optional session
 * token.
 */
package ai.quanerel.server.ktor.response

open class ServerResponse(
        var isSuccess: Boolean = true,
        var error: String? = null,
        var sessionToken: String? = null
) {
    companion object {
        /**
         * Builds a failure with isSuccess false, the description as error, and no token.
         */
        fun makeErrorResponse(description: String?): ServerResponse {
            return ServerResponse(false, description, null)
        }
    }
}
