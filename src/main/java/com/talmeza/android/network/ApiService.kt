/*
 * Declares the Retrofit HTTP endpoints for accounts, push tokens, sync, geocoding search,
 * suggestions and driver pings, each as a suspend function that returns a Retrofit Response.
 * Callers pass the auth token on each call as an authToken header. Most request bodies are Gson
 * JsonObjects that the caller builds. Every method carries its own copy of the fixed Accept,
 * Content-Type, platform and version headers, so changing one of those values means editing each
 * annotation. Methods typed Response<Void?> give the caller only the status and headers.
 */
package com.talmeza.android.network

import com.google.gson.JsonObject

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    @POST("/acct/appLoginWithRefresh")
    suspend fun login(
        @Body body: JsonObject
    ): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    /**
     * Unlike the other paths, this one has no leading slash, so Retrofit resolves it against the
     * base URL's path instead of the host root. The body is a raw String rather than a JsonObject,
     * so how it is encoded depends on the converter in use.
     */
    @POST("acct/getTokenWithRefresh")
    suspend fun refreshToken(
        @Body body: String
    ): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100",
        "Cache-Control: no-cache"
    )
    /**
     * Cache-Control: no-cache asks any cache along the way not to answer from a stored copy
     * without revalidating it.
     */
    @POST("/acct/pushToken")
    suspend fun updatePushToken(
        @Header("authToken") token: String,
        @Body body: JsonObject
    ): Response<Void?>

    @HTTP(
        method = "DELETE",
        path = "/acct/pushToken",
        hasBody = true
    )
    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100",
        "Cache-Control: no-cache"
    )
    suspend fun deletePushToken(
        @Header("authToken") token: String,
        @Body body: JsonObject
    ): Response<Void?>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    @POST("/acct/getUser")
    suspend fun getUser(
        @Header("authToken") token: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    /**
     * Like login, this call sends no authToken header.
     */
    @POST("/acct/createUserWithRefresh")
    suspend fun createAccount(@Body body: JsonObject): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    /**
     * Retrofit leaves out any query parameter whose value is null. So when orderId and
     * purchaseToken are null, the URL carries only sku.
     */
    @POST("/acct/upgradeUser")
    suspend fun upgradeUser(
        @Header("authToken") token: String,
        @Query("sku") sku: String,
        @Query("ordId") orderId: String?,
        @Query("tkn") purchaseToken: String?,
        @Body body: JsonObject
    ): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    @POST("/acct/deleteacct")
    suspend fun deleteAcct(
        @Header("authToken") token: String,
        @Body body: JsonObject
    ): Response<Void?>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100",
        "Cache-Control: no-cache"
    )
    @POST("/acct/restoreUser")
    suspend fun checkForAlternateAccount(
        @Header("authToken") token: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100",
        "Cache-Control: no-cache"
    )
    @POST("/sync/synchronize")
    suspend fun sync(
        @Header("authToken") token: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100",
        "Cache-Control: 604800"
    )
    /**
     * With encoded = true, Retrofit inserts latLngEncoded and addressEncoded exactly as given, so
     * callers must percent-encode them first. Either one may be null, and the parameter is then
     * left out of the URL.
     */
    @GET("/search/geocoder")
    suspend fun search(
        @Header("authToken") token: String,
        @Query(value = "latlng", encoded = true) latLngEncoded: String?,
        @Query(value = "address", encoded = true) addressEncoded: String?,
        @Query("within") within: String?,
        @Query("lang") languageCode: String,
        @Query("region") regionCode: String
    ): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100",
        "Cache-Control: 604800"
    )
    /**
     * Only queryEncoded is sent unencoded, as the caller gives it. Retrofit encodes the other
     * parameters, and none of them may be null.
     */
    @GET("/search/getsuggest")
    suspend fun searchAhead(
        @Header("authToken") token: String,
        @Query(value = "query", encoded = true) queryEncoded: String,
        @Query("at") at: String,
        @Query("radius") radius: String,
        @Query("within") within: String,
        @Query("lang") languageCode: String,
        @Query("cntry") countryCode: String
    ): Response<JsonObject>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    @GET("/search/getAddOverride")
    suspend fun selectSuggest(
        @Header("authToken") token: String,
        @Query("addText") addText: String
    ): Response<Void?>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    /**
     * This call carries no authToken header; the session is named only by the seshId query.
     */
    @POST("/account/deactivateSession")
    suspend fun deactivateSession(
        @Query("seshId") seshId: String
    ): Response<Void?>

    @Headers(
        "Accept: application/json",
        "Accept-Encoding: gzip",
        "Content-Type: application/json",
        "charset: utf-8",
        "platform: Android",
        "version: 2025.06.100"
    )
    /**
     * slat and slng are Doubles, written into the query using their default string conversion.
     */
    @GET("/users/driverping")
    suspend fun driverPing(
        @Header("authToken") token: String,
        @Query("suid") suid: String,
        @Query("slat") slat: Double,
        @Query("slng") slng: Double
    ): Response<Void?>
}
