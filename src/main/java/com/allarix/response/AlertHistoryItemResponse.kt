/*
 * Models one alert history entry, which Gson fills from JSON. Only id needs @SerializedName,
 * because its JSON key is "_id". The answers are split into three ArrayLists by outcome, and each
 * answer holds just a user. The creation time and the cancel deadline stay raw strings, so any
 * parsing or comparing must happen outside this class.
 */
package com.allarix.response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class AlertHistoryItemResponse(
    @SerializedName("_id") val id: String,
    val color: String,
    val type: String,
    val created_at: String,
    val allow_cancel_until: String,
    val status: String,
    val comment: String,
    val intensity: AlertHistoryIntensityResponse,
    val attended: ArrayList<AlertHistoryAnswerResponse>,
    val notAttended: ArrayList<AlertHistoryAnswerResponse>,
    val notAnswered: ArrayList<AlertHistoryAnswerResponse>,
    val user: AlertHistoryUserResponse,
    val fire_station: AlertHistoryFireStationResponse,
    val cancellation_detail: AlertHistoryCancellationDetailResponse
)
