/*
 * Serves search suggestions to the platform search framework as a content provider that only
 * answers queries. query checks that the last URI segment matches the query currently held in
 * RwHome.currentQuery, then collects SearchSuggestion objects from the device's contacts, the
 * session's saved sites and a web prediction service, each switchable by a boolean preference. The
 * combined results become rows of a MatrixCursor, and each row index is also stored in the static
 * resultsById map so a chosen row id can be mapped back to its SearchSuggestion. Insert, update
 * and delete throw UnsupportedOperationException.
 */
package com.talmeza.android.data;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.security.RwAuthService;
import com.talmeza.android.settings.RouteSettings;
import com.talmeza.android.ui.RwHome;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint check is suppressed because resultsById uses boxed Integer keys in a HashMap.
 */
@SuppressLint("UseSparseArrays")
public class RwSearchProvider extends ContentProvider {

   public static final Uri CONTENT_URI = Uri.parse("content://com.talmeza.android.search_provider/search");

   /**
    * Shared by every caller and replaced at the start of each query, so it only ever describes the
    * latest cursor.
    */
   public static HashMap resultsById = new HashMap();

   /**
    * Column order matches the arrays passed to addRow: row id, icon, first text line, second text
    * line, and the reference as intent data id.
    */
   private static final String[] PROJECTION = new String[] {
           BaseColumns._ID,
           SearchManager.SUGGEST_COLUMN_ICON_1,
           SearchManager.SUGGEST_COLUMN_TEXT_1,
           SearchManager.SUGGEST_COLUMN_TEXT_2,
           SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

   private static final UriMatcher URI_MATCHER;
   static {
      URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
      // Both the bare suggestion path and the path with a trailing query segment map to code 1.
      URI_MATCHER.addURI( "com.talmeza.android.search_provider", SearchManager.SUGGEST_URI_PATH_QUERY, 1 );
      URI_MATCHER.addURI( "com.talmeza.android.search_provider", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 1 );
   }

   // Stub Implementations
   @Override
   public int delete( Uri uri, String selection, String[] selectionArgs ) {
      throw new UnsupportedOperationException();
   }

   @Override
   public String getType( Uri uri ) {
      // Only suggestion URIs have a type; anything else is rejected.
      switch ( URI_MATCHER.match( uri ) )
      {
         case 1:
            return SearchManager.SUGGEST_MIME_TYPE;

         default:
            throw new IllegalArgumentException( "Unknown URL " + uri );
      }
   }

   @Override
   public Uri insert( Uri uri, ContentValues values ) {

      throw new UnsupportedOperationException();
   }

   @Override
   public boolean onCreate() {
      // No setup is needed because all state lives in static fields and the app instance.
      return true;
   }

   @Override
   public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

      Cursor cursor = null;

      // Cleared even when the query is later rejected, so stale ids from the previous query never
      // resolve.
      resultsById = new HashMap();

      try {
         // When the framework sends no query text, the last segment is the suggestion path itself,
         // which the endsWith check below rejects.
         String query = uri.getLastPathSegment();

         boolean isValid = false;
         if (query.endsWith(SearchManager.SUGGEST_URI_PATH_QUERY) == false) {

            // Queries shorter than five characters, or not identical to RwHome.currentQuery,
            // produce no cursor at all.
            if (query.length() >= 5) {

               isValid = query.equals(RwHome.currentQuery);
            }
         }

         if (isValid) {

            // Truncation happens after validation, so a 60-character query equal to currentQuery
            // is searched using its first 48 characters.
            if (query.length() > 48) {
               query = query.substring(0, 48);
            }

            switch (URI_MATCHER.match(uri)) {
               case 1:

                  // Results are appended in a fixed order: contacts first, then saved sites, then
                  // web predictions; each preference defaults to on.
                  ArrayList searchResults = new ArrayList();

                  // Contacts
                  if (RwApp.instance.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SearchContacts", true)) {
                     ArrayList tmpResults = this.searchContacts(query);
                     if (tmpResults != null) {
                        searchResults.addAll(tmpResults);
                     }
                  }

                  // Locations
                  if (RwApp.instance.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SearchLocations", true)) {
                     ArrayList tmpResults = this.searchSites(query);
                     if (tmpResults != null) {
                        searchResults.addAll(tmpResults);
                     }
                  }

                  // Web
                  if (RwApp.instance.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SearchWeb", true)) {
                     ArrayList tmpResults = this.searchWeb(query);
                     if (tmpResults != null) {
                        searchResults.addAll(tmpResults);
                     }
                  }

                  // Cursor
                  if (searchResults.size() > 0)
                  {
                     // Built only when there is at least one result; otherwise the method returns
                     // null.
                     MatrixCursor suggestCursor = new MatrixCursor(PROJECTION, searchResults.size());

                     try {
                        // The icon column holds drawable resource ids as strings, which the search
                        // framework can resolve.
                        String addSuggestionIcon = String.valueOf(R.drawable.ic_action_add);
                        String contactSuggestionIcon = String.valueOf(R.drawable.ic_action_user_add);
                        String locationSuggestionIcon = String.valueOf(R.drawable.ic_action_star_10);
                        String errorSuggestionIcon = String.valueOf(R.drawable.ic_action_warning);

                        String suggestionIcon = null;
                        SearchSuggestion searchSuggestion;
                        int idx = 0;

                        for (Iterator iterator = searchResults.iterator(); iterator.hasNext(); ) {

                           searchSuggestion = (SearchSuggestion) iterator.next();

                           // Types 0, 1, 2 and 99 pick an icon; any other type keeps the icon of
                           // the previous row, or null on the first row.
                           switch (searchSuggestion.type) {
                              case 0:
                                 suggestionIcon = addSuggestionIcon;
                                 break;
                              case 1:
                                 suggestionIcon = contactSuggestionIcon;
                                 break;
                              case 2:
                                 suggestionIcon = locationSuggestionIcon;
                                 break;
                              case 99:
                                 suggestionIcon = errorSuggestionIcon;
                                 break;
                           }

                           // Without a name, the description moves into the first text line and
                           // the second line is left empty.
                           if (TextUtils.isEmpty(searchSuggestion.name)) {
                              suggestCursor.addRow(new String[]{String.valueOf(idx), suggestionIcon, searchSuggestion.description, null, searchSuggestion.reference});
                           } else {
                              suggestCursor.addRow(new String[]{String.valueOf(idx), suggestionIcon, searchSuggestion.name, searchSuggestion.description, searchSuggestion.reference});
                           }

                           // The row index doubles as the _ID column, starting at 0, so row id 3
                           // maps to the fourth suggestion.
                           resultsById.put(Integer.valueOf(idx), searchSuggestion);

                           idx += 1;
                        }

                        cursor = suggestCursor;
                     }
                     catch (Exception ex) {
                        // An exception part way through still returns the rows added so far.
                        cursor = suggestCursor;
                     }
                  }
                  break;

               default:
                  // This exception is caught by the outer catch, so the caller receives null
                  // rather than an error.
                  throw new IllegalArgumentException( "Unknown Uri: " + uri );
            }
         }
      }
      catch (Exception ex) {
      }

      return cursor;
   }

