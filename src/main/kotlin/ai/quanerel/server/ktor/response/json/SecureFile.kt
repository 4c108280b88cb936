/*
 * Mutable response model for a stored file, with its name, newest version details, owning user,
 * size, encrypted key and tags.
 */
package ai.quanerel.server.ktor.response.json

class SecureFile: JsonAbstract() {
    var filename: String? = null
    var latestVersion = 0
    var latestVersionId: String? = null
    var user: User? = null
    var currentSizeBytes: Long = 0
    var encryptedKey: String? = null
    var latestVersionUploadStatus: String? = null
    var tags: String? = null
}
