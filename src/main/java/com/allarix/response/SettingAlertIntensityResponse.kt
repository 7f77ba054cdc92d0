/*
 * Describes one intensity entry of an alert setting by its title and description.
 */
package com.allarix.response

data class SettingAlertIntensityResponse(
    val title: String,
    val description: String
)
