/*
 * Records one committed transaction, as an entity id, entity type, HTTP method and integer code,
 * and converts it to and from JSON. Both enums travel as ordinals, and the constructor reads them
 * back by index. Their declaration order must therefore stay the same on both sides.
 */
package com.talmeza.android.model

import com.talmeza.android.RwEntityType
import com.talmeza.android.data.RwProvider
import java.io.UnsupportedEncodingException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class RwCommit {
  var eid: UUID? = null
  var ntt: RwEntityType = RwEntityType.Route
  var txn: RwProvider.HttpMethod = RwProvider.HttpMethod.NONE
  var code: Int = 0

  constructor() {
    this.ntt = RwEntityType.Route
    this.txn = RwProvider.HttpMethod.NONE
  }

  constructor(txn: RwProvider.HttpMethod, ntt: RwEntityType, eid: UUID, code: Int) {
    this.ntt = RwEntityType.Route
    this.txn = RwProvider.HttpMethod.NONE
    this.eid = eid
    this.ntt = ntt
    this.txn = txn
    this.code = code
  }

  @Throws(JSONException::class)
  constructor(json: JSONObject) {
    ntt = RwEntityType.Route
    txn = RwProvider.HttpMethod.NONE
    // A malformed eid throws IllegalArgumentException from UUID.fromString.
    eid = (if (json.has("eid")) json.getString("eid") else null)?.let { UUID.fromString(it) }
    ntt = if (json.has("ntt")) RwEntityType.values()[json.getInt("ntt")] else ntt
    // An ordinal outside the enum range throws rather than falling back to NONE.
    txn = if (json.has("txn")) RwProvider.HttpMethod.values()[json.getInt("txn")] else txn
    code = if (json.has("code")) json.getInt("code") else 0
  }

  @Throws(UnsupportedEncodingException::class, JSONException::class)
  fun toJSON(): JSONObject {
    val json = JSONObject()
    // A null eid removes the key, so "eid" is left out and reads back as null.
    json.put("eid", eid )
    json.put("ntt", ntt.ordinal )
    json.put("txn", txn.ordinal )
    json.put("code", code )
    return json
  }
}
