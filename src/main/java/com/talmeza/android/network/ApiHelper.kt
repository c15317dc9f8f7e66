/*
 * ApiHelper wraps an ApiService and turns each Retrofit call into a Resource: either Success or an
 * Error built through one of Error's factory methods. Each public suspend method hands a lambda
 * that calls apiService to one of three converters. toResourceBodyOptional looks only at the
 * status code. toResourceBodyRequired also needs a JSON body. toResourceWithParser goes further:
 * it re-reads that body as an org.json JSONObject and runs validators chained with ?:, so the
 * first ParsingError wins and unmarshalling happens only when every check returns null. Each Async
 * variant runs its suspend counterpart in a new IO coroutine and hands the result to a
 * NetworkCallback on that background thread. The only state is the apiService given to the
 * constructor.
 */
package com.talmeza.android.network

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.solviren.android.common.marshalling.GsonUnmarshaller
import com.newrelic.agent.android.instrumentation.GsonInstrumentation
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import com.talmeza.android.data.RwGeoResults
import com.talmeza.android.data.RwUserInfo
import com.talmeza.android.model.RefreshTokenRequest
import com.talmeza.android.model.RefreshTokenResponse
import com.talmeza.android.model.RwModel
import com.talmeza.android.model.User
import com.talmeza.android.model.acctLogin.AcctLoginResponse
import java.io.IOException
import java.util.Currency
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * A Helper class for network calls.
 * Most methods are provided in both suspend and callback form.
 */
class ApiHelper(internal val apiService: ApiService) {
  /**
   * Being a fun interface, a callback can be passed as a lambda; makeAsync invokes it from a
   * Dispatchers.IO thread, so UI work must be switched to the main thread by the caller.
   */
  fun interface NetworkCallback<T> {
    fun onResponse(response: Resource<T>)
  } //end callback defn

  /**
   * Result of validating and parsing a response body: either the parsed data or error details.
   */
  sealed interface ParsingResult<T> {
  }

  /**
   * Carries the validated value that toResourceWithParser wraps in Success.
   */
  class ParsingSuccess<T>(val data :T) : ParsingResult<T> {
  }

  /**
   * Carries a message that toResourceWithParser turns into Error.malformedBodyError.
   */
  class ParsingError<T>(val details :String) : ParsingResult<T> {
  }

  //Helpers for error checking response data
  private fun <T> errorIfMissingTokenProperties(accessToken :String, refreshToken :String, refreshExpiry :String) :ParsingError<T>? {
    // Checks run in the fixed order access, refresh, expiry, and only the first blank one is
    // reported; for example, an empty access token yields the access-token message even if the
    // other two are blank too; null means all passed, which lets callers chain with ?:.
    if (accessToken.isBlank()) {
      return ParsingError("non-blank access token is required")
    } else {
      if (refreshToken.isBlank()) {
        return ParsingError("non-blank refresh token is required")
      } else {
        if (refreshExpiry.isBlank()) {
          return ParsingError("non-blank refresh token expiry is required")
        } else {
          return null
        }
      }
    }
  } //end errorIfMissingTokenProperties

  /**
   * getString throws JSONException when a key is absent; that exception is not a ParsingError but
   * is caught in toResourceWithParser and becomes malformedBodyError.
   */
  private fun <T> errorIfMissingUserTokenProperties(userJson : JSONObject) :ParsingError<T>? {
    return errorIfMissingTokenProperties(
      userJson.getString("tkn"),
      userJson.getString("refreshTkn"),
      userJson.getString("refreshTknExpiry")
    )
  } //end errorIfMissingUserTokenProperties

  /**
   * max must be positive, so 0 or -1 fails; uid is tested with isEmpty, so a whitespace-only id
   * passes; getInt throws JSONException for a missing or non-numeric max.
   */
  private fun <T> errorIfMissingRequiredUserProperties(userJson : JSONObject) :ParsingError<T>? {
    return if (userJson.getInt("max") <= 0) {
      ParsingError("max stops must be > 0")
    } else {
      if (userJson.getString("uid").isEmpty()) {
        ParsingError("user id must be nonempty")
      } else {
        null
      }
    }
  } //end errorIfMissingRequiredUserProperties

