/*
 * Ties an alert type string to its array of intensity entries.
 */
package com.allarix.response

data class SettingAlertResponse(
    val type: String,
    val intensity: Array<SettingAlertIntensityResponse>
)
