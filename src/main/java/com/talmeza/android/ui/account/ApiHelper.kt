package com.talmeza.android.ui.account

import com.google.gson.JsonObject
import com.talmeza.android.network.ApiService

class ApiHelper(private val apiService: ApiService) {
    suspend fun login(body : JsonObject) = apiService.login(body)

    /**
     * Argument order must match ApiService.selectSuggest; every parameter is a String, so a swap
     * still compiles.
     */
    suspend fun selectSuggest(
        authToken: String,
        nameText: String,
        addText: String,
        posLat: String,
        posLng: String,
        accLat: String,
        accLng: String
    ) = apiService.selectSuggest(
        authToken,
        nameText,
        addText,
        posLat,
        posLng,
        accLat,
        accLng
    )
}