  /**
   * Reads userId from the object passed in, which for login is the top level of the body rather
   * than the nested user object.
   */
  private fun <T> errorIfMissingRequiredMembershipProperties(membershipJson :JSONObject) :ParsingError<T>? {
    if (membershipJson.getString("userId").isEmpty()) {
      return ParsingError("userId must be nonempty")
    } else {
      return null
    }
  }

  /**
   * priceChange is optional; when present, each get call makes a missing or wrongly typed field
   * raise JSONException, so the reads act as type checks even where the values are not used
   * afterwards.
   */
  private fun <T> errorIfMalformedPriceChangeProperties(userJson : JSONObject) :ParsingError<T>? {
    if (userJson.has("priceChange")) {
      val priceChange :JSONObject = userJson.getJSONObject("priceChange")
      val oldMicros : Int = priceChange.getInt("oldMicros")
      val newMicros : Int = priceChange.getInt("newMicros")
      val currency : String = priceChange.getString("currency")
      //check currency format constraint
      try {
        // Currency.getInstance throws IllegalArgumentException for a code that java.util.Currency
        // does not know, which becomes a ParsingError rather than an exception.
        Currency.getInstance(currency)
      } catch (e: IllegalArgumentException) {
        return ParsingError("${currency.toString()} is not a supported ISO 4217 code")
      }
      val chargeDate : Long = priceChange.getLong("chargeDate")
    }
    return null
  } //end errorIfMalformedPriceChangeProperties

  /**
   * Holds only the max value read from the upgrade response.
   */
  data class UserUpgradeResponse(val max :Int) {
  } //payload

  //
  //Actions and Action Helpers
  //

  private fun <T> makeAsync(callback : NetworkCallback<T>, action : suspend () -> Resource<T>) {
    // A new scope is created for each call and no Job is returned, so the caller cannot cancel or
    // await the request; the result reaches the caller only through the callback.
    CoroutineScope(Dispatchers.IO).launch {
      callback.onResponse(action())
    }
  } //end makeAsync

  /**
   * The liveData builder runs action on Dispatchers.IO once the LiveData gets an active observer,
   * and it emits the raw Response without converting it to a Resource.
   */
  private suspend fun <T> makeLiveData(action :suspend () -> Response<T>) :LiveData<Response<T>> {
    return liveData(Dispatchers.IO) {
      emit(action())
    } //end live data block
  } //make live data

  /**
   * Success needs a 2xx status, a non-null body and a content-type that is either absent or
   * contains application/json; e.g. 200 with text/html gives networkError, 200 with a null body
   * gives missingBodyError, and 404 gives httpError(404); IOException maps to networkError and any
   * other exception to otherError.
   */
  private suspend fun <T> toResourceBodyRequired(action :suspend () -> Response<T>) :Resource<T> {
    try {
      val response = action()
      return if (response.isSuccessful) {
        response.body()?.let { body ->
          if (response.headers()["content-type"]?.let {
            !it.contains("application/json")
          } ?: false) {
            Error.networkError("non-json response body. was: ${response.body()}")
          } else {
            Success(body)
          }
        } ?: Error.missingBodyError()
      } else {
        Error.httpError(response.code())
      }
    } catch (e: IOException) {
      return Error.networkError(e.message)
    } catch (e: Exception) {
      return Error.otherError(e.message)
    }
  } //end toResourceBodyRequired
  
  /**
   * The body is ignored completely, so any 2xx status, including 204 with no content, yields
   * Success(Unit).
   */
  private suspend fun toResourceBodyOptional(action :suspend () -> Response<Void?>) :Resource<Unit> {
    try {
      val response = action()
      return if (response.isSuccessful) {
        Success(Unit) //body optional, so just unit data
      } else {
        Error.httpError(response.code())
      }
    } catch (e: IOException) {
      return Error.networkError(e.message)
    } catch (e: Exception) {
      return Error.otherError(e.message)
    }
  } //end toResourceBodyOptional

