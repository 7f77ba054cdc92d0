/*
 * Holds one answer to an alert, and the answer carries only the answering user.
 */
package com.allarix.response

class AlertHistoryAnswerResponse(
    val user: AlertHistoryUserResponse
)
