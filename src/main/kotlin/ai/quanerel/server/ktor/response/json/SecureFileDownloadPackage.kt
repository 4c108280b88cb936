/*
 * Immutable pair of a download URL and the file's encrypted key.
 */
package ai.quanerel.server.ktor.response.json

data class SecureFileDownloadPackage(
    val url: String,
    val encryptedKey: String,
)
