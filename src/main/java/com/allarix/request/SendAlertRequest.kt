/*
 * Request body for sendAlert, where intensity is an integer and comment may be null.
 */
package com.allarix.request

class SendAlertRequest(
    var type: String,
    var intensity: Int,
    var comment: String?
)
