/*
 * Mutable response model for a folder and its listed items.
 */
package ai.quanerel.server.ktor.response.json

class SecureFolder : JsonAbstract() {
    /**
     * Reads fall back to "Main Vault" whenever no name is stored, so the getter never yields null.
     */
    var name: String? = null
        get() = if (field != null) field else "Main Vault"
    var parentId: String? = null
    var items: List<FolderListItem> = mutableListOf()
    var isShared: Boolean = false
    var isSharing: Boolean = false
}
