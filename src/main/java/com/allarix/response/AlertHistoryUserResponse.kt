/*
 * Reduces a user to the single full_name string that alert history entries nest.
 */
package com.allarix.response

class AlertHistoryUserResponse(
    val full_name: String
)
