package com.talmeza.android.ui.account

import com.google.gson.JsonObject
import com.talmeza.android.network.ApiService

class ApiHelper(private val apiService: ApiService) {
    suspend fun login(body : JsonObject) = apiService.login(body)

    /**
     * ApiService.selectSuggest takes only the token and the address; the other values are not
     * sent.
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
        addText
    )
}
