/*
 * Mutable response model for one file version, with its number, ids, user and upload status.
 */
package ai.quanerel.server.ktor.response.json

import ai.quanerel.server.persistence.en.FileUploadStatus

class SecureFileVersion: JsonAbstract() {
    var version = 0
    var fileId: String? = null
    var versionId: String? = null
    var user: User? = null
    var uploadStatus: FileUploadStatus? = null
}
