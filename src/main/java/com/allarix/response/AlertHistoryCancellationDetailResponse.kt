/*
 * Pairs a cancellation's date with its title, and keeps the date as plain text rather than a
 * parsed date.
 */
package com.allarix.response

class AlertHistoryCancellationDetailResponse(
    val date: String,
    val title: String
)
