package com.talmeza.android.utils;

import android.content.SharedPreferences;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviren.android.commoncore.marshalling.UnmarshallingException;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.account.StoredUserConverter;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwUser;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Static accessors over RwApp.current.prefs, so RwApp.current must exist before any call. Each
 * value lives under one literal key string that its getter and setter must spell identically. Most
 * writes go through RwApp.current.setPref. setAvoidSet alone writes through its own editor.
 */
public class RwPrefUtils {
  static final String TAG = "RwPrefUtils";

  /***
   * Clears the filter.
   */
  public static void clearFilters() {
    // no params
    // returns nothing
    RwPrefUtils.clearSiteFilters();
    // Site filters are reset before stop filters. Neither reset touches the check-in count or the
    // last check-in date.
    RwPrefUtils.clearStopFilters();
  }

  /***
   * Clears the stored account password.
   */
  public static void clearPass() {
    // no params
    // returns nothing
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctPass", null);

  }

  /***
   * Clears all prefs related to site filtering.
   */
  public static void clearSiteFilters() {
    // no params
    // returns nothing
    RwPrefUtils.setFilterSiteHideAll(false);
    // Each value written here must equal the neutral value isSiteFiltered tests for. Otherwise a
    // cleared filter would still report as active.
    RwPrefUtils.setFilterSiteText("");
    RwPrefUtils.setFilterSiteStatus(0);
    // 100 is the neutral distance checked in isSiteFiltered.
    RwPrefUtils.setFilterSiteDist(100);
    RwPrefUtils.setFilterSiteHashTags("");
    RwPrefUtils.setFilterSiteHashJoin(false);
    RwPrefUtils.setFilterCheckInType(0);
    RwPrefUtils.setFilterSiteColor(0); // zero will reset all site color filters
  }

  /***
   * Clears all prefs related to stop filtering.
   */
  public static void clearStopFilters() {
    // no params
    // returns nothing
    RwPrefUtils.setFilterStopHideAll(false);
    // These values must match the neutral values isStopFiltered tests for.
    RwPrefUtils.setFilterStopText("");
    RwPrefUtils.setFilterStopStatus(0);
    // 100 is the neutral distance checked in isStopFiltered.
    RwPrefUtils.setFilterStopDist(100);
    RwPrefUtils.setFilterStopHashTags("");
    RwPrefUtils.setFilterStopHashJoin(false);
    RwPrefUtils.setFilterStopColor(0); // zero will reset all stop color filters
  }

  /**
   * An empty string, not removal, marks "no stored user". getStoredUserFromJson checks for exactly
   * that.
   */
  public static void clearStoredUserJson() {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_CurrentUserJson", "");
  }

