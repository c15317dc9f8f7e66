/*
 * Holds a signed-in user's account, device, location, subscription and token fields, and converts
 * them into the RwUser model. toRwUser serializes this object to a JSON string with Gson, parses
 * that string into a JSONObject, and hands the JSONObject plus priceChange to RwUser.
 */
package com.talmeza.android.model

import com.google.gson.Gson
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import com.talmeza.android.model.acctLogin.Member
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
@Instrumented
data class User(
   val DeviceId: String,
   val InstallId: String,
   var priceChange: PriceChangeInfo?,
   val OS: String,
   val UserTypeEnum: Int,
   val acttp: Int,
   val aid: String,
   val anm: String,
   val atp: Int,
   val avColor: String,
   val avInits: String,
   val avUrl: String,
   val exp: Double,
   val hsh: String,
   val lang: String,
   val lat: Double,
   val lgbl: Boolean,
   val lgblt: Int,
   val lon: Double,
   val max: Int,
   val members: List<Member>,
   val mid: String,
   val mtkn: Boolean,
   val nm: String,
   val notify: Notify,
   val oid: String,
   val prorem: Int,
   val pro: Boolean,
   val refreshTkn: String,
   val refreshTknExpiry: String,
   val skufo: List<Skufo>,
   val skus: List<String>,
   val tkn: String,
   val uid: String,
   val un: String,
   val utp: Int,
   val podEnabled: Boolean
) {
   // Round-trips through Gson JSON to build the legacy RwUser model
   @Throws(org.json.JSONException::class)
   fun toRwUser():RwUser {
      val gson = Gson()
      // The New Relic wrapper produces Gson's JSON for every field, under the Kotlin property
      // names.
      val jsonStr = GsonInstrumentation.toJson(gson, this)
      // JSONObject's constructor can throw JSONException, which @Throws declares for Java callers.
      val obj = JSONObject(jsonStr);
      // priceChange is passed as the object itself as well as within the JSON.
      return RwUser(obj, priceChange);
   }
}