  /**
   * Parsing reuses the body-required path, so HTTP, network and non-JSON failures are settled
   * before the parser runs.
   */
  private suspend fun<T> toResourceWithParser(
    action: suspend () -> Response<JsonObject>,
    parser: (JSONObject) -> ParsingResult<T>
  ) :Resource<T> {
    val response = toResourceBodyRequired(action) //body required
    return when (response) {
      is Success -> {
        //parse
        try {
          // The Gson JsonObject is stringified and re-read as org.json so that the validators can
          // use JSONObject's throwing getters.
          val jsonObj = JSONObject(response.data.toString())
          val parseResult = parser.invoke(jsonObj)
          when (parseResult) {
            is ParsingSuccess<T> -> {
              Success(parseResult.data)
            }
            is ParsingError<T> -> {
              Error.malformedBodyError(parseResult.details)
            }
          }
        } catch (e: JSONException) {
          // Any JSONException from the parser, such as a missing key read by getString, getInt or
          // getJSONObject, is reported as a malformed body.
          Error.malformedBodyError("json error: ${e.message}")
        }
      } //end success branch
      is Error -> {
        // The error is rebuilt from its info because the incoming Resource is typed for
        // JsonObject, not T.
        Error(response.info)
      } //end error branch
    } //end when
  } //end toResourceWithParser

  //
  //"Public" API Calls
  //

  //
  //Account Creation and Managment
  //

  suspend fun createAccount(info: RwUserInfo) :Resource<User> {
    // Token fields are checked before the user fields; unlike getUser and login, this path does
    // not check priceChange.
    return toResourceWithParser(action = {
      apiService.createAccount(JsonParser().parse(info.toJson()).asJsonObject)
    },
    parser = { it ->
      errorIfMissingUserTokenProperties<User>(it) ?:
      errorIfMissingRequiredUserProperties<User>(it) ?: ParsingSuccess(
        GsonUnmarshaller.create(User::class.java).unmarshal(it.toString())
      )})
  } //end createAccount

  /**
   * Like every Async method here, this only runs the suspend form through makeAsync; the result
   * type and errors are the same.
   */
  fun createAccountAsync(info: RwUserInfo, callback: NetworkCallback<User>) {
    makeAsync(callback) {
      createAccount(info)
    }
  } //end callback def

  suspend fun deleteAccount(token : String, info: RwUserInfo) :Resource<Unit> {
    return toResourceBodyOptional {
      apiService.deleteAcct(token, JsonParser().parse(info.toJson()).asJsonObject)
    }
  } //end delAccount

  fun deleteAccountAsync(token: String, info: RwUserInfo, callback: NetworkCallback<Unit>) {
    makeAsync(callback) {
      deleteAccount(token, info)
    }
  } //end callback def

  /**
   * Token fields are not required here, but priceChange is validated when present.
   */
  suspend fun getUser(token : String, info : RwUserInfo) :Resource<User> {
    return toResourceWithParser(action = {
      apiService.getUser(token, JsonParser().parse(info.toJson()).asJsonObject)
    },
    parser = { it ->
      errorIfMissingRequiredUserProperties<User>(it) ?:
        errorIfMalformedPriceChangeProperties(it) ?:
          ParsingSuccess(GsonUnmarshaller.create(User::class.java).unmarshal(it.toString()))})
  } //end getUser

  fun getUserAsync(token: String, info: RwUserInfo, callback: NetworkCallback<User>) {
    makeAsync(callback) {
      getUser(token, info)
    }
  } //end callback def

  /**
   * The membership userId is read from the top level, and the three user checks run on the nested
   * user object; if user is absent, getJSONObject throws and the result is malformedBodyError.
   */
  suspend fun login(info: RwUserInfo) :Resource<AcctLoginResponse> {
    return toResourceWithParser(action = {
      apiService.login(JsonParser().parse(info.toJson()).asJsonObject)
    },
    parser = { it ->
      errorIfMissingRequiredMembershipProperties<AcctLoginResponse>(it) ?:
      errorIfMissingUserTokenProperties<AcctLoginResponse>(it.getJSONObject("user")) ?:
      errorIfMissingRequiredUserProperties<AcctLoginResponse>(it.getJSONObject("user")) ?:
      errorIfMalformedPriceChangeProperties(it.getJSONObject("user")) ?:
      ParsingSuccess(GsonUnmarshaller.create(AcctLoginResponse::class.java).unmarshal(it.toString()))})
  } //end login

