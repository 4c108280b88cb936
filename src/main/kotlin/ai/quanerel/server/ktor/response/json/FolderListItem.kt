/*
 * Describes one folder-listing entry: a folder, or a file with its latest version, size, upload
 * status and chunk counts; the status checks turn that status string into booleans, deciding
 * folders by type alone.
 */
package ai.quanerel.server.ktor.response.json

class FolderListItem() {
    var unique_id: String? = null
    var created_time: Long = 0
    var updated_time: Long = 0
    var type: FolderListItemType? = null
    var name: String? = null
    var latestVersion: Int = 0
    var latestVersionId: String? = null
    var fileId: String? = null
    var user: User? = null
    var currentSizeBytes: Long = 0
    var latestVersionUploadStatus: String? = null
    var tags: String? = null
    var numchunks: Int? = null
    var chunksReceived: Int = 0
    var checksum: String? = null

    /**
     * Sets only the identity, kind and name; every other field keeps its default.
     */
    constructor(unique_id: String, type: FolderListItemType, name: String) : this() {
        this.unique_id = unique_id
        this.type = type
        this.name = name
    }

    /**
     * Leaves type null, so the status checks throw until it is set.
     */
    constructor(unique_id: String, latestVersion: Int) : this() {
        this.unique_id = unique_id
        this.fileId = unique_id
        this.latestVersion = latestVersion
    }

    fun isUploaded(): Boolean {
        // Folders always count as uploaded; a file needs status "uploaded", and a null status
        // gives false.
        return if (type!! == FolderListItemType.folder) {
            true
        } else {
            latestVersionUploadStatus?.let { it == "uploaded" } ?: false
        }
    }

    fun isUploading(): Boolean {
        // Folders always count as uploading here.
        return if (type!! == FolderListItemType.folder) {
            true
        } else {
            latestVersionUploadStatus?.let { it == "initialized" } ?: false
        }
    }

    fun isProcessing(): Boolean {
        // Folders never count as processing.
        return if (type!! == FolderListItemType.folder) {
            false
        } else {
            latestVersionUploadStatus?.let { it == "uploading" } ?: false
        }
    }

    fun isFile(): Boolean {
        // A null type or a sharedFile entry gives false.
        return type?.let { it == FolderListItemType.file } ?: false
    }
}
