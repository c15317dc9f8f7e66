/*
 * Hands a destination, given as coordinates plus an optional name and address, to an external
 * navigation app picked in preferences by a short app code. The public navigateTo overloads for a
 * route, a site and a stop gather a Location, a name and an address, then converge on the
 * package-private navigateTo, which either passes everything to RwSettingsNav.show or calls
 * navigateToInternal. navigateToInternal checks the app with canOpenApp, builds an app-specific
 * Intent with one of the private get…Intent builders, publishes a tracking event, starts the
 * activity and completes the RwPromise. When the app is missing, attemptInstall opens its store
 * page. Shared state comes from RwPrefUtils, RwApp.current, RwApp.model.activeRoute and
 * RwHome._current.
 */
package com.talmeza.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.commoncore.log.L;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwCommands;
import com.talmeza.android.RwConstants;
import com.talmeza.android.arch.RwPromise;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.ui.account.RwSettingsNav;
import com.talmeza.android.utils.geo.RwGpsListener;
import com.talmeza.android.utils.geo.RwLocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Every member is static, and the class holds no state beyond TAG. The app codes handled are
 * gmaps, waze, sygic, here, navigon, yandex and generic. Any other code takes the default
 * branches, which treat it like generic when an intent is built.
 */
public class RwNavUtils {

    /**
     * Log tag passed to RwLog.log and L.d by the logging calls below.
     */
    static String TAG = "RwNavUtils";

