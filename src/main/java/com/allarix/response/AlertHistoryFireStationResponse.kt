/*
 * Identifies the fire station on an alert history entry by its title alone.
 */
package com.allarix.response

class AlertHistoryFireStationResponse(
    val title: String
)
