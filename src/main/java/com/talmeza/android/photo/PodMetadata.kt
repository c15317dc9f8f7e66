/*
 * Holds the stop, route, checkin and account ids and combines them with a per-photo id into a
 * six-entry context map. makeAuthHeader narrows that map to the route, stop, client and filename
 * entries. It joins them as sorted key=value pairs separated by "&" and returns the result of
 * EncryptionUtil.getSha256Hash on that string.
 */
package com.talmeza.android.photo

class PodMetadata(private val stopId: String,
                  private val routeId: String,
                  private val checkinId: String,
                  private val accountId: String) {

    // Hash of the sorted "key=value" pairs of the context entries used for auth
    fun makeAuthHeader(id: String): String {
        val context = makeContext(id)
        val paramsNeededForAuth = mutableMapOf<String, String>()
        // The checkin and account entries are left out here, so they never affect the hash.
        context.entries.forEach { (key, value) -> if (KEYS_USED_FOR_AUTH.contains(key)) paramsNeededForAuth.put(key, value) }
        val contextForHash = HashMap<String, String>(paramsNeededForAuth.size)
        // Keying by "key=value" makes the sort order the pairs by field name, e.g.
        // "client=talmeza&filename=<id>&route=<routeId>&stop=<stopId>".
        paramsNeededForAuth.entries.forEach { (key, value) -> contextForHash.put(key + "=" + value, value) }
        val contextHash = EncryptionUtil.getSha256Hash(contextForHash.keys.sorted().joinToString("&"))
        // The !! throws if the hash helper returns null.
        return contextHash!!
    }

    /**
     * Keys come from the companion constants, and the client entry is always the fixed
     * RW_CLIENT_VALUE.
     */
    fun makeContext(id: String): Map<String, String> {
        return mapOf(ROUTE_ID_KEY to routeId,
                STOP_ID_KEY to stopId,
                CLIENT_ID_KEY to RW_CLIENT_VALUE,
                CHECKIN_ID_KEY to checkinId,
                ACCOUNT_ID_KEY to accountId,
                PHOTO_ID_KEY to id)
    }

    companion object {
        private val KEYS_USED_FOR_AUTH = arrayOf<String>(ROUTE_ID_KEY, STOP_ID_KEY, CLIENT_ID_KEY, PHOTO_ID_KEY)
        private const val RW_CLIENT_VALUE = "talmeza"
        private const val ACCOUNT_ID_KEY = "account"
        const val PHOTO_ID_KEY = "filename"
        private const val CLIENT_ID_KEY = "client"
        private const val STOP_ID_KEY = "stop"
        private const val CHECKIN_ID_KEY = "checkin"
        private const val ROUTE_ID_KEY = "route"
    }
}
