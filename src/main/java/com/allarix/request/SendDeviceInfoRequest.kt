/*
 * Request body for sendDeviceInfo, pairing a device token with platform and app versions.
 */
package com.allarix.request

class SendDeviceInfoRequest(
    var device_token: String,
    var platform: String,
    var platform_version: String,
    var app_version: String
)