  /**
   * The raw form: the body goes out as given and the Retrofit response comes back unparsed.
   */
  suspend fun login(body : JsonObject) = apiService.login(body)

  fun loginAsync(info: RwUserInfo, callback: NetworkCallback<AcctLoginResponse>) {
    makeAsync(callback) {
      login(info)
    }
  } //end callback def

  suspend fun upgradeUser(
    authToken :String,
    sku :String,
    orderId :String?,
    purchaseToken :String?,
    info: RwUserInfo
  ) :Resource<UserUpgradeResponse> {
    // Only the presence and integer type of max are checked here; its sign is not.
    return toResourceWithParser(action = {
      apiService.upgradeUser(authToken, sku, orderId, purchaseToken, JsonParser().parse(info.toJson()).asJsonObject)
    },
    parser = { it ->
      try {
        val maxStops = it.getInt("max")
        ParsingSuccess(UserUpgradeResponse(maxStops))
      } catch (e : JSONException) {
        // The JSONException is caught inside the parser, so the message names the max property
        // instead of the generic json error text.
        ParsingError("missing or malformed max stops response property: ${e.message}")
      }})
  } //end upgradeUser

  fun upgradeUserAsync(
    authToken: String,
    sku: String,
    orderId: String?,
    purchaseToken: String?,
    info: RwUserInfo,
    callback: NetworkCallback<UserUpgradeResponse>
  ) {
    makeAsync(callback) {
      upgradeUser(authToken, sku, orderId, purchaseToken, info)
    }
  } //end callback def

  //
  //Push and Sync
  //

  suspend fun pushToken(authToken :String, delete :Boolean) :Resource<Unit> {
    return toResourceBodyOptional {
      // PushTokenBlock is built with this helper and invoked; its result must be a Response<Void?>
      // to fit toResourceBodyOptional.
      PushTokenBlock(authToken, delete, this)()
    }
  } //end pushToken

  fun pushTokenAsync(authToken :String, delete :Boolean, callback: NetworkCallback<Unit>) {
    makeAsync(callback) {
      pushToken(authToken, delete)
    }
  } //end callback def

  suspend fun sync(authToken : String, localDeltas : RwModel)  :Resource<JsonObject> {
    return toResourceBodyRequired {
      // localDeltas.toJson() yields an org.json object that is stringified and re-parsed into a
      // Gson JsonObject for Retrofit; the response body is returned as-is, with no validation.
      apiService.sync(authToken, JsonParser().parse(JSONObjectInstrumentation.toString(localDeltas.toJson())).asJsonObject)
    }
  } //end sync

  fun syncAsync(authToken: String, localDeltas: RwModel, callback: NetworkCallback<JsonObject>) {
    makeAsync(callback) {
      sync(authToken, localDeltas)
    }
  } //end callback def

  //
  //Session Management
  //

  suspend fun deactivateSession(seshId : String) :Resource<Unit> {
    // This call takes only the session id, with no auth token.
    return toResourceBodyOptional {
      apiService.deactivateSession(seshId)
    }
  } //end deactSesh

  fun deactivateSessionAsync(seshId: String, callback: NetworkCallback<Unit>) {
    makeAsync(callback) {
      deactivateSession(seshId)
    }
  } //end callback def

  //
  //Driver invocations - outside of a session
  //

  suspend fun driverPing(authToken : String, suid :String, slat :Double, slng :Double) :Resource<Unit> {
    return toResourceBodyOptional {
      apiService.driverPing(authToken, suid, slat, slng)
    }
  } //end driverPing

  fun driverPingAsync(authToken: String, suid: String, slat: Double, slng: Double, callback: NetworkCallback<Unit>) {
    makeAsync(callback) {
      driverPing(authToken, suid, slat, slng)
    }
  } //end callback def

  //
  //Search and search suggestions
  //

