/*
 * Adds paging fields to ServerResponse; unless set, they say page 0 of 0 pages, nothing more, 10
 * items per page.
 */
package ai.quanerel.server.ktor.response

open class PaginatedResponse(
        var page: Int = 0,
        var has_more: Boolean = false,
        var total_pages: Int = 0,
        var max_items_per_page: Int = 10
) : ServerResponse()
