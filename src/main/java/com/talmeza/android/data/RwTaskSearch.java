/*
 * Builds search suggestions by matching a query against device contacts' postal addresses and the
 * model's saved sites, then optionally appending results from the backend search-ahead service.
 * getSuggestions trims the query and hands it to getLocalResults, which runs on the single-thread
 * sExecutorService. When local results arrive, the callback decides whether a remote request is
 * allowed. computeAt, computeWithin and computeRadius derive its location parameters from stored
 * view preferences, with fallbacks. parseWebSearchResults turns the response into results appended
 * after the local ones. Outcomes reach the caller's SearchSuggestCallback through posts to the
 * main looper.
 */
package com.talmeza.android.data;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.solviren.android.commoncore.log.L;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.network.ApiHelper;
import com.talmeza.android.network.RequestErrorInfo;
import com.talmeza.android.network.Success;
import com.talmeza.android.tracking.EventUtils;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.RwAppUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"JavaDoc", "SameParameterValue"})
public class RwTaskSearch {

    // Longer queries are cut to this many characters in getSuggestions before any search runs; a
    // 60-character query searches with only its first 48.
    private static final int MAX_QUERY_LEN = 48;
    // only non-whitespace characters are counted
    private static final int MIN_NO_WHITESPACE_LEN_FOR_REMOTE_SEARCH = 6;

    // Log tag shared by the RwLog and L calls in this class.
    final static String TAG = "RwTaskSearch";

    // getSiteResults replaces this non-breaking space with spc in site text, so a query typed with
    // ordinary spaces can still match.
    final static String nbs = "\u00a0";
    final static String spc = " ";

    // Picks the search centre from the stored view centre. If either stored coordinate is exactly
    // 0, it falls back to the active route's view centre, then the route's own lat/lng. With no
    // active route it falls back to the device location. A real coordinate on the equator or prime
    // meridian therefore counts as missing. Device location is tried only when there is no route
    // at all.
    @NonNull
    private static String computeAt() {
        final RwRoute dataRoute = RwApp.model.activeRoute;

        float atLat = RwPrefUtils.getViewCenterLat();
        float atLon = RwPrefUtils.getViewCenterLng();

        // Missing an atLat or a atLon. Default to routes.
        if (atLat == 0 || atLon == 0) {
            // Get data from the active route
            if (dataRoute != null) {
                // Both route view coordinates must be non-zero to be used; otherwise the route's
                // lat/lng pair is tried under the same rule.
                if (dataRoute._viewLat != 0 && dataRoute._viewLng != 0) {
                    atLat = (float) dataRoute._viewLat;
                    atLon = (float) dataRoute._viewLng;
                } else if (dataRoute.lat != 0 && dataRoute.lng != 0) {
                    atLat = (float) dataRoute.lat;
                    atLon = (float) dataRoute.lng;
                }
            } else {
                // Reached only with no active route. A route whose coordinates are all zero leaves
                // the stored values, at least one of them 0, in place.
                Location location = RwLocationService.getMyLocation();
                if (location != null) {
                    atLat = (float) location.getLatitude();
                    atLon = (float) location.getLongitude();
                }
            }
        }

        final String at = RwTextUtils.formatCoordsWeb(atLat, atLon);
        // A null from the formatter becomes "" to honour @NonNull. getSuggestions treats a blank
        // result as a missing location.
        if (at == null) {
            return "";
        } else {
            return at;
        }
    }

    // Returns the stored view radius as a decimal string, with 0 (unset) mapped to "10000"; a
    // stored 2500 gives "2500". The result is never empty, so getSuggestions does not check it.
    @NonNull
    private static String computeRadius() {
        int radius = RwPrefUtils.getViewRadius();
        if (radius == 0) {
            // default radius when none is set
            return "10000";
        } else {
            return String.valueOf(radius);
        }

    }

    // Builds "west,south,east,north" with four decimals. Locale.US keeps the dot as the decimal
    // separator on any device locale; west -0.1, south 51.5, east 0, north 51.6 gives
    // "-0.1000,51.5000,0.0000,51.6000". It returns "" when nothing is stored or when the box has
    // zero width or height.
    @NonNull
    private static String computeWithin() {
        float south = RwPrefUtils.getViewSouth();
        float north = RwPrefUtils.getViewNorth();
        float east = RwPrefUtils.getViewEast();
        float west = RwPrefUtils.getViewWest();

        // All four bounds at 0 means no viewport was stored, so the method goes straight to the
        // empty result without logging.
        if (west != 0 || south != 0 || east != 0 || north != 0) {
            // format coords
            String viewPort = String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", west, south, east, north);

            // check coords for invalidity
            if (west != east && north != south) {
                return viewPort;
            } else {
                RwLog.log(TAG, "ViewPort invalid: " + viewPort, 0);
            }
        }

        return "";
    }

