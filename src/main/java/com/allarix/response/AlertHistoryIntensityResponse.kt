package com.allarix.response

/**
 * The level an alert was sent with: its title ("1" to "5") and its description.
 */
class AlertHistoryIntensityResponse(
    val title: String,
    val description: String
)
