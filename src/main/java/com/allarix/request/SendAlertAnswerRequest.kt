/*
 * Request body for sendAlertAnswer, made of a status plus platform, platform version and app
 * version.
 */
package com.allarix.request

class SendAlertAnswerRequest(
    var status: String,
    var platform: String,
    var platform_version: String,
    var app_version: String
)
