/*
 * Plain immutable holder of a full name and a type string.
 */
package com.allarix.models

class AlertHistoryDetailAnswerModel(
    val full_name: String,
    val type: String
)
