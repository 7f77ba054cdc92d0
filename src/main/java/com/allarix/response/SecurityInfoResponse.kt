/*
 * Carries a list of role names as plain strings with no further structure.
 */
package com.allarix.response

data class SecurityInfoResponse(
    val roles: List<String>
)
