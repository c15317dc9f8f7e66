/*
 * Turns a search JSON response into RwGeoResults by pairing the "status" string with the matches
 * parsed from "Matches" when the status is "OK". Any other status still yields a ParsingSuccess,
 * with an empty list.
 */
package com.talmeza.android.network

import com.talmeza.android.data.RwGeoResult
import com.talmeza.android.data.RwGeoResults
import com.talmeza.android.network.ApiHelper.ParsingResult
import com.talmeza.android.network.ApiHelper.ParsingSuccess
import org.json.JSONObject

val searchResponseParser: (JSONObject) -> ParsingResult<RwGeoResults> = { json ->
    val resultStatus = json.getString("status")
    val matches = arrayListOf<RwGeoResult>()
    if (resultStatus == "OK") {
        val jArray = json.optJSONArray("Matches")
        jArray?.let {
            val length = it.length()
            for (i in 0..length - 1) {
                // Entries for which fromJson returns null are dropped.
                RwGeoResult.fromJson(jArray.getJSONObject(i))?.let { matches.add(it) }
            }
        }
    }

    ParsingSuccess(RwGeoResults(resultStatus, matches))
}
