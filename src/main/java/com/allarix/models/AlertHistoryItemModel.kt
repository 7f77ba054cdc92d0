/*
 * Immutable holder for one alert history row, where allowCancel is the only non-string field.
 */
package com.allarix.models

class AlertHistoryItemModel(
    val id: String,
    val type: String,
    val intensity: String,
    val sendDate: String,
    val color: String,
    val status: String,
    val allowCancel: Boolean
)