    // Queries postal-address rows whose display name or formatted address matches the query. For
    // each row it looks up the first phone and first email of the contact. Each row is filtered
    // again in Java and turned into a sourceType 1 result, up to 24. An exception anywhere is
    // logged, and the results gathered so far are returned.
    @NonNull
    private static List<RwGeoResult> getContactResults(String query) {
        final String lowerQuery = query.toLowerCase(Locale.US);

        Map<Integer, RwGeoResult> contactsResults = new HashMap<>();
        List<RwGeoResult> resultList = new ArrayList<>();

        try {
            final String contact_id = "contact_id";
            String[] projection = {contact_id, StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.DISPLAY_NAME, StructuredPostal.TYPE};
            String selection = String.format(Locale.US, "%1$s LIKE ? OR %2$s LIKE ?", StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS);
            // The query travels as a selection argument wrapped in % on both sides, so it matches
            // anywhere in the column. % or _ typed by the user still act as LIKE wildcards, and
            // the Java contains check below drops rows matched only that way.
            String[] selectionArgs = {"%" + query + "%", "%" + query + "%"};

            ContentResolver cr = RwApp.current.getContentResolver();
            Cursor c = cr.query(StructuredPostal.CONTENT_URI, projection, selection, selectionArgs, null);

            int contactIdCol = c.getColumnIndex(contact_id);
            int formattedaddressCol = c.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS);
            int displayNameCol = c.getColumnIndex(StructuredPostal.DISPLAY_NAME);
            int typeCol = c.getColumnIndex(StructuredPostal.TYPE);

            int count = 0;
            while (c.moveToNext()) {
                String phone = null;
                String email = null;

                int contactId = c.getInt(contactIdCol);
                // A contact id of 0 skips the phone and email lookups, but the row can still yield
                // a result without them.
                if (contactId != 0) {
                    // lookup phone
                    String phoneSelection = Phone.CONTACT_ID + " = " + contactId;
                    Cursor cP = cr.query(Phone.CONTENT_URI, null, phoneSelection, null, null);
                    int phoneCol = cP.getColumnIndex(Phone.NUMBER);
                    if (cP.moveToNext()) {
                        phone = cP.getString(phoneCol);
                    }
                    cP.close();

                    // lookup email
                    String emailSelection = Email.CONTACT_ID + " = " + contactId;
                    Cursor cE = cr.query(Email.CONTENT_URI, null, emailSelection, null, null);
                    int emailCol = cE.getColumnIndex(Email.ADDRESS);
                    if (cE.moveToNext()) {
                        email = cE.getString(emailCol);
                    }
                    cE.close();
                }
                String name = c.getString(displayNameCol);

                // Rows with an empty display name are skipped even when their address matches.
                if (!TextUtils.isEmpty(name)) {
                    String lowerName = name.toLowerCase(Locale.US);

                    // Line breaks become ", " so the address shows on one line; a "\r\n" pair
                    // turns into ", , ".
                    String address = c.getString(formattedaddressCol).replace("\n", ", ").replace("\r", ", ");

                    if (!TextUtils.isEmpty(address)) {
                        int type = c.getInt(typeCol);
                        String lowerAddr = address.toLowerCase(Locale.US);

                        // Case-insensitive containment check with US-locale lowercasing, applied
                        // to both name and address.
                        if (lowerName.contains(lowerQuery) || lowerAddr.contains(lowerQuery)) {
                            ++count;

                            RwGeoResult g = new RwGeoResult();
                            g.sourceType = 1;

                            String label = null;
                            // Only home, work and other addresses get a localized label appended,
                            // as in "Name, <label>"; other types keep the bare name.
                            switch (type) {
                                case StructuredPostal.TYPE_HOME:
                                    label = RwApp.current.getString(R.string.txtHome);
                                    break;
                                case StructuredPostal.TYPE_WORK:
                                    label = RwApp.current.getString(R.string.txtWork);
                                    break;
                                case StructuredPostal.TYPE_OTHER:
                                    label = RwApp.current.getString(R.string.txtOther);
                                    break;
                            }

                            if (label != null) {
                                name += ", " + label;
                            }

                            g.name = name;
                            g.address = address;
                            // The contact id, as a string, identifies the result since contacts
                            // carry no coordinates here.
                            g.altPlaceId = String.valueOf(contactId);
                            if (email != null) {
                                g.email = email;
                            }
                            if (phone != null) {
                                g.phone = phone;
                            }
                            resultList.add(g);
                            contactsResults.put(contactId, g);

                            // count counts only matching rows, so scanning stops after the 24th
                            // result rather than the 24th row.
                            if (count >= 24) {
                                break;
                            }
                        }
                    }
                }
            }

            c.close();
        } catch (Exception ex) {
            RwLog.log(TAG, "Cannot process Contacts results", ex, 1);
        }

