/*
 * Holds two integers for paging, the total record count and the page size.
 */
package com.allarix.response

class PaginationRecordsResponse(
    val total: Int,
    val per_page: Int
)