   @Override
   public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
      throw new UnsupportedOperationException();
   }

   //region private method to handle web search

   /**
    * Ask the prediction service for suggestions near the user's current
    * location.  Suggestions are biased toward any route that's being planned.
    * @param searchText the user's query string
    * @return list of suggestions
    */
   private ArrayList searchWeb(String searchText) {

      String url = "";
      ArrayList webResults = new ArrayList();
      String body = null;
      int statusCode = 0;

      // The client is created per call and closed in the finally block on every path.
      AndroidHttpClient httpClient = AndroidHttpClient.newInstance("PlannerApp");

      try {
         boolean processed = false;
         int attemptCount = 0;

         // Positional placeholders are, in order: encoded input text, coordinates, radius,
         // language code and token.
         String urlFormat = RwProvider.baseUrl + "/predictor?input=%1$s&location=%2$s&radius=%3$s&lang=%4$s&token=%5$s";

         String coords = "";
         // Used unless a destination is set, in which case the route's search radius replaces it.
         int radius = 10000;

         // Add user text
         String query = URLEncoder.encode(searchText, "utf-8");

         // With no last location and no route coordinates, the location parameter is sent as an
         // empty string.
         Location location = RwApp.instance.getLastLocation();
         if (location != null) {
            String locationText = CoordinateFormat.formatParam(location.getLatitude(), location.getLongitude());
            if (locationText != null)
               coords = locationText;
         }

         // Adjust 'pull' of results if user is planning a route
         RwRoute route = RwApp.session.currentRoute;
         if (route != null) {

            // A coordinate of exactly 0.0 counts as unset, and both values must be non-zero; the
            // destination wins over the origin, and only the destination changes the radius.
            if (route.destinationLat != 0.0 && route.destinationLng != 0.0) {

               radius = RouteSettings.getSearchRadius();

               // Main focus is destination
               String locationText = CoordinateFormat.formatParam(route.destinationLat, route.destinationLng);
               if (locationText != null)
                  coords = locationText;
            }
            else if (route.originLat != 0.0 && route.originLng != 0.0) {

               String locationText = CoordinateFormat.formatParam(route.originLat, route.originLng);
               if (locationText != null)
                  coords = locationText;
            }
         }

         String prms1 = String.valueOf(radius);

         Locale locale = Locale.getDefault();
         String mapLocale = locale.getLanguage();

         String token = RwAuthService.getToken(RwApp.instance.account);

         // Only the query text is URL-encoded here; the coordinates and token are inserted as
         // returned.
         url = String.format(Locale.getDefault(), urlFormat, query, coords, prms1, mapLocale, token);

         HttpGet httpGet = new HttpGet(url);

         // With the limit at one attempt the body runs once, so after a 417 the rebuilt request
         // with the new token is not sent within this call.
         while (processed == false && attemptCount < 1) {

            attemptCount++;

            try
            {
               HttpResponse response = httpClient.execute(httpGet);

               statusCode = response.getStatusLine().getStatusCode();

               // Only 200 reads a body; 401 and 402 end the attempt without one, and any other
               // status leaves body null.
               switch (statusCode) {
                  case 200:
                     // Good result
                     body = EntityUtils.toString(response.getEntity(), "UTF-8");
                     processed = true;
                     break;
                  case 401:
                     processed = true;
                     break;
                  case 402:
                     processed = true;
                     break;
                  case 417:
                     // Token rejected; fetch a new one
                     token = RwAuthService.refreshToken(RwApp.instance.account);
                     if (token != null) {
                        url = String.format(Locale.getDefault(), urlFormat, query, coords, prms1, mapLocale, token);
                        httpGet = new HttpGet(url);
                     }
                     else {
                        ErrorLogger.log("RwSearchProvider", "FAILED TO GET NEW TOKEN", 0);
                     }
                     break;
               }
            }
            catch (IOException ex) {

               ErrorLogger.log("RwSearchProvider", ex.toString(), 1);

               // Any failure during the request ends the loop with body still null.
               break;
            }
            catch (Exception ex0) {

               ErrorLogger.log("RwSearchProvider", ex0.toString(), 0);

               break;
            }
         }
      }
      catch (IOException ex) {

         ErrorLogger.log("RwSearchProvider", ex.toString(), 1);
      }
      catch (Exception ex) {

         ErrorLogger.log("RwSearchProvider", ex.toString(), 0);
      }
      finally {

         if (httpClient != null)
            httpClient.close();
      }

      // If we have an convenient response to process, attempt to push
      // the result into JSON object structure for parsing.
      if (statusCode != 402)
      {
         try
         {
            if (!TextUtils.isEmpty(body))
            {
               JSONObject json = new JSONObject(body);
               // Expects a top-level predictions array; without it a JSONException is logged and
               // the empty list is returned.
               JSONArray jsonPredictions = json.getJSONArray("predictions");

               // If element 3 fails to parse, the list returned holds the first three suggestions.
               webResults = new ArrayList(jsonPredictions.length());

               for (int i = 0; i < jsonPredictions.length(); i++) {

                  JSONObject jsonSuggestion = jsonPredictions.getJSONObject(i);

                  SearchSuggestion searchSuggestion = new SearchSuggestion(this);

                  // A missing type defaults to 0, which query shows with the add icon.
                  searchSuggestion.type = jsonSuggestion.has("type") ? jsonSuggestion.getInt("type") : 0;

                  searchSuggestion.name = jsonSuggestion.has("name") ? jsonSuggestion.getString("name") : null;

                  searchSuggestion.description = jsonSuggestion.has("description") ? jsonSuggestion.getString("description") : null;

                  searchSuggestion.reference = jsonSuggestion.has("reference") ? jsonSuggestion.getString("reference") : null;

                  webResults.add(searchSuggestion);
               }
            }
         }
         catch (JSONException jsonEx) {

            Log.e("RwSearchProvider", "Cannot process JSON results", jsonEx);
         }
      }

      return webResults;
   }

   //endregion private method to handle web search

   //region private method to handle contacts

   /**
    * Search user's contacts for anything that matches the user's search text.
    * @param searchText the user's search text
    * @return list of contact matches
    */
   private ArrayList searchContacts(String searchText) {

      // Matching is case-insensitive by lower-casing both sides with a fixed locale, so results do
      // not depend on the device language.
      final String searchTextLC = searchText.toLowerCase(Locale.US);

      HashMap contactById = new HashMap();
      ArrayList contacts = new ArrayList();

      try
      {
         String[] projection = new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredPostal.DATA, ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME };

         // The provider pre-filters postal-address rows with LIKE on display name or address, and
         // the text is passed as bound selection arguments.
         String selString = String.format(Locale.US, "%1$s LIKE ? OR %2$s LIKE ?", ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME, ContactsContract.CommonDataKinds.StructuredPostal.DATA);
         String[] selArgs = new String[] { "%" + searchText + "%", "%" + searchText + "%" };

         ContentResolver resolver = RwApp.instance.getContentResolver();
         Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, projection, selString, selArgs, null);

         int colIdx_contactId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID);
         int colIdx_data = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA);
         int colIdx_name = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME);

         int searchCount = 0;

         int contactId;
         String dataItem = null;
         String displayName = null;
         SearchSuggestion searchSuggestion;

         // Each row is checked again in lower case, and rows without a name or address are
         // skipped.
         while (cursor.moveToNext()) {
            contactId = cursor.getInt(colIdx_contactId);

            displayName = cursor.getString(colIdx_name);
            if (TextUtils.isEmpty(displayName))
               continue;

            String displayNameLC = displayName.toLowerCase(Locale.US);

            dataItem = cursor.getString(colIdx_data);
            if (TextUtils.isEmpty(dataItem))
               continue;

            String dataItemLC = dataItem.toLowerCase(Locale.US);

            boolean getCurrent = false;
            // A name match is enough; otherwise the address must contain the text.
            if (displayNameLC.contains(searchTextLC)) {
               getCurrent = true;
            }

            if (getCurrent || dataItemLC.contains(searchTextLC)) {

               searchCount += 1;

               searchSuggestion = new SearchSuggestion(this);
               searchSuggestion.type = 1;
               searchSuggestion.name = displayName;
               searchSuggestion.description = dataItem;
               // The contact id is the reference placed in the cursor's intent data column.
               searchSuggestion.reference = String.valueOf(contactId);

               contacts.add(searchSuggestion);
               // A contact with two matching addresses yields two suggestions, while this map
               // keeps only the later one.
               contactById.put(contactId, searchSuggestion);

               // Stops after 24 matches to keep the suggestion list short.
               if (searchCount >= 24) {
                  break;
               }
            }
         }

         cursor.close();
      }
      catch (Exception ex) {
         Log.e("RwSearchProvider", "Cannot process Contacts results", ex);
      }

      return contacts;
   }

   //endregion private method to handle contacts

   //region private method to handle sites

   /**
    * Search the application's saved sites for anything that matches the
    * user's search text.
    * @param searchText the user's search text
    * @return list of anything that matches current search
    */
   private ArrayList searchSites(String searchText) {

      final String searchTextLC = searchText.toLowerCase(Locale.US);

      ArrayList sites = new ArrayList();

      try
      {
         // With no saved sites in the session the empty list is returned.
         if (RwApp.session.sites != null) {

            int searchCount = 0;
            String siteName = null;
            String siteAddr = null;

            for (Object item : RwApp.session.sites)
            {
               RwSite site = (RwSite) item;

               boolean getCurrent = false;

               UUID siteGuid = site.guid;
               String siteName0 = site.name;

               // Sites without a name are skipped entirely, whatever their address.
               if (!TextUtils.isEmpty(siteName0))
               {
                  String siteNameLC = siteName0.toLowerCase(Locale.US);
                  if (siteNameLC.contains(searchTextLC))
                  {
                     getCurrent = true;
                  }

                  siteAddr = site.address;
                  // siteName holds the description, defaulted to an empty string so the contains
                  // check below cannot fail on null.
                  siteName = site.description;
                  siteName = siteName == null ? "" : siteName;

                  // A site needs an address and must match the text on its name, address or
                  // description.
                  if (!(TextUtils.isEmpty(siteAddr)) && (getCurrent || siteAddr.toLowerCase(Locale.US).contains(searchTextLC) || siteName.toLowerCase(Locale.US).contains(searchTextLC)))
                  {
                     searchCount += 1;

                     SearchSuggestion searchSuggestion = new SearchSuggestion(this);
                     searchSuggestion.type = 2;
                     searchSuggestion.name = siteName0;
                     searchSuggestion.description = siteAddr;
                     // The site's UUID becomes the reference; a site without one yields a null
                     // reference.
                     searchSuggestion.reference = siteGuid == null ? null : siteGuid.toString();

                     sites.add(searchSuggestion);

                     // The same cap of 24 as contacts applies.
                     if (searchCount >= 24) {
                        break;
                     }
                  }
               }
            }
         }
      }
      catch (Exception ex) {
         Log.e("RwSearchProvider", "Cannot process location results", ex);
      }

      return sites;
   }

   //endregion private method to handle sites
}
