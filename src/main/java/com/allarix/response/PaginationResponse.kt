/*
 * Groups the record counts with the page details into one pagination block.
 */
package com.allarix.response

class PaginationResponse(
    val records: PaginationRecordsResponse,
    val pages: PaginationPagesResponse
)
