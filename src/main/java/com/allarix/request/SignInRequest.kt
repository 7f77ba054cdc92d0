/*
 * Request body for signIn, carrying the PIN with device, platform and version strings.
 */
package com.allarix.request

class SignInRequest(
    var pin: String,
    var device: String,
    var platform: String,
    var platform_version: String,
    var app_version: String
)