        return resultList;
    }

    // Scans RwApp.model.sites in list order and keeps a site if its name, address or note contains
    // the query, ignoring case. Matches become sourceType 2 results carrying the site's
    // coordinates, colour and contact fields, capped at 24. Non-breaking spaces are replaced in
    // place on the shared site objects, so the change persists beyond this search.
    @NonNull
    private static List<RwGeoResult> getSiteResults(String query) {
        final String lowerQuery = query.toLowerCase(Locale.US);

        List<RwGeoResult> resultList = new ArrayList<>();

        try {
            final List<RwSite> sites = RwApp.model.sites;
            if (sites != null) {
                int count = 0;

                for (RwSite site : sites) {
                    // replace non-breaking spaces
                    if (site._name != null && site._name.contains(nbs))
                        site._name = site._name.replace(nbs, spc);
                    if (site._address != null && site._address.contains(nbs))
                        site._address = site._address.replace(nbs, spc);
                    if (site._note != null && site._note.contains(nbs))
                        site._note = site._note.replace(nbs, spc);

                    // Once one field matches, the later fields are not examined.
                    boolean isFound = false;

                    if (isFound || !TextUtils.isEmpty(site._name) && site._name.toLowerCase(Locale.US).contains(lowerQuery))
                        isFound = true;

                    if (isFound || !TextUtils.isEmpty(site._address) && site._address.toLowerCase(Locale.US).contains(lowerQuery))
                        isFound = true;

                    if (isFound || !TextUtils.isEmpty(site._note) && site._note.toLowerCase(Locale.US).contains(lowerQuery))
                        isFound = true;

                    if (isFound) {
                        ++count;

                        RwGeoResult g = new RwGeoResult();
                        g.sourceType = 2;
                        g.name = site._name;
                        g.address = site._address;
                        // A site without an id yields a null altPlaceId.
                        g.altPlaceId = (site._siteId != null) ? site._siteId.toString() : null;
                        g.baseColor = site._baseColor;
                        g.phone = site._phone;
                        g.email = site._email;
                        g.lat = site._latitude;
                        g.lng = site._longitude;
                        g.nameId = site._nameId;
                        resultList.add(g);

                        // Returns immediately once the 24th match is added, leaving the remaining
                        // sites unscanned.
                        if (count >= 24) {
                            return resultList;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged, and the matches collected before it are still returned.
            L.e(TAG, "Cannot process location results", ex);
        }

        return resultList;
    }

    /**
     * Retrieves a list of search suggestions, first searching locally and then - if the remote search
     * is enabled in the app's settings, and the necessary location info is known (i.e., proper long, lat),
     * then also remotely with the backend search service.
     */
    public static void getSuggestions(@NonNull String query, @NonNull RwConstants.RwSearchTypes searchType,
                                      SearchSuggestCallback callback) {
        // Truncation happens before both the local and the remote search, so both see the same
        // text.
        if (query.length() > MAX_QUERY_LEN) {
            query = query.substring(0, MAX_QUERY_LEN);
        }
        // The lambdas need an effectively final copy because query was reassigned above.
        final String queryFinal = query;
        // Local results arrive on the single search thread. Each exit below posts its result to
        // the main looper.
        getLocalResults(query, searchType, (results) -> {
            // we do not make a remote search request if the user has turned off this setting
            boolean shouldMakeRemoteRequest = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SearchWeb", true);
            // Local results alone are delivered when web search is switched off or the query is
            // too short. "12 ab" has 4 non-whitespace characters, so it stays local.
            if (!shouldMakeRemoteRequest || !hasAdequateLengthForRemoteSearch(queryFinal)) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(results));
                return;
            }

            // we can only add weburls if we have a location to send to the server
            String at = computeAt();
            String within = computeWithin();
            // A blank centre or viewport yields MissingLocationError, and the local results are
            // not delivered in this case.
            if (TextUtils.isEmpty(at.trim()) || TextUtils.isEmpty(within.trim())) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(new MissingLocationError()));
                return;
            }

            // make server request if conditions are right
            final ApiHelper.SearchAheadData searchAheadData = new ApiHelper.SearchAheadData.Builder()
                    .query(queryFinal)
                    .at(at)
                    .within(within)
                    .radius(computeRadius())
                    .languageCode(Locale.getDefault().getLanguage())
                    .countryCode(Locale.getDefault().getCountry())
                    .build();

            // The first lambda issues the request with the token and helper supplied by the login
            // manager; the second receives the outcome as Success or an Error.
            RwApp.current.loginStatusManager.<JsonObject>performAuthorizedRequest((requestQuery, helper, callbackWrapper) -> {
                helper.searchAheadSuggestionsAsync(requestQuery, searchAheadData, callbackWrapper::onResponse);
            }, resource -> {
                if (resource instanceof Success) {
                    JsonObject data = (JsonObject) ((Success) resource).getData();
                    // A new list keeps local results first, with web results appended after them.
                    List<RwGeoResult> newResults = new ArrayList<>(results);
                    newResults.addAll(parseWebSearchResults(data));
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(newResults));
                } else {
                    // failure
                    RequestErrorInfo errorInfo = ((com.talmeza.android.network.Error) resource).getInfo();
                    EventUtils.Companion.reportServiceError(RwEventData.RwEventAction.SEARCH_AHEAD_REQUEST_FAILED, errorInfo);
                    new Handler(Looper.getMainLooper()).post(() -> callback.onError(new RequestFailure(errorInfo)));
                }
            });
        });
    }

    // Runs on sExecutorService and calls back on that worker thread, not the main thread. Contacts
    // are searched only when the preference is on and READ_CONTACTS is granted. Sites are searched
    // only when the preference is on and searchType is not Site. Contact results come first in the
    // list.
    private static void getLocalResults(String query, RwConstants.RwSearchTypes searchType, LocalResultsCallback callback) {
        sExecutorService.execute(() -> {
            final List<RwGeoResult> results = new ArrayList<>();
            if (RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SearchContacts", true) &&
                    RwAppUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                results.addAll(getContactResults(query));
            }
            if (searchType != RwConstants.RwSearchTypes.Site &&
                    RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SearchLocations", true)) {
                results.addAll(getSiteResults(query));
            }
            callback.onResults(results);
        });
    }

    // Removes every whitespace run before measuring: "ab cd e f" becomes "abcdef", length 6, which
    // passes.
    private static boolean hasAdequateLengthForRemoteSearch(@NonNull String query) {
        return query.replaceAll("\\s+","").length() >= MIN_NO_WHITESPACE_LEN_FOR_REMOTE_SEARCH;
    }

    // Converts the Gson object to org.json by reserialising it, then reads the "predictions"
    // array. Elements for which RwGeoResult.fromJson returns null are skipped, and so are elements
    // that throw JSONException, so one bad entry does not drop the rest. A missing array gives an
    // empty list.
    private static List<RwGeoResult> parseWebSearchResults(JsonObject incomingJson) {
        List<RwGeoResult> newResults = new ArrayList<>();
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(incomingJson.toString());
        } catch (JSONException e) {
            throw new RuntimeException("cannot happen: error converting json to json");
        }
        JSONArray predictions = jsonObj.optJSONArray("predictions");
        if (predictions != null) {
            for (int i = 0; i < predictions.length(); ++i) {
                try {
                    RwGeoResult g = RwGeoResult.fromJson(predictions.getJSONObject(i));
                    if (g != null) {
                        newResults.add(g);
                    }
                } catch (JSONException ex) {
                    RwLog.log(TAG, "error unmarshalling search result", ex, 2);
                }
            }
        }
        return newResults;
    }

    // A single worker runs local searches one at a time in submission order. The remote request in
    // getSuggestions is also started from this thread.
    static final ExecutorService sExecutorService = Executors.newFixedThreadPool(1);

    // Internal hand-off from getLocalResults to getSuggestions; it is invoked on the executor
    // thread.
    interface LocalResultsCallback {
        void onResults(List<RwGeoResult> results);
    }

    // getSuggestions calls exactly one of these methods per request, always via the main looper.
    public interface SearchSuggestCallback {
        void onSuccess(List<RwGeoResult> results);
        void onError(SearchError error);
    }

    // Marker type; callers tell the cases apart with instanceof.
    public interface SearchError {
    }
    public static class MissingLocationError implements SearchError {
    }
    // Wraps the network error details of a failed search-ahead request.
    public static class RequestFailure implements SearchError {
        @NonNull public final RequestErrorInfo errorInfo;
        public RequestFailure(@NonNull RequestErrorInfo errorInfo) {
            this.errorInfo = errorInfo;
        }
    }
}
