/*
 * Builds a push-notification log entry with user id, message id, delivery status, user response
 * and location, for sending as JSON.
 */
package com.talmeza.android.model

import com.talmeza.android.RwPushResp
import com.talmeza.android.RwPushStatus
import java.io.UnsupportedEncodingException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class RwPushLog(userId: UUID, msgId: String, status: RwPushStatus, resp: RwPushResp, lat: Double, lng: Double) {
  var UserId: String
  var MsgId: String
  var PushStatus: Int
  var UserResp: Int
  var UserLat: Double
  var UserLng: Double

  init {
    UserId = ""
    MsgId = ""
    UserId = userId.toString()
    MsgId = msgId
    // The status comes from RwPushStatus.status, while the response below uses its enum ordinal.
    PushStatus = status.status
    UserResp = resp.ordinal
    UserLat = lat
    UserLng = lng
   }

  @Throws(UnsupportedEncodingException::class, JSONException::class)
  fun toJSON(): JSONObject {
    val json = JSONObject()
    json.put("UserId", UserId)
    json.put("MsgId", MsgId)
    json.put("PushStatus", PushStatus)
    json.put("UserResp", UserResp)
    // Non-finite coordinates such as NaN make put throw JSONException.
    json.put("UserLat", UserLat)
    json.put("UserLng", UserLng)
    return json
  }


}
