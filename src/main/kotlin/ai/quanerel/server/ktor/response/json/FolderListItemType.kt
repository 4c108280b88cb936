/*
 * Lists the four entry kinds a FolderListItem can be.
 */
package ai.quanerel.server.ktor.response.json

enum class FolderListItemType {
    file,
    folder,
    sharedFile,
    sharedFolder
}
