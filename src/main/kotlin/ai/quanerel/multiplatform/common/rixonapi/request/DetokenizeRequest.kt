/*
 * Detokenize inputs: a session token and tokenValue, with tokenName defaulting to "privateKey".
 */
package ai.quanerel.multiplatform.common.rixonapi.request

data class DetokenizeRequest(
    val sessionToken: String,
    val tokenName: String = "privateKey",
    val tokenValue: String
)
