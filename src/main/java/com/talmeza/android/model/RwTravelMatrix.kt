/*
 * Holds a list of travel segments and converts it to and from a JSON object under the "segments"
 * array.
 */
package com.talmeza.android.model

import java.io.UnsupportedEncodingException
import java.text.ParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RwTravelMatrix {
  var segments: ArrayList<RwTravelSegment>? = null

  constructor()

  @Throws(JSONException::class, ParseException::class)
  constructor(json: JSONObject) {
    // Without the key, segments stays null instead of becoming an empty list.
    if (json.has("segments")) {
      segments = ArrayList<RwTravelSegment>()
      val array = json.getJSONArray("segments")
      (0 until array.length()).map { val item = array.getJSONObject(it)
        segments!!.add(RwTravelSegment(item)) }
    }
  }

  @Throws(UnsupportedEncodingException::class, JSONException::class)
  fun toJSON(): JSONObject {
    val json = JSONObject()
    // A null or empty list writes no key, so an empty list reads back as null.
    if (segments != null && segments!!.size > 0) {
      val array = JSONArray()
      for (it in segments!!) { array.put(it.toJSON()) }
      json.put("segments", array)
    }
    return json
  }
}
