/*
 * Builds an ApiService from the shared Retrofit client rooted at BASE_URL.
 */
package com.allarix.api

object ApiUtils {

    val BASE_URL = "https://api.alerts.example/v1/"

    fun getApiService(): ApiService {
        return RetrofitClient.getClient(BASE_URL)!!.create(ApiService::class.java)
    }
}
