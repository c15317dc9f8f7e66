package com.talmeza.android.network

import com.google.gson.JsonObject

/**
 * Each ViewModel from ViewModelFactory gets its own Repository around the shared ApiHelper.
 */
class Repository(private val apiHelper: ApiHelper) {
    suspend fun login(body: JsonObject) = apiHelper.login(body)

    /**
     * The service (getAddOverride) takes the address alone, so only the token and addText are
     * sent; the name and coordinates are accepted but go nowhere.
     */
    suspend fun selectSuggest(
        authToken: String,
        nameText: String,
        addText: String,
        posLat: String,
        posLng: String,
        accLat: String,
        accLng: String
    ): Resource<Unit> =
        apiHelper.selectSuggest(
            authToken,
            addText
        )
}
