/*
 * Carries one page of alert history entries together with the pagination block for that list.
 */
package com.allarix.response

class AlertHistoryListResponse(
    val data: Array<AlertHistoryItemResponse>,
    val pagination: PaginationResponse
)
