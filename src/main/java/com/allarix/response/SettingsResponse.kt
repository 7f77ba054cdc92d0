/*
 * Wraps the settings payload, whose alerts array nests each type with its intensities.
 */
package com.allarix.response

data class SettingsResponse(
    val alerts: Array<SettingAlertResponse>
)
