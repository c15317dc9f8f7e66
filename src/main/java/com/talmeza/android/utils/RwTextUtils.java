package com.talmeza.android.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solviren.android.common.tracking.EventPublicationService;
import com.solviren.android.common.tracking.TrackingEvent;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.ParamUtil;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.tracking.RwEventData;
import com.talmeza.android.utils.geo.RwGeoUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RwTextUtils {
	private final static String TAG = "RwTextUtils";


	static DecimalFormat percentageFormat = new DecimalFormat("0.0");

    /**
     * Null or empty input returns null. Otherwise quotes and newlines are stripped first, so a
     * JSON-quoted value still parses.
     */
    public static UUID asUUID(String uid) {
        UUID result = null;
        if (uid != null && !uid.isEmpty()) {
            try {
                if (uid.contains("\"")) {
                    uid = uid.replace("\"", "");
                }
                if (uid.contains("\n")) {
                    uid = uid.replace("\n", "");
                }
                // Only the length is checked here. A 36-character string that UUID.fromString
                // rejects lands in the catch and gets the same fallback as other invalid input.
                if (isValidUUID(uid)) {
                    result = UUID.fromString(uid);
                } else {
                    if (RwTextUtils.isEmptyGuid(uid)) {
                        result = UUID.fromString(uid);
                    } else {
                        result = UUID.fromString("00000000-0000-0000-0000-000000000000");
                        String logMsg = "Invalid UUID : " + uid;
                        RwLog.log(TAG, logMsg, 1);
                    }
                }
            } catch (Exception e) {
                result = UUID.fromString("00000000-0000-0000-0000-000000000000");
                String logMsg = "Exception converting UUID: "+uid;
                RwLog.log(TAG, logMsg, e, 0);
            }
        }

        return result;
    }

	private static boolean canBeFlexDriver(String uid) {
    	return uid.contains("_");
	}

    public static String fmt(double d) {
		// Whole values print without a decimal, e.g. 3.0 gives "3". Others use Double.toString,
		// e.g. 42.5 gives "42.5". Values beyond int range fail the cast comparison and take the
		// second path.
		if (d == (int) d)
			return String.format(Locale.US, "%d", (int) d);
		return String.format("%s", d);
	}

    /** @return a formatted string of the location's coordinates, using "Location Unknown" when either is zero */
    public static String formatCoords(Location location) {
        return formatCoords(location.getLatitude(), location.getLongitude());
    }

    /** @return a formatted string of the coordinates, using "Location Unknown" when either is zero */
    public static String formatCoords(double lat, double lng) {
        // A zero on either axis counts as unknown, so points on the equator or the prime meridian
        // also show the unknown text.
        if (lat == 0 || lng == 0) {
            return RwApp.current.getString(R.string.geoLocationUnknown);
        }
        return String.format(Locale.US, "%s, %s", RwGeoUtils.round5(lat), RwGeoUtils.round5(lng));
    }
    public static String formatCoordsNoFiller(double lat, double lng) {
        if (lat == 0 || lng == 0) {
            return RwApp.current.getString(R.string.geoLocationUnknown);
        }
        return String.format(Locale.US, "%s, %s", fmt(lat), fmt(lng));
    }

	/** @return a formatted string of the coordinates, or null when either is zero */
	public static String formatCoordsWeb(double lat, double lng) {
		// Six decimals with no space and US locale, e.g. "40.712800,-74.006000", or null when
		// either value is zero.
		if (lat == 0 || lng == 0) {
			return null;
		}
		return String.format(Locale.US, "%.6f,%.6f", lat, lng);
	}

    /** @return a formatted string of the coordinates as a "bounding" box, using "Location Unknown" when either is zero */
    public static String formatCoords4(double lat, double lng) {
        if (lat == 0 || lng == 0) {
            return RwApp.current.getString(R.string.geoLocationUnknown);
        }
        return String.format(Locale.US, "%.4f, %.4f", lat, lng);
    }

    public static String formatBoundingBox(double i_dLatitude, double i_dLongitude) {
        if (i_dLatitude == 0 || i_dLongitude == 0) {
            return RwApp.current.getString(R.string.geoLocationUnknown);
        }
        return String.format(Locale.US, "%.4f, %.4f", i_dLatitude, i_dLongitude);
    }

    /** @return a formatted string of the date, or an empty string if date is null */
	public static String formatDate(DateTime dt) {
		return dt == null ? "" : dt.toString(DateTimeFormat.shortDate());
	}

	/** @return a formatted string of the date, in the format "yyyy.MM.dd", or empty string if date is null */
	public static String getDateStamp(DateTime dt) {
		return dt == null ? "" : dt.toString(DateTimeFormat.forPattern("yyyy.MM.dd"));
	}

	/** @return a formatted string of the date, in the format "yyyy.MM.dd kk:mm", or empty string if date is null */
	public static String getTimeStamp(DateTime dt) {
		// Pattern "kk" runs 1-24, so a midnight stamp reads "24:00" on the previous day's date,
		// not "00:00".
		return dt == null ? "" : dt.toString(DateTimeFormat.forPattern("yyyy.MM.dd kk:mm"));
	}

	/** @return a formatted string of the date and time */
	public static String formatDateTime(DateTime dt) {
		return formatDate(dt) + " " + formatTime(dt);
	}

   public static String formatDist(double d) {
		DecimalFormat f;

		// We need more resolution for shorter distances
		if (d > 10)
			f = new DecimalFormat("0");
		else
			f = new DecimalFormat("0.0");

		return f.format(d);
	}

	/** @return a relative time span string for the date and time, or an empty string if dt is null */
	public static String formatPrettyTimeSpan(DateTime dt) {
		// Minute resolution, so anything under a minute reads as the current minute.
		return dt == null ? "" : DateUtils.getRelativeTimeSpanString(dt.getMillis(), DateTime.now().getMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	@NonNull
	public static String formatSavedTime(@NonNull Resources resources, int oldTimeSeconds, int newTimeSeconds) {
		ParamUtil.validateParamNotNull(resources);
		// Returns "" unless both times are positive and the new time is strictly longer. A gain of
		// under 60 seconds also returns "".
		if (oldTimeSeconds > 0 && newTimeSeconds > 0 && oldTimeSeconds < newTimeSeconds) {
			// Example: old 600 s and new 1500 s give 15.0 minutes, "15 minutes". A 5400 s gap
			// gives 90 minutes, which takes the hours branch and is truncated to "1 hour".
			final double savedMinutes = (newTimeSeconds - oldTimeSeconds) / 60.0;
			String timeSaved = "";
			if (savedMinutes < 1) {
				// less than one minute, nothing to display
			} else if (savedMinutes < 60) {
				// less than an hour, round to minutes
				int minutes = (int) savedMinutes;
				timeSaved = resources.getQuantityString(R.plurals.time_minutes, minutes, minutes);
			} else {
				// more than an hour, round to hours
				int hours = (int) (savedMinutes / 60);
				timeSaved = resources.getQuantityString(R.plurals.time_hours, hours, hours);
			}
			return timeSaved;
		}
		return "";
	}

	/** @return formatted time string, or empty string if dt is null */
    public static String formatTime(DateTime dt) {
        // Joda's "k" is the 1-24 clock hour, so midnight shows as "24:00" in 24-hour mode, while
        // "h:mm a" shows "12:00 AM".
        return dt == null ? "" : dt.toString(DateTimeFormat.forPattern(DateFormat.is24HourFormat(RwApp.current) ? "k:mm" : "h:mm a"));
    }

    /** @return formatted time string, or empty string if dt is null */
    public static String formatTime(LocalTime dt) {
        return dt == null ? "" : dt.toString(DateTimeFormat.forPattern(DateFormat.is24HourFormat(RwApp.current) ? "k:mm" : "h:mm a"));
    }

    /** @return formatted time range string, or empty string if either time is null */
    public static String formatTimeRange(LocalTime dtFrom, LocalTime dtTo) {
        String text = "";
        if (dtFrom != null && dtTo != null) {
            String from = formatTime(dtFrom);
            String to = formatTime(dtTo);
            text = from + RwApp.current.getString(R.string.locDuration) + to;
        }
        return text;
    }

    /**
	 * Returns an abbreviated address, given the full address and the {@code JSONObject} of its {@code JSONArray} address components. The
	 * address components which are shorter than their corresponding long names will substitute the long names in the address string.
	 * 
	 * @param joComponents {@code JSONObject} that represents the address
	 * @param address address {@code String} to be abbreviated
	 * @return the abbreviated address, or null if {@code address} is null
	 * @throws JSONException if the address components cannot be read
	 */
    public static String getAbbrevAddress(JSONObject joComponents, String address) throws JSONException {
        if (address != null) {

            // Remove "USA" and "United States" markers
            address = address.replace(", United States", "");
            address = address.replace(", USA", "");

            if (joComponents.has("address_components")) {
                JSONArray jaComponents = (JSONArray) joComponents.get("address_components");

                // Go through each component, and substitute those found to be shorter than their names.
                int cComponents = jaComponents.length();
                if (cComponents > 0) {
                    String name, shortName;
                    for (int c = 0; c < cComponents; c++) {
                        JSONObject joComponent = jaComponents.getJSONObject(c);
                        if (joComponent.has("short_name") && (joComponent.has("long_name"))) {
                            // Next 2 lines run into an exception if the fields don't exist
                            shortName = joComponent.getString("short_name");
                            name = joComponent.getString("long_name");

                            if (shortName != null && name != null) {
                                if (shortName.length() < name.length()) {
                                    // Components are applied in array order, so later long names
                                    // are matched against the text as already shortened. Every
                                    // occurrence of the long name is replaced.
                                    address = address.replace(name, shortName);
                                }
                            }
                        }
                    }
                }
            }
        }
        return address;
    }

	/** @return text based on route avoid settings */
	public static String getAvoidsText(RwRoute currRoute){
        String avoidsText=RwApp.current.getString(R.string.avoid);
		Set<RwRoute.AvoidTypes>avoids=currRoute.getAvoidSet();
        if (avoids==null|| avoids.isEmpty()) {
            avoidsText += RwApp.current.getString(R.string.txtNone);
        }
        else{
            // Abbreviations are appended with no separator, always in the order highways, tolls,
            // ferries.
            if (avoids.contains(RwRoute.AvoidTypes.highways)) avoidsText+=RwApp.current.getString(R.string.array_avoidHighways_abbreviation);
            if (avoids.contains(RwRoute.AvoidTypes.tolls))avoidsText+=RwApp.current.getString(R.string.array_avoidTolls_abbreviation);
            if (avoids.contains(RwRoute.AvoidTypes.ferries)) avoidsText+=RwApp.current.getString(R.string.array_avoidFerries_abbreviation);
        }
        return avoidsText;
    }


    public static String getDistanceExpression(int i_iValue) {
        if (i_iValue >= 100) {
            return RwApp.current.getString(R.string.filterAnyDistance);
        }
        else {
            // The slider value maps quadratically to a distance: 0 gives 1, 10 gives 2, 50 gives
            // 26, 99 gives 99.01, shown as "99". Values of 100 or more mean no limit.
            double dActualDistance = 1 + Math.pow(i_iValue, 2) * 0.01;
            return String.format(Locale.getDefault(), "%.0f %s", dActualDistance, RwPrefUtils.getDistUnitAbbr());
        }
    }

	/**
	 * Returns an int-based "friendly" description of a service call error, given the associated http error code.
	 * @param errCode int value of http response code
	 */
	public static String getErrorTextForCode(int errCode) {
		String errMsg = "";
		int resourceId = R.string.err_SC_BAD_GATEWAY;
		switch (errCode) {
			case 417:   // EXPECTATION_FAILED
			case 401:   // NOT_AUTHORIZED
				resourceId = R.string.login_fail_text_both;
				errMsg = RwApp.current.getString(resourceId);
				break;
			case 409:   // DUPLICATE_USER
				resourceId = R.string.login_fail_duplicate;
				errMsg = RwApp.current.getString(resourceId);
				break;
            case 406:   // NOT ACCEPTABLE
                resourceId = R.string.err_SC_OverDeviceLimit;
                errMsg = RwApp.current.getString(resourceId);
                break;
            case 403:   // FORBIDDEN
				resourceId = R.string.login_fail_forbidden;
				errMsg = RwApp.current.getString(resourceId);
				break;
            case -101:
            case 408:   // REQUEST_TIMEOUT
			case 400:   // BAD_REQUEST
			case 502:   // BAD_GATEWAY
			case 503:   // SERVICE_UNAVAILABLE
			case 504:   // GATEWAY_TIMEOUT
            case 412:
                resourceId = R.string.err_SC_BAD_GATEWAY;
                errMsg = RwApp.current.getString(resourceId);
                break;
			// Every unlisted code, including success codes, yields the gateway message, so the
			// result is never empty.
			default:
				resourceId = R.string.err_SC_BAD_GATEWAY;
				errMsg = RwApp.current.getString(resourceId);
				break;

		}
		return errMsg;
	}

	/** iterate through all valid font sizes until one that fits the max width is found, and then return it.  */
	public static float getFontThatFits(String text, float defaultSize, float maxWidth) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final float density = RwApp.getDensity();
		// The result is in dp, stepped down by 1 dp each pass. Paint sizes are truncated to whole
		// pixels.
		float dp = defaultSize;

		// set once the text fits within the max width
		boolean resizeComplete = false;
		// set the paint to the default size and find the best fit
		paint.setTextSize((int) (dp * density));
		while (!resizeComplete) {
			// get the bounding rectangle for the text at the current text size, and see if it fits
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			if (bounds.width() < maxWidth) {
				// it fits now, mark complete so we'll break out of loop
				resizeComplete = true;
			} else {
				// reduce the dp for the next iteration
				dp--;
				// update the paint with the new text size
				paint.setTextSize((int) (dp * density));
			}
		}
		return dp;
	}

	/**
	 * Returns an int-based description string for the associated http error code.
	 * @param respCode int value of http response code
	 */
	public static String getHttpCodeMessage(int respCode) {
		String errMsg = null;
		switch (respCode) {
            case -101:
                errMsg = RwApp.current.getString(R.string.err_SC_REQUEST_SSL_ERROR);
                break;
            case 408:
                errMsg = RwApp.current.getString(R.string.err_SC_REQUEST_TIMEOUT);
                break;
			case 50001:
                errMsg = RwApp.current.getString(R.string.txtCoordRangeErr);
				break;
			case 400:
				errMsg = RwApp.current.getString(R.string.err_SC_BAD_GATEWAY);
				break;
			case 401:
				errMsg = RwApp.current.getString(R.string.errTitle_unauthorized_request);
				break;
            case 402:   // ADDRESS_LIMIT_EXCEEDED
                errMsg = RwApp.current.getString(R.string.opt_limit_exceeded);
                break;
            case 502:
                errMsg = RwApp.current.getString(R.string.err_SC_BAD_GATEWAY);
                break;
			case 503:
                errMsg = RwApp.current.getString(R.string.err_SC_SERVICE_UNAVAILABLE);
                break;
			case 504:
                errMsg = RwApp.current.getString(R.string.err_SC_GATEWAY_TIMEOUT);
                break;
			case 206:
                // Each call for 206 or 422 publishes a tracking event, so calling this twice for
                // one error reports it twice.
                EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.PLANNER_ORDER_STOPS_ERROR_MESSAGE_SHOWN)
                    .data(RwEventData.RwEventParam.ORDER_STOPS_ERROR_TYPE, RwEventData.OrderStopsErrorType.FIXED_START_INVALID));
                errMsg = RwApp.current.getString(R.string.err_SC_RouteStartNotSet);
				break;
            case 406:   // NOT ACCEPTABLE
                errMsg = RwApp.current.getString(R.string.err_SC_OverDeviceLimit);
                break;
            case 412:   // PRECONDITION_FAILED
                errMsg = RwApp.current.getString(R.string.err_SC_MinVersionFail);
                break;
            case 422:   // UNPROCESSABLE_ENTITY and ROUTE INFEASIBLE
                EventPublicationService.publish(new TrackingEvent.Builder(RwEventData.RwEventAction.PLANNER_ORDER_STOPS_ERROR_MESSAGE_SHOWN)
                    .data(RwEventData.RwEventParam.ORDER_STOPS_ERROR_TYPE, RwEventData.OrderStopsErrorType.UNREACHABLE_STOPS));
                errMsg = RwApp.current.getString(R.string.err_route_infeasible);
				break;
            case 996:   // ROUTE_DESTINATION_INVALID
                errMsg = RwApp.current.getString(R.string.errLocationInvalid);
				break;
		}
		// Codes not listed return null, unlike getErrorTextForCode, which always returns the
		// gateway message.
		return errMsg;
	}

	/**
	 * Returns an int-based title string for the associated http error code.
	 * @param respCode int value of http response code
	 */
	public static String getHttpCodeTitle(int respCode) {
		String errTitle = "";
		switch (respCode) {
            case -101:
			case 408:
			case 400:
			case 401:
			case 502:
			case 503:
			case 504:
				errTitle = RwApp.current.getString(R.string.errTitle_conn_problem);
				break;
			case 403:
				errTitle = RwApp.current.getString(R.string.login_fail_forbidden);
				break;
		}
		// Codes not listed, including 402, 406 and 412, return an empty title.
		return errTitle;
	}


    /* Return a partial string of the address up to the first comma */
    public static String getPartialName(String ambiguousName, int maxLength) {
        String partialName = ambiguousName;
        if (partialName.length() > maxLength) {
            StringTokenizer tokens = new StringTokenizer(partialName, ",");
            if (tokens.countTokens() >= 1) {
                partialName = tokens.nextToken();

                // The first comma-separated part is capped at 32 characters whatever maxLength is.
                if (partialName.length() > 32) {
                    partialName = partialName.substring(0, 32);
                }
            } else {
                // Only a name made solely of commas leaves no tokens and returns null. A name
                // within maxLength is returned unchanged, and a null name throws.
                partialName = null;
            }
        }
        return partialName;
    }

    /** @return a formatted string of the time duration in hours and minutes using a colon separator */
    public static String getTimeString(Period p) {
        String s = null;
        if (p != null) {
            // Normalizing keeps minutes below 60 and hours below 24, with the rest moved to days
            // and weeks; those are folded back into hours below, so 1 day 2 h 5 min gives "26:05".
            p = p.normalizedStandard();

            int wks = p.getWeeks();
            int days = p.getDays();
            int hours = p.getHours();
            int mins = p.getMinutes();
            // Only positive weeks and days are added, so a negative period keeps just its hour and
            // minute fields.
            if (wks > 0) hours += wks * 24 * 7;
            if (days > 0) hours += days * 24;

            s = String.format(Locale.getDefault(), "%02d:%02d", hours, mins);
        }
        return s;
    }

    /** @return a formatted string of the time duration in hours and minutes using a colon separator */
    public static String getTimeStringV2(Period p) {
        String s = null;
        if (p != null) {
            int totalSecs = (int) (p.toStandardDuration().getMillis()/1000.0);
            // Exactly 3600 seconds is not above the threshold, so it falls to the minutes branch
            // and returns "60" rather than "01:00".
            if(totalSecs>3600){
                p = p.normalizedStandard();

                int wks = p.getWeeks();
                int days = p.getDays();
                int hours = p.getHours();
                int mins = p.getMinutes();
                if (wks > 0) hours += wks * 24 * 7;
                if (days > 0) hours += days * 24;

                s = String.format(Locale.getDefault(), "%02d:%02d", hours, mins);
            }else{
                //convert seconds to a minute
                if(totalSecs>60){
                    int mins = totalSecs / 60;
                    s = "" + mins;
                }else{
                    //less than 1 minute
                    s = percentageFormat.format(totalSecs);
                }
            }

        }
        return s;
    }


    /** @return the correct abbrev for KM or MI */
	public static String getUOM(RwConstants.RwDistUnits i_duUnits) {
		String uom;
        if (i_duUnits == RwConstants.RwDistUnits.Kilometers) {
            uom = RwApp.current.getString(R.string.settingUOM_KM);
        }
        else {
            uom = RwApp.current.getString(R.string.settingUOM_MI);
        }
		return uom;
	}

	public static String getUoT(int minutes) {
		return RwApp.current.getString(R.string.txtMins);
	}

	public static boolean isDomain(String email) {
		// The pattern allows letters, digits and dots, then exactly one of @ . / \ and one run of
		// letters and digits. Both "corp\west" and "a.b" match. A null input throws.
		Pattern p = Pattern.compile("^[A-Z0-9a-z.]+[@./\\\\][A-Z0-9a-z]+$", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/** Checks whether the provided string is in email format
	 * @param emailStr string value to examine
	 * @return true if {@code emailStr} is in email format.
	 */
	public static boolean isEmail(String emailStr) {
        Pattern pat = Pattern.compile("^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,12}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pat.matcher(emailStr);
		return matcher.matches();
	}

	/** @return true if the value is an email, a domain, or a possible flex driver id */
	public static boolean isEmailOrDomain(String strValue) {
		// Any value containing an underscore is accepted by the flex-driver check alone.
		return isEmail(strValue) || isDomain(strValue) || canBeFlexDriver( strValue);
	}

    public static boolean isEmptyGuid(String uid) {
        return uid != null && uid.equals("00000000-0000-0000-0000-000000000000");
    }

	public static boolean isNumeric(String str) {
		// Double.parseDouble also accepts "NaN", "Infinity", exponents and surrounding whitespace.
		// A null input throws NullPointerException, which is not caught.
		try {
			double d = Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/** a password is considered strong when it has at least 4 characters */
	public static boolean isStrongPass(String pass) {
		// A null password throws.
		return pass.length() >= 4;
	}

    public static boolean isValidUUID(String uid) {
        boolean valid = uid.length() == 36;      // 36 is standard UUID char length
        return valid;
    }

	/** @return Location based on parsed coordinates, or null if coordinates string is null or invalid */
	public static Location parseCoords(String coords) {
		Location loc = null;
		L.d("parse " + coords);
		// The "location unknown" check is exact and case-sensitive.
		if (TextUtils.isEmpty(coords) || coords.equals("location unknown")) {
			return loc;
		}
		try {
			// Fewer than two parts throws, is caught, and gives null. Parts after the second are
			// ignored. Parsing is locale-independent, with "." as the decimal point.
			String tokens[] = coords.split(",");
			double lat = Double.parseDouble(tokens[0].trim());
			double lng = Double.parseDouble(tokens[1].trim());
			L.d("parse " + lat);
			L.d("parse " + lng);

			// prepare to return the object only if the coordinates are valid
			boolean validCoords = lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
			if (validCoords) {
				loc = new Location(RwApp.TAG);
				loc.setLatitude(lat);
				loc.setLongitude(lng);
			}
		} catch (Exception e) {
			RwLog.log(TAG, "parseCoords: " + coords, e, 1);
		}
		return loc;
	}

	/** @return rounded value for this double, given requested precision */
	public static double round(double value, int places) {
		// The BigDecimal holds the exact binary value of the double, so 2.675 (stored slightly
		// below) rounds to 2.67 under HALF_UP. NaN or infinity throws NumberFormatException.
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(places, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}

    /**
     *  Given a DateTime
     *
     *     if 0-30 mins past hour,  return hour:30 (ex. 7:15 return 7:30, 7:28 returns 7:30)
     *     if 31-59 mins past hour, return next hour:00 (ex. 7:44 returns 8:00, 7:31 returns 8:00)
     *
     * @param dt the time to round
     * @return DateTime
     */
	public static DateTime roundToNextHour(DateTime dt) {
		double minOfHr = dt.getMinuteOfHour();
		// Minute 0 through 30 goes to :30 of the same hour, so 7:00 becomes 7:30. Seconds and
		// millis are always cleared.
		if (minOfHr <= 30) {
			return dt.withMinuteOfHour(30).withSecondOfMinute(0).withMillisOfSecond(0);
		}
		// plusHours runs after zeroing, so 23:45 rolls to 0:00 on the next day.
		return dt.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).plusHours(1);
	}

    /**
     * Show the note in a scrollable layout, which collapses when the text is less than the max
     * @param layout the layout containing both the scrollview and notes
     * @param tvNotes the textview to populate
     * @param notesTxt the text to assign to the textview
     * @param maxDp the max number of dp to allow
     */
    public static void setNoteDisplay(LinearLayout layout, TextView tvNotes, String notesTxt, int maxDp) {
        if (TextUtils.isEmpty(notesTxt)) {
            layout.setVisibility(View.GONE);
        }
        else {
            layout.setVisibility(View.VISIBLE);
            tvNotes.setText(notesTxt);
            float density = RwApp.getDensity();
            // The width is limited to the available width so long notes wrap, and the height is
            // measured without a size limit. It is truncated to whole dp before being scaled back to pixels.
            int widthPx = tvNotes.getWidth() > 0 ? tvNotes.getWidth()
                    : (layout.getWidth() > 0 ? layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight()
                    : Resources.getSystem().getDisplayMetrics().widthPixels);
            tvNotes.measure(View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int actualDp = (int) (tvNotes.getMeasuredHeight() / density);

            // When the notes are taller than maxDp the layout params are left untouched, so the
            // layout keeps its existing height and scrolls.
            if (actualDp <= maxDp) {
                // without anything set, the scrollview will take all available space; plus we don't want the contents of the scrollview to be vertically centered!
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (actualDp * density)));
            }
        }
    }

	public static boolean tryParseInt(String value) {
		try {
			// A null value, a value outside int range and a decimal all throw
			// NumberFormatException and return false.
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
