/*
 * Holds one route-to-user assignment with its status code, and converts it to and from JSON.
 * Missing keys fall back to null ids and the Assigned code.
 */
package com.talmeza.android.model

import com.talmeza.android.RwAssignCode
import java.io.UnsupportedEncodingException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class RwAssignment {

  var assignCode: RwAssignCode = RwAssignCode.Assigned
  var routeId: UUID? = null
  var userId: UUID? = null

  constructor() {
    this.assignCode = RwAssignCode.Assigned
  }

  constructor (routeId: UUID, userId: UUID, assignCode: RwAssignCode) {
    this.assignCode = RwAssignCode.Rejected
    this.routeId = routeId
    this.userId = userId
    this.assignCode = assignCode
  }

  @Throws(JSONException::class)
  constructor(json: JSONObject) {
    assignCode = RwAssignCode.Assigned
    // A malformed id string makes UUID.fromString throw IllegalArgumentException.
    routeId = (if (json.has("rid")) json.getString("rid") else null)?.let { UUID.fromString(it) }
    userId = (if (json.has("tarId")) json.getString("tarId") else null)?.let { UUID.fromString(it) }
    // The stored number is used as an index into the enum values, so reordering RwAssignCode
    // changes meaning and an out-of-range number throws.
    assignCode = if (json.has("assign")) RwAssignCode.values()[json.getInt("assign")] else assignCode
  }

  @Throws(UnsupportedEncodingException::class, JSONException::class)
  fun toJSON(): JSONObject {
    val json = JSONObject()
    // A null routeId removes the key, so "rid" is left out.
    json.put("rid", routeId)
    if (userId !== null) {
      json.put("srcId", userId )
    }
    if (userId !== null) {
      // The JSON constructor reads back only "tarId", not "srcId".
      json.put("tarId", userId )
    }
    json.put("assign", assignCode.ordinal)
    return json
  }
}
