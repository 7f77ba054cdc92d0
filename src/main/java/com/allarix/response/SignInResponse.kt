/*
 * Carries a sign-in result made of a token string, a list of role names and an id string.
 */
package com.allarix.response

data class SignInResponse(
    val token: String,
    val roles: List<String>,
    val id: String
)
