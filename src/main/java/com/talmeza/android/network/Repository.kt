package com.talmeza.android.network

import com.google.gson.JsonObject
import com.talmeza.android.model.selectSuggest.RwSelectSuggestResponse
import com.talmeza.android.ui.account.ApiHelper
import retrofit2.Response

/**
 * Each ViewModel from ViewModelFactory gets its own Repository around the shared ApiHelper.
 */
class Repository(private val apiHelper: ApiHelper) {
    suspend fun login(body: JsonObject) = apiHelper.login(body)

    /**
     * Coordinates travel as strings, unparsed, so callers choose their formatting.
     */
    suspend fun selectSuggest(
        authToken: String,
        nameText: String,
        addText: String,
        posLat: String,
        posLng: String,
        accLat: String,
        accLng: String
    ): Response<RwSelectSuggestResponse> =
        apiHelper.selectSuggest(
            authToken,
            nameText,
            addText,
            posLat,
            posLng,
            accLat,
            accLng
        )
}
