/*
 * Turns an upgradeUser response into a typed result. getInt throws if max is missing or not
 * numeric, and a max of zero or less becomes a ParsingError; for example, max = 0 gives "max must
 * be > 0, was 0".
 */
package com.talmeza.android.network

import org.json.JSONObject

internal object UpgradeUserParser : (JSONObject) -> ApiHelper.ParsingResult<ApiHelper.UserUpgradeResponse> {

    override fun invoke(jsonObject: JSONObject): ApiHelper.ParsingResult<ApiHelper.UserUpgradeResponse> {
        val max = jsonObject.getInt("max")
        if (max > 0) return ApiHelper.ParsingSuccess(ApiHelper.UserUpgradeResponse(max))
        return ApiHelper.ParsingError("max must be > 0, was $max")
    }
}
