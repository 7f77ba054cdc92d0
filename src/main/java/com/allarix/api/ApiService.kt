/*
 * Declares the Retrofit HTTP endpoints for PIN sign-in, device registration, sign-out, security
 * info, settings and alerts, resolved against the base URL given to RetrofitClient. Each method
 * returns an unstarted Call that the caller must execute or enqueue. Every method except signIn
 * takes the Authorization header value as a plain string, so the caller passes the full header
 * text. Bodies and responses go through the Gson converter, so Kotlin property names become the
 * JSON keys.
 */
package com.allarix.api

import com.allarix.request.SendAlertAnswerRequest
import com.allarix.request.SendAlertRequest
import com.allarix.request.SendDeviceInfoRequest
import com.allarix.request.SignInRequest
import com.allarix.response.AlertHistoryItemResponse
import com.allarix.response.AlertHistoryListResponse
import com.allarix.response.CommonResponse
import com.allarix.response.SecurityInfoResponse
import com.allarix.response.SettingsResponse
import com.allarix.response.SignInResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // PIN
    @POST("firefighters/pin")
    fun signIn(@Body body: SignInRequest): Call<SignInResponse>

    @PUT("firefighters/device")
    fun sendDeviceInfo(@Header("Authorization") token: String, @Body body: SendDeviceInfoRequest): Call<CommonResponse>

    /**
     * With encoded = true, userId is put into the path without URL-encoding, so a reserved
     * character such as a slash changes the path.
     */
    @DELETE("firefighters/{user_id}/pin")
    fun signOut(@Header("Authorization") token: String, @Path("user_id", encoded = true) userId: String): Call<CommonResponse>


    // Security
    @GET("security/me")
    fun getMySecurityInfo(@Header("Authorization") token: String): Call<SecurityInfoResponse>


    // Settings
    @GET("settings")
    fun getSettings(@Header("Authorization") token: String): Call<SettingsResponse>


    // Alerts
    @GET("alerts")
    fun getAlertHistoryList(@Header("Authorization") token: String, @Query("page") page: Int, @Query("limit") limit: Int): Call<AlertHistoryListResponse>

    @GET("alerts/{alert_id}")
    fun getAlertHistoryDetail(@Header("Authorization") token: String, @Path("alert_id", encoded = true) alertId: String): Call<AlertHistoryItemResponse>

    @POST("alerts")
    fun sendAlert(@Header("Authorization") token: String, @Body body: SendAlertRequest): Call<CommonResponse>

    @PUT("alerts/{alert_id}")
    fun sendAlertAnswer(@Header("Authorization") token: String, @Path("alert_id", encoded = true) alertId: String, @Body body: SendAlertAnswerRequest): Call<CommonResponse>
}
