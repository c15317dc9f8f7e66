/*
 * Calls a push-token endpoint in one step. invoke puts authToken into an RwUserInfo, serializes it
 * with toJson and reparses it into a Gson JsonObject. It then sends that body, with the same token
 * as the header, to the DELETE endpoint when delete is true and to the POST endpoint otherwise.
 */
package com.talmeza.android.network

import com.google.gson.JsonParser
import com.talmeza.android.data.RwUserInfo

import retrofit2.Response

internal class PushTokenBlock(
    private val authToken: String,
    private val delete: Boolean,
    private val helper: ApiHelper
) {
    suspend operator fun invoke(): Response<Void?> {
        val userInfo = RwUserInfo().apply {
            token = authToken
        }
        val json = JsonParser().parse(userInfo.toJson()).asJsonObject

        return if (delete)
            helper.apiService.deletePushToken(authToken, json)
        else
            helper.apiService.updatePushToken(authToken, json)
    }
}
