/*
 * Wraps one string, Value, the result of a detokenize call.
 */
package ai.quanerel.multiplatform.common.rixonapi.response

data class DetokenizeResponse(
    val Value: String
)
