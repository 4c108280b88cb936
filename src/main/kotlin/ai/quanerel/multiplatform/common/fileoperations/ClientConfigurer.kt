/*
 * Configures a Ktor CIO client by installing HttpTimeout with a whole-request limit of twelve
 * hours.
 */
package ai.quanerel.multiplatform.common.fileoperations

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.HttpTimeout

object ClientConfigurer : (HttpClientConfig<CIOEngineConfig>) -> Unit {
    override fun invoke(config: HttpClientConfig<CIOEngineConfig>) {
        config.install(HttpTimeout) {
            // 1000 × 60 × 60 × 12 = 43,200,000 ms.
            requestTimeoutMillis = 1000L * 60 * 60 * 12
        }
    }
}