    /**
     * Opens the store details page of the given app through a market: URI so the user can install
     * it. Only the six named codes have a URI. For generic and unknown codes the method does
     * nothing. The switch sits outside the try, so a null appCode throws NullPointerException to
     * the caller. Any failure while starting the activity, such as no app handling market: URIs,
     * is logged and swallowed.
     */
    public static void attemptInstall(Activity activity, String appCode) {

        // Stays null for codes with no store entry, and the null check below turns those into a
        // no-op.
        String strUri = null;
        
        switch (appCode) {
        case "gmaps":
            strUri = "market://details?id=com.google.android.apps.maps";
            break;
        case "waze":
            strUri = "market://details?id=com.waze";
            break;
        case "sygic":
            strUri = "market://details?id=com.sygic.aura";
            break;
        case "here":
            strUri = "market://details?id=com.here.app.maps";
            break;
        case "navigon":
            strUri = "market://details?id=com.navigon.navigator_one";
            break;
        case "yandex":
            strUri = "market://details?id=ru.yandex.yandexnavi";
            break;
        }

        if (strUri != null) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));

                // With an activity, the intent starts in that activity's task. The fallback below
                // serves silent navigation, where navigateToInternal passes a null activity
                // through to here.
                if (activity != null) {
                    activity.startActivity(intent);
                } else {
                    // Starting an activity from a Context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK, so the fallback builds a second intent carrying that
                    // flag.
                    Intent i = new Intent (Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(strUri));

                    // RwApp.current is read at call time. If it is null the request is dropped
                    // with no log entry.
                    Context context = RwApp.current;

                    if (context != null) {
                        context.startActivity(i);
                    }
                }

            } catch (Exception ex) {
                RwLog.log(TAG, "attemptInstall: " + appCode, ex, 0);
            }
        }
    }

    /**
     * Tells navigateToInternal whether the chosen app can be launched. Only gmaps, waze and here
     * are checked against installed packages through RwSysUtils.isPackageInstalled. Every other
     * code returns true without a check and relies on the later resolveActivity test; this covers
     * sygic, navigon, yandex, generic and unknown codes. A null appCode throws inside the try, so
     * it reaches the catch, shows a toast and returns false.
     */
    public static boolean canOpenApp(String appCode) {

        boolean ret = false;

        // The switch on appCode sits inside the try along with everything else, so any failure
        // here ends in the toast and log below.
        try {
            // Holds candidate package names. An app counts as available when any one of them is
            // installed.
            ArrayList<String> packageList = new ArrayList<>();
            switch(appCode) {
                case "gmaps":
                    packageList.add("com.google.android.apps.maps");  // native
                    break;
                case "waze":
                    packageList.add("com.waze");
                    break;
                case "here":
                    packageList.add("com.here.app.maps");
                    break;
                default:
                    // apps without a package check are assumed to be available
                    ret = true;
            }

            // An empty list means the default branch already set ret to true, so the package
            // manager is not consulted.
            if (packageList.size() > 0) {
                // Needs RwApp.current to be set; a null value throws here and lands in the catch.
                PackageManager packageManager = RwApp.current.getPackageManager();

                // Stops at the first installed package. Each case currently adds one entry, so
                // this is a single check, and the loop still works if a case lists more packages.
                for (String sApp: packageList) {
                    ret = RwSysUtils.isPackageInstalled(sApp, packageManager);
                    if (ret){break;}
                }
            }

        } catch (Exception ex) {
            // On failure the user sees the cannotOpenUrl text followed by the raw app code. ret
            // keeps the value it had when the failure occurred, which is false for the three
            // checked apps and for a null code.
            Context context = RwApp.current;
            Toast.makeText(context.getApplicationContext(),
                    context.getString(R.string.cannotOpenUrl) + " " + appCode,
                    Toast.LENGTH_SHORT).show();
            RwLog.log(TAG, "canOpenApp Error: " + appCode, ex, 0);
        }

        return ret;
    }

    /**
     * Shows a dialog saying the chosen app could not be launched, titled with the app's localized
     * name. Generic and unrecognised codes use the array_navOther text. The builder needs a
     * non-null activity, and navigateToInternal calls this only when it has one. The positive
     * button has no listener, so pressing it only dismisses the dialog.
     */
    private static void displayInstallMessage(Activity activity, String sNavApp) {
        String sApp;

        switch (sNavApp) {
        case "gmaps":
            sApp = RwApp.current.getString(R.string.array_navGoogle);
            break;
        case "waze":
            sApp = RwApp.current.getString(R.string.array_navWaze);
            break;
        case "sygic":
            sApp = RwApp.current.getString(R.string.array_navSygic);
            break;
        case "here":
            sApp = RwApp.current.getString(R.string.array_navHere);
            break;
        case "navigon":
            sApp = RwApp.current.getString(R.string.array_navNavigon);
            break;
        case "yandex":
            sApp = RwApp.current.getString(R.string.array_navYandex);
            break;
        case "generic":
        default:
            sApp = RwApp.current.getString(R.string.array_navOther);
            break;
        }

        AlertDialog.Builder adb  = new AlertDialog.Builder (activity, R.style.RwAlertDialogTheme);
        // routeNavLaunchFailed is used as a format pattern whose one argument is the app name.
        // Locale.US fixes the formatting rules whatever the device locale is.
        String sMsg = String.format(Locale.US, RwApp.current.getString(R.string.routeNavLaunchFailed), sApp);
        adb.setTitle(sApp);
        adb.setMessage(sMsg);
        adb.setPositiveButton(R.string.txtAnswerYes, null);
        adb.create();
        adb.show();
    }

    /**
     * URL-encodes an address for a URI query, using UTF-8 form encoding: spaces become plus signs
     * and reserved characters become percent escapes. For example, "12 Main St, Oslo" becomes
     * "12+Main+St%2C+Oslo". Null or empty input returns the empty string, and an encoding
     * exception is swallowed with the same result.
     */
    private static String getAddressEncoded(String address) {
        // Default result for null, empty or unencodable input, so callers never receive null.
        String encodedAddress = "";

        try {
            if (!TextUtils.isEmpty(address)) {
                encodedAddress = URLEncoder.encode(address, "utf-8");
            }

        } catch (Exception ex) {
        }

        return encodedAddress;
    }

    /**
     * Builds a geo: URI intent with no package set, so the system picks whichever installed app
     * handles geo: links; generic and unknown app codes use it. The URI names the address when the
     * nav-target preference is "address" and an address exists, and the coordinates otherwise. The
     * label comes from getLabelEncoded and may be empty.
     */
    private static Intent getDefaultIntent(String name, String address,
                float lat, float lng) throws UnsupportedEncodingException {

        String strUri;
        // ACTION_VIEW with a geo: data URI is the standard Android request for a map app to show a
        // place.
        Intent intent = new Intent (Intent.ACTION_VIEW);
        String addressEncoded = getAddressEncoded(address);
        String labelEncoded = getLabelEncoded(name, address);

        // The address form needs both the preference and a non-null address. An empty address
        // still takes this branch and yields a query of just "(label)", because getAddressEncoded
        // returns "" for it.
        if (RwPrefUtils.getNavTarget().equals("address")
                    && address != null) {
            // Example: address "Oslo" with label "Home" gives "geo:0,0?q=Oslo(Home)", so the query
            // rather than the 0,0 centre decides the place.
            strUri = String.format(Locale.US, "geo:0,0?q=%s(%s)", addressEncoded, labelEncoded);
        } else {
            // With no name, the coordinates carry the label directly at zoom 13. %f with Locale.US
            // prints six decimals and a dot, so lat 59.5 and lng 10.25 give
            // "geo:59.500000,10.250000(…)?z=13".
            if (null == name) {
                strUri = String.format(Locale.US, "geo:%f,%f(%s)?z=13", lat, lng, labelEncoded);

            } else {
                // The indexed specifiers %1$f and %2$f reuse lat and lng, so the point serves both
                // as the map centre and as the query carrying the label, e.g.
                // "geo:59.500000,10.250000?z=13&q=59.500000,10.250000(Home)".
                strUri = String.format(Locale.US, "geo:%1$f,%2$f?z=13&q=%1$f,%2$f(%3$s)", lat, lng, labelEncoded);
            }
        }

        // setData skips a null string. Here one of the three branches always sets strUri.
        setData(intent, strUri);
        return intent;
    }

    /**
     * Builds the intent for the gmaps code. Three inputs select the URI form: the navGmo
     * preference (search, preview or navigate), whether any avoid options exist, and whether the
     * nav target is the address or the coordinates. Travel mode and avoid options come from
     * preferences, but an active route's values win. The intent names one package and activity
     * class, so resolveActivity in navigateToInternal fails when that component is absent. strUri
     * starts empty and stays empty if navGmo matches none of the three modes.
     */
    private static Intent getGMapIntent(String name, String address, float lat, float lng) throws UnsupportedEncodingException {

        String strUri = "";
        // Chooses among the search, preview and navigate URI forms. It is read fresh on every
        // call, so a changed setting applies to the next launch.
        String navGmo = RwPrefUtils.getNavGMOs();

        // These preference values are only defaults; the active-route check below may replace
        // both.
        String travelMode = RwPrefUtils.getTravelMode();
        Set<String> avoidSet = RwPrefUtils.getAvoidSet();

        // When a route is active, its own travel mode and avoid options replace both preference
        // values.
        RwRoute route = RwApp.model.activeRoute;
        if (null != route) {
            travelMode = route._travelMode;
            avoidSet = route.toAvoidStringSet();
        }

        // Maps the travel mode to the single letter used in the URIs. Bicycling gives b and
        // walking gives w. Fastest, driving and any other value keep d.
        String gmapTravelMode = "d";
        switch (travelMode) {
            case "bicycling":
                gmapTravelMode = "b"; // bike
                break;
            case "walking":
                gmapTravelMode = "w";
                break;
            case "fastest":
            case "driving":
            default:
                break;
        }

        // Builds "&avoid=" followed by one letter per known option, in the fixed order tolls,
        // highways, ferries. For example, {ferries, tolls} gives "&avoid=tf". A non-empty set
        // holding none of these three words still yields the bare "&avoid=".
        String avoid = "";
        if ((null != avoidSet) && (!avoidSet.isEmpty())) {

            avoid = "&avoid=";
            if (avoidSet.contains("tolls")) {
                avoid += "t";
            }
            if (avoidSet.contains("highways")) {
                avoid += "h";
            }
            if (avoidSet.contains("ferries")) {
                avoid += "f";
            }
        }

        // True whenever avoidSet was non-empty, because the "&avoid=" prefix alone makes the
        // string non-empty. This flag selects the URI forms below that carry the avoid suffix.
        boolean avoidFlag = !avoid.isEmpty();

        String labelEncoded = getLabelEncoded(name, address);

        // Address mode follows the same rule as getDefaultIntent: both the preference and a
        // non-null address are required.
        if (RwPrefUtils.getNavTarget().equals("address") && (address != null)) {
            String mapAddressEncodedFix = address;

            // Addresses of five characters or fewer skip the country rewrite and are used as
            // given. Otherwise the suffix is the trimmed text after the last comma. With no comma,
            // lastIndexOf returns -1, so the whole address becomes the suffix. For "1 Rue X,
            // Paris, France" the suffix is "France".
            if (address.length() > 5) {
                // replace a trailing country name or ISO alpha-3 code with its alpha-2 code
                String suffix = address.substring(address.lastIndexOf(',') + 1).trim();
                L.d(TAG, "suffix " + suffix);
                // Each case pairs a country name with its three-letter code, and both are
                // rewritten to the same two-letter code. So "1 Rue X, Paris, France" becomes "1
                // Rue X, Paris, FR". Matching is exact and case-sensitive, so "france", or any
                // suffix that matches no case, leaves the address unchanged.
                switch (suffix) {
                    case "Afghanistan":
                    case "AFG":
                        mapAddressEncodedFix = address.replace(suffix, "AF");
                        break;
                    case "Åland Islands":
                    case "ALA":
                        mapAddressEncodedFix = address.replace(suffix, "AX");
                        break;
                    case "Albania":
                    case "ALB":
                        mapAddressEncodedFix = address.replace(suffix, "AL");
                        break;
                    case "Algeria":
                    case "DZA":
                        mapAddressEncodedFix = address.replace(suffix, "DZ");
                        break;
                    case "American Samoa":
                    case "ASM":
                        mapAddressEncodedFix = address.replace(suffix, "AS");
                        break;
                    case "Andorra":
                    case "AND":
                        mapAddressEncodedFix = address.replace(suffix, "AD");
                        break;
                    case "Angola":
                    case "AGO":
                        mapAddressEncodedFix = address.replace(suffix, "AO");
                        break;
                    case "Anguilla":
                    case "AIA":
                        mapAddressEncodedFix = address.replace(suffix, "AI");
                        break;
                    case "Antarctica":
                    case "ATA":
                        mapAddressEncodedFix = address.replace(suffix, "AQ");
                        break;
                    case "Antigua and Barbuda":
                    case "ATG":
                        mapAddressEncodedFix = address.replace(suffix, "AG");
                        break;
                    case "Argentina":
                    case "ARG":
                        mapAddressEncodedFix = address.replace(suffix, "AR");
                        break;
                    case "Armenia":
                    case "ARM":
                        mapAddressEncodedFix = address.replace(suffix, "AM");
                        break;
                    case "Aruba":
                    case "ABW":
                        mapAddressEncodedFix = address.replace(suffix, "AW");
                        break;
                    case "Australia":
                    case "AUS":
                        mapAddressEncodedFix = address.replace(suffix, "AU");
                        break;
                    case "Austria":
                    case "AUT":
                        mapAddressEncodedFix = address.replace(suffix, "AT");
                        break;
                    case "Azerbaijan":
                    case "AZE":
                        mapAddressEncodedFix = address.replace(suffix, "AZ");
                        break;
                    case "Bahamas":
                    case "BHS":
                        mapAddressEncodedFix = address.replace(suffix, "BS");
                        break;
                    case "Bahrain":
                    case "BHR":
                        mapAddressEncodedFix = address.replace(suffix, "BH");
                        break;
                    case "Bangladesh":
                    case "BGD":
                        mapAddressEncodedFix = address.replace(suffix, "BD");
                        break;
                    case "Barbados":
                    case "BRB":
                        mapAddressEncodedFix = address.replace(suffix, "BB");
                        break;
                    case "Belarus":
                    case "BLR":
                        mapAddressEncodedFix = address.replace(suffix, "BY");
                        break;
                    case "Belgium":
                    case "BEL":
                        mapAddressEncodedFix = address.replace(suffix, "BE");
                        break;
                    case "Belize":
                    case "BLZ":
                        mapAddressEncodedFix = address.replace(suffix, "BZ");
                        break;
                    case "Benin":
                    case "BEN":
                        mapAddressEncodedFix = address.replace(suffix, "BJ");
                        break;
                    case "Bermuda":
                    case "BMU":
                        mapAddressEncodedFix = address.replace(suffix, "BM");
                        break;
                    case "Bhutan":
                    case "BTN":
                        mapAddressEncodedFix = address.replace(suffix, "BT");
                        break;
                    case "Bolivia (Plurinational State of)":
                    case "BOL":
                        mapAddressEncodedFix = address.replace(suffix, "BO");
                        break;
                    case "Bonaire, Sint Eustatius and Saba":
                    case "BES":
                        mapAddressEncodedFix = address.replace(suffix, "BQ");
                        break;
                    case "Bosnia and Herzegovina":
                    case "BIH":
                        mapAddressEncodedFix = address.replace(suffix, "BA");
                        break;
                    case "Botswana":
                    case "BWA":
                        mapAddressEncodedFix = address.replace(suffix, "BW");
                        break;
                    case "Bouvet Island":
                    case "BVT":
                        mapAddressEncodedFix = address.replace(suffix, "BV");
                        break;
                    case "Brazil":
                    case "BRA":
                        mapAddressEncodedFix = address.replace(suffix, "BR");
                        break;
                    case "British Indian Ocean Territory":
                    case "IOT":
                        mapAddressEncodedFix = address.replace(suffix, "IO");
                        break;
                    case "Brunei Darussalam":
                    case "BRN":
                        mapAddressEncodedFix = address.replace(suffix, "BN");
                        break;
                    case "Bulgaria":
                    case "BGR":
                        mapAddressEncodedFix = address.replace(suffix, "BG");
                        break;
                    case "Burkina Faso":
                    case "BFA":
                        mapAddressEncodedFix = address.replace(suffix, "BF");
                        break;
                    case "Burundi":
                    case "BDI":
                        mapAddressEncodedFix = address.replace(suffix, "BI");
                        break;
                    case "Cabo Verde":
                    case "CPV":
                        mapAddressEncodedFix = address.replace(suffix, "CV");
                        break;
                    case "Cambodia":
                    case "KHM":
                        mapAddressEncodedFix = address.replace(suffix, "KH");
                        break;
                    case "Cameroon":
                    case "CMR":
                        mapAddressEncodedFix = address.replace(suffix, "CM");
                        break;
                    case "Canada":
                    case "CAN":
                        mapAddressEncodedFix = address.replace(suffix, "CA");
                        break;
                    case "Cayman Islands":
                    case "CYM":
                        mapAddressEncodedFix = address.replace(suffix, "KY");
                        break;
                    case "Central African Republic":
                    case "CAF":
                        mapAddressEncodedFix = address.replace(suffix, "CF");
                        break;
                    case "Chad":
                    case "TCD":
                        mapAddressEncodedFix = address.replace(suffix, "TD");
                        break;
                    case "Chile":
                    case "CHL":
                        mapAddressEncodedFix = address.replace(suffix, "CL");
                        break;
                    case "China":
                    case "CHN":
                        mapAddressEncodedFix = address.replace(suffix, "CN");
                        break;
                    case "Christmas Island":
                    case "CXR":
                        mapAddressEncodedFix = address.replace(suffix, "CX");
                        break;
                    case "Cocos (Keeling) Islands":
                    case "CCK":
                        mapAddressEncodedFix = address.replace(suffix, "CC");
                        break;
                    case "Colombia":
                    case "COL":
                        mapAddressEncodedFix = address.replace(suffix, "CO");
                        break;
                    // Names must match in the long forms listed here, parenthesised parts
                    // included. A suffix of just "Comoros" matches nothing, while "COM" does.
                    case "Comoros (the)":
                    case "COM":
                        mapAddressEncodedFix = address.replace(suffix, "KM");
                        break;
                    case "Congo (the Democratic Republic of the)":
                    case "COD":
                        mapAddressEncodedFix = address.replace(suffix, "CD");
                        break;
                    case "Congo":
                    case "COG":
                        mapAddressEncodedFix = address.replace(suffix, "CG");
                        break;
                    case "Cook Islands":
                    case "COK":
                        mapAddressEncodedFix = address.replace(suffix, "CK");
                        break;
                    case "Costa Rica":
                    case "CRI":
                        mapAddressEncodedFix = address.replace(suffix, "CR");
                        break;
                    case "Croatia":
                    case "HRV":
                        mapAddressEncodedFix = address.replace(suffix, "HR");
                        break;
                    case "Cuba":
                    case "CUB":
                        mapAddressEncodedFix = address.replace(suffix, "CU");
                        break;
                    case "Curaçao":
                    case "CUW":
                        mapAddressEncodedFix = address.replace(suffix, "CW");
                        break;
                    case "Cyprus":
                    case "CYP":
                        mapAddressEncodedFix = address.replace(suffix, "CY");
                        break;
                    case "Czechia":
                    case "CZE":
                        mapAddressEncodedFix = address.replace(suffix, "CZ");
                        break;
                    case "Côte d'Ivoire":
                    case "CIV":
                        mapAddressEncodedFix = address.replace(suffix, "CI");
                        break;
                    case "Denmark":
                    case "DNK":
                        mapAddressEncodedFix = address.replace(suffix, "DK");
                        break;
                    case "Djibouti":
                    case "DJI":
                        mapAddressEncodedFix = address.replace(suffix, "DJ");
                        break;
                    case "Dominica":
                    case "DMA":
                        mapAddressEncodedFix = address.replace(suffix, "DM");
                        break;
                    case "Dominican Republic":
                    case "DOM":
                        mapAddressEncodedFix = address.replace(suffix, "DO");
                        break;
                    case "Ecuador":
                    case "ECU":
                        mapAddressEncodedFix = address.replace(suffix, "EC");
                        break;
                    case "Egypt":
                    case "EGY":
                        mapAddressEncodedFix = address.replace(suffix, "EG");
                        break;
                    case "El Salvador":
                    case "SLV":
                        mapAddressEncodedFix = address.replace(suffix, "SV");
                        break;
                    case "Equatorial Guinea":
                    case "GNQ":
                        mapAddressEncodedFix = address.replace(suffix, "GQ");
                        break;
                    case "Eritrea":
                    case "ERI":
                        mapAddressEncodedFix = address.replace(suffix, "ER");
                        break;
                    case "Estonia":
                    case "EST":
                        mapAddressEncodedFix = address.replace(suffix, "EE");
                        break;
                    case "Ethiopia":
                    case "ETH":
                        mapAddressEncodedFix = address.replace(suffix, "ET");
                        break;
                    case "Falkland Islands (the) [Malvinas]":
                    case "FLK":
                        mapAddressEncodedFix = address.replace(suffix, "FK");
                        break;
                    case "Faroe Islands":
                    case "FRO":
                        mapAddressEncodedFix = address.replace(suffix, "FO");
                        break;
                    case "Fiji":
                    case "FJI":
                        mapAddressEncodedFix = address.replace(suffix, "FJ");
                        break;
                    case "Finland":
                    case "FIN":
                        mapAddressEncodedFix = address.replace(suffix, "FI");
                        break;
                    case "France":
                    case "FRA":
                        mapAddressEncodedFix = address.replace(suffix, "FR");
                        break;
                    case "French Guiana":
                    case "GUF":
                        mapAddressEncodedFix = address.replace(suffix, "GF");
                        break;
                    case "French Polynesia":
                    case "PYF":
                        mapAddressEncodedFix = address.replace(suffix, "PF");
                        break;
                    case "French Southern Territories":
                    case "ATF":
                        mapAddressEncodedFix = address.replace(suffix, "TF");
                        break;
                    case "Gabon":
                    case "GAB":
                        mapAddressEncodedFix = address.replace(suffix, "GA");
                        break;
                    case "Gambia":
                    case "GMB":
                        mapAddressEncodedFix = address.replace(suffix, "GM");
                        break;
                    case "Georgia":
                    case "GEO":
                        mapAddressEncodedFix = address.replace(suffix, "GE");
                        break;
                    case "Germany":
                    case "DEU":
                        mapAddressEncodedFix = address.replace(suffix, "DE");
                        break;
                    case "Ghana":
                    case "GHA":
                        mapAddressEncodedFix = address.replace(suffix, "GH");
                        break;
                    case "Gibraltar":
                    case "GIB":
                        mapAddressEncodedFix = address.replace(suffix, "GI");
                        break;
                    case "Greece":
                    case "GRC":
                        mapAddressEncodedFix = address.replace(suffix, "GR");
                        break;
                    case "Greenland":
                    case "GRL":
                        mapAddressEncodedFix = address.replace(suffix, "GL");
                        break;
                    case "Grenada":
                    case "GRD":
                        mapAddressEncodedFix = address.replace(suffix, "GD");
                        break;
                    case "Guadeloupe":
                    case "GLP":
                        mapAddressEncodedFix = address.replace(suffix, "GP");
                        break;
                    case "Guam":
                    case "GUM":
                        mapAddressEncodedFix = address.replace(suffix, "GU");
                        break;
                    case "Guatemala":
                    case "GTM":
                        mapAddressEncodedFix = address.replace(suffix, "GT");
                        break;
                    case "Guernsey":
                    case "GGY":
                        mapAddressEncodedFix = address.replace(suffix, "GG");
                        break;
                    case "Guinea":
                    case "GIN":
                        mapAddressEncodedFix = address.replace(suffix, "GN");
                        break;
                    case "Guinea-Bissau":
                    case "GNB":
                        mapAddressEncodedFix = address.replace(suffix, "GW");
                        break;
                    case "Guyana":
                    case "GUY":
                        mapAddressEncodedFix = address.replace(suffix, "GY");
                        break;
                    case "Haiti":
                    case "HTI":
                        mapAddressEncodedFix = address.replace(suffix, "HT");
                        break;
                    case "Heard Island and McDonald Islands":
                    case "HMD":
                        mapAddressEncodedFix = address.replace(suffix, "HM");
                        break;
                    case "Holy See":
                    case "VAT":
                        mapAddressEncodedFix = address.replace(suffix, "VA");
                        break;
                    case "Honduras":
                    case "HND":
                        mapAddressEncodedFix = address.replace(suffix, "HN");
                        break;
                    case "Hong Kong":
                    case "HKG":
                        mapAddressEncodedFix = address.replace(suffix, "HK");
                        break;
                    case "Hungary":
                    case "HUN":
                        mapAddressEncodedFix = address.replace(suffix, "HU");
                        break;
                    case "Iceland":
                    case "ISL":
                        mapAddressEncodedFix = address.replace(suffix, "IS");
                        break;
                    case "India":
                    case "IND":
                        mapAddressEncodedFix = address.replace(suffix, "IN");
                        break;
                    case "Indonesia":
                    case "IDN":
                        mapAddressEncodedFix = address.replace(suffix, "ID");
                        break;
                    case "Iran (Islamic Republic of)":
                    case "IRN":
                        mapAddressEncodedFix = address.replace(suffix, "IR");
                        break;
                    case "Iraq":
                    case "IRQ":
                        mapAddressEncodedFix = address.replace(suffix, "IQ");
                        break;
                    case "Ireland":
                    case "IRL":
                        mapAddressEncodedFix = address.replace(suffix, "IE");
                        break;
                    case "Isle of Man":
                    case "IMN":
                        mapAddressEncodedFix = address.replace(suffix, "IM");
                        break;
                    case "Israel":
                    case "ISR":
                        mapAddressEncodedFix = address.replace(suffix, "IL");
                        break;
                    case "Italy":
                    case "ITA":
                        mapAddressEncodedFix = address.replace(suffix, "IT");
                        break;
                    case "Jamaica":
                    case "JAM":
                        mapAddressEncodedFix = address.replace(suffix, "JM");
                        break;
                    case "Japan":
                    case "JPN":
                        mapAddressEncodedFix = address.replace(suffix, "JP");
                        break;
                    case "Jersey":
                    case "JEY":
                        mapAddressEncodedFix = address.replace(suffix, "JE");
                        break;
                    case "Jordan":
                    case "JOR":
                        mapAddressEncodedFix = address.replace(suffix, "JO");
                        break;
                    case "Kazakhstan":
                    case "KAZ":
                        mapAddressEncodedFix = address.replace(suffix, "KZ");
                        break;
                    case "Kenya":
                    case "KEN":
                        mapAddressEncodedFix = address.replace(suffix, "KE");
                        break;
                    case "Kiribati":
                    case "KIR":
                        mapAddressEncodedFix = address.replace(suffix, "KI");
                        break;
                    case "Korea (the Democratic People's Republic of)":
                    case "PRK":
                        mapAddressEncodedFix = address.replace(suffix, "KP");
                        break;
                    case "Korea (the Republic of)":
                    case "KOR":
                        mapAddressEncodedFix = address.replace(suffix, "KR");
                        break;
                    case "Kuwait":
                    case "KWT":
                        mapAddressEncodedFix = address.replace(suffix, "KW");
                        break;
                    case "Kyrgyzstan":
                    case "KGZ":
                        mapAddressEncodedFix = address.replace(suffix, "KG");
                        break;
                    case "Lao People's Democratic Republic":
                    case "LAO":
                        mapAddressEncodedFix = address.replace(suffix, "LA");
                        break;
                    case "Latvia":
                    case "LVA":
                        mapAddressEncodedFix = address.replace(suffix, "LV");
                        break;
                    case "Lebanon":
                    case "LBN":
                        mapAddressEncodedFix = address.replace(suffix, "LB");
                        break;
                    case "Lesotho":
                    case "LSO":
                        mapAddressEncodedFix = address.replace(suffix, "LS");
                        break;
                    case "Liberia":
                    case "LBR":
                        mapAddressEncodedFix = address.replace(suffix, "LR");
                        break;
                    case "Libya":
                    case "LBY":
                        mapAddressEncodedFix = address.replace(suffix, "LY");
                        break;
                    case "Liechtenstein":
                    case "LIE":
                        mapAddressEncodedFix = address.replace(suffix, "LI");
                        break;
                    case "Lithuania":
                    case "LTU":
                        mapAddressEncodedFix = address.replace(suffix, "LT");
                        break;
                    case "Luxembourg":
                    case "LUX":
                        mapAddressEncodedFix = address.replace(suffix, "LU");
                        break;
                    case "Macao":
                    case "MAC":
                        mapAddressEncodedFix = address.replace(suffix, "MO");
                        break;
                    case "Madagascar":
                    case "MDG":
                        mapAddressEncodedFix = address.replace(suffix, "MG");
                        break;
                    case "Malawi":
                    case "MWI":
                        mapAddressEncodedFix = address.replace(suffix, "MW");
                        break;
                    case "Malaysia":
                    case "MYS":
                        mapAddressEncodedFix = address.replace(suffix, "MY");
                        break;
                    case "Maldives":
                    case "MDV":
                        mapAddressEncodedFix = address.replace(suffix, "MV");
                        break;
                    case "Mali":
                    case "MLI":
                        mapAddressEncodedFix = address.replace(suffix, "ML");
                        break;
                    case "Malta":
                    case "MLT":
                        mapAddressEncodedFix = address.replace(suffix, "MT");
                        break;
                    case "Marshall Islands":
                    case "MHL":
                        mapAddressEncodedFix = address.replace(suffix, "MH");
                        break;
                    case "Martinique":
                    case "MTQ":
                        mapAddressEncodedFix = address.replace(suffix, "MQ");
                        break;
                    case "Mauritania":
                    case "MRT":
                        mapAddressEncodedFix = address.replace(suffix, "MR");
                        break;
                    case "Mauritius":
                    case "MUS":
                        mapAddressEncodedFix = address.replace(suffix, "MU");
                        break;
                    case "Mayotte":
                    case "MYT":
                        mapAddressEncodedFix = address.replace(suffix, "YT");
                        break;
                    case "Mexico":
                    case "MEX":
                        mapAddressEncodedFix = address.replace(suffix, "MX");
                        break;
                    case "Micronesia (Federated States of)":
                    case "FSM":
                        mapAddressEncodedFix = address.replace(suffix, "FM");
                        break;
                    case "Moldova (the Republic of)":
                    case "MDA":
                        mapAddressEncodedFix = address.replace(suffix, "MD");
                        break;
                    case "Monaco":
                    case "MCO":
                        mapAddressEncodedFix = address.replace(suffix, "MC");
                        break;
                    case "Mongolia":
                    case "MNG":
                        mapAddressEncodedFix = address.replace(suffix, "MN");
                        break;
                    case "Montenegro":
                    case "MNE":
                        mapAddressEncodedFix = address.replace(suffix, "ME");
                        break;
                    case "Montserrat":
                    case "MSR":
                        mapAddressEncodedFix = address.replace(suffix, "MS");
                        break;
                    case "Morocco":
                    case "MAR":
                        mapAddressEncodedFix = address.replace(suffix, "MA");
                        break;
                    case "Mozambique":
                    case "MOZ":
                        mapAddressEncodedFix = address.replace(suffix, "MZ");
                        break;
                    case "Myanmar":
                    case "MMR":
                        mapAddressEncodedFix = address.replace(suffix, "MM");
                        break;
                    case "Namibia":
                    case "NAM":
                        mapAddressEncodedFix = address.replace(suffix, "NA");
                        break;
                    case "Nauru":
                    case "NRU":
                        mapAddressEncodedFix = address.replace(suffix, "NR");
                        break;
                    case "Nepal":
                    case "NPL":
                        mapAddressEncodedFix = address.replace(suffix, "NP");
                        break;
                    case "Netherlands":
                    case "NLD":
                        mapAddressEncodedFix = address.replace(suffix, "NL");
                        break;
                    case "New Caledonia":
                    case "NCL":
                        mapAddressEncodedFix = address.replace(suffix, "NC");
                        break;
                    case "New Zealand":
                    case "NZL":
                        mapAddressEncodedFix = address.replace(suffix, "NZ");
                        break;
                    case "Nicaragua":
                    case "NIC":
                        mapAddressEncodedFix = address.replace(suffix, "NI");
                        break;
                    case "Niger":
                    case "NER":
                        mapAddressEncodedFix = address.replace(suffix, "NE");
                        break;
                    case "Nigeria":
                    case "NGA":
                        mapAddressEncodedFix = address.replace(suffix, "NG");
                        break;
                    case "Niue":
                    case "NIU":
                        mapAddressEncodedFix = address.replace(suffix, "NU");
                        break;
                    case "Norfolk Island":
                    case "NFK":
                        mapAddressEncodedFix = address.replace(suffix, "NF");
                        break;
                    case "Northern Mariana Islands":
                    case "MNP":
                        mapAddressEncodedFix = address.replace(suffix, "MP");
                        break;
                    case "Norway":
                    case "NOR":
                        mapAddressEncodedFix = address.replace(suffix, "NO");
                        break;
                    case "Oman":
                    case "OMN":
                        mapAddressEncodedFix = address.replace(suffix, "OM");
                        break;
                    case "Pakistan":
                    case "PAK":
                        mapAddressEncodedFix = address.replace(suffix, "PK");
                        break;
                    case "Palau":
                    case "PLW":
                        mapAddressEncodedFix = address.replace(suffix, "PW");
                        break;
                    case "Palestine, State of":
                    case "PSE":
                        mapAddressEncodedFix = address.replace(suffix, "PS");
                        break;
                    case "Panama":
                    case "PAN":
                        mapAddressEncodedFix = address.replace(suffix, "PA");
                        break;
                    case "Papua New Guinea":
                    case "PNG":
                        mapAddressEncodedFix = address.replace(suffix, "PG");
                        break;
                    case "Paraguay":
                    case "PRY":
                        mapAddressEncodedFix = address.replace(suffix, "PY");
                        break;
                    case "Peru":
                    case "PER":
                        mapAddressEncodedFix = address.replace(suffix, "PE");
                        break;
                    case "Philippines":
                    case "PHL":
                        mapAddressEncodedFix = address.replace(suffix, "PH");
                        break;
                    case "Pitcairn":
                    case "PCN":
                        mapAddressEncodedFix = address.replace(suffix, "PN");
                        break;
                    case "Poland":
                    case "POL":
                        mapAddressEncodedFix = address.replace(suffix, "PL");
                        break;
                    case "Portugal":
                    case "PRT":
                        mapAddressEncodedFix = address.replace(suffix, "PT");
                        break;
                    case "Puerto Rico":
                    case "PRI":
                        mapAddressEncodedFix = address.replace(suffix, "PR");
                        break;
                    case "Qatar":
                    case "QAT":
                        mapAddressEncodedFix = address.replace(suffix, "QA");
                        break;
                    case "Republic of North Macedonia":
                    case "MKD":
                        mapAddressEncodedFix = address.replace(suffix, "MK");
                        break;
                    case "Romania":
                    case "ROU":
                        mapAddressEncodedFix = address.replace(suffix, "RO");
                        break;
                    case "Russian Federation":
                    case "RUS":
                        mapAddressEncodedFix = address.replace(suffix, "RU");
                        break;
                    case "Rwanda":
                    case "RWA":
                        mapAddressEncodedFix = address.replace(suffix, "RW");
                        break;
                    // Accented names must match character for character, so "Reunion" without the
                    // accent falls through unchanged.
                    case "Réunion":
                    case "REU":
                        mapAddressEncodedFix = address.replace(suffix, "RE");
                        break;
                    case "Saint Barthélemy":
                    case "BLM":
                        mapAddressEncodedFix = address.replace(suffix, "BL");
                        break;
                    case "Saint Helena, Ascension and Tristan da Cunha":
                    case "SHN":
                        mapAddressEncodedFix = address.replace(suffix, "SH");
                        break;
                    case "Saint Kitts and Nevis":
                    case "KNA":
                        mapAddressEncodedFix = address.replace(suffix, "KN");
                        break;
                    case "Saint Lucia":
                    case "LCA":
                        mapAddressEncodedFix = address.replace(suffix, "LC");
                        break;
                    case "Saint Martin (French part)":
                    case "MAF":
                        mapAddressEncodedFix = address.replace(suffix, "MF");
                        break;
                    case "Saint Pierre and Miquelon":
                    case "SPM":
                        mapAddressEncodedFix = address.replace(suffix, "PM");
                        break;
                    case "Saint Vincent and the Grenadines":
                    case "VCT":
                        mapAddressEncodedFix = address.replace(suffix, "VC");
                        break;
                    case "Samoa":
                    case "WSM":
                        mapAddressEncodedFix = address.replace(suffix, "WS");
                        break;
                    case "San Marino":
                    case "SMR":
                        mapAddressEncodedFix = address.replace(suffix, "SM");
                        break;
                    case "Sao Tome and Principe":
                    case "STP":
                        mapAddressEncodedFix = address.replace(suffix, "ST");
                        break;
                    case "Saudi Arabia":
                    case "SAU":
                        mapAddressEncodedFix = address.replace(suffix, "SA");
                        break;
                    case "Senegal":
                    case "SEN":
                        mapAddressEncodedFix = address.replace(suffix, "SN");
                        break;
                    case "Serbia":
                    case "SRB":
                        mapAddressEncodedFix = address.replace(suffix, "RS");
                        break;
                    case "Seychelles":
                    case "SYC":
                        mapAddressEncodedFix = address.replace(suffix, "SC");
                        break;
                    case "Sierra Leone":
                    case "SLE":
                        mapAddressEncodedFix = address.replace(suffix, "SL");
                        break;
                    case "Singapore":
                    case "SGP":
                        mapAddressEncodedFix = address.replace(suffix, "SG");
                        break;
                    case "Sint Maarten (Dutch part)":
                    case "SXM":
                        mapAddressEncodedFix = address.replace(suffix, "SX");
                        break;
                    case "Slovakia":
                    case "SVK":
                        mapAddressEncodedFix = address.replace(suffix, "SK");
                        break;
                    case "Slovenia":
                    case "SVN":
                        mapAddressEncodedFix = address.replace(suffix, "SI");
                        break;
                    case "Solomon Islands":
                    case "SLB":
                        mapAddressEncodedFix = address.replace(suffix, "SB");
                        break;
                    case "Somalia":
                    case "SOM":
                        mapAddressEncodedFix = address.replace(suffix, "SO");
                        break;
                    case "South Africa":
                    case "ZAF":
                        mapAddressEncodedFix = address.replace(suffix, "ZA");
                        break;
                    case "South Georgia and the South Sandwich Islands":
                    case "SGS":
                        mapAddressEncodedFix = address.replace(suffix, "GS");
                        break;
                    case "South Sudan":
                    case "SSD":
                        mapAddressEncodedFix = address.replace(suffix, "SS");
                        break;
                    case "Spain":
                    case "ESP":
                        mapAddressEncodedFix = address.replace(suffix, "ES");
                        break;
                    case "Sri Lanka":
                    case "LKA":
                        mapAddressEncodedFix = address.replace(suffix, "LK");
                        break;
                    case "Sudan":
                    case "SDN":
                        mapAddressEncodedFix = address.replace(suffix, "SD");
                        break;
                    case "Suriname":
                    case "SUR":
                        mapAddressEncodedFix = address.replace(suffix, "SR");
                        break;
                    case "Svalbard and Jan Mayen":
                    case "SJM":
                        mapAddressEncodedFix = address.replace(suffix, "SJ");
                        break;
                    case "Eswatini":
                    case "SWZ":
                        mapAddressEncodedFix = address.replace(suffix, "SZ");
                        break;
                    case "Sweden":
                    case "SWE":
                        mapAddressEncodedFix = address.replace(suffix, "SE");
                        break;
                    case "Switzerland":
                    case "CHE":
                        mapAddressEncodedFix = address.replace(suffix, "CH");
                        break;
                    case "Syrian Arab Republic":
                    case "SYR":
                        mapAddressEncodedFix = address.replace(suffix, "SY");
                        break;
                    case "Taiwan (Province of China)":
                    case "TWN":
                        mapAddressEncodedFix = address.replace(suffix, "TW");
                        break;
                    case "Tajikistan":
                    case "TJK":
                        mapAddressEncodedFix = address.replace(suffix, "TJ");
                        break;
                    case "Tanzania":
                    case "TZA":
                        mapAddressEncodedFix = address.replace(suffix, "TZ");
                        break;
                    case "Thailand":
                    case "THA":
                        mapAddressEncodedFix = address.replace(suffix, "TH");
                        break;
                    case "Timor-Leste":
                    case "TLS":
                        mapAddressEncodedFix = address.replace(suffix, "TL");
                        break;
                    case "Togo":
                    case "TGO":
                        mapAddressEncodedFix = address.replace(suffix, "TG");
                        break;
                    case "Tokelau":
                    case "TKL":
                        mapAddressEncodedFix = address.replace(suffix, "TK");
                        break;
                    case "Tonga":
                    case "TON":
                        mapAddressEncodedFix = address.replace(suffix, "TO");
                        break;
                    case "Trinidad and Tobago":
                    case "TTO":
                        mapAddressEncodedFix = address.replace(suffix, "TT");
                        break;
                    case "Tunisia":
                    case "TUN":
                        mapAddressEncodedFix = address.replace(suffix, "TN");
                        break;
                    case "Turkey":
                    case "TUR":
                        mapAddressEncodedFix = address.replace(suffix, "TR");
                        break;
                    case "Turkmenistan":
                    case "TKM":
                        mapAddressEncodedFix = address.replace(suffix, "TM");
                        break;
                    case "Turks and Caicos Islands":
                    case "TCA":
                        mapAddressEncodedFix = address.replace(suffix, "TC");
                        break;
                    case "Tuvalu":
                    case "TUV":
                        mapAddressEncodedFix = address.replace(suffix, "TV");
                        break;
                    case "Uganda":
                    case "UGA":
                        mapAddressEncodedFix = address.replace(suffix, "UG");
                        break;
                    case "Ukraine":
                    case "UKR":
                        mapAddressEncodedFix = address.replace(suffix, "UA");
                        break;
                    case "United Arab Emirates (the)":
                    case "ARE":
                        mapAddressEncodedFix = address.replace(suffix, "AE");
                        break;
                    // Only the long name and GBR are listed, so "London, UK" keeps its suffix as
                    // it is.
                    case "United Kingdom of Great Britain and Northern Ireland":
                    case "GBR":
                        mapAddressEncodedFix = address.replace(suffix, "GB");
                        break;
                    case "United States Minor Outlying Islands":
                    case "UMI":
                        mapAddressEncodedFix = address.replace(suffix, "UM");
                        break;
                    // Example: "Austin, TX, USA" has the suffix "USA", which becomes "US", giving
                    // "Austin, TX, US" before encoding.
                    case "United States of America":
                    case "USA":
                        mapAddressEncodedFix = address.replace(suffix, "US");
                        break;
                    case "Uruguay":
                    case "URY":
                        mapAddressEncodedFix = address.replace(suffix, "UY");
                        break;
                    case "Uzbekistan":
                    case "UZB":
                        mapAddressEncodedFix = address.replace(suffix, "UZ");
                        break;
                    case "Vanuatu":
                    case "VUT":
                        mapAddressEncodedFix = address.replace(suffix, "VU");
                        break;
                    case "Venezuela (Bolivarian Republic of)":
                    case "VEN":
                        mapAddressEncodedFix = address.replace(suffix, "VE");
                        break;
                    case "Viet Nam":
                    case "VNM":
                        mapAddressEncodedFix = address.replace(suffix, "VN");
                        break;
                    case "Virgin Islands (British)":
                    case "VGB":
                        mapAddressEncodedFix = address.replace(suffix, "VG");
                        break;
                    case "Virgin Islands (U.S.)":
                    case "VIR":
                        mapAddressEncodedFix = address.replace(suffix, "VI");
                        break;
                    case "Wallis and Futuna":
                    case "WLF":
                        mapAddressEncodedFix = address.replace(suffix, "WF");
                        break;
                    case "Western Sahara":
                    case "ESH":
                        mapAddressEncodedFix = address.replace(suffix, "EH");
                        break;
                    case "Yemen":
                    case "YEM":
                        mapAddressEncodedFix = address.replace(suffix, "YE");
                        break;
                    case "Zambia":
                    case "ZMB":
                        mapAddressEncodedFix = address.replace(suffix, "ZM");
                        break;
                    case "Zimbabwe":
                    case "ZWE":
                        mapAddressEncodedFix = address.replace(suffix, "ZW");
                        break;
                }
            }

            // Encodes the rewritten address, so the country rewrite appears in every address-mode
            // URI below. An address left unchanged is encoded as given.
            String mapAddressEncoded = getAddressEncoded(mapAddressEncodedFix);
            L.d(TAG, "Calling  address first " + mapAddressEncoded);
            // fill with address
            if (avoidFlag) {
                // With avoid options, the search and navigate forms append the avoid suffix. The
                // preview form builds the same directions link it builds without avoid options.
                switch (navGmo) {
                    // Search mode centres the geo URI on the coordinates, printed with five
                    // decimals, and searches for the address. For example, lat 59.5, lng 10.25 and
                    // "Oslo" give "geo:59.50000,10.25000?q=Oslo" before the suffix.
                    case "search":
                        // Search mode
                        strUri = String.format(Locale.US, "geo:%.5f,%.5f?q=%s", lat, lng, mapAddressEncoded) + avoid;
                        break;
                    case "preview":
                        // Preview mode
                        strUri = String.format(Locale.US,"https://www.google.com/maps/dir/?api=1&destination=%s&travelMode=%s",
                                    mapAddressEncoded, gmapTravelMode);

                        break;
                    // Navigate mode with avoid options uses the google.navigation: scheme, which
                    // takes mode and avoid parameters. "Oslo" by bike avoiding tolls gives
                    // "google.navigation:q=Oslo&mode=b&avoid=t".
                    case "navigate":
                        // Navigation mode
                        strUri = String.format(Locale.US,"google.navigation:q=%s&mode=%s", mapAddressEncoded, gmapTravelMode) + avoid;
                        break;
                }
            } else { // didn't have to do avoids
                // Without avoid options, navigate mode uses the directions link plus
                // dir_action=navigate instead of the google.navigation: scheme. Search and preview
                // match the forms above without the suffix.
                switch (navGmo) {
                    case "search":
                        // Search mode
                        strUri = String.format(Locale.US, "geo:%.5f,%.5f?q=%s", lat, lng, mapAddressEncoded);
                        break;

                    case "preview":
                        // Preview mode
                        strUri = String.format(Locale.US,"https://www.google.com/maps/dir/?api=1&destination=%s&travelMode=%s",
                                mapAddressEncoded, gmapTravelMode);
                        break;

                    case "navigate":
                        // Navigation mode
                        strUri = String.format(Locale.US,"https://www.google.com/maps/dir/?api=1&destination=%s&travelMode=%s&dir_action=navigate",
                            mapAddressEncoded, gmapTravelMode);
                        break;
                }
            }
        } else {
            // use the coordinates

            if (avoidFlag) {
                // Coordinate mode. Search puts the coordinates and the label into the query over a
                // 0,0 centre, e.g. "geo:0,0?q=59.50000,10.25000(Home)" before the suffix. Here the
                // preview link does append the avoid suffix.
                switch (navGmo) {
                    case "search":
                        // Search mode
                        strUri = String.format(Locale.US, "geo:0,0?q=%.5f,%.5f(%s)", lat, lng, labelEncoded) + avoid;
                        break;
                    case "preview":
                        // Preview mode
                        strUri = String.format(Locale.US,
                                "https://www.google.com/maps/dir/?api=1&destination=%.5f,%.5f&travelMode=%s",
                                 lat, lng, gmapTravelMode) + avoid;
                        break;
                    // The navigation scheme prints six decimals here, while the other coordinate
                    // forms print five, e.g.
                    // "google.navigation:q=59.500000,10.250000&mode=d&avoid=h".
                    case "navigate":
                        // Navigation mode
                        strUri = String.format(Locale.US, "google.navigation:q=%.6f,%.6f&mode=%s", lat, lng, gmapTravelMode) + avoid;
                        break;
                }
            } else {
                // The same three forms without the avoid suffix. Navigate again switches to the
                // directions link with dir_action=navigate.
                switch (navGmo) {
                    case "search":
                        // Search mode
                        strUri = String.format(Locale.US, "geo:0,0?q=%.5f,%.5f(%s)", lat, lng, labelEncoded);
                        break;
                    case "preview":
                        // Preview mode
                        strUri = String.format(Locale.US,
                                "https://www.google.com/maps/dir/?api=1&destination=%.5f,%.5f&travelMode=%s",
                                              lat, lng, gmapTravelMode);
                        break;
                    case "navigate":
                        // Navigation mode
                        strUri = String.format(Locale.US,
                                "https://www.google.com/maps/dir/?api=1&destination=%.5f,%.5f&travelMode=%s&dir_action=navigate",
                                lat, lng, gmapTravelMode);
                        break;
                }
            }
        }

        L.d(TAG, "Calling  address gmaps url " + strUri);

        Uri uri = Uri.parse(strUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Setting both the class and the package targets one activity in that app, so no chooser
        // appears. resolveActivity returns null when that app or activity is missing.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        intent.setPackage("com.google.android.apps.maps");
        return intent;
    }

    /**
     * Builds a geo: URI as getDefaultIntent does, but limited to the package of the here app code.
     * It always queries over a 0,0 centre, with zoom 13 placed after the query. In coordinate
     * mode, lat 59.5, lng 10.25 and label "Home" give "geo:0,0?q=59.500000,10.250000(Home)&z=13".
     * The name only feeds the label.
     */
    private static Intent getHereIntent(String name, String address,
                    float lat, float lng) throws UnsupportedEncodingException {

        String strUri;
        Intent intent = new Intent (Intent.ACTION_VIEW);

        String labelEncoded = getLabelEncoded(name, address);

        // Same address-mode test as the other builders: the preference must be "address" and the
        // address non-null.
        if (RwPrefUtils.getNavTarget().equals("address") && (address != null)) {
            String addressEncoded = getAddressEncoded(address);
            strUri = String.format(Locale.US, "geo:0,0?q=%s(%s)&z=13", addressEncoded, labelEncoded);

        } else {
            strUri = String.format(Locale.US, "geo:0,0?q=%f,%f(%s)&z=13", lat, lng, labelEncoded);
        }

        // Limiting the package makes resolveActivity fail when this app is absent, instead of
        // passing the geo: link to another map app.
        intent.setPackage("com.here.app.maps");

        setData(intent, strUri);
        return intent;
    }

    /**
     * Picks the destination label from the nav-label preference: "name" uses name, "address" uses
     * address, and any other value gives no label. A null choice also becomes empty. A non-empty
     * label is URL-encoded as UTF-8, so "My Home" becomes "My+Home". Any exception, including a
     * null preference value reaching the switch, is swallowed and returns the empty string.
     */
    private static String getLabelEncoded(String name, String address) {
        String labelEncoded = "";

        try {
            // The preference value is replaced in place by the chosen text, so from here on sLabel
            // holds label text, not the setting.
            String sLabel = RwPrefUtils.getNavLabel();
            switch (sLabel) {
            case "name":
                sLabel = name;
                break;
            case "address":
                sLabel = address;
                break;
            default:
                sLabel = "";
            }

            // A null name or address would make isEmpty below throw, so it becomes empty first.
            if (sLabel == null) {
                sLabel = "";
            }

            if (!sLabel.isEmpty()) {
                labelEncoded = URLEncoder.encode(sLabel, "utf-8");
            }

        } catch (Exception ex) {
        }

        return labelEncoded;
    }

    /**
     * Returns the seven app codes in offering order. Among here, gmaps and waze, installed ones
     * come first and uninstalled ones follow; each group keeps the fixed order here, gmaps, waze.
     * sygic, navigon, yandex and generic always come last, unchecked. With only waze installed the
     * result is [waze, here, gmaps, sygic, navigon, yandex, generic]. canOpenApp returns a
     * primitive, so the boxed flags are never null. Each call makes three package checks.
     */
    public static List<String> getNavAppOrder() {

        // installed apps come first
        Boolean gmaps = canOpenApp("gmaps");
        Boolean waze  = canOpenApp("waze");
        Boolean here  = canOpenApp("here");

        // Two lists let installed apps precede uninstalled ones while each group keeps its fixed
        // relative order.
        List<String> order = new ArrayList<>();
        List<String> notInstalled = new ArrayList<>();
        if (here) {
            order.add("here");
        } else {
            notInstalled.add("here");
        }
        if (gmaps) {
            order.add("gmaps");
        } else {
            notInstalled.add("gmaps");
        }
        if (waze) {
            order.add("waze");
        } else {
            notInstalled.add("waze");
        }
        // These four are never checked, so they always sit after all three checked apps.
        notInstalled.add("sygic");
        notInstalled.add("navigon");
        notInstalled.add("yandex");
        notInstalled.add("generic");

        // Each code appears exactly once across the two lists, so the result always has seven
        // entries.
        order.addAll(notInstalled);
        return order;
    }

    /**
     * Maps each code from getNavAppOrder to its localized display name, keeping positions. Index i
     * names the code at index i of a getNavAppOrder result, as long as no app is installed or
     * removed between the two calls. An unrecognised code maps to an empty string.
     */
    public static List<String> getNavAppOrderDisplay() {
        List<String> order = new ArrayList<>();

        // Calls getNavAppOrder afresh, repeating its three package checks instead of reusing an
        // earlier result.
        for (String app: getNavAppOrder()) {
            String appName;
            switch (app) {
            case "gmaps":
                appName = RwApp.current.getString(R.string.array_navGoogle);
                break;
            case "waze":
                appName = RwApp.current.getString(R.string.array_navWaze);
                break;
            case "sygic":
                appName = RwApp.current.getString(R.string.array_navSygic);
                break;
            case "here":
                appName = RwApp.current.getString(R.string.array_navHere);
                break;
            case "navigon":
                appName = RwApp.current.getString(R.string.array_navNavigon);
                break;
            case "yandex":
                appName = RwApp.current.getString(R.string.array_navYandex);
                break;
            case "generic":
                appName = RwApp.current.getString(R.string.array_navOther);
                break;
            default:
                appName = "";
            }

            order.add(appName);
        }

        return order;
    }

    /**
     * Builds an intent with the navigon-specific action and passes the destination as extras
     * rather than as a data URI. No package is set, so resolveActivity succeeds only if an
     * installed app declares that action.
     */
    private static Intent getNavigonIntent(String name, String address,
                    float lat, float lng) {

        Intent intent = new Intent ("android.intent.action.navigon.START_PUBLIC");
        if (RwPrefUtils.getNavTarget().equals("address")
                        && (address != null)) {
            // Address mode sends the raw, unencoded address as an extra; extras need no URI
            // escaping.
            intent.putExtra("free_text_address", address);
        } else {
            // Coordinate mode sends latitude and longitude as separate float extras, matching the
            // parameter types.
            intent.putExtra("latitude",  lat);
            intent.putExtra("longitude", lng);
        }

        return intent;
    }

    /**
     * Builds a view intent whose custom-scheme URI lists longitude before latitude, separated by
     * pipes and ending in drive. For example, lat 59.5 and lng 10.25 give
     * "…://coordinate|10.250000|59.500000|drive". The nav-target preference is not read, so this
     * app never receives an address.
     */
    private static Intent getSygicIntent(String name, String address,
                    float lat, float lng) {

        Intent intent = new Intent (Intent.ACTION_VIEW);

        String strUri = String.format(Locale.US, "com.sygic.aura://coordinate|%f|%f|drive", lng, lat);

        setData(intent, strUri);
        return intent;
    }

    private static Intent getWazeIntent(String name, String address,
                    float lat, float lng) throws UnsupportedEncodingException {

        String strUri;
        Intent intent = new Intent (Intent.ACTION_VIEW);

        // The encoding here is not wrapped in a try. UTF-8 is a charset every Java platform must
        // support.
        if (RwPrefUtils.getNavTarget().equals("address") && (address != null)) {
            String addressEncoded = URLEncoder.encode(address, "utf-8");
            strUri = String.format(Locale.US, "waze://?q=%s&navigate=yes", addressEncoded);
        } else {
            strUri = String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes", lat, lng);
        }

        // Naming the package stops any other app registered for the same scheme from receiving the
        // intent.
        intent.setPackage("com.waze");

        setData(intent, strUri);
        return intent;
    }

    /**
     * Builds a route-on-map intent for the yandex code, from the device's current location to the
     * target, using four extras. The start is passed as doubles from the Location and the end as
     * floats. When RwLocationService.getMyLocation returns null, no extras are added and the
     * intent carries only its action.
     */
    private static Intent getYandexIntent(String name, String address,
                    float lat, float lng) {

        Intent intent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");

        // The current device location, which can be null when none is known; the null check below
        // covers that case.
        Location location = RwLocationService.getMyLocation();
        if (null != location) {
            intent.putExtra("lat_from", location.getLatitude());
            intent.putExtra("lon_from", location.getLongitude());
            intent.putExtra("lat_to",   lat);
            intent.putExtra("lon_to",   lng);
        }

        // setData ignores null, so this intent has no data URI. getDataString in the tracking
        // events yields null for it.
        setData(intent, null);
        return intent;
    }

    /**
     * Navigates to a route's stored coordinates, using the route name as the name. A null route
     * does nothing and leaves the promise uncompleted.
     */
    public static void navigateTo(Activity activity, RwRoute route, RwPromise promise) {
        if (route != null) {

            Location loc = route.getCoordinates();

            // The formatted coordinates become the address argument, so address-mode builders
            // receive a coordinate string as the address.
            String sAddress = RwTextUtils.formatCoords(loc);
            navigateTo(activity, loc, route._name, sAddress, promise);
        }
    }

    /**
     * Records a Nav history entry for the site before launching, so the entry exists even if the
     * launch later fails. A null site does nothing and leaves the promise uncompleted.
     */
    public static void navigateTo(Activity activity, RwSite site, RwPromise promise) {
        if (site != null) {
            RwCommands.createHistory(site, RwHistory.HistTypes.Nav);
            navigateTo(activity, site.getCoords(), site._name, site._address, promise);
        }
    }

    /**
     * Launches with no activity. navigateTo then skips the RwSettingsNav path, and
     * navigateToInternal starts from RwHome._current or the application context. The promise
     * completes with false even when the app starts.
     */
    public static void navigateToSilent(Location loc,
                    String name,
                    String address,
                    RwPromise promise) {

        navigateTo(null, loc, name, address, promise);
    }

    /**
     * Before launching, this stores the stop in RwApp.navigateStop, refreshes the GPS notification
     * with RwApp.notifyStop, and sets the hit-nav-target preference to false. It also stores the
     * target in RwLocationService.targetLoc and passes the stop's drive time to
     * RwPrefUtils.projectGpsTimeout. A null stop changes nothing and leaves the promise
     * uncompleted.
     */
    public static void navigateTo(Activity activity, RwStop stop, RwPromise promise) {
        if (null != stop) {
            // This global state is written before any launch attempt, and it stays set if the
            // launch fails.
            RwApp.navigateStop = stop;

            Location loc = stop.getCoordNav();

            RwGpsListener.updateNotification(RwApp.notifyStop);
            RwPrefUtils.setHitNavTarget(false);
            // The navigation coordinate is published in a static field of RwLocationService, next
            // to the GPS timeout set below.
            RwLocationService.targetLoc = loc;
            RwPrefUtils.projectGpsTimeout(stop.getTimeToDrive());

            navigateTo(activity, loc, stop._name, stop._address, promise);
        }
    }

    /**
     * Launch step shared by every path. It reads the nav-app preference and asks canOpenApp. It
     * builds the app's intent and uses resolveActivity to check that something can handle it. It
     * publishes one of three tracking events (launched, unable to launch, not installed) and
     * completes the promise. The promise gets true only when the app is started from a non-null
     * activity; every other outcome reports false. loc is dereferenced only after canOpenApp
     * succeeds.
     */
    public static void navigateToInternal(Activity activity, Location loc,
                    String name,
                    String address,
                    RwPromise promise) {

        // Declared outside the try so the generic catch can log the URI of an intent built before
        // the failure.
        Intent intent = null;

        try {
            String navApp = RwPrefUtils.getNavApp();
            // canOpenApp is false only when gmaps, waze or here is not installed, or when the
            // check itself fails. sygic, navigon, yandex and generic therefore always reach intent
            // building and depend on resolveActivity.
            if (canOpenApp(navApp)) {

                // Coordinates are narrowed to float for the builders. For values between 32 and
                // 64, adjacent floats are about 0.0000038 degrees apart, so the printed sixth
                // decimal may differ from the source Location.
                float lat = (float)loc.getLatitude();
                float lng = (float)loc.getLongitude();

                // generic and unknown codes get the unpinned geo: intent, which lets the system
                // pick the map app.
                switch (navApp) {
                    case "gmaps":
                        intent = getGMapIntent(name, address, lat, lng);
                        break;
                    case "waze":
                        intent = getWazeIntent(name, address, lat, lng);
                        break;
                    case "sygic":
                        intent = getSygicIntent(name, address, lat, lng);
                        break;
                    case "here":
                        intent = getHereIntent(name, address, lat, lng);
                        break;
                    case "navigon":
                        intent = getNavigonIntent(name, address, lat, lng);
                        break;
                    case "yandex":
                        intent = getYandexIntent(name, address, lat, lng);
                        break;
                    default:
                        intent = getDefaultIntent(name, address, lat, lng);
                }

                // resolveActivity asks the package manager for a matching activity without
                // starting anything. A null result covers both a pinned intent whose app is
                // missing and a custom action that no app declares.
                if (intent.resolveActivity(RwApp.current.getPackageManager()) != null) {
                    // The launch event records the app code and the intent's data string, which is
                    // null for the navigon and yandex intents. It also records the name, the
                    // address and the float coordinates.
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.EXTERNAL_NAVIGATION_APP_LAUNCHED)
                            .data(RwEventData.RwEventParam.EXTERNAL_NAV_APP, navApp)
                            .data(RwEventData.RwEventParam.NAV_INTENT_URL, intent.getDataString())
                            .data(RwEventData.RwEventParam.NAV_NAME, name)
                            .data(RwEventData.RwEventParam.NAV_ADDRESS, address)
                            .data(RwEventData.RwEventParam.NAV_LAT, lat)
                            .data(RwEventData.RwEventParam.NAV_LNG, lng));

                    // Only a launch from a caller-supplied activity logs the Navigated progress
                    // level and reports success to the promise.
                    if (activity != null) {
                        RwLog.logProgress(RwConstants.RwProgLevel.Navigated);
                        activity.startActivity(intent);

                        if (promise != null) {
                            promise.onComplete(true, 0);
                        }

                    } else {
                        // With no activity, the current home screen is used as the starting
                        // context while it is not finishing. Otherwise the application context
                        // starts the intent.
                        Activity home = RwHome._current;

                        // isFinishing keeps the launch away from a home activity that is already
                        // being closed.
                        if (home != null && !home.isFinishing()) {
                            home.startActivity(intent);

                        } else {
                            // The application context is not an Activity, so the new-task flag is
                            // required here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            RwApp.current.startActivity(intent);
                        }
                        // Reports false even though the app was started, so the boolean does not
                        // separate a silent launch from a failure.
                        if (promise != null) {
                            promise.onComplete(false, 0);
                        }
                    }
                } else {
                    // The unable-to-launch event keeps only the app code and the intent data,
                    // without the destination details.
                    EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.EXTERNAL_NAVIGATION_APP_UNABLE_TO_LAUNCH)
                            .data(RwEventData.RwEventParam.EXTERNAL_NAV_APP, navApp)
                            .data(RwEventData.RwEventParam.NAV_INTENT_URL, intent.getDataString()));

                    // The dialog needs an activity, so a silent launch that cannot resolve shows
                    // no message.
                    if (null != activity) {
                        displayInstallMessage(activity, navApp);
                    }
                    if (promise != null) {
                        promise.onComplete(false, 0);
                    }
                }

            } else { // App is not installed
                // Reached only when canOpenApp returns false: gmaps, waze or here is missing, or
                // the check itself failed. attemptInstall then opens the store page, using the
                // application context when activity is null.
                EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.EXTERNAL_NAVIGATION_APP_NOT_INSTALLED)
                        .data(RwEventData.RwEventParam.EXTERNAL_NAV_APP, navApp));

                attemptInstall(activity, navApp);
                if (promise != null) {
                    promise.onComplete(false, 0);
                }
            }

        } catch (ActivityNotFoundException ex) {
            // Thrown when startActivity finds no activity for the intent. With an activity, a
            // dialog titled with the nav-app setting name shows locNavAppFail.
            if (null != activity) {
                AlertDialog.Builder adb = new AlertDialog.Builder(activity, R.style.RwAlertDialogTheme);
                String chooser_title = RwApp.current.getString(R.string.setting_title_nav_app);

                adb.setTitle(chooser_title);
                adb.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        if (promise != null) {
                            promise.onComplete(false, 0);
                        }
                    }
                });
                adb.setMessage(R.string.locNavAppFail);
                adb.create();
                adb.show();
            }
            if (promise != null) {
                promise.onComplete(false, 0);
            }

        } catch (Exception ex) {
            // Any other failure, such as a null loc or a null preference value, is logged with the
            // built intent's data URI, or an empty string if there is none. The promise then gets
            // false.
            String uri = "";
            if ((intent != null) && (intent.getData() != null)) {
                uri = intent.getData().toString();
            }

            RwLog.log(TAG, "Nav Error: " + uri, ex, 0);

            if (promise != null) {
                promise.onComplete(false, 0);
            }
        }
    }

    /**
     * Routes a launch. When the nav-display-options preference is on and an activity exists,
     * everything, promise included, goes to RwSettingsNav.show. Otherwise the launch goes straight
     * to navigateToInternal.
     */
    static void navigateTo(Activity activity, Location loc, String name, String address, RwPromise promise) {

        // Read on each call, so toggling the preference affects the next navigation.
        if (RwPrefUtils.getNavDisplayOptions()) {

            if (null != activity) {
                getNavAppOrder();
                RwSettingsNav.show(activity, loc, name, address, promise);
            } else {
                // With no activity the preference makes no difference, so silent navigation never
                // reaches RwSettingsNav.
                navigateToInternal(null, loc, name, address, promise);
            }

        } else {
            // With the preference off, the launch goes ahead with whatever activity was given,
            // possibly null.
            navigateToInternal(activity, loc, name, address, promise);
        }
    }

    /**
     * Attaches the parsed URI as the intent's data. A null string leaves the intent without data,
     * as happens in getYandexIntent.
     */
    private static void setData(Intent intent, String strUri) {

        if (strUri != null) {
            Uri uri = Uri.parse(strUri);
            if (uri != null) {
                intent.setData(uri);
            }
        }
    }
}
