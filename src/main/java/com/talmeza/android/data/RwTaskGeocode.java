/*
 * Geocoding and routing requests against remote services. `geocode` checks the search text, builds
 * a `SearchData` request and runs it through `RwApp.current.loginStatusManager`. The outcome
 * reaches the caller's `GeocodeCallback` as either a list capped at six results or a
 * `GeocodeError`. `getBigUrl` and `getTravelMatrix` work differently: they block on an
 * `HttpURLConnection` and return their result directly. `getBigUrl` resolves a short URL through
 * the core server. `getTravelMatrix` queries the distance matrix service using the travel mode and
 * avoid list of `RwApp.model.activeRoute`.
 */
package com.talmeza.android.data;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLngBounds;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwTravelMatrix;
import com.talmeza.android.model.RwTravelSegment;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.network.SearchData;
import com.talmeza.android.network.Success;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////////////
public class RwTaskGeocode
{
    /**
     * Tag passed to every `RwLog.log` call in this class.
     */
    private static final String TAG = "RwTaskGeocode";
    /**
     * Counted after all whitespace is removed, so "a b c" counts as 3 and is rejected.
     * `RwTaskGetContact` uses the same threshold.
     */
    public static final int MIN_SEARCH_TERM_LENGTH_NO_SPACE = 4;
    /**
     * Upper bound on the number of items handed to `onSuccess`.
     */
    private static final int MAX_RESULTS_RETURNED = 6;
    /**
     * Longer input is cut to this many characters before coordinate parsing and the request.
     */
    private static final int MAX_SEARCH_TERM_LENGTH_PRE_PARSE = 255;

    /**
     * These error types carry no data apart from `RequestFailure`, so callers tell them apart with
     * `instanceof`.
     */
    public static class SearchTextTooShortError implements GeocodeError { }
    public static class InvalidCoordError implements GeocodeError { }
    /**
     * Wraps the network error details so they can be delivered through the single `onFailure`
     * path.
     */
    public static class RequestFailure implements GeocodeError {
        @NonNull public final RequestErrorInfo errorInfo;

        public RequestFailure(@NonNull RequestErrorInfo errorInfo) {
            this.errorInfo = errorInfo;
        }
    }

    /**
     * Interface for classes that would like to make requests for geocoding.
     */
    public interface GeocodeCallback {
        /**
         * Called if the geocode request is successful
         *
         * @param results containing geographic results
         */
        void onSuccess(@NonNull RwGeoResults results);

        /**
         * Called if the geocode failed for some reason
         */
        void onFailure(@NonNull GeocodeError error);    // TODO more specific errors
    }

    /**
     * Marker interface containing possible errors for geocoding
     */
    public interface GeocodeError { }

    //=============================================================================================
    public static void geocode(@NonNull String searchString, final @NonNull GeocodeCallback geocodeCallback)
    {
        // Fails fast on a null callback, since every exit path below calls it.
        ParamUtil.validateParamsNotNull(geocodeCallback);

        // Whitespace is stripped only for this check, and the original text is what gets sent. For
        // example, "ab  cd" counts as 4 and passes.
        if (searchString.replaceAll("\\s+", "").length() < MIN_SEARCH_TERM_LENGTH_NO_SPACE) {
            geocodeCallback.onFailure(new SearchTextTooShortError());
            return;
        }

        // Truncate overly long search text before parsing it.
        if (searchString.length() > MAX_SEARCH_TERM_LENGTH_PRE_PARSE) {
            // The length check above runs on the full text first. Truncation keeps the first 255
            // characters.
            searchString = searchString.substring(0, MAX_SEARCH_TERM_LENGTH_PRE_PARSE);
        }

        // Text that looks like a coordinate but does not parse is rejected here, before any
        // network request is made.
        boolean isCoord = RwGeoUtils.isCoordinate(searchString);
        if (isCoord && RwTextUtils.parseCoords(searchString) == null) {
            geocodeCallback.onFailure(new InvalidCoordError());
            return;
        }

        // Generate request data
        final SearchData.Builder builder = new SearchData.Builder()
            .languageCode(Locale.getDefault().getLanguage())
            .regionCode(Locale.getDefault().getCountry());

        // A coordinate is sent as `latLng` with its spaces removed, so "41.4, -81.3" becomes
        // "41.4,-81.3". Anything else is sent as a free-text address.
        if (isCoord) {
            // strip spaces
            builder.latLng(searchString.replace(" ", ""));
        } else {
            builder.address(searchString);
        }

        // The bounds are optional. When `getLatLngBounds` returns null, the search is sent without
        // a region limit.
        LatLngBounds searchBounds = RwGeoUtils.getLatLngBounds();
        if (searchBounds != null) {
            builder.within(searchBounds);
        }

        // Perform request
        RwApp.current.loginStatusManager.<RwGeoResults>performAuthorizedRequest(
                (token, apiHelper, callback) -> apiHelper.searchAsync(token, builder.build(), callback::onResponse),
                result -> {
                    // The result is treated as either a `Success` or a network `Error`. The else
                    // branch casts on that assumption.
                    if (result instanceof Success) {
                        RwGeoResults success = ((Success<RwGeoResults>) result).getData();
                        // limit the number of results
                        if (success.getItems().size() > MAX_RESULTS_RETURNED) {
                            // A new `RwGeoResults` keeps the original status and holds a `subList`
                            // view of the first six items. For example, 9 items are trimmed to 6.
                            success = new RwGeoResults(success.getStatus(), success.getItems().subList(0,MAX_RESULTS_RETURNED));
                        }
                        geocodeCallback.onSuccess(success);
                    } else {
                        // The caller receives the failure before the service error is reported to
                        // event tracking.
                        RequestErrorInfo errorInfo = ((com.talmeza.android.network.Error)result).getInfo();
                        geocodeCallback.onFailure(new RequestFailure(errorInfo));
                        EventUtils.Companion.reportServiceError(RwEventData.RwEventAction.SEARCH_REQUEST_FAILED, errorInfo);
                    }
                }
        );
    }

