/*
 * Carries session-creation parameters; apiKey, policyPassword and policy have defaults, so callers
 * must supply only clientSecret and dataOwnerId.
 */
package ai.quanerel.multiplatform.common.rixonapi.request

import ai.quanerel.multiplatform.common.util.Config

data class CreateSessionRequest(
    val apiKey: String = Config.rixonApiKey,
    val clientSecret: String,
    val policyPassword: String = Config.rixonPolicyPassword,
    val policy: String = "PV",
    val dataOwnerId: String
)
