/*
 * Describes one travel leg between a departure and an arrival key, with time in seconds, distance
 * in metres, a status string and an unreachable flag. It converts to and from JSON using short key
 * names.
 */
package com.talmeza.android.model

import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject

class RwTravelSegment {
  var segmentKey: String? = null
  var departKey: String? = null
  var arriveKey: String? = null
  var timeSecs: Int = 0
  var distMtrs: Int = 0
  var status: String? = null
  var unreachable: Boolean = false

  constructor() {
    this.segmentKey = null
    this.departKey = null
    this.arriveKey = null
    this.timeSecs = 0
    this.distMtrs = 0
    this.status = null
    this.unreachable = false
  }

  @Throws(JSONException::class)
  constructor(json: JSONObject) {
    // Missing keys default to null, 0 or false, matching the no-argument constructor.
    segmentKey = if (json.has("seg")) json.getString("seg") else null
    departKey = if (json.has("dep")) json.getString("dep") else null
    arriveKey = if (json.has("arr")) json.getString("arr") else null
    timeSecs = if (json.has("time")) json.getInt("time") else 0
    distMtrs = if (json.has("dist")) json.getInt("dist") else 0
    status = if (json.has("stts")) json.getString("stts") else null
    unreachable = if (json.has("unreachable")) json.getBoolean("unreachable") else false
  }

  @Throws(UnsupportedEncodingException::class, JSONException::class)
  fun toJSON(): JSONObject {
    val json = JSONObject()
    if (segmentKey != null) json.put("seg", segmentKey)
    if (departKey != null) json.put("dep", departKey)
    if (arriveKey != null) json.put("arr", arriveKey)
    if (status != null) json.put("stts", status)
    // The flag is written only when true, since an absent key already reads back as false.
    if (unreachable) json.put("unreachable", unreachable)
    // Time and distance are always written, so a default of 0 reappears as explicit zeros.
    json.put("time", timeSecs)
    json.put("dist", distMtrs)
    return json
  }
}
