/*
 * Returns search hits as FolderListItem entries, with paging fields from PaginatedResponse.
 */
package ai.quanerel.server.ktor.response

import ai.quanerel.server.ktor.response.json.FolderListItem

class SearchResponse(var files: List<FolderListItem>) : PaginatedResponse()