    /**
     * Blocking call that returns the long URL. It returns null when the HTTP status is not 200,
     * the body is empty, the JSON status is not "OK", or any exception is thrown.
     */
    public static String getBigUrl(String surl) {
        String ret = null;

        HttpURLConnection conn = null;
        String requestUrlString = "";
        try {
            String token = RwPrefUtils.getToken();
            // The short URL and the stored token are both placed in the query string unencoded.
            requestUrlString = String.format(RwConstants.coreUri() + "/geo/getbigurl?tinyUrl=%s&token=%s", surl, token);
            // the request url carries the token, so only the short url is logged
            L.d("surl " + surl);

            conn = RwNetUtils.GetConn60(requestUrlString);
            RwNetUtils.setGetHeaders(conn, token);
            RwNetUtils.toCurlRequest(conn, null);

            // Any status other than 200 leaves `ret` null, with nothing logged.
            int status = RwNetUtils.getHttpStatus(conn);
            if (status == HttpURLConnection.HTTP_OK) {
                String response = RwNetUtils.getJsonResponse(conn);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jdata = new JSONObject(response);
                    // `getString` throws if "status" or "longUrl" is missing. The generic catch
                    // below handles that, so the method returns null.
                    if (!response.isEmpty() && jdata.getString("status").equals("OK")) {

                        ret = jdata.getString("longUrl");
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures and all other exceptions are logged separately, with different final
            // arguments, using the short URL as context.
            RwLog.log(TAG, surl, e, 1);
        } catch (Exception e) {
            RwLog.log(TAG, surl, e, 0);
        } finally {
            // The connection is released on every path, including early failures.
            if (conn != null)
                conn.disconnect();
        }

        return ret;
    }

    /**
     * Given a list of origin and dest locations perform a single network call
     * to get the distance and travel time.
     * TODO do we want this to be async? maybe do that in another method in another class.
     *
     * @param orgList list of origin locations
     * @param destList list of destination locations
     * @return matrix of travel segments
     */
    public static RwTravelMatrix getTravelMatrix(List<Location> orgList, List<Location> destList) {
        L.d("getTravelMatrix");
        String requestUrlString = "";
        RwTravelMatrix mat = new RwTravelMatrix();
        mat.setSegments(new ArrayList<RwTravelSegment>());

        HttpURLConnection conn = null;
        try {
            L.d("MODE");
            // The active route supplies both the travel mode and the avoid list, so it must be set
            // before this call.
            RwRoute rt = RwApp.model.activeRoute;
            final String DRIVING = "driving";
            final String FASTEST = "fastest";
            final String SHORTEST = "shortest";
            final String BICYCLING = "bicycling";
            final String WALKING = "walking";

            // set mode
            String mode = DRIVING;
            // "bicycling" and "walking" pass through unchanged. "fastest", "shortest" and any
            // other value fall back to "driving".
            String rtMode = rt._travelMode;
            if (rtMode.equals(BICYCLING)) {
                mode = BICYCLING;
            }
            if (rtMode.equals(WALKING)) {
                mode = WALKING;
            }
            if (rtMode.equals(FASTEST)) {
                mode = DRIVING;
            }
            if (rtMode.equals(SHORTEST)) {
                mode = DRIVING;
            }

            // url format:
            // https://maps.googleapis.com/maps/api/distancematrix/json?mode=driving&avoid=<avoidString>&
            // origins=41.43206,-81.38992|41.43206,-81.38992&destinations=-33.86748,151.20699|41.43206,-81.38992

            requestUrlString = String.format("https://maps.googleapis.com/maps/api/distancematrix/json?mode=%s&avoid=%s&origins=%s&destinations=%s",
                                             mode,
                                             URLEncoder.encode(rt.getAvoidList(), "utf-8"),
                                             URLEncoder.encode(RwGeoUtils.getLocationListString(orgList), "utf-8"),
                                             URLEncoder.encode(RwGeoUtils.getLocationListString(destList), "utf-8"));

            // The avoid list and both location lists are URL-encoded above, so their separators
            // reach the service escaped.
            conn = RwNetUtils.GetConn60(requestUrlString);
            if (RwNetUtils.getHttpStatus(conn) == HttpURLConnection.HTTP_OK) {
                String response = RwNetUtils.getJsonResponse(conn);    // allow exceptions to surface
                // A null or empty body returns the empty matrix after logging. No exception is
                // raised.
                if (response == null) {
                    RwLog.log(TAG, "Json is null", 1);
                    return mat;
                }

                if (response.isEmpty()) {
                    RwLog.log(TAG, "Json is empty", 1);
                    return mat;
                }

                JSONObject jdata = new JSONObject(response);

                // Extract travel segments.
                if (jdata.has("rows")) {
                    JSONArray rowsArray = jdata.getJSONArray("rows");

                    // iterate over origins
                    for (int i = 0; i < rowsArray.length(); i++) {
                        Location orgL = orgList.get(i);       // current origin
                        JSONObject orgJson =  rowsArray.getJSONObject(i);

                        if (orgJson.has("elements")) {
                            JSONArray distArray = orgJson.getJSONArray("elements");

                            // iterate over elements
                            for (int j = 0; j < distArray.length(); j++) {
                                Location destL = destList.get(j);       // current dest
                                // `Locale.US` guarantees a '.' decimal separator, and the values
                                // are rounded to 4 places. For example, 41.432061,-81.389922
                                // becomes "41.4321,-81.3899".
                                String depart = String.format(Locale.US, "%.4f,%.4f", orgL.getLatitude(), orgL.getLongitude());
                                String arrive = String.format(Locale.US, "%.4f,%.4f", destL.getLatitude(), destL.getLongitude());

                                // Pairs whose keys match after rounding are skipped, so no segment
                                // runs from a point to itself. Points that differ only past the
                                // fourth decimal are treated as the same point.
                                if (depart.equals(arrive)) {        // don't use self
                                    continue;
                                }

                                JSONObject distJob = distArray.getJSONObject(j);
                                String status = null;
                                if (distJob.has("status")) {
                                    status = distJob.getString("status");
                                }

                                RwTravelSegment seg = new RwTravelSegment();
                                seg.setDepartKey(depart);
                                seg.setArriveKey(arrive);
                                // The segment key joins the two keys with ':', for example
                                // "41.4321,-81.3899:-33.8675,151.2070".
                                seg.setSegmentKey(seg.getDepartKey() + ":" + seg.getArriveKey());
                                seg.setStatus(status);

                                // Elements whose status is not "OK" are still added, but they are
                                // flagged unreachable and carry no distance or time.
                                if (status.equals("OK")) {
                                    if (distJob.has("distance")) {
                                        JSONObject distanceJson = distJob.getJSONObject("distance");
                                        int val = 0;
                                        if (distanceJson.has("value"))
                                            val = distanceJson.getInt("value");
                                        seg.setDistMtrs(val);
                                    }

                                    if (distJob.has("duration")) {
                                        JSONObject timeJson = distJob.getJSONObject("duration");
                                        int val = 0;
                                        if (timeJson.has("value"))
                                            val = timeJson.getInt("value");
                                        seg.setTimeSecs(val);
                                    }
                                } else {
                                    seg.setUnreachable(true);
                                }

                                // Segments are appended in row-major order and self pairs are
                                // omitted, so the list can be shorter than origins times
                                // destinations.
                                mat.getSegments().add(seg);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A partially filled matrix is returned when parsing fails midway, because segments
            // added before the exception are kept.
            RwLog.log(TAG, requestUrlString, e, 1);
        } catch (Exception e) {
            RwLog.log(TAG, requestUrlString, e, 0);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return mat;
    }
}