  /***
   * Gets the stored account ID.
   */
  public static UUID getAcctId() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctAcctId", null);
    // The all-zero UUID string is the "no value" marker that setAcctId writes for null, so it
    // reads back as null rather than as an ID.
    if (val != null && !val.equals("00000000-0000-0000-0000-000000000000"))
      return RwTextUtils.asUUID(val);
    return null;

  }

  public static int getAppReviewBuild() {
    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_ReviewBuild", 0);
    return val;
  }

  public static int getAppReviewOptCount() {
    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_OptCounter", 0);
    return val;
  }

  /***
   * Get the app service time, i.e., the extra minutes added to stop time for orders without explicitly set service length.
   */
  public static int getAppSvcTime() {
    // -1 is the "not yet migrated" marker, so a stored -1 would trigger the fallback again on
    // every call.
    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.ROUTING_AppSvcTime", -1);

    if (val == -1) {
      // fall back to the older string pref and store it under the new key
      String strVal = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.ROUTING_ServiceTime", "1");
      // An absent old key yields "1", so a first run migrates to 1 minute. Non-numeric old text
      // becomes 0 minutes.
      if (RwTextUtils.isNumeric(strVal))
        val = Integer.parseInt(strVal);
      else
        val = 0;

      // The migrated value is written under the new key, so later calls return it without reading
      // the old string pref.
      setAppSvcTime(val);
    }

    return val;
  }

  public static int getAvoidFlag() {
    // A null or empty set means no avoid options, which is flag 0.
    Set<String> avoidSet = RwPrefUtils.getAvoidSet();
    if (avoidSet != null && avoidSet.size() > 0)
      return RwRoute.convertAvoidStringSetToInt(avoidSet);
    else
      return 0;
  }

  /***
   * Get the avoid list as a string separated by pipes. For example: "tolls|ferries|highways"
   */
  public static String getAvoidList() {
    // A missing key gives "". Item order follows the stored set's iteration order, which is not
    // guaranteed, so "tolls|ferries" may also come back as "ferries|tolls".
    Set<String> avoidSet = RwApp.current.prefs.getStringSet("com.talmeza.android.data.RwConstants.ROUTING_TravelAvoids", null);
    String retVal = "";

    if (avoidSet != null) {
      StringBuilder builder = new StringBuilder();
      boolean addPipes = false;

      for (String avoidItem : avoidSet) {
        // The pipe goes before every item except the first, so there is never a leading or
        // trailing pipe.
        if (addPipes)
          builder.append("|");
        builder.append(avoidItem);
        addPipes = true;
      }

      retVal = builder.toString();
    }

    return retVal;
  }

  public static String getAvoidListPretty() {
    Set<String> avoidSet = RwApp.current.prefs.getStringSet("com.talmeza.android.data.RwConstants.ROUTING_TravelAvoids", null);
    String val = "";
    String thisValPretty;

    if (avoidSet != null) {
      StringBuilder builder = new StringBuilder();
      boolean addCommas = false;

      for (String thisTag : avoidSet) {
        switch (thisTag) {
          case "tolls":
            thisValPretty = RwApp.current.getString(R.string.array_avoidTolls);
            break;
          case "ferries":
            thisValPretty = RwApp.current.getString(R.string.array_avoidFerries);
            break;
          case "highways":
            thisValPretty = RwApp.current.getString(R.string.array_avoidHighways);
            break;
          // An unrecognized tag contributes empty text, but the separator logic below still counts
          // it as an item.
          default:
            thisValPretty = "";
            break;
        }

        // The comma is placed before every item but the first. For example, tolls and highways
        // give "<tolls label>, <highways label>".
        if (addCommas)
          builder.append(", ");

        builder.append(thisValPretty);
        addCommas = true;
      }

      val = builder.toString();
    }

    return val;
  }

  public static Set<String> getAvoidSet() {
    return RwApp.current.prefs.getStringSet("com.talmeza.android.data.RwConstants.ROUTING_TravelAvoids", null);
  }

  /***
   * Get the site closing time from stored prefs.
   */
  public static int getCloseTime() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_CloseTimeMins", 17 * 60);
    // The default is 17 * 60 = 1020 minutes.
    return val;
  }

  public static String getColorPrefSite() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_PrefColorSite", "#7AB93B");
    return val;
  }

  public static String getColorPrefStop() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_PrefColorStop", "#E91E63");
    return val;
  }

  /***
   * Get the stored config version.
   */
  public static int getConfigVersion() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_AcctConfig", 0);
    return val;
  }

  /***
   * Get whether or not user is prompted to confirm optimize operation.
   */
  public static boolean getConfirmOptimize() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_PromptOptimize", true);
    return val;
  }

  /**
   * Always true; no pref is read.
   */
  public static boolean getConfirmStopDelete() {
    return true;
  }

  /***
   * Gets the stored account database counter.
   *
   * @return Counter used to build the RW database name.
   */
  public static int getDbmsCounter() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_AcctDbmsCounter", 0);

    return val;

  }

  /***
   * Gets the stored account database name.
   *
   * @return Name of RW database stored on device.
   */
  public static String getDbmsName() {
    // "talmeza.db" is used only until incrementDbmsName first stores a numbered name.
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctDbmsName", "talmeza.db");
    return val;

  }

  /***
   * Is the default starting point going to be based on current location.
   *
   * @return true if dynamic, or false.
   */
  public static boolean getDefaultIsDynPlace() {
    // no params

    boolean val = !RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.ROUTING_DefaultStartPointOn", false);

    // The stored key has the opposite sense: ROUTING_DefaultStartPointOn true means a fixed start
    // point, so the result is its negation. An unset key therefore reads as dynamic.
    return val;
  }

  /***
   * Get the prefs setting for default hard start.
   */
  public static boolean getDefaultIsHardStart() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.ROUTING_DefaultIsHardStart", false);
    return val;
  }

  /***
   * Get the prefs setting for default hard stop.
   */
  public static boolean getDefaultIsHardStop() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.ROUTING_DefaultIsHardStop", false);
    return val;
  }

  /***
   * Is the default route going to be a round trip.
   *
   * @return true if round trip, or false.
   */
  public static boolean getDefaultIsRoundTrip() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.ROUTING_DefaultRoundTrip", false);
    return val;
  }

  /***
   * Get the route default starting time in milliseconds.
   *
   * @return milliseconds, or 5400000 if one is not set.
   */
  public static long getDefaultRouteStartTime() {
    // no params

    long val = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.ROUTING_DefaultStartTime2", 3600 * 1500);
    // The default is 3600 * 1500 = 5,400,000 ms, which is 90 minutes.
    return val;
  }

  /***
   * Get the stored default starting location.
   *
   * @return location, or null if none is stored.
   */
  public static Location getDefaultStart() {

    // Only a non-empty string is parsed. An absent or empty value returns null without calling
    // parseCoords.
    String latLng = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.ROUTING_DefaultStart", "");
    Location location = null;

    if (latLng != null && !latLng.isEmpty()) {
      location = RwTextUtils.parseCoords(latLng);
    }

    return location;
  }

  public static String getDevPayload() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctDevPayload", "");
    return val;
  }

  /***
   * Whether or not to display the route notification.
   */
  public static boolean getDisplayRouteNotify() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_ShowRouteNotify", false);
    return val;
  }

  /***
   * Get whether or not the maps screen will display in simple mode.
   */
  public static boolean getDisplaySimpleStyle() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_DisplayMapsSimpleStyle", false);
    return val;
  }

  /**
   * The pref holds the enum ordinal as text, written by setDistUnit. Text that is not a number
   * throws NumberFormatException, and an ordinal outside values() throws
   * ArrayIndexOutOfBoundsException. Reordering RwDistUnits changes what stored values mean.
   */
  public static RwConstants.RwDistUnits getDistUnit() {
    String prefString = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.ROUTING_DistanceUnit", "1");
    RwConstants.RwDistUnits val = RwConstants.RwDistUnits.values()[Integer.parseInt(prefString)];
    return val;
  }

  public static String getDistUnitAbbr() {
    if (RwPrefUtils.getDistUnit() == RwConstants.RwDistUnits.Kilometers)
      return RwApp.current.getString(R.string.settingUOM_KM);
    else
      return RwApp.current.getString(R.string.settingUOM_MI);
  }

  public static String getEtaApp() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.ROUTING_EtaApp", "none");
    return val;
  }

  public static boolean getEtaIsEnabled() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.ROUTING_EtaAppEnabled", false);
    return val;
  }

  public static int getFilterCheckInCount() {
    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.FILTER_SiteCheckInCount", 0);
    return val;
  }

  /***
   * Get the site check in filter type.
   */
  public static int getFilterCheckInType() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.FILTER_SiteCheckInType", 0);
    return val;
  }

  /***
   * Get the site filter maximum check in, or now if none is stored.
   */
  public static DateTime getFilterLastCheckIn() {
    // no params

    long datePref = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.FILTER_SiteCheckIn", 0);

    // 0 means no stored date, so this falls back to the current time. Storing the epoch itself
    // reads back as now.
    if (datePref == 0) {
      datePref = new DateTime().getMillis();
    }

    DateTime val = new DateTime(datePref);
    return val;
  }

  public static int getFilterSiteColor() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.FILTER_SiteColor", 0);
    return val;
  }

  public static int getFilterSiteDist() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.FILTER_SiteDist", 100);
    return val;
  }

  public static boolean getFilterSiteHashJoin() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.FILTER_SiteHashJoin", false);
    return val;
  }

  public static String getFilterSiteHashTags() {
    // no params

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.FILTER_SiteHashTags", "");
    return val;
  }

  public static boolean getFilterSiteHideAll() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.FILTER_SiteHideAll", false);
    return val;
  }

  public static int getFilterSiteStatus() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.FILTER_SiteStatus", 0);
    return val;
  }

  public static String getFilterSiteText() {
    // no params

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.FILTER_SiteText", "");
    return val;
  }

  public static int getFilterStopColor() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.FILTER_StopColor", 0);
    return val;
  }

  public static int getFilterStopDist() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.FILTER_StopDist", 100);
    return val;
  }

  public static boolean getFilterStopHashJoin() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.FILTER_StopHashJoin", false);
    return val;
  }

  public static String getFilterStopHashTags() {
    // no params

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.FILTER_StopHashTags", "");
    return val;
  }

  public static boolean getFilterStopHideAll() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.FILTER_StopHideAll", false);
    return val;
  }

  public static int getFilterStopStatus() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.FILTER_StopStatus", 0);
    return val;
  }

  public static String getFilterStopText() {
    // no params

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.FILTER_StopText", "");
    return val;
  }

  /***
   * Get whether we have received a fix since the last launch or not.
   */
  public static boolean getGotGpsFix() {
    // no params
    // returns bool

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_GotGpsFix", false);
    return val;

  }

  /***
   * Get the stored GPS timeout date/time.
   */
  public static DateTime getGpsTimeout() {
    // no params

    long datePref = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_AcctGpsTimeout", 0);
    // An unset timeout reads as the Unix epoch, so it is already in the past.
    DateTime val = new DateTime(datePref);
    return val;
  }

  /***
   * Get whether or not to hide the route edit options on the route screen.
   */
  public static boolean getHideRouteEditOptions() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_HideRouteEditOptions", true);
    return val;
  }

  /***
   * Get whether or not to hide the route options on the route screen.
   */
  public static boolean getHideRouteOptions() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_HideRouteOptions", true);
    return val;
  }

  /***
   * Gets whether the current route has hit the nav target, i.e. first of last stop.
   */
  public static boolean getHitNavTarget() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_HitNavTarget", false);
    return val;
  }

  /***
   * Get the stored installation ID.
   */
  public static String getInstallId() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctInstallId", "");
    return val;
  }

  /***
   * Gets whether the stop list is being filtered.
   */
  public static boolean getIsFilterOn() {
    return isFiltered();
  }

  /***
   * Gets whether or not this is the first time app has been lauched.
   */
  public static boolean getIsFirstLaunch() {
    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_IsFirstLaunch", true);
    return val;
  }

  /***
   * Get whether account is a trial subscriber or full subscriber.
   */
  public static boolean getIsPro() {
    // no params
    // returns the cached value, or true if the last pro check was less than three days ago

    boolean isPro = false;

    try{
      // A cached true is trusted as is. A cached false still counts as pro for three days after
      // the last stamped check. If anything throws, the method logs and returns false.
      isPro = RwPrefUtils.getIsProCached();

      if (isPro == false) {
        DateTime proCachedDate = RwPrefUtils.getIsProCachedDate();
        DateTime nowDate = DateTime.now();
        // The grace window is three days from the stamped check. For example, a check stamped at
        // noon on day 10 keeps this true until noon on day 13. setIsPro(false) stamps 0, the Unix
        // epoch, so the window is long past and false stands.
        DateTime endDate = proCachedDate.plusDays(3);
        isPro = endDate.isAfter(nowDate);
      }
    }
    catch (Exception ex) {
      // The log line carries the account name so a failed check can be matched to a user.
      RwLog.log(RwPrefUtils.TAG, "getIsPro: " + RwPrefUtils.getUserName() + ", " + ex.toString(), 0);
    }

    return isPro;
  }

  /***
   * Get the cached pro flag.
   */
  private static boolean getIsProCached() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_IsPro", false);
    return val;
  }

  /***
   * Get the date the 'IsPro' bool was cached, if at all
   */
  private static DateTime getIsProCachedDate() {
    // 0 means never checked. It becomes the Unix epoch, whose three-day window has long since
    // closed.
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_AcctLastProCheck", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  public static boolean getIsPushTokenRegistered() {
    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_registeredPushToken", false);
    return val;
  }

  /***
   * Get whether check action is hilighted on the spot screen or not.
   */
  public static boolean getIsSpotCheckComplete() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_HilightedCheck", true);
    return val;
  }

  /***
   * Get whether nav action is hilighted on the spot screen or not.
   */
  public static boolean getIsSpotNavComplete() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_HilightedNav", true);
    return val;
  }

  /***
   * Get whether opt action is hilighted on the spot screen or not.
   */
  public static boolean getIsSpotOptComplete() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_HilightedOpt", true);
    return val;
  }

  /***
   * Get whether search action is hilighted on the spot screen or not.
   */
  public static boolean getIsSpotSearchComplete() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_HilightedSearch", true);
    return val;
  }

  /**
   * The default is true, so this reads true until setIsSubInProgress(false) has run at least once.
   */
  public static boolean getIsSubInProgress() {
    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.ACTION_SubscriptionInProgress", true);
    return val;
  }

  public static String getKeyAccount() {
    String val = RwApp.current.prefs.getString("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT", "");
    return val;
  }

  /***
   * Get which search keyboard to use: alpha, numeric, or stretched.
   */
  public static String getKeyboardMode() {
    // no params

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.SEARCH_KeyboardMode", "alpha");
    return val;
  }

  public static String getLastGoodLogin() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_LastGoodLogin", "");
    return val;
  }

  public static String getLastPhoneNumber() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.FILTER_SitePhoneNumber", "");
    return val;
  }

  /***
   * Get the date the price change message was last shown.
   */
  public static @NonNull DateTime getLastPriceChangeMessageShown() {
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_LastPriceChangeMessageShown", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  /***
   * Get the last account priority.
   */
  public static float getLastPriority() {
    // The default priority is 0.5 when none is stored.
    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_Priority", .5f);
    return val;
  }

  /***
   * Get the date the pro message was last shown.
   */
  public static DateTime getLastProMessageShow() {
    // no params

    long datePref = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_LastProMessageShow", 0);
    DateTime val = new DateTime(datePref);
    return val;
  }

  public static UUID getLastSite() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctLastSite", null);
    // The all-zero UUID string reads as null, the same as an absent key.
    if (val != null && !val.equals("00000000-0000-0000-0000-000000000000"))
      return RwTextUtils.asUUID(val);
    return null;
  }

  /***
   * Get the last stop ID.
   */
  public static UUID getLastStop() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctLastStop", null);
    if (val != null && !val.equals("00000000-0000-0000-0000-000000000000"))
      return RwTextUtils.asUUID(val);
    return null;
  }

  /***
   * Get the date of the last sync.
   */
  public static DateTime getLastSync() {
    // no params

    long timePref = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_LastSync", 0);

    // An unset key reads as the Unix epoch, so any "time since last sync" comparison treats the
    // app as never synced.
    DateTime val = new DateTime(timePref);
    return val;
  }

  /***
   * Get the stored max stops preference.
   */
  public static int getMaxStops() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_MaxStops", 120);
    return val;
  }

  /***
   * Get the stored member ID.
   */
  public static UUID getMemberId() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctMemberId", null);
    // The all-zero UUID string and an absent key both read as null.
    if (val != null && !val.equals("00000000-0000-0000-0000-000000000000"))
      return RwTextUtils.asUUID(val);
    return null;
  }

  public static boolean getMoveCameraOnCheckin() {
    return RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_MoveCameraCheckIn", false);
  }

  /***
   * Get user's name.
   */
  public static String getName() {
    // no params
    // returns string

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_Name", "");
    return val;

  }

  /**
   * "undefined" marks a value never chosen. It is replaced once with a default that is then
   * persisted.
   */
  public static String getNavApp() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.ROUTING_NavApp", "undefined");

    if (val.equals("undefined")) {
      // first use case, need to set a default
      // priority is to here, then gMaps

      val = "here";

      // "here" is kept only if RwNavUtils can open it. Otherwise the choice falls back to "gmaps"
      // without checking that one.
      if (!RwNavUtils.canOpenApp(val))
        val = "gmaps";

      // The choice is persisted, so the installed-app check runs only on first use.
      RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_NavApp", val);
    }

    return val;
  }

  /***
   * Whether or not to display the nav options.
   */
  public static boolean getNavDisplayOptions() {
    // no params
    // returns bool

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.NAV_Display", true);
    return val;

  }

  public static String getNavGMOs() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.NAV_GMapsOptions", "search");
    return val;
  }

  public static String getNavLabel() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.NAV_Label", "name");
    return val;
  }

  public static String getNavTarget() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.ROUTING_NavTarget", "coord");
    return val;
  }

  /***
   * Get the last date time the user clicked the happy option in the launch feedback prompt.
   */
  public static @NonNull DateTime getOnLaunchFeedbackEggoHappyClickedDate() {
    // An unset key yields the Unix epoch rather than null, which keeps the @NonNull promise. Every
    // date getter below follows the same rule.
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_UserClickedHappyRateEggoDate", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  /***
   * Get the last date time the user clicked the neutral option in the launch feedback prompt.
   */
  public static @NonNull DateTime getOnLaunchFeedbackEggoNeutralClickedDate() {
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_UserClickedNeutralRatePromptDate", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  /***
   * Get the last date time the user clicked the sad option in the launch feedback prompt.
   */
  public static @NonNull DateTime getOnLaunchFeedbackEggoSadClickedDate() {
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_UserClickedSadRateEggoDate", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  /***
   * Get the last date time the launch feedback prompt was shown.
   */
  public static @NonNull DateTime getOnLaunchFeedbackEggoShownDate() {
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_LastRateMessageShown", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  /***
   * Get the stored site opening time.
   */
  public static int getOpenTime() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_OpenTimeMins", 8 * 60);
    // The default is 8 * 60 = 480 minutes. Like the close time, this is minutes rather than clock
    // text.
    return val;
  }

  /***
   * Get the last route optimization mode.
   */
  public static RwConstants.RwOptModes getOptMode() {
    // no params

    String prefString = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.ROUTING_OptMeasure", "2");
    // Only non-numeric text is repaired, to "2", and that repair is persisted. A numeric value
    // must still be a valid index into RwOptModes.values().
    int prefInt;
    if (RwTextUtils.tryParseInt(prefString))
      prefInt = Integer.parseInt(prefString);
    else {
      prefInt = 2;
      RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_OptMeasure", "2");
    }

    RwConstants.RwOptModes val = RwConstants.RwOptModes.values()[prefInt];
    return val;
  }

  /***
   * Fetch the stored password.
   */
  public static String getPass() {
    // no params

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctPass", null);
    return val;

  }

  /***
   * Get whether to pop up the next stop.
   */
  public static boolean getPopNextStop() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_PopNextStop", false);
    return val;
  }

  /**
   * Returns null when unset or all-zero. wasLoggedInPreviously depends on exactly this.
   */
  public static UUID getPreservationId() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_PreservationId", null);
    if (val != null && !val.equals("00000000-0000-0000-0000-000000000000"))
      return RwTextUtils.asUUID(val);
    return null;
  }

  public static String getPushToken() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_installPushToken", "");
    return val;
  }

  public static boolean getRapidSearchMode() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_RapidMode", false);
    return val;
  }

  public static String getRefreshToken() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctRefreshToken", "");
    return val;
  }

  public static String getSearchMode() {
    return RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.SEARCH_Mode", "google");
  }

  public static boolean getSearchPrefOpenEdit() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_OpenEditMode", false);
    return val;
  }

  public static boolean getSearchPrefSetSequence() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.SEARCH_SetSequence", false);
    return val;
  }

  public static boolean getSettingOptOutBeta() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_OptOutBeta", false);
    return val;
  }

  /**
   * The default is 8 * 60 = 480 minutes, an eight-hour shift.
   */
  public static int getShiftMinutes() {
    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.ROUTING_ShiftDuration", 8 * 60);
    return val;
  }

  /***
   * Get prefs for how to sort list for the 'Stops' fragment.
   */
  public static String getSortOrderListView() {
    // no params

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_SortListView", "prox");
    return val;
  }

  /***
   * Get stay awake mode prefs.
   */
  public static boolean getStayAwakeMode() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_StayAwakeMode", false);
    return val;
  }

  /**
   * Returns null for no stored JSON, for JSON that fails to unmarshal, and for a user whose
   * _userName is empty. Callers therefore see one "no stored user" case.
   */
  @Nullable
  public static RwUser getStoredUserFromJson() {

    String json = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_CurrentUserJson", "");

    // clearStoredUserJson writes "", so a cleared record stops here without attempting to parse.
    if(json.isEmpty()) {
      return null;
    }

    RwUser user;
    try {
      user = StoredUserConverter.INSTANCE.unmarshal(json);
    } catch (UnmarshallingException ex) {
      // A parse failure is logged and swallowed. A corrupt record behaves the same as no record.
      RwLog.log(RwPrefUtils.TAG, "error parsing stored user: " + ex.getMessage(), ex, 1);
      return null;
    }
    // A record without a user name is treated as absent rather than returned half-filled.
    if (StringUtils.isEmpty(user._userName)) {
      return null;
    }
    return user;
  }

  /***
   * Get sync on resume prefs.
   */
  public static boolean getSyncOnResume() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_SyncOnResume", false);
    return val;
  }

  public static String getToken() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctToken", "");
    return val;
  }

  /***
   * Get the last travel mode, i.e., driving, walking, etc.
   */
  public static String getTravelMode() {
    // no params

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.ROUTING_TravelMode", "driving");
    return val;
  }

  /***
   * Get the date an unconditional rate prompt was requested.
   */
  public static @NonNull DateTime getUnconditionalRatePromptRequestedDate() {
    // Unset reads as the Unix epoch, which is earlier than any real request.
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_UnconditionalRatePromptRequestedDate", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  /***
   * Get the last date time the user clicked 'Ask Me Later' in the rating prompt.
   */
  public static @NonNull DateTime getUserClickedAskLaterEggoDate() {
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_UserClickedAskLaterEggoDate", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  /***
   * Get the date the user clicked 'Rate Us' in the rating prompt.
   */
  public static @NonNull DateTime getUserClickedRateUsEggoDate() {
    long longVal = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_UserClickedRateUsEggoDate", 0);
    DateTime date = new DateTime(longVal);
    return date;
  }

  /***
   * Get whether user is prompted to confirm opt operations.
   */
  public static boolean getUserConfimOpts() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_ConfirmOpts", false);
    return val;
  }

  /***
   * Fetch the stored userId.
   */
  public static UUID getUserId() {
    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_UserId", null);
    // Besides null and the all-zero UUID, empty text and the short "0000-0000" form are also
    // treated as no user ID.
    if (val != null && !val.equals("00000000-0000-0000-0000-000000000000") && !val.isEmpty() && !val.equals("0000-0000") )
      return RwTextUtils.asUUID(val);
    return null;
  }

  public static boolean getUserIsNew() {
    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_IsNewUser", false);
    return val;
  }

  /***
   * Get account name.
   */
  public static String getUserName() {
    // no params
    // returns string

    String val = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_AcctName", "");

    //auto migrate from 'real' username
    if (val.isEmpty()) {
      // The fallback name is copied into the account-name key, so the next call finds it directly.
      // If both keys are empty, the result is "".
      String name = RwApp.current.prefs.getString("com.talmeza.android.data.RwConstants.USER_Name", "");
      if (!name.isEmpty()) {
        RwPrefUtils.setUserName(name);
        val = name;
      }
    }
    return val;
  }

  /***
   * Get user's progress on the mythical road to warrior-status. It starts at zero.
   */
  public static long getUserProgress() {
    // no params
    // returns long

    long val = RwApp.current.prefs.getLong("com.talmeza.android.data.RwConstants.USER_Progress", 0);
    return val;
  }

  /***
   * Get the stored user type.
   */
  public static int getUserType() {
    // no params

    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_AcctType", 0);
    return val;

  }

  /***
   * Get the last view center latitude, stored under the south latitude key.
   */
  public static float getViewCenterLat() {
    // Shares its key with getViewSouth, so setViewSouth also changes the value returned here, and
    // the reverse.
    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_LastViewSouthLat", (float)0.0);
    return val;
  }

  /**
   * Reads the west-longitude key, so it returns whatever setViewWest or setViewCenterLng stored
   * last.
   */
  public static float getViewCenterLng() {
    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_LastViewWestLng", (float)0.0);
    return val;
  }

  /***
   * Get the last view, east longitude.
   */
  public static float getViewEast() {
    // no params
    // returns float

    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_LastViewEastLng", (float) 0.0);
    return val;

  }

  /***
   * Get the last view, north latitude.
   */
  public static float getViewNorth() {
    // no params
    // returns float

    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_LastViewNorthLat", (float) 0.0);
    return val;

  }

  public static int getViewRadius() {
    int val = RwApp.current.prefs.getInt("com.talmeza.android.data.RwConstants.USER_LastViewRadius", 10000);
    return val;
  }

  /***
   * Get the last view, south latitude.
   */
  public static float getViewSouth() {
    // no params
    // returns float

    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_LastViewSouthLat", (float) 0.0);
    // Shares this key with the view center latitude.
    return val;

  }

  /***
   * Get the MapView tilt, for 3d maps.
   */
  public static float getViewTilt() {
    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_LastViewTilt", (float)0.0);
    return val;
  }

  /***
   * Get the last view, west longitude.
   */
  public static float getViewWest() {
    // no params
    // returns float

    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_LastViewWestLng", (float) 0.0);
    return val;

  }

  /***
   * Get the MapView zoom, for 2d maps.
   */
  public static float getViewZoom() {
    float val = RwApp.current.prefs.getFloat("com.talmeza.android.data.RwConstants.USER_LastViewZoom", (float)0.0);
    return val;
  }

  /***
   * Get whether user has completed warrior skills training.
   */
  public static boolean getWarriorSkillsComplete() {
    // no params

    boolean val = RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_BasicSkillsComplete", true);
    return val;
  }

  /***
   * Assigns the next database name and returns updated name.
   *
   * @return Name of RW database stored on device.
   */
  public static String incrementDbmsName() {
    // no params

    int counter = RwPrefUtils.getDbmsCounter();

    // increment counter and store
    counter++;
    // The counter is saved before the name, so each call produces a new name even if the name
    // write is lost. For example, counter 0 becomes 1 and the name becomes "rwdb.1.db".
    RwPrefUtils.setDbmsCounter(counter);

    // build db name off of counter
    String dbmsName = "rwdb." + counter + ".db";

    // store db name
    RwPrefUtils.setDbmsName(dbmsName);

    return dbmsName;
  }

  /**
   * Text filters are checked first, and each later check runs only while nothing has matched yet.
   */
  public static boolean isFiltered() {
    // no params
    // returns bool

    boolean isFiltered = RwPrefUtils.isTextFiltered();

    if (!isFiltered)
      isFiltered = RwPrefUtils.isSiteFiltered();

    if (!isFiltered)
      isFiltered = RwPrefUtils.isStopFiltered();

    return isFiltered;

  }

  /***
   * Does the site list have a filter.
   */
  public static boolean isSiteFiltered() {
    // no params
    // returns bool

    boolean siteHideAll = RwPrefUtils.getFilterSiteHideAll();
    boolean hasStatusFilter = RwPrefUtils.getFilterSiteStatus() != 0;
    // 100 is the "no distance filter" value, the same default the getter uses and clearSiteFilters
    // writes. Changing one requires changing the others.
    boolean hasDistFilter = RwPrefUtils.getFilterSiteDist() != 100;
    String hashTagsFilter = RwPrefUtils.getFilterSiteHashTags();
    String siteText = RwPrefUtils.getFilterSiteText();
    boolean hasCheckFilter = RwPrefUtils.getFilterCheckInType() != 0;
    boolean hasColorFilter = RwPrefUtils.getFilterSiteColor() != 0;

    // Any single active criterion makes the site list count as filtered. Null and empty strings
    // both count as inactive.
    return siteHideAll || hasStatusFilter || hasDistFilter || hasCheckFilter
            || (hashTagsFilter != null && !hashTagsFilter.isEmpty())
            || (siteText != null && !siteText.isEmpty())
            || hasColorFilter;

  }

  /***
   * Does the stop list have a filter.
   */
  public static boolean isStopFiltered() {
    // no params
    // returns bool

    boolean stopHideAll = RwPrefUtils.getFilterStopHideAll();
    boolean hasStatusFilter = RwPrefUtils.getFilterStopStatus() != 0;
    // 100 is the neutral distance, matching the getter default and clearStopFilters.
    boolean hasDistFilter = RwPrefUtils.getFilterStopDist() != 100;
    String hashTagsFilter = RwPrefUtils.getFilterStopHashTags();
    String siteText = RwPrefUtils.getFilterStopText();
    boolean hasColorFilter = RwPrefUtils.getFilterStopColor() != 0;

    return stopHideAll || hasStatusFilter || hasDistFilter || (hashTagsFilter != null && !hashTagsFilter.isEmpty())
            || (siteText != null && !siteText.isEmpty())
            || hasColorFilter;
  }

  /***
   * Have the user's site and stop names been filtered.
   */
  public static boolean isTextFiltered() {
    // no params
    // returns bool

    String filter = RwPrefUtils.getFilterSiteText();
    // Null and empty text both mean no filter. Site text is checked before stop text.
    if (filter != null && !filter.isEmpty()) {
      return true;
    }

    filter = RwPrefUtils.getFilterStopText();
    if (filter != null && !filter.isEmpty())
      return true;

    return false;
  }

  /***
   * Project future timestamp when GPS will expire: twice the interval, in seconds, from now.
   * @param intervalMs
   */
  public static void projectGpsTimeout(int intervalMs) {
    // A non-positive interval leaves the stored timeout unchanged.
    if (intervalMs > 0) {
      DateTime now = new DateTime();
      DateTime projector = now.plusSeconds((int)((float)intervalMs * 2.0));
      setGpsTimeout(projector);
    }
  }

  /***
   * Store the account ID, or an empty UUID if null.
   *
   * @param acctId
   */
  public static void setAcctId(UUID acctId) {
    // returns nothing

    if (acctId == null)
      RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctAcctId", "00000000-0000-0000-0000-000000000000");
    else
      RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctAcctId", acctId.toString());

  }

  public static void setAppReviewBuild(int build) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_ReviewBuild", build);
  }

  public static void setAppReviewOptCount(int count) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_OptCounter", count);
  }

  /***
   * Set the app service time, i.e., the extra minutes added to stop time for orders without explicitly set service length.
   * @param minutes
   */
  public static void setAppSvcTime(int minutes) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_AppSvcTime", minutes);
  }

  /***
   * Store the avoid options as a string set; an empty or null set clears them.
   * @param avoidSet
   */
  public static void setAvoidSet(EnumSet<RwRoute.AvoidTypes> avoidSet) {
    // null is written for a null or empty set. Passing null to putStringSet removes the key, so
    // getAvoidSet then returns null.
    Set<String> avoidStringSet = null;

    if (avoidSet != null && avoidSet.size() > 0) {
      // A new set is built rather than reusing anything from the prefs. Only the three known avoid
      // types are translated.
      avoidStringSet = new HashSet<>();

      for (RwRoute.AvoidTypes thisFlag : avoidSet) {
        switch (thisFlag) {
          case tolls:
            avoidStringSet.add("tolls");
            break;
          case ferries:
            avoidStringSet.add("ferries");
            break;
          case highways:
            avoidStringSet.add("highways");
            break;
        }
      }
    }

    // This bypasses setPref because a string set needs putStringSet. apply() saves asynchronously
    // and returns at once.
    SharedPreferences.Editor prefEditor = RwApp.current.prefs.edit();
    prefEditor.putStringSet("com.talmeza.android.data.RwConstants.ROUTING_TravelAvoids", avoidStringSet);
    prefEditor.apply();
  }

  /***
   * Set the shop closing time from stored prefs.
   * @param minutes
   */
  public static void setCloseTime(int minutes) {
    // params: minute value representing local closing time: for example. 1020 would mean 5pm.
    // returns nothing
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_CloseTimeMins", minutes);
  }

  public static void setColorPrefSite(String color) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_PrefColorSite", color);
  }

  public static void setColorPrefStop(String color) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_PrefColorStop", color);
  }

  /***
   * Set and store latest config version.
   * @param configVersion
   */
  public static void setConfigVersion(int configVersion) {
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctConfig", configVersion);

  }

  /***
   * Determine whether or not to prompt the user for confirmation each time they choose to optimize.
   * @param doPrompt
   */
  public static void setConfirmOptimize(boolean doPrompt) {
    // params: doPrompt, true if user wants to be prompted for optimize
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_PromptOptimize", doPrompt);
  }

  /***
   * Set the stored account database counter.
   *
   * @param dbmsCounter
   */
  public static void setDbmsCounter(int dbmsCounter) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctDbmsCounter", dbmsCounter);

  }

  /***
   * Set the stored account database name.
   *
   * @param dbmsName
   */
  public static void setDbmsName(String dbmsName) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctDbmsName", dbmsName);

  }

  /***
   * Set whether the default starting point is based on current location.
   *
   * @param isDynPlace True if based on current location and not a hard one.
   */
  public static void setDefaultIsDynPlace(boolean isDynPlace) {
    // Written inverted to match getDefaultIsDynPlace and setDefaultStart, which store the "hard
    // point" sense under the same key.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_DefaultStartPointOn", !isDynPlace);
  }

  /***
   * Set the prefs setting for default hard start.
   * @param isHardStart
   */
  public static void setDefaultIsHardStart(boolean isHardStart) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_DefaultIsHardStart", isHardStart);
  }

  /***
   * Set the prefs setting for default hard stop.
   * @param isHardStop
   */
  public static void setDefaultIsHardStop(boolean isHardStop) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_DefaultIsHardStop", isHardStop);
  }

  /***
   * Set whether the default route will be a round trip.
   *
   * @param isRoundTrip True if round trip, or false.
   */
  public static void setDefaultIsRoundTrip(boolean isRoundTrip) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_DefaultRoundTrip", isRoundTrip);
  }

  /***
   * Set the route default starting time.
   *
   * @param millis milliseconds.
   */
  public static void setDefaultRouteStartTime(long millis) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_DefaultStartTime2", millis);
  }

  /***
   * Set the default starting coordinates and if prefs are to be based on current location.
   *
   * @param isHardPref
   * @param lat
   * @param lng
   */
  public static void setDefaultStart(boolean isHardPref, double lat, double lng) {
    // This updates the in-memory active route as well as the prefs, so the current route and
    // future defaults agree.
    String latLng;
    RwRoute activeRoute = RwApp.model.activeRoute;

    if (activeRoute != null) {
      activeRoute._isDynPoint = !isHardPref;
    }

    if (isHardPref) {
      latLng = RwTextUtils.formatCoords(lat, lng);
    } else {
      // A dynamic start stores empty coordinates, which getDefaultStart turns into null.
      latLng = "";
    }

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_DefaultStart", latLng);
    // Shares its key with setDefaultIsDynPlace. true here means a fixed point, the inverse of
    // "dynamic".
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_DefaultStartPointOn", isHardPref);
  }

  public static void setDevPayload(String devPayload) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctDevPayload", devPayload);
  }

  /***
   * Determine whether to display the route notification or not.
   * @param displayRouteNotify
   */
  public static void setDisplayRouteNotify(boolean displayRouteNotify) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_ShowRouteNotify", displayRouteNotify);
  }

  /***
   * Determine whether the map display should be simple.
   * @param displaySimple
   */
  public static void setDisplaySimpleStyle(boolean displaySimple) {
    // params: displaySimple style bool
    // returns nothing
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_DisplayMapsSimpleStyle", displaySimple);

  }

  /***
   * Set the last distance unit, i.e., miles, etc.
   * @param distUnit
   */
  public static void setDistUnit(RwConstants.RwDistUnits distUnit) {
    // The ordinal is stored as a string, and getDistUnit parses it back by position, so the enum
    // order is part of the stored format.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_DistanceUnit", String.valueOf(distUnit.ordinal()));
  }

  public static void setFilterCheckInCount(int count) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteCheckInCount", count);
  }

  /***
   * Set the site check in filter type.
   *
   * @param filterType
   */
  public static void setFilterCheckInType(int filterType) {
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteCheckInType", filterType);
  }

  /***
   * set the site filter maximum check in.
   *
   * @param checkDate
   */
  public static void setFilterLastCheckIn(DateTime checkDate) {
    // params: maxCheckIn DateTime
    // returns nothing

    //get UNIX epoch
    long millis = checkDate.getMillis();

    // checkDate must be non-null. Its millis are stored as is, and a value of 0 would read back as
    // the current time.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteCheckIn", millis);
  }

  public static void setFilterSiteColor(int pinType) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteColor", pinType);
  }

  public static void setFilterSiteDist(int miles) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteDist", miles);
  }

  public static void setFilterSiteHashJoin(boolean isAnd) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteHashJoin", isAnd);
  }

  public static void setFilterSiteHashTags(String hashTags) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteHashTags", hashTags);
  }

  public static void setFilterSiteHideAll(boolean isHide) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteHideAll", isHide);
  }

  public static void setFilterSiteStatus(int statusId) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteStatus", statusId);
  }

  public static void setFilterSiteText(String filterText) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SiteText", filterText);
  }

  public static void setFilterStopColor(int pinType) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_StopColor", pinType);
  }

  public static void setFilterStopDist(int miles) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_StopDist", miles);
  }

  public static void setFilterStopHashJoin(boolean isAnd) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_StopHashJoin", isAnd);
  }

  public static void setFilterStopHashTags(String hashTags) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_StopHashTags", hashTags);
  }

  public static void setFilterStopHideAll(boolean isHide) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_StopHideAll", isHide);
  }

  public static void setFilterStopStatus(int statusId) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_StopStatus", statusId);
  }

  public static void setFilterStopText(String filterText) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_StopText", filterText);
  }

  /***
   * Set whether we have received a fix since the last launch or not.
   * @param gotFix
   */
  public static void setGotGpsFix(boolean gotFix) {
    // params: gotFix is bool
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_GotGpsFix", gotFix);

  }

  /***
   * Set the GPS timeout date/time.
   *
   * @param gpsTimeout
   */
  public static void setGpsTimeout(DateTime gpsTimeout) {
    // gpsTimeout must be non-null. getMillis() is called on it directly.
    long millis = gpsTimeout.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctGpsTimeout", millis);
  }

  /***
   * Set whether to hide route edit options or not.
   * @param hideRouteEditOptions
   */
  public static void setHideRouteEditOptions(boolean hideRouteEditOptions) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_HideRouteEditOptions", hideRouteEditOptions);
  }

  /***
   * Set whether to hide route options or not.
   * @param hideRouteOptions
   */
  public static void setHideRouteOptions(boolean hideRouteOptions) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_HideRouteOptions", hideRouteOptions);
  }

  /***
   * Sets whether the current route has hit the nav target, i.e. first of last stop.
   * @param didHit
   */
  public static void setHitNavTarget(boolean didHit) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_HitNavTarget", didHit);
  }

  /***
   * Store the installation ID.
   *
   * @param installId
   */
  public static void setInstallId(String installId) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctInstallId", installId);
  }

  /***
   * Sets whether or not this is the first time app has been lauched.
   * @param isFirstLaunch
   */
  public static void setIsFirstLaunch(boolean isFirstLaunch) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_IsFirstLaunch", isFirstLaunch);
  }

  /***
   * Set account as a trial subscriber or full subscriber.
   * @param isPro
   */
  public static void setIsPro(boolean isPro) {
    // returns nothing

    try{
      // The steps run in order: persisted flag, then the in-memory user, then the check date. If a
      // later step throws, the earlier writes stay, and the exception is logged rather than
      // rethrown.
      RwPrefUtils.setIsProCached(isPro);
      RwUser user = RwApp.current.user;

      if(user != null) {
        user._isPro = isPro;
      }

      // Only a true result is time-stamped. False clears the stamp to 0, so getIsPro gives no
      // grace period after a downgrade.
      if (isPro)
        RwPrefUtils.setIsProCachedDate(DateTime.now());
      else
        RwPrefUtils.setIsProCachedDate(null);
    }
    catch (Exception ex) {
      RwLog.log(RwPrefUtils.TAG, "setIsPro: " + RwPrefUtils.getUserName() + ", isPro: " + isPro, ex, 0);
    }
  }

  /***
   * Set trial subscriber or full subscriber.
   * @param val
   */
  public static void setIsProCached(boolean val) {
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_IsPro", val);
  }

  /***
   * Set the date this 'IsPro' bool was last cached.
   * @param date
   */
  public static void setIsProCachedDate(DateTime date) {
    // returns nothing

    long millis = 0;
    // A null date is stored as 0, which getIsProCachedDate reads back as the Unix epoch.
    if (date != null)
      millis = date.getMillis();

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctLastProCheck", millis);
  }

  public static void setIsPushTokenRegistered(boolean isRegistered) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_registeredPushToken", isRegistered);
  }

  /***
   * Set whether check action is hilighted on the spot screen or not.
   * @param val
   */
  public static void setIsSpotCheckComplete(boolean val) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_HilightedCheck", val);
  }

  /***
   * Set whether nav action is hilighted on the spot screen or not.
   * @param val
   */
  public static void setIsSpotNavComplete(boolean val) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_HilightedNav", val);
  }

  /***
   * Set whether opt action is hilighted on the spot screen or not.
   * @param val
   */
  public static void setIsSpotOptComplete(boolean val) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_HilightedOpt", val);
  }

  /***
   * Set whether search action is hilighted on the spot screen or not.
   * @param val
   */
  public static void setIsSpotSearchComplete(boolean val) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_HilightedSearch", val);
  }

  public static void setIsSubInProgress(boolean val) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ACTION_SubscriptionInProgress", val);
  }

  public static void setKeyAccount(String accountName) {
    RwApp.current.setPref("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT", accountName);
  }

  /***
   * Store the last good login.
   * @param login
   */
  public static void setLastGoodLogin(String login) {
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastGoodLogin", login);
  }

  public static void setLastPhoneNumber(String phoneNumber) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.FILTER_SitePhoneNumber", phoneNumber);
  }

  /***
   * Set the last date the price change message was displayed.
   * @param dateTime
   */
  public static void setLastPriceChangeMessageShown(@NonNull DateTime dateTime) {
    // The argument is validated before anything is written.
    ParamUtil.validateParamsNotNull(dateTime);
    //get UNIX epoch
    long millis = dateTime.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastPriceChangeMessageShown", millis);
  }

  /***
   * Set the current account priority.
   *
   * @param priority
   */
  public static void setLastPriority(float priority) {
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_Priority", priority);
  }

  /***
   * Set the date the pro message was last shown.
   *
   * @param dateTime
   */
  public static void setLastProMessageShow(DateTime dateTime) {
    // returns nothing

    //get UNIX epoch
    long millis = dateTime.getMillis();

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastProMessageShow", millis);
  }

  /***
   * Set the last site ID.
   * @param siteId
   */
  public static void setLastSite(UUID siteId) {
    // params: site ID
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctLastSite", siteId.toString());
  }

  /**
   * stopId must be non-null. toString() on null throws NullPointerException before anything is
   * stored.
   */
  public static void setLastStop(UUID stopId) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctLastStop", stopId.toString());
  }

  /***
   * Set the date of the last sync.
   * @param syncDate
   */
  public static void setLastSync(DateTime syncDate) {
    // returns nothing

    //get UNIX epoch
    long millis = syncDate.getMillis();

    // syncDate must be non-null. Only its epoch millis are kept, not its time zone.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastSync",millis);

  }

  /***
   *  Store the stored max stops preference.
   *  @param maxStops
   */
  public static void setMaxStops(int maxStops) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_MaxStops", maxStops);
  }

  public static void setMemberId(@Nullable UUID memberId) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctMemberId", memberId != null ? memberId.toString() : null);

  }

  public static void setName(String name) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_Name", name);

  }

  public static void setNavApp(String navApp) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_NavApp", navApp);

  }

  public static void setNavDisplayOptions(boolean getIsExpanded) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.NAV_Display", getIsExpanded);
  }

  public static void setNavGMOs(String navGMOs) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.NAV_GMapsOptions", navGMOs);
  }

  public static void setNavLabel(String navCoords) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.NAV_Label", navCoords);
  }

  public static void setNavTarget(String navCoords) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_NavTarget", navCoords);
  }

  /***
   * Set the last date time the user clicked the happy option in the launch feedback prompt.
   * @param dateTime
   */
  public static void setOnLaunchFeedbackEggoHappyClickedDate(@NonNull DateTime dateTime) {
    ParamUtil.validateParamsNotNull(dateTime);
    //get UNIX epoch

    long millis = dateTime.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_UserClickedHappyRateEggoDate", millis);
  }

  /***
   * Set the last date time the user clicked the neutral option in the launch feedback prompt.
   * @param dateTime
   */
  public static void setOnLaunchFeedbackEggoNeutralClickedDate(@NonNull DateTime dateTime) {
    ParamUtil.validateParamsNotNull(dateTime);
    //get UNIX epoch

    long millis = dateTime.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_UserClickedNeutralRatePromptDate", millis);
  }

  /***
   * Set the last date time the user clicked the sad option in the launch feedback prompt.
   * @param dateTime
   */
  public static void setOnLaunchFeedbackEggoSadClickedDate(@NonNull DateTime dateTime) {
    ParamUtil.validateParamsNotNull(dateTime);
    //get UNIX epoch

    long millis = dateTime.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_UserClickedSadRateEggoDate", millis);
  }

  /***
   * Set the last date time the launch feedback prompt was shown.
   * @param dateTime
   */
  public static void setOnLaunchFeedbackEggoShownDate(@NonNull DateTime dateTime) {
    ParamUtil.validateParamsNotNull(dateTime);
    //get UNIX epoch

    long millis = dateTime.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastRateMessageShown", millis);
  }

  /***
   *  Set the shop opening time, in minutes.
   *  @param minutes
   */
  public static void setOpenTime(int minutes) {
    // params: minute value representing local opening time: for example. 480 would mean 8am.
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_OpenTimeMins", minutes);
  }

  /***
   * Set the last route optimization mode.
   * @param optMode
   */
  public static void setOptMode(RwConstants.RwOptModes optMode) {
    // The ordinal is stored as a string to match getOptMode's parsing. Reordering RwOptModes
    // changes what stored values mean.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_OptMeasure", String.valueOf(optMode.ordinal()));
  }

  /***
   * Store the preservation ID.
   *
   * @param preserve
   */
  public static void setPreservationId(UUID preserve) {
    // preserve must be non-null. toString() on null throws NullPointerException. Use a separate
    // path to clear the ID.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_PreservationId", preserve.toString());
  }

  public static void setPushToken(String pushToken) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_installPushToken", pushToken);
  }

  public static void setRapidSearchMode(boolean rapidMode) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.SEARCH_RapidMode", rapidMode);
  }

  public static void setRefreshToken(String refToken) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctRefreshToken", refToken);
  }

  /***
   * Set whether search opens in edit mode.
   * @param openEditMode
   */
  public static void setSearchPrefOpenEdit(boolean openEditMode) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.SEARCH_OpenEditMode", openEditMode);
  }

  /***
   * Set sequence on new stops automatically.
   * @param setSequence
   */
  public static void setSearchPrefSetSequence(boolean setSequence) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.SEARCH_SetSequence", setSequence);
  }

  public static void setSettingOptOutBeta(boolean doOptOut) {
    // params: doOptOut, true if user opts out of beta
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_OptOutBeta", doOptOut);
  }

  public static void setShiftMinutes(int prefShiftMinutes) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_ShiftDuration", prefShiftMinutes);
  }

  /***
   * Set stay awake mode prefs.
   * @param stayAwakeMode
   */
  public static void setStayAwakeMode(boolean stayAwakeMode) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_StayAwakeMode", stayAwakeMode);
  }

  /***
   * Set sync on resume prefs.
   * @param syncOnResume
   */
  public static void setSyncOnResume(boolean syncOnResume) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_SyncOnResume", syncOnResume);
  }

  public static void setToken(String acctToken) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctToken", acctToken);
  }

  /***
   * Set the last route travel mode, i.e., driving, walking, etc.
   * @param travelMode
   */
  public static void setTravelMode(String travelMode) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.ROUTING_TravelMode", travelMode);
  }

  /***
   * Set the date an unconditional rate prompt was requested.
   * @param dateTime
   */
  public static void setUnconditionalRatePromptRequestedDate(@NonNull DateTime dateTime) {
    ParamUtil.validateParamsNotNull(dateTime);
    //get UNIX epoch

    long millis = dateTime.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_UnconditionalRatePromptRequestedDate", millis);
  }

  /***
   * Set the last date time the user clicked 'Ask Me Later' in the rating prompt.
   * @param dateTime
   */
  public static void setUserClickedAskLaterEggoDate(@NonNull DateTime dateTime) {
    ParamUtil.validateParamsNotNull(dateTime);
    //get UNIX epoch

    long millis = dateTime.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_UserClickedAskLaterEggoDate", millis);
  }

  /***
   * Set the date the user clicked 'Rate Us' in the rating prompt.
   * @param dateTime
   */
  public static void setUserClickedRateUsEggoDate(@NonNull DateTime dateTime) {
    ParamUtil.validateParamsNotNull(dateTime);
    //get UNIX epoch

    long millis = dateTime.getMillis();
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_UserClickedRateUsEggoDate", millis);
  }

  /***
   * Set whether user is prompted to confirm opt operations.
   * @param userConfimOpts
   */
  public static void setUserConfimOpts(boolean userConfimOpts) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_ConfirmOpts", userConfimOpts);
  }

  /***
   * Set the stored user ID.
   *
   * @param userId
   */
  public static void setUserId(@Nullable UUID userId) {
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_UserId", userId != null ? userId.toString() : null);
  }

  public static void setUserIsNew(boolean userIsNew) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_IsNewUser", userIsNew);
  }

  /***
   * Set account name.
   * @param userName
   */
  public static void setUserName(String userName) {
    // returns nothing

    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctName", userName);

  }

  /***
   * Set user's progress on the mythical road to warrior-status.
   */
  public static void setUserProgress(long userProgress) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_Progress", userProgress);
  }

  public static void setUserRatedApp(@NonNull Boolean value) {
    // The boxed value is validated first, so booleanValue() is never called on null.
    ParamUtil.validateParamsNotNull(value);
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_RatedApp", value.booleanValue());
  }

  /***
   * Set the user type.
   * @param userType
   */
  public static void setUserType(int userType) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_AcctType", userType);

  }

  /***
   * Set the last view center latitude, stored under the south latitude key.
   *
   * @param viewEast
   */
  public static void setViewCenterLat(float viewEast) {
    // This overwrites the stored south latitude as well, since both use the same key.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewSouthLat", viewEast);
  }

  /**
   * This overwrites the stored west longitude, since getViewWest reads the same key.
   */
  public static void setViewCenterLng(float viewEast) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewWestLng", viewEast);
  }

  /***
   * Set the last view, east longitude.
   *
   * @param viewEast
   */
  public static void setViewEast(float viewEast) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewEastLng", viewEast);
  }

  /***
   * Set the last view, north latitude.
   *
   * @param viewNorth
   */
  public static void setViewNorth(float viewNorth) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewNorthLat", viewNorth);
  }

  public static void setViewRadius(int viewRadius) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewRadius", viewRadius);
  }

  /***
   * Set the last view, south latitude.
   *
   * @param viewSouth
   */
  public static void setViewSouth(float viewSouth) {
    // The same key holds the view center latitude, so this also replaces it.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewSouthLat", viewSouth);
  }

  /***
   * Set the tilt of the MapView, for 3d maps.
   *
   * @param viewTilt
   */
  public static void setViewTilt(float viewTilt) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewTilt", viewTilt);
  }

  /***
   * Set the last view, west longitude.
   *
   * @param viewWest
   */
  public static void setViewWest(float viewWest) {
    // The same key holds the view center longitude, so this also replaces it.
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewWestLng", viewWest);
  }

  /***
   * Set the zoom of the MapView, for 2d maps.
   *
   * @param viewZoom
   */
  public static void setViewZoom(float viewZoom) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_LastViewZoom", viewZoom);
  }

  /***
   * Set whether user has completed warrior skills training.
   *
   * @param userSkillsComplete
   */
  public static void setWarriorSkillsComplete(boolean userSkillsComplete) {
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_BasicSkillsComplete", userSkillsComplete);
  }

  public static boolean shouldPromptCheckIn() {
    return RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_PromptCheckIn", false);
  }

  /**
   * Pairs with getStoredUserFromJson. A user stored with an empty _userName will read back as
   * null.
   */
  public static void storeUserAsJson(RwUser user) {
    String jsonString = StoredUserConverter.INSTANCE.marshal(user);
    RwApp.current.setPref("com.talmeza.android.data.RwConstants.USER_CurrentUserJson", jsonString);
  }

  /**
   * The primitive read is auto-boxed, so this never returns null.
   */
  public static Boolean userRatedApp() {
    return RwApp.current.prefs.getBoolean("com.talmeza.android.data.RwConstants.USER_RatedApp", false);
  }

  /***
   * Determines whether a user was logged in previously.
   * @return true if a preservation ID is stored.
   */
  public static boolean wasLoggedInPreviously() {
    // Any stored preservation ID other than the all-zero marker counts as a previous login.
    return RwPrefUtils.getPreservationId() != null;
  }
}
