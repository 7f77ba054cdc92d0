/*
 * Carries a single message string, and as a data class it gets value equality and copy.
 */
package com.allarix.response

data class CommonResponse(
    val message: String
)