  suspend fun search(authToken: String, queryData: SearchData) :Resource<RwGeoResults> {
    // The shared searchResponseParser property does the body validation in place of an inline
    // lambda.
    return toResourceWithParser(action = {
      apiService.search(
        authToken,
        queryData.latLng,
        queryData.address,
        queryData.within,
        queryData.languageCode,
        queryData.regionCode
      )
    },
    parser = searchResponseParser)
  } //end search

  fun searchAsync(authToken: String, queryData: SearchData, callback: NetworkCallback<RwGeoResults>) {
    makeAsync(callback) {
      search(authToken, queryData)
    }
  } //end callback def

  suspend fun searchAheadSuggestions(authToken: String, queryData: SearchAheadData) :Resource<JsonObject> {
    // Suggestions come back as the raw JsonObject; only the body-required checks apply.
    return toResourceBodyRequired {
      apiService.searchAhead(
        authToken,
        queryData.query,
        queryData.at,
        queryData.radius,
        queryData.within,
        queryData.languageCode,
        queryData.countryCode
      )
    }
  } //searchAheadSuggestions

  fun searchAheadSuggestionsAsync(authToken: String, queryData: SearchAheadData, callback: NetworkCallback<JsonObject>) {
    makeAsync(callback) {
      searchAheadSuggestions(authToken, queryData)
    }
  } //end callback def

  suspend fun selectSuggest(authToken: String, addText: String) :Resource<Unit> {
    return toResourceBodyOptional {
      apiService.selectSuggest(authToken, addText)
    }
  } //end selectSuggest

  fun selectSuggestAsync(authToken: String, addText: String, callback: NetworkCallback<Unit>) {
    makeAsync(callback) {
      selectSuggest(authToken, addText)
    }
  } //end callback def

  //
  //Tokens
  //

  suspend fun refreshToken(data: RefreshTokenRequest) :Resource<RefreshTokenResponse> {
    // The request is serialized with Gson; the response uses the keys authToken, refreshToken and
    // refreshTokenExpiry instead of the tkn keys read for users; a missing key throws before the
    // blank check, so it gives a json error message instead of a ParsingError.
    return toResourceWithParser(action = {
      apiService.refreshToken(GsonInstrumentation.toJson(Gson(), data))
    },
    parser = { it ->
      val accessToken :String = it.getString("authToken")
      val refreshToken :String = it.getString("refreshToken")
      val refreshTokenExpiry :String = it.getString("refreshTokenExpiry")
      errorIfMissingTokenProperties<RefreshTokenResponse>(accessToken,refreshToken,refreshTokenExpiry) ?:
      ParsingSuccess(GsonUnmarshaller.create(RefreshTokenResponse::class.java).unmarshal(JSONObjectInstrumentation.toString(it)))})
  } //end refreshToken

  fun refreshTokenAsync(data: RefreshTokenRequest, callback: NetworkCallback<RefreshTokenResponse>) {
    makeAsync(callback) {
      refreshToken(data)
    }
  } //end callback def

  /**
   * SearchAheadData is a query param helper class for searchAheadSuggestions.
   */
  data class SearchAheadData(
    val query : String,
    val at : String,
    val radius : String,
    val within : String,
    val languageCode : String,
    val countryCode : String
  ) {
    /**
     * Each setter returns the builder through apply for chaining; query passes through
     * SearchData.encodeTerm, while the other values are stored as given.
     */
    data class Builder(
      private var query : String? = null,
      private var at : String? = null,
      private var radius : String? = null,
      private var within : String? = null,
      private var languageCode : String? = null,
      private var countryCode : String? = null
    ) {
      fun query(value : String) = apply {this.query = SearchData.encodeTerm(value)}
      fun at(value : String) = apply {this.at = value}
      fun radius(value : String) = apply {this.radius = value}
      fun within(value : String) = apply {this.within = value}
      fun languageCode(value : String) = apply {this.languageCode = value}
      fun countryCode(value : String) = apply {this.countryCode = value}
      /**
       * The !! operators make build throw NullPointerException if any of the six setters was never
       * called, so all of them are required.
       */
      fun build() = SearchAheadData(query!!, at!!, radius!!, within!!, languageCode!!, countryCode!!)
    } //end builder
  } //end searchAhead data container
} //end class
