/*
 * Models one stop on a delivery route and converts it between four forms: JSON for the server,
 * SQLite rows and ContentValues for the local provider, and Parcels for passing between Android
 * components. Display helpers turn the itinerary fields (arrival, departure, drive time and
 * distance, idle time, violation code) into localized strings. Availability is checked against
 * schedule sources in a fixed order: inline open and close minutes on the stop, then a linked
 * multi-schedule found through _schedId, then the linked site. Drop-off links live in _drops as a
 * semicolon-separated id string, kept in step with the single _dropStopId, and are resolved
 * against the active route. Many helpers read global state from RwApp, so they return null, false
 * or defaults when no route is active.
 */
package com.talmeza.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.solviren.android.commoncore.log.L;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwGeoPort;
import com.talmeza.android.data.RwGeoResult;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.utils.RwDateUtils;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the _version, _txn and _isDeleted fields and the base row plumbing from RwEntity. The
 * JSON, ContentValues and Cursor constructors hand their input to the superclass before reading
 * this class's own keys.
 */
@Instrumented
public class RwStop extends RwEntity implements Parcelable
{
	// Sorting Methods
	public static Comparator<RwStop> getProxComparator(final Location _loc) {
		// Sorts stops by straight-line distance from _loc to each stop's navigation point, nearest
		// first. For example, 1200.7 m against 450.2 m gives (int) 750.5 = 750, which is positive,
		// so the second stop sorts ahead. _loc is captured by the comparator and must be non-null
		// whenever a sort runs.
		return new Comparator<RwStop>() {
			@Override
			public int compare(RwStop _lhs, RwStop _rhs) {
				// compute proximities and compare them
				float lp = _loc.distanceTo(_lhs.getCoordNav());
				float rp = _loc.distanceTo(_rhs.getCoordNav());
				return (int) (lp - rp);
			}	
		};
	}
	
	// DRIVING RANGE
	public Location getCoordNav() {
		Location _loc = new Location("TalmeZa");
		
		// A zero in either navigation coordinate counts as unset, so the stop's own coordinates
		// are used. updateFrom(RwGeoResult) fills the navigation point only when the geocoder
		// returns a Road port.
		if (_navLat == 0 || _navLng == 0)
		{
			_loc.setLatitude(_latitude);
			_loc.setLongitude(_longitude);
		} else {
			_loc.setLatitude(_navLat);
			_loc.setLongitude(_navLng);
		}
		
		return _loc;
	}
	
	// BUILDING RANGE
	public Location getCoordRoof() {
		Location _loc = new Location("TalmeZa");
		
		_loc.setLatitude(_latitude);
		_loc.setLongitude(_longitude);
		
		return _loc;
	}

    /**
     * Gives the same point as getCoordRoof. getDistMeters measures to this point rather than to
     * the navigation point.
     */
    public Location getCoords() {
        Location _loc = new Location("TalmeZa");
        _loc.setLatitude(_latitude);
        _loc.setLongitude(_longitude);
        return _loc;
    }

	/**
	 * Maps the _violations code to at most one message. Codes 1 and 2 produce text only when
	 * _timeToIdle has the matching sign, and any code not listed gives an empty string.
	 */
	public String toStringViolations(){
		String _s = "";


        switch (this._violations)
        {
		
		case 8:
			_s = RwApp.current.getString(R.string.stop_infeasible);
			break;
		case 1: {
                if (this._timeToIdle > 0) {
                    Object[] args = new Object[1];
                    // _timeToIdle is read as seconds, and integer division drops the remainder:
                    // 150 s gives 2 minutes early.
                    int minEarly = this._timeToIdle / 60;
                    args[0] = minEarly;
                    _s = String.format(Locale.getDefault(), RwApp.current.getString(R.string.stop_mins_early), args);
                }
                break;
            }
		case 16:
			_s = RwApp.current.getString(R.string.stop_overtime);
			break;
		case 2: {
                if (this._timeToIdle < 0) {
                    Object[] args = new Object[1];
                    // The division runs before abs, so -150 s becomes -2 and then 2 minutes late.
                    int minLate = Math.abs(this._timeToIdle / 60);
                    args[0] = minLate;
                    _s = String.format(Locale.getDefault(), RwApp.current.getString(R.string.stop_mins_late), args);
                }
                break;
            }
		case 4:
			// Returns the same closed-stop text that getUnavailableText gives, which
			// getViolations' code 4 also leads to.
			_s = getUnavailableText();
			break;	
		default:
			break;
		}
		
		return _s;
	}
	
	public String getUnavailableText() {
        return RwApp.current.getString(R.string.stop_closed);
	}
	
	/**
	 * One-decimal pattern used for drive distances, e.g. 12.36 formats as 12.4.
	 */
	static DecimalFormat percentageFormat = new DecimalFormat("0.0");
	
	// Drive distance and drive time labels
	public String[] toStringDriveInfo() {
		// Index 0 holds the distance label and index 1 the time label. Both stay null when arrival
		// or departure is missing, or when the converted distance is not above zero.
		String _s[] = new String[2];
		// A code of -1 shows the locNotAvailable text with an empty second label, and no itinerary
		// fields are read.
		if (_violations == -1)
		{
			_s[0] = RwApp.current.getString(R.string.locNotAvailable);
			_s[1] = "";
			return _s;
		}

		double miles = 0;
		
		if (this._timeOfArr == null || this._timeOfDep == null) return _s;
		
		Locale loc = Locale.getDefault();
		RwConstants.RwDistUnits units = RwPrefUtils.getDistUnit();
		// _distToDrive is in meters, so 5600 gives 5.6 km. For any unit other than Kilometers this
		// becomes 5.6 × 0.621371 ≈ 3.48, shown as 3.5.
		miles = this._distToDrive / 1000;
		
		// km to miles
		if (units != RwConstants.RwDistUnits.Kilometers) {
			miles = (float) (miles * 0.621371);
		}
		
		String distUnit = RwTextUtils.getUOM(units);
		String timeUnit = RwTextUtils.getUoT(_timeToDrive);
		
		if (miles > 0){
			String _mileage = percentageFormat.format(miles);
			Object[] _args = {_mileage, distUnit};
			
			// Period.seconds treats _timeToDrive as whole seconds.
			String _time = RwTextUtils.getTimeStringV2(Period.seconds(_timeToDrive));
			
			_s[0] = String.format(loc, RwApp.current.getString(R.string.stop_drive_dist_unit), _args);
			_s[1] = String.format(loc, RwApp.current.getString(R.string.stop_drive_dist_unit), _time, timeUnit);
		}
		
		return _s;
	}

	/**
	 * Builds a single line from distance, unit and drive time. It returns the locNotAvailable text
	 * for code -1, and an empty string when times are missing or the distance is not positive.
	 */
	public String toStringItinerary() {
		String _s = "";
		if (_violations == -1) {
            _s = RwApp.current.getString(R.string.locNotAvailable);
            return _s;
        }


		double miles = 0;
		
		if (this._timeOfArr == null || this._timeOfDep == null) return _s;
		
		Locale loc = Locale.getDefault();
		RwConstants.RwDistUnits units = RwPrefUtils.getDistUnit();
		miles = this._distToDrive / 1000;
		
		// km to miles
		if (units != RwConstants.RwDistUnits.Kilometers) {
			miles = (float) (miles * 0.621371);
		}
		
		String distUnit = RwTextUtils.getUOM(units);
		
		if (miles > 0){
			String _mileage = new DecimalFormat("0.0").format(miles);
			String _time = RwTextUtils.getTimeStringV2(Period.seconds(_timeToDrive));
			
			// The drive time is first placed in the service-time minutes pattern, and that result
			// becomes the third argument of the combined distance-and-time pattern.
			Object[] _args = {_mileage, distUnit, 
					String.format(Locale.getDefault(), RwApp.current.getString(R.string.stop_service_time_s_mins), _time)};
			_s = String.format(loc, RwApp.current.getString(R.string.stop_drive_dist_unit_in_time), _args);
		}
		
		return String.format("%s",_s);
	}
	
	public String toStringSvcTime() {
		// Uses the effective service time, so an inherited value shows the site or app setting
		// instead of the stored number.
		Object[] _svcTimeArg = {getEffSvcTime()};
		Locale loc = Locale.getDefault();
		return String.format(loc, RwApp.current.getString(R.string.stop_service_time_d_mins), _svcTimeArg);
	}
	
	// Time Range
	public String toStringTimeRange() {
		// Both ends must be present, so a half-filled itinerary shows an empty string rather than
		// a single time.
		String _a = null;
		String _d = null;
		if (this._timeOfArr != null)
		{
			_a = RwTextUtils.formatTime(this._timeOfArr);
		}
		if (this._timeOfDep != null)
		{
			_d = RwTextUtils.formatTime(this._timeOfDep);
		}
		
		if (_a == null || _d == null)
			return "";
		else
			return _a + " - " + _d; 
	}
	
	public void clearItinerary() {
		// Resets only the fields the route planner computes. Location, schedule and drop links
		// stay, and the display helpers then fall back to their empty results.
		_timeOfArr = null;
		_timeOfDep = null;
		_timeToIdle = 0;
		_timeToDrive = 0;
		_violations = 0;
	}
	
	public boolean hasDrops() {
		// True only when at least one listed id resolves to a stop on the active route, because
		// getDrops returns null in every other case.
		List<RwStop> _d = getDrops();
		return _d != null;
	}
	
	public void clearDrops() {
		_drops = null;
		_dropStopId = null;
	}
	
	public void clearSchedules(RwTxn _t) {
		// Returns early without any database write when there is no drop or schedule link to
		// clear.
		if (_dropStopId == null && _drops == null && _schedId == null) return;
		clearDrops();
		
		if (this.gotInlineSked()) {
			_priority = 0.0;
			_openTime = 0;
			_closeTime = 0;
		}
		
		if (_schedId != null) {
			RwSchedule mSked = getMultiSchedule();
			// Only a one-time schedule is deleted along with the link; any other schedule type
			// stays stored and only _schedId is cleared.
			if (mSked != null && mSked._schedType == RwSchedule.SchedTypes.OneTime) 
			{
				mSked.deleteLocal(RwTxn.getTxnNotifyOnly());
			}
			_schedId = null;
		}

		// Persists the cleared fields through the caller's transaction object, which decides
		// whether the write notifies observers and syncs.
		this.updateLocal(_t);
	}
	
	public void removeDrop(String _stopId) {
		// _dropStopId is cleared on every call, even when _stopId is not in the list.
		_dropStopId = null;
		
		// #1 < Prop set so clear it completely >
		if (TextUtils.equals(_drops, _stopId)) { _drops = null; return; }
		
		List<String> _ids = getDropIds();
		
		// #2 < No drops or bad data >
		if (_ids == null) { _drops = null; return; }
		
		// #3 < Don't have drop to remove so ignore and return >
		if (!containsDrop(_ids, _stopId)) return;
		
		// #4 < Remove drop and rebuild string >
		String s = "";
		// The rebuild keeps the original order and matches case-insensitively: "a;b;c" minus "B"
		// gives "a;c". Removing every entry leaves an empty string, which getDropIds reads as no
		// drops.
		for (String _id : _ids)
		{
			if (!_id.equalsIgnoreCase(_stopId)) {
				if (!TextUtils.isEmpty(s)) s += ";";
				s += _id;
			}
		}
		_drops = s;
	}

	// Case-insensitive membership test
	boolean containsDrop(List<String> _ids, String _sid) {
		// Case is ignored, so "ABC" matches "abc". An empty list returns false.
		for (String _id : _ids)
		{
			if (_id.equalsIgnoreCase(_sid)) {
				return true;
			}
		}
		return false;
	}
	
	public void addDrop(String _stopId) {
		// _dropStopId always takes the latest id passed in, even when that id is already listed
		// and the list itself does not change.
		_dropStopId = RwTextUtils.asUUID(_stopId);
		if (_drops == null) _drops = _stopId;
		else {
			List<String> _ids = getDropIds();
			
			if (_ids == null) { _drops = _stopId; return; }
			
			// A duplicate is detected case-insensitively and leaves both the order and the string
			// unchanged.
			if (containsDrop(_ids, _stopId)) return;
			
			// Prepend drop and rebuild string
			String s = _stopId;
			// Adding "c" to "a;b" yields "c;a;b".
			for (String _id : _ids)
			{
				if (!TextUtils.isEmpty(s)) s += ";";
				s += _id;
			}
			_drops = s;
		}
	}

	// Fill the drops list from the single drop id when it is missing
	public void syncDropProps() {
		// Only fills in missing data: an existing _drops is never overwritten, and _dropStopId is
		// never derived from _drops. It runs after the JSON, Cursor and ContentValues loads and
		// again before JSON output.
		if (this._drops == null && this._dropStopId != null)
		{
			if (this._dropStopId != null) 
				this._drops = this._dropStopId.toString();
		}
	}

	public List<String> getDropIds() {
        String _s = _drops;
		// Returns null for a null or empty string. A non-null result comes from Arrays.asList, so
		// it is fixed-size and callers cannot add or remove entries.
		if (_s == null || TextUtils.isEmpty(_s)) return null;
		
		// Outer whitespace is trimmed before splitting, and split discards trailing empty pieces,
		// so "a;b;" yields two ids.
		String[] _ss = _drops.trim().split(";");
		
		// ";" splits to an empty array, which this length check turns into null.
		if (_ss.length > 0) {
			return Arrays.asList(_ss);
		} else {
			return null;
		}
	}
	
	public List<RwStop> getDrops() {
		// Looks ids up only among the active route's stops. Strings that are not UUIDs, or stops
		// not on that route, are skipped.
		List<String> _ids = getDropIds();
		
		if (_ids == null) return null;
		
		List<RwStop> res = null;
		RwRoute _r = RwApp.model.activeRoute;
		if (_r == null) return null;
		
		res = new ArrayList<RwStop>();
		
		for (String _id : _ids) 
		{
			UUID _uuid = RwTextUtils.asUUID(_id);
			if (_uuid != null) {
				RwStop _s = _r.findStop(_uuid);
				if (_s != null) {
					res.add(_s);
				}
			}
		}
		
		// An empty result is returned as null, so callers test for null only and never for an
		// empty list.
		if (res == null || res.size() == 0) return null;
		
		return res;
	}
	
	public boolean isScheduled() {
		// True when there are inline minutes or when _schedId resolves to a stored schedule. A
		// dangling _schedId does not count.
		return gotInlineSked() || getMultiSchedule() != null;
	}
	
	public boolean gotInlineSked() {
		// A window that opens at minute 0 still counts, as long as its close minute is not zero.
		return _openTime != 0 || _closeTime != 0;
	}
	
	public void markRouteDirty() {
		RwApp.current.markActiveRouteDirty();
	}
	
	//
	// PLUMBING
	//
	
	// STATE VARIABLES
	public UUID _stopId;
	public UUID _routeId;
	public UUID _siteId;
	public UUID _histId;  // Activity
	public double _latitude;
	public double _longitude;
	public String _name;
	
	public StopTypes _stopType;
	public double _priority;
	public int _svcTime;
	public int _status;
	boolean isChecked = false;
	public int _sequence;
	/**
	 * Planner results: the display code reads the drive and idle times as seconds and the distance
	 * as meters. A positive idle time pairs with the early message and a negative one with the
	 * late message.
	 */
	public DateTime _timeOfArr;
	public DateTime _timeOfDep;
	public int _timeToDrive;
	public int _timeToIdle;
	public double _distToDrive;
	public int _violations;
	public boolean _isComplete;

    /**
     * Result cache for isAvailable, holding the last answer and the epoch milliseconds when it was
     * computed. The starting time of 0 forces the first call to compute.
     */
    boolean isAvailCached = true;
    long availCacheTime = 0;

	public String _note;
	public String _phone;
	public String _address;
	
	public boolean _isActive;
	/**
	 * Written to JSON under "twr" as start and end millis. None of this class's load paths fill
	 * it.
	 */
	public List<Interval> _timeWindows;
	
	public boolean getIsAvailable() {
		// Without an active route every stop is unavailable.
		RwRoute _r = RwApp.model.activeRoute;
		if (_r == null) return false;
		
		// A soft-start route whose _totalTime is still 0 makes every stop available, whatever its
		// schedules say.
		if (_r.isSoftStart() && _r._totalTime == 0)
			return true;
		
		if (gotInlineSked())
		{
			// The inline window is tested against the route's scheduled start and finish, while
			// the multi-schedule branch uses the route's effective times.
			return this.getTimeWindowFromSked(_r._schedStart, _r._schedFinish) != null;
		}
		
		// Sources are tried in order and the first one present decides. A stop with no inline
		// minutes, no found schedule and no found site counts as available.
		RwSchedule _s = getMultiSchedule();
		if (_s != null) 
		{
			return isAvailable(_r, _s);
		}
		
		// #3 Get inline site schedule if present
		RwSite _site = getSite();
		if (_site != null)
			return _site.isAvailable(_r);
		
		return true;
	}
	
	public boolean getIsActivePin(boolean isRoute, boolean isMapActive, int pinIndex) {
		// Pin index 8 and an active map both return false before isRoute is consulted.
		if (pinIndex == 8) return false;
		if (isMapActive) return false;
		
		return isRoute;
	}
	
	public int getTimeToDrive() {
        // A non-zero value stored by the planner always wins over the estimate below.
        int _ttd = _timeToDrive;
        if (_ttd != 0) return _ttd;

        Location _myLocation = RwLocationService.getMyLocation();
        if (_myLocation == null) return _ttd;
		// A zero coordinate returns the stored 0 rather than measuring from the point 0,0.
		if (_latitude == 0 || _longitude == 0) return _ttd;
		
		// Example: 4470 m / 8.9408 = 499.96, and the cast truncates this to 499 s.
		float _dist = this.getCoordNav().distanceTo(_myLocation);

		// estimate at 8.9408 m/s (20 mph)
		return (int) (_dist / 8.9408);
	}
	
	public double getPriority()
	{
		// A linked schedule's priority overrides the stop's own _priority, but only while that
		// schedule can be found.
		RwSchedule _s = getMultiSchedule();
		if (_s != null) 
		{
			return _s._priority;
		}
		
		return this._priority; 
	}
	
	/**
	 * Single-entry memo for getDistMeters: the last query location and the distance in meters
	 * computed for it.
	 */
	Location lastLoc = null;
	float lastDist = 0;
	
	public float getDistMeters(Location _loc) {
		float _f = 0;
		if (_loc == null) return 0;
		// RwGeoUtils.mismo decides whether two locations count as the same; when they do, the
		// stored meters are reused without recomputing. A null location returns 0 and leaves the
		// memo unchanged.
		if (lastLoc == null || !RwGeoUtils.mismo(lastLoc, _loc)) {
			_f = _loc.distanceTo(getCoords());
			lastLoc = _loc;
			lastDist = _f;
		} else {
			_f = lastDist;
		}
		return _f;
	}
	
	public boolean getIsComplete(){ 
		return this._isComplete;
	}
	
	public DateTime getLastCheckIn() {
		// A zero or negative timestamp is cleared from the field itself, so later reads and toJSON
		// also see null.
		if (this._checkDate == null || this._checkDate.getMillis() <= 0) {
			this._checkDate = null;
			return null;
		}
		
		return this._checkDate;
	}
	
	public RwHistory getLastCheckInXXX() {
		return RwHistory.getStopLastCheckIn(this._stopId);
	}
	
	public String getLastCheckTimeText() {
		String _s = "";
		 
		DateTime _h = getLastCheckIn();
		
		if (_h != null) {
			final DateTime now = new DateTime();
			
			// The check mark prefix appears only when a check-in date exists; otherwise the result
			// is an empty string.
			_s = "\u2713 ";
			
			// When the day-of-year matches today, only the time is shown; otherwise both date and
			// time are shown.
			if (_h.getDayOfYear() == now.getDayOfYear()) {
				_s += RwTextUtils.formatTime(_h);
			} else {
				_s += RwTextUtils.formatDateTime(_h);
			}
		}
		
		return _s;
	}
	
	/**
	 * Port type and navigation point come from the geocoder's Road port. Zero means unset, and the
	 * JSON output omits zero values.
	 */
	public int _portType;
	public double _navLat;
	public double _navLng;
	
	// Schedule Stuff
	public UUID _schedId;
	
	public UUID _dropStopId;
	public String _drops;
	public String _baseColor;	
	/**
	 * Inline window as minutes after midnight, with 1440 treated as a whole day in
	 * getTimeWindowFromSked. When both are zero there is no inline schedule.
	 */
	public int _openTime;
	public int _closeTime;
	
	//
	// Plumbing 
	//

	public long _nameId;
	
	public String _email;
	public DateTime _checkDate;
	
	/**
	 * Cached site filled lazily by the service-scope helpers and by the site constructor. getSite
	 * itself always does a fresh lookup.
	 */
	public RwSite site;
	
	public void updateFrom(RwGeoResult gr) {
		
		// A null result leaves the stop unchanged.
		if (gr == null) return;
		
		this._nameId = gr.nameId;
		this._latitude = gr.lat;
		this._longitude = gr.lng;
		
		// Without a Road port, the previous navigation point and port type stay in place.
		RwGeoPort rp = gr.getPort(PortTypes.Road);
		
		if (rp != null) {
			this._portType = rp.portType;
			this._navLat = rp.lat;
			this._navLng = rp.lng;
		}
		
		// Writes back into the geocode result, so the caller's RwGeoResult object is changed too.
		if (this._stopId != null) 
			gr.primaryId = this._stopId;
	}
	
	@Override
	public RwEntity copy() {
		// Copies field by field and shares object references. Fields not assigned here, such as
		// _violations, _drops, _dropStopId and the cached site, keep their defaults in the copy.
		RwStop dup = new RwStop();
		
		dup._stopId = this._stopId;
		dup._routeId = this._routeId;
		dup._siteId = this._siteId;
		dup._histId = this._histId;
			
		dup._latitude = this._latitude;
		dup._longitude = this._longitude;
		dup._name = this._name;
		dup._stopType = this._stopType;
		dup._priority = this._priority;
		dup._svcTime = this._svcTime;
		dup._status = this._status;
		dup._sequence = this._sequence;
		dup._timeOfArr = this._timeOfArr;
		dup._timeOfDep = this._timeOfDep;
		dup._timeToDrive = this._timeToDrive;
		dup._timeToIdle = this._timeToIdle;
		dup._distToDrive = this._distToDrive;	
			
		dup._version = this._version;
		dup._isComplete = this._isComplete;	
		dup._note = this._note;
		dup._phone = this._phone;
		dup._address = this._address;		
		
		dup._schedId = this._schedId;
		dup._email = this._email;
		dup._checkDate = this._checkDate;
		dup._nameId = this._nameId;
		dup._portType = this._portType;
		dup._navLat = this._navLat;
		dup._navLng = this._navLng;
		dup._baseColor = this._baseColor;
		
		dup._openTime = this._openTime;
		dup._closeTime = this._closeTime;

		dup.podPhoto = this.podPhoto;
		dup.podSig = this.podSig;
		dup.podBar = this.podBar;
		dup.itemToDeliver = this.itemToDeliver;

		return dup;
	}
	
	public void updateFrom(RwStop _s) {

		// Overwrites every persisted field from _s, including version, deleted flag and txn, so
		// this object takes on _s's sync state as well.
		this._version = _s._version;
        this._isDeleted = _s._isDeleted;
		this._txn = _s._txn;

		this._stopId = _s._stopId;
		this._routeId = _s._routeId;
		this._siteId = _s._siteId;
		this._histId = _s._histId;
		
		
		this._latitude = _s._latitude;
		this._longitude = _s._longitude;
		this._name = _s._name;
		this._stopType = _s._stopType;
		this._priority = _s._priority;
		this._svcTime = _s._svcTime;
		this._status = _s._status;
		this._sequence = _s._sequence;
		this._timeOfArr = _s._timeOfArr;
		this._timeOfDep = _s._timeOfDep;
		this._timeToDrive = _s._timeToDrive;
		this._timeToIdle = _s._timeToIdle;
		this._distToDrive = _s._distToDrive;	
		this._violations = _s._violations;
		this._isComplete = _s._isComplete;	
		
		this._note = _s._note;
		this._phone = _s._phone;
		this._address = _s._address;		
		
		this._schedId = _s._schedId;
		this._dropStopId = _s._dropStopId;
		this._email = _s._email;
		this._checkDate = _s._checkDate;
		this._nameId = _s._nameId;
		this._portType = _s._portType;
		this._navLat = _s._navLat;
		this._navLng = _s._navLng;
		// Uses the getter, so an unset color on _s becomes the current stop-color preference here.
		this._baseColor = _s.getBaseColorHex();
		this._drops = _s._drops;
		
		this._openTime = _s._openTime;
		this._closeTime = _s._closeTime;

		this.podPhoto = _s.podPhoto;
		this.podSig = _s.podSig;
		this.podBar = _s.podBar;
		this.itemToDeliver = _s.itemToDeliver;
	}
	
	public RwStop() { };
	
	/**
	 * Creates a new stop at a map point on route _r. It gets a fresh random id and status Open. _r
	 * must be non-null, since its id is read.
	 */
	public RwStop(RwRoute _r, LatLng _ll, String _name, String _addr, String _phone, String _email) {
		this._name = _name;
		this._address = _addr;
		this._phone = _phone;
		this._email = _email;
		this._stopId = java.util.UUID.randomUUID();
		this._routeId = _r._routeId;
		this._stopType = StopTypes.Unappointed;
		this._priority = 0;
		// Status is stored as the StopStatus ordinal.
		this._status = StopStatus.Open.ordinal();
        this._isComplete = false;
        // Resolves the color now, so an unset color is fixed to the preference at creation time.
        this._baseColor = getBaseColorHex();
        this._svcTime = -1;

		// With a null point the coordinates stay 0, which getTimeToDrive and getCoordNav treat as
		// unset.
		if (_ll != null) {
			this._latitude = _ll.latitude;
			this._longitude = _ll.longitude;
		}
	}
	
	public RwStop(RwRoute _r, RwSite _l) {
		// Creates a stop from a saved site on route _r. Unlike the map-point constructor, status
		// starts as NONE.
		this._stopId = java.util.UUID.randomUUID();
		this._routeId = _r._routeId;
		this._stopType = StopTypes.Unappointed;
		this._priority = 0;
		this._status = StopStatus.NONE.ordinal();
		this._isComplete = false;
		
		// Update for input location entity
		if (_l != null) {
			// Links the site both by id and by the cached object. With a null _l the stop has no
			// name, coordinates or service time of -1.
			this.site = _l;
			this._siteId = _l._siteId;
			this._name = _l._name;
			this._address = _l._address;
			this._latitude = _l._latitude;
			this._longitude = _l._longitude;
			this._note = _l._note;
			this._phone = _l._phone;
			this._email = _l._email;
			this._checkDate = _l._lastCheck;
			this._baseColor = _l.getBaseColorHex();
			this._svcTime = -1;
			this._nameId = _l._nameId;
			this._portType = _l._portType;
		}
		
	}
	
	public RwStop(JSONObject _jo) throws JSONException {
		// The superclass reads its own keys first. Each key here is optional, and a missing key
		// gives the default shown.
		super(_jo);
		
		this._stopId = _jo.has("sid") ? RwTextUtils.asUUID(_jo.getString("sid")) : null;
		this._routeId = _jo.has("rid") ? RwTextUtils.asUUID(_jo.getString("rid")) : null;
		this._siteId = _jo.has("lid") ? RwTextUtils.asUUID(_jo.getString("lid")) : null;
		this._histId = _jo.has("aid") ? RwTextUtils.asUUID(_jo.getString("aid")) : null;
		
		this._latitude = _jo.has("lat") ? _jo.getDouble("lat") : 0.0;
		this._longitude = _jo.has("lon") ? _jo.getDouble("lon") : 0.0;
		this._name = _jo.has("sub") ? _jo.getString("sub") : null;
		// "stt" is an index into StopTypes, so a value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException rather than JSONException.
		this._stopType = _jo.has("stt") ? StopTypes.values()[_jo.getInt("stt")] : StopTypes.AdHoc;
		this._priority = _jo.has("pri") ? _jo.getDouble("pri") : 0.0;
		// A missing "dur" gives 0 here, while updateFrom(ContentValues) defaults a missing
		// duration to -1.
		this.setSvcTime(_jo.has("dur") ? _jo.getInt("dur") : 0);
		this._status = _jo.has("sts") ? _jo.getInt("sts") : 0;
		this._sequence = _jo.has("seq") ? _jo.getInt("seq") : 0;
		
		// "toa" and "tod" are epoch milliseconds.
		this._timeOfArr = _jo.has("toa") ? new DateTime(_jo.getLong("toa")) : null;
		this._timeOfDep = _jo.has("tod") ? new DateTime(_jo.getLong("tod")) : null;
		
		this._timeToDrive = _jo.has("t2d") ? _jo.getInt("t2d") : 0;
		this._timeToIdle = _jo.has("t2i") ? _jo.getInt("t2i") : 0;
		this._distToDrive = _jo.has("d2d") ? _jo.getDouble("d2d") : 0.0;
		this._violations = _jo.has("vio") ? _jo.getInt("vio") : 0;
		this._isComplete = _jo.has("cmplt") ? _jo.getBoolean("cmplt") : false;
		this._note = _jo.has("note") ? _jo.getString("note") : null;
		this._phone = _jo.has("phn") ? _jo.getString("phn") : null;
		this._address = _jo.has("add") ? _jo.getString("add") : null;
		this._schedId = _jo.has("prid") ? RwTextUtils.asUUID(_jo.getString("prid")) : null;
		
		// Proof-of-delivery options
		if (_jo.has("addOns")) {
			// Inside "addOns", optBoolean gives false for any flag that is absent.
			JSONObject _addOns = _jo.getJSONObject("addOns");
			this.podPhoto = _addOns.optBoolean("podPhoto");
			this.podSig = _addOns.optBoolean("podSig");
			this.podBar = _addOns.optBoolean("podBar");
			this.itemToDeliver = _addOns.has("itemToDeliver") ? _addOns.getString("itemToDeliver") : null;
		}
		
		// Both drop keys are read before syncDropProps, so a payload carrying only "drp" still
		// ends up with _drops filled.
		this._dropStopId = _jo.has("drp") ? RwTextUtils.asUUID(_jo.getString("drp")) : null;
		this._drops = _jo.has("drops") ? _jo.getString("drops") : null;
		
		this.syncDropProps();
		
		this._email = _jo.has("email") ? _jo.getString("email") : null;
		// The fields still hold their Java defaults at this point, so those defaults act as the
		// fallbacks for the safe readers.
		this._checkDate = readJsonDateTimeSafe(_jo, "cdate", this._checkDate);
		this._nameId = readJsonLongSafe(_jo, "nid", this._nameId);
		this._portType = readJsonIntSafe(_jo, "pt", this._portType);
		this._navLat = readJsonDoubleSafe(_jo, "navLat", this._navLat);
		this._navLng = readJsonDoubleSafe(_jo, "navLng", this._navLng);
		this._baseColor = readJsonStringSafe(_jo, "bc", this._baseColor);
		this._openTime = readJsonIntSafe(_jo, "str", this._openTime);
		this._closeTime = readJsonIntSafe(_jo, "stc", this._closeTime);
		
		// Only a missing "bc" is replaced. An empty string is kept until a later getBaseColorHex
		// call.
		if (this._baseColor == null)
			this._baseColor = getBaseColorHex();
	}
	
	public RwStop(Cursor _c) {
		// Reads by fixed column index, so the cursor must come from select * on RwRouteStop with
		// the column order in DATABASE_CREATE.
		super(_c);
		
		// StopId and RouteId are read without a null check.
		this._stopId = RwTextUtils.asUUID(_c.getString(COL_StopId));
		this._routeId = RwTextUtils.asUUID(_c.getString(COL_RouteId));
		this._siteId = _c.isNull(COL_LocId) ? null : RwTextUtils.asUUID(_c.getString(COL_LocId));
		this._histId = _c.isNull(COL_ActId) ? null : RwTextUtils.asUUID(_c.getString(COL_ActId));
		
		this._latitude = _c.getDouble(COL_Latitude);
		this._longitude = _c.getDouble(COL_Longitude);
		this._name = _c.getString(COL_Name);
		this._stopType = StopTypes.values()[_c.getInt(COL_StopType)];
		this._priority = _c.getDouble(COL_Priority);
		this._svcTime = _c.getInt(COL_Duration);
		this._status = _c.getInt(COL_Status);
		this._sequence = _c.getInt(COL_Sequence);
		
		this._timeOfArr = _c.isNull(COL_TimeOfArr) ? null : new DateTime(_c.getLong(COL_TimeOfArr));
		this._timeOfDep = _c.isNull(COL_TimeOfDep) ? null : new DateTime(_c.getLong(COL_TimeOfDep));
		
		this._timeToDrive = _c.getInt(COL_TimeToDrive);
		this._timeToIdle = _c.getInt(COL_TimeToIdle);
		this._distToDrive = _c.getDouble(COL_DistToDrive);
		this._violations = _c.getInt(COL_Violations);
		this._isComplete = _c.getInt(COL_IsComplete) != 0;
		this._note = _c.isNull(COL_Note) ? null : _c.getString(COL_Note);
		this._phone = _c.isNull(COL_Phone) ? null : _c.getString(COL_Phone);
		this._address = _c.isNull(COL_Address) ? null : _c.getString(COL_Address);
		this._schedId = _c.isNull(COL_SchedId) ? null : RwTextUtils.asUUID(_c.getString(COL_SchedId));
		this._dropStopId = _c.isNull(COL_DropStopId) ? null : RwTextUtils.asUUID(_c.getString(COL_DropStopId));
		this._drops = _c.isNull(COL_Drops) ? null : _c.getString(COL_Drops);
		this._baseColor = _c.isNull(COL_BaseColor) ? null : _c.getString(COL_BaseColor);
		this._openTime = _c.isNull(COL_OpenTime) ? 0 : _c.getInt(COL_OpenTime);
		this._closeTime = _c.isNull(COL_CloseTime) ? 0 : _c.getInt(COL_CloseTime);
		
		this.syncDropProps();
		
		this._email = _c.isNull(COL_Email) ? null : _c.getString(COL_Email);
		this._checkDate = _c.isNull(COL_CheckDate) ? null : new DateTime(_c.getLong(COL_CheckDate));
		this._nameId = _c.isNull(COL_NameId) ? 0 : _c.getLong(COL_NameId);
		this._portType = _c.isNull(COL_PortType) ? 0 : _c.getInt(COL_PortType);
		this._navLat = _c.isNull(COL_NavLat) ? 0.0 : _c.getDouble(COL_NavLat);
		this._navLng = _c.isNull(COL_NavLng) ? 0.0 : _c.getDouble(COL_NavLng);
		
		// Replaces a null or empty stored color with the current preference.
		this._baseColor = getBaseColorHex();
		
		// The POD flags are stored as 0 or 1, and any non-zero value reads as true.
		this.podPhoto = _c.getInt(COL_PodPhoto) != 0;
		this.podSig = _c.getInt(COL_PodSig) != 0;
		this.podBar = _c.getInt(COL_PodBar) != 0;
		this.itemToDeliver = _c.isNull(COL_ItemToDeliver) ? null : _c.getString(COL_ItemToDeliver);
	}
	
	public RwStop(ContentValues _c) {
		// The superclass reads its part, then updateFrom fills this class's fields from the same
		// values.
		super(_c);
		updateFrom(_c);
	}
	
	@Override
	public JSONObject toJSON() throws UnsupportedEncodingException, JSONException {
		return toJSON(false);
	}//end method
	
	/**
     * Serializes the stop; with _useRootSettings the effective service time is included as well.
	 */
	public JSONObject toJSON(boolean _useRootSettings) throws UnsupportedEncodingException, JSONException {
		// Field order in the JSON output does not matter; keys with null values are skipped, while
		// numeric itinerary fields are always written.
		JSONObject jo = super.toJSON();
			jo.put("sid", this._stopId);
			jo.put("rid", this._routeId);
		
			if (this._siteId != null)
				jo.put("lid", this._siteId);
			if (this._histId != null)
				jo.put("aid", this._histId);
		
			if (this._schedId != null)
				jo.put("prid", this._schedId);
			
			jo.put("lat", this._latitude);
			jo.put("lon", this._longitude);
			jo.put("sub", this._name);
			jo.put("stt", this._stopType.ordinal());
			jo.put("pri", this._priority);
			jo.put("dur", this.getSvcTime());
			// "est" is sent only when asked for, and carries the service time after site and app
			// inheritance.
			if (_useRootSettings) jo.put("est", this.getEffSvcTime());
			jo.put("sts", this._status);
			jo.put("seq", this._sequence);
			if (this._timeOfArr != null)
				jo.put("toa", this._timeOfArr.getMillis());
			if (this._timeOfDep != null)
				jo.put("tod", this._timeOfDep.getMillis());
			jo.put("t2d", this._timeToDrive);
			jo.put("t2i", this._timeToIdle);
			jo.put("d2d", this._distToDrive);
			jo.put("vio", this._violations);
			if (this._note != null)
				jo.put("note", this._note);
			if (this._phone != null)
				jo.put("phn", this._phone);
			if (this._address != null)
				jo.put("add", this._address);
			
			jo.put("vio", this._violations);
			jo.put("cmplt", this._isComplete);
			jo.put("active", this._isActive);
			// Syncs first so that a stop holding only _dropStopId still sends a "drops" value.
			this.syncDropProps();
				if (this._dropStopId != null) {
					if (!TextUtils.isEmpty(this._dropStopId.toString()))
						jo.put("drp", this._dropStopId);
				}
				if (!TextUtils.isEmpty(this._drops))
					jo.put("drops", this._drops);
			if (this._email != null)
				jo.put("email", this._email);
			
				// Zero values are left out. On reading, the JSON constructor falls back to the
				// field default, which is also zero.
				if (this._nameId != 0) 
					jo.put("nid", this._nameId);
				if (this._portType != 0) 
					jo.put("pt", this._portType);
				if (this._navLat != 0.0) 
					jo.put("navLat", this._navLat);
				if (this._navLng != 0.0) 
					jo.put("navLng", this._navLng);
				if (this._baseColor != null) 
					jo.put("bc", this._baseColor);
	
				// The inline minutes are always sent, so the receiver can clear a window by
				// receiving zeros.
				jo.put("str", this._openTime);
				jo.put("stc", this._closeTime);

				// Goes through getLastCheckIn, so a non-positive date is cleared and left out.
				DateTime _d = getLastCheckIn();
				if (_d != null)
					jo.put("cdate", _d.getMillis());
		
		// Each window becomes an object with start "tos" and end "toe" in epoch millis.
		if (this._timeWindows != null) 
		{
			JSONArray jar = new JSONArray();
			for (Interval _tw : this._timeWindows) 
			{
				JSONObject _job = new JSONObject();
				_job.put("tos", _tw.getStartMillis());
				_job.put("toe", _tw.getEndMillis());
				jar.put(_job);
			}
			jo.put("twr", jar);				
		}

		return jo;
	}//end method

	/**
	 * This column order fixes the COL_ indexes: _id, Version and TXN take 0 to 2, so StopId is 3.
	 * Inserting a column anywhere except at the end shifts every later index. Stops are removed
	 * with their route through the cascading foreign key when SQLite foreign keys are enabled.
	 */
	public static final String DATABASE_CREATE = "create table RwRouteStop (_id integer primary key autoincrement, "
		+ "Version INTEGER not null, TXN INTEGER not null, \n"
		+ "StopId TEXT UNIQUE, "
		+ "RouteId TEXT REFERENCES RwRoute(RouteId) ON DELETE CASCADE, "
		+ "LocationId TEXT, "
		+ "ActId TEXT, "		
		+ "Subject TEXT, "
		+ "StopType INTEGER, "
		+ "Priority REAL, "
		+ "Duration INTEGER, "
		+ "Status INTEGER, "				
		+ "Latitude REAL, " 	
		+ "Longitude REAL, " 	
		+ "Sequence INTEGER, "
		+ "TimeOfArr INTEGER, "
		+ "TimeOfDep INTEGER, "
		+ "TimeToDrive INTEGER, "
		+ "TimeToIdle INTEGER, "
		+ "DistToDrive REAL, " 
		+ "Violations INTEGER, "
		+ "IsComplete INTEGER, " 
		+ "Note TEXT, "
		+ "Phone TEXT, "
		+ "Address TEXT, "
		+ "PriorityId TEXT, " 
		+ "DropStopId TEXT, "
		+ "Email TEXT, "		
		+ "OverST INTEGER, "
		+ "CheckDate INTEGER, "
		+ "Drops TEXT, "
		+ "NameId INTEGER, " 
		+ "PortType INTEGER, " 
		+ "NavLat REAL, " 
		+ "NavLng REAL, " 
		+ "BaseColor TEXT, "		
		+ "SkedTimeReady INTEGER, "
		+ "SkedTimeClose INTEGER, "
		+ "OpenTime INTEGER, "
		+ "CloseTime INTEGER, "
		+ "PodPhoto INTEGER, "
		+ "PodSig INTEGER, "
		+ "PodBar INTEGER, "
		+ "ItemToDeliver TEXT" 
		+ ");";

	/**
	 * Positions in a select * row of RwRouteStop; each must match the column's place in
	 * DATABASE_CREATE.
	 */
	public static final int COL_StopId = 3;
	public static final int COL_RouteId = 4;
	public static final int COL_LocId = 5;
	public static final int COL_ActId = 6;
	public static final int COL_Name = 7;
	public static final int COL_StopType = 8;
	public static final int COL_Priority = 9;
	public static final int COL_Duration = 10;
	public static final int COL_Status = 11;
	public static final int COL_Latitude = 12;
	public static final int COL_Longitude = 13;
	public static final int COL_Sequence = 14;
	public static final int COL_TimeOfArr = 15;
	public static final int COL_TimeOfDep = 16;
	public static final int COL_TimeToDrive = 17;
	public static final int COL_TimeToIdle = 18;
	public static final int COL_DistToDrive = 19;
	public static final int COL_Violations = 20;
	public static final int COL_IsComplete = 21;
	public static final int COL_Note = 22;
	public static final int COL_Phone = 23;
	public static final int COL_Address = 24;
	public static final int COL_SchedId = 25;
	public static final int COL_DropStopId = 26;
	public static final int COL_Email = 27;
	public static final int COL_OverST = 28;
	public static final int COL_CheckDate = 29;
	public static final int COL_Drops = 30;
	public static final int COL_NameId = 31;
	public static final int COL_PortType = 32;
	public static final int COL_NavLat = 33;
	public static final int COL_NavLng = 34;
	public static final int COL_BaseColor = 35; 
	public static final int COL_SkedTimeReady = 36;
	public static final int COL_SkedTimeClose = 37;
	public static final int COL_OpenTime = 38;
	public static final int COL_CloseTime = 39;
	public static final int COL_PodPhoto = 40;
	public static final int COL_PodSig = 41;
	public static final int COL_PodBar = 42;
	public static final int COL_ItemToDeliver = 43;
	
	public static final String TABLE = "RwRouteStop";
	public static final String TAG = "RwStop";

	public static Uri CONTENT_URI = Uri.parse(RwProvider.CONTENT_URI + "/routes/*/stops");
	public static Uri CORE_URI = Uri.parse(RwProvider.CORE_URI + "/routes/routes/*/stops");

	public final static String KEY_RouteId = "RouteId";
	public final static String KEY_StopId = "StopId";
	public final static String KEY_LocId = "LocationId";
	public final static String KEY_ActId = "ActId";
	public final static String KEY_Name = "Subject";
	public final static String KEY_Latitude = "Latitude";	
	public final static String KEY_Longitude = "Longitude";
	public final static String KEY_StopType = "StopType";
	public final static String KEY_Priority = "Priority";
	public final static String KEY_Duration = "Duration";	
	public final static String KEY_Status = "Status";
	public final static String KEY_Sequence = "Sequence";
	public final static String KEY_TimeOfArr = "TimeOfArr";
	public final static String KEY_TimeOfDep = "TimeOfDep";
	public final static String KEY_TimeToDrive = "TimeToDrive";
	public final static String KEY_TimeToIdle = "TimeToIdle";	
	public final static String KEY_DistToDrive = "DistToDrive";
	public final static String KEY_Violations = "Violations";
	public final static String KEY_IsComplete = "IsComplete";
	public final static String KEY_Note = "Note";
	public final static String KEY_Phone = "Phone";	
	public final static String KEY_Address = "Address";	
	public final static String KEY_SchedId = "PriorityId";
	public final static String KEY_DropStopId = "DropStopId";	
	public final static String KEY_Email = "Email";
	public final static String KEY_OverST = "OverST";
	public final static String KEY_CheckDate = "CheckDate";
	public final static String KEY_Drops = "Drops"; 
	public final static String KEY_NameId = "NameId"; 
	public final static String KEY_PortType = "PortType"; 
	public final static String KEY_NavLat = "NavLat"; 
	public final static String KEY_NavLng = "NavLng"; 
	public final static String KEY_BaseColor = "BaseColor"; 
	public final static String KEY_SkedTimeReady = "SkedTimeReady";
	public final static String KEY_SkedTimeClose = "SkedTimeClose";

	public final static String KEY_OpenTime = "OpenTime"; 
	public final static String KEY_CloseTime = "CloseTime"; 

	public static final String KEY_PodPhoto = "PodPhoto";
	public static final String KEY_PodSig = "PodSig";
	public static final String KEY_PodBar = "PodBar";
	public static final String KEY_ItemToDeliver = "ItemToDeliver";
	
	public static int clearTxn(SQLiteDatabase _db, UUID _sid) {
		try {
			String[] _args = { _sid.toString() };
			
			// Sets the row's TXN column to 0 by stop id. Any exception, including one from a null
			// _sid, is logged and not rethrown.
			String SQL = "update RwRouteStop set TXN = 0 where stopId = ?";
			if (!(_db instanceof SQLiteDatabase))
				_db.execSQL(SQL, _args);
			else
				SQLiteInstrumentation.execSQL(_db, SQL, _args);
			
		} catch (Exception _ex) {
			RwLog.log(TAG, "clearTxn", _ex, 0);
		}		
		
		
		return -1;
		
	}
	
	public static int deleteById(SQLiteDatabase _db, UUID _sid) {
		// rows stays -1 when the delete throws, which separates a failure from zero rows matched.
		int rows = -1;
		try {
			String[] _args = { _sid.toString() };
			
			if (!(_db instanceof SQLiteDatabase))
				rows = _db.delete(RwStop.TABLE, "stopId = ?", _args);
			else
				rows = SQLiteInstrumentation.delete(_db, RwStop.TABLE, "stopId = ?", _args);
			
		} catch (Exception _ex) {
			RwLog.log(TAG, "deleteById", _ex, 0);
		}		
		
		
		return rows;
	}
	
	public static RwStop getStopById(UUID _sid) {
		// Returns null when no readable database is available, when no row matches, or when the
		// query fails. The finally block closes the cursor on every path.
		RwStop _o = null;
		Cursor _c = null;
		try {
			SQLiteDatabase _db = RwProvider.getReadDB();
			
			if (_db == null) return null;
			
			String _sql = String.format("select * from %s where %s = ?", 
					TABLE, KEY_StopId);
			String[] _args = { _sid.toString() };
			
			_c = SQLiteInstrumentation.rawQuery(_db, _sql, _args);
			
			// Only the first row is used; StopId is declared UNIQUE, so at most one row can match.
			if (_c.moveToFirst())
			{
				_o = new RwStop(_c);
				return _o;
			}
		} catch (Exception e) {
			RwLog.log(TAG, "getStopById Exception: ", e, 0);
		} finally {
			if (_c != null)
				_c.close();
		}
		return _o;
	}
	
	
	/**
	 * StopTypes and StopStatus are stored by ordinal in the database, JSON and parcels, so
	 * reordering or inserting values changes the meaning of saved data.
	 */
	public enum StopTypes {AdHoc, Unappointed, Appointed};	
	public enum PortTypes {Roof, Road, PedPrimary, PedSecondary, Parking, Service, Loading};
	public enum StopStatus {NONE, Open, Checkin, Checkout };
	
	private boolean isIntersection(DateTime _fs, DateTime _fe, DateTime _ss, DateTime _se) {
		
		long fs = _fs.getMillis();
		long fe = _fe.getMillis();
		long ss = _ss.getMillis();
		long se = _se.getMillis();
		
		// inner sked
		boolean b1 = ss >= fs && se <= fe;
		
		// left overlap
		boolean b2 = ss <= fs && se >= fs;

		// right overlap
		boolean b3 = ss <= fe && se >= fe;
		
		// Covers every overlap, including the second interval containing the first (b2). Example:
		// first 9:00 to 17:00 and second 16:00 to 18:00 meet the right-end test.
		return b1 || b2 || b3;
	}

	
	public RwSchedule getMultiSchedule() {
            // Looks up on every call and caches nothing, so each schedule-based helper pays for
            // one lookup.
            return _schedId != null ? RwSchedule.findSchedule(_schedId) : null;
	}

	public boolean isAvailable(RwRoute _r, RwSchedule _s) {

        // The stored answer is reused for up to 60 seconds after the last computation, whatever _r
        // and _s are passed.
        long now = DateTime.now().getMillis();
        if (now - availCacheTime < 60000L) // cached for one minute
            return this.isAvailCached;

        boolean _avail = false;
        if (_s != null) {
			DateTime _rstime = _r.getEffStartTime();
			DateTime _rfinish = _r.getEffStopTime();
			// A route whose effective start is not before its finish leaves the stop unavailable.
			if (_rstime.isBefore(_rfinish)) {
				List<Interval> _ivs = getTimeWindows(_s, _rstime, _rfinish);
				_avail = _ivs != null && _ivs.size() > 0;
			}
        }

        this.availCacheTime = now;
        this.isAvailCached = _avail;

        return this.isAvailCached;
	}

	public RwSite getSite() {

        return this._siteId != null ? RwSite.findSite(this._siteId) : null;

	}
	
	List<Interval> getTimeWindowFromSked(DateTime _fs, DateTime _fe) {
		
		int _t1 = 0;
		int _t2 = 0;
		
		DateTime _ss = null;		
		DateTime _se = null;		
		int dur = 0;
		
		_t1 = _openTime;
		_t2 = _closeTime;

		// Minutes of opening, wrapping past midnight when open is not before close. Open 1320 with
		// close 360 gives 360 + (1440 − 1320) = 480, and equal values give a full 1440.
		if (_t1 < _t2)
		{
			dur = _t2 - _t1;
		} else {
			dur = (_t2 + (1440-_t1));
		}
		
		// LocalTime.toDateTime takes the date and time zone from _fs.
		_ss = RwDateUtils.getLocalTimeFromMins(_t1).toDateTime(_fs);
		_se = _ss.plusMinutes(dur);
		
		// move the window back a day when it wraps past midnight
		if (_openTime >= _closeTime) {
			// For the 1320 to 360 example with _fs on day D, the window becomes D−1 at minute 1320
			// through D at minute 360.
			_ss = _ss.minusDays(1);
			_se = _se.minusDays(1);
		}
		
		List<Interval> _ivs = null;
		try {
		if (isIntersection(_fs, _fe, _ss, _se))
		{	
			Interval _timeWindow = new Interval(_ss, _se);
			
			_ivs = new ArrayList<Interval>();
			_ivs.add(_timeWindow);
			
		} else {
			// check for early morning gap
			_ss = _ss.plusHours(24);
			// The 24-hour shift tests the same window one day later, so D at minute 1320 through
			// D+1 at minute 360 in the example.
			_se = _se.plusHours(24);
			
			if (isIntersection(_fs, _fe, _ss, _se)) {
				Interval _timeWindow = new Interval(_ss, _se);
				
				_ivs = new ArrayList<Interval>();
				_ivs.add(_timeWindow);
			}
		}
	
		} catch(Exception e) {
			// Any Joda-Time exception is logged together with the inputs, and the method returns
			// whatever list was built before the error, usually null.
			RwLog.log("RwStop.getTimeWindowFromSked", "startTime:" + _fs + ", finishTime:" + _fe + ", openTime:" + _openTime + ", closeTime:" + _closeTime, e, 0);
		}
		return _ivs; 
	}
	
	List<Interval> getTimeWindows(RwSchedule _s, DateTime _fs, DateTime _fe) {
		
		List<Interval> _ivs = null;
		
		if (_s != null) {
			long fs = _fs.getMillis();
			long fe = _fe.getMillis();

			// Project SKED over period
			List<Interval> _x = _s.project(_fs);
			
			// CHECK VALIDITY of SKED INTERVAL
			
			if (_x != null) {
				for (Interval _i : _x) {
					
					long ss = _i.getStartMillis();
					long se = _i.getEndMillis();
					
					// inner sked
					boolean b1 = ss >= fs && se <= fe;
					
					// left overlap
					boolean b2 = ss <= fs && se >= fs;

					// right overlap
					boolean b3 = ss <= fe && se >= fe;
					
					// Qualifying intervals are added in projection order, and the list is created
					// lazily on the first match.
					if (b1 || b2 || b3)		{
						if (_ivs == null) {
							_ivs = new ArrayList<Interval>();
						}
						_ivs.add(_i);
					} 
				}

			}
		}
		
		return _ivs; 
	}
	

	
	
	
	public RwConstants.RwDataScopes getEffSvcScope() {
		return getEffSvcScope(_svcTime);
	}
	
	/**
	 * An explicit service time gives Stop scope. An inherited one reports the site's scope when a
	 * site is linked and found, and App otherwise. The site found is cached in the site field.
	 */
	public RwConstants.RwDataScopes getEffSvcScope(int _svcTime) {
		RwConstants.RwDataScopes _ds = RwConstants.RwDataScopes.App;
		
		int svc = _svcTime;
		
		if (RwConstants.isSvcTimeInherited(svc)) {
				if (this._siteId != null) {
				if (this.site == null) this.site = getSite();
				if (this.site != null) _ds = this.site.getEffSvcScope();
			}
		} else {
			_ds = RwConstants.RwDataScopes.Stop;
		}
		
		return _ds;
	}
	
	public int getEffSvcTime() {
		// An inherited time resolves to the site's effective time. It falls back to the app
		// preference when no site is linked or none is found.
		int _i = _svcTime;
		
		if (RwConstants.isSvcTimeInherited(_i)) {
				if (this._siteId != null) {
				RwSite s = getSite();
				if (s != null) return (_i = s.getEffSvcTime());
				else {
					return (_i = RwPrefUtils.getAppSvcTime());
				}
			}
			
			return (_i = RwPrefUtils.getAppSvcTime());
		} else {
			return _i;
		}
	}
	
	public int getEffSvcTime(RwConstants.RwDataScopes _ds) {

		// Resolves the time for a chosen scope: Site gives the site's or the app's time, Stop
		// gives the stored _svcTime unresolved, and any other scope gives the app time.
		int _i = RwPrefUtils.getAppSvcTime();
		
		switch (_ds) {
		case Site:
				if (this._siteId != null) {
				if (this.site == null) this.site = getSite();
				if (this.site != null) _i = this.site.getEffSvcTime();
				else {
					_i = RwPrefUtils.getAppSvcTime();
				}
			}
			else _i = RwPrefUtils.getAppSvcTime();
			break;
		case Stop:{
            _i = this._svcTime;
            break;
        }
		default:
			break;
        }
		
		return _i;
	}
	
	public int getSvcTime() {

			return _svcTime;
	}
	
	public void setSvcTime(int _val) {
		_svcTime = _val;
	}
	
	public String getBaseColorHex()
	{
		// Never writes the field; toContentValues and the loaders store the result back into
		// _baseColor themselves.
		String _c = _baseColor;
		
		if (_c == null || _c.isEmpty())
			_c = RwPrefUtils.getColorPrefStop();
		
		return _c;
	}
	
	public int getBaseColor()
	{
		// parseBaseColor is given the fixed hex as its fallback string.
		String _bc =_baseColor;
		
		int _clr = RwImgUtils.parseBaseColor(_bc, "#E91E63");
			
		// A zero result resets _baseColor to the fixed hex and parses that instead, so the field
		// changes as a side effect.
		if (_clr == 0) {
			_bc = RwPrefUtils.getColorPrefStop();
			Color.parseColor(_bc);
			
			_baseColor = "#E91E63";
			
			_clr = RwImgUtils.parseBaseColor(_baseColor, "#E91E63");
		}
		
		return _clr;
	}
	
	public boolean getIsFinal() {
		// With manual ordering, both getIsFinal and getIsFirst return false without asking the
		// route.
		RwRoute r = RwApp.model.activeRoute; 
		
		if (r == null) return false;
		
		if (r._isManualOrder)
			return false;
		else
			return r.isFinalStop(this);		
	}
	
	public boolean getIsFirst() {
		
		RwRoute r = RwApp.model.activeRoute; 
		
		if (r == null) return false;

		if (r._isManualOrder)
			return false;
		else
			return r.isFirstStop(this);
	}

	@Override
	public String getKeyField() {

		return KEY_StopId;
		
	}

    @Override
    public UUID getKeyValue() {
        return _stopId;
    }
	
	@Override
	public void setKeyValue(UUID _id) {

        _stopId = _id;

    }

	@Override
	public Uri getContentUri() {
		
		return CONTENT_URI;
	}

	@Override
	public String getTableName() {
		
		return TABLE;
	}

	public String getScheduledText()
	{
		String s = "";

		// Inline minutes take precedence over a linked schedule, even when _schedId is set.
		if (this.gotInlineSked()) {
			return RwTextUtils.formatTimeRange(RwDateUtils.getLocalTimeFromMins(this._openTime), RwDateUtils.getLocalTimeFromMins(this._closeTime));
		} else {		
			RwSchedule multiSked = this.getMultiSchedule();
			if (multiSked != null) {
				// One-time schedules show only the time range; other types add the schedule name,
				// or empty parentheses when it has none.
				if (multiSked._schedType == RwSchedule.SchedTypes.OneTime) {
					s = RwTextUtils.formatTimeRange(multiSked._timeOpen,multiSked._timeClose);
				} else {
					String name = "";
					s = RwTextUtils.formatTimeRange(multiSked._timeOpen,multiSked._timeClose);
					if (multiSked._name != null)
						name = multiSked._name;
					// Locale.US only affects the %s formatting, so the text of the range and name
					// is unchanged.
					s = String.format(Locale.US, "%1$s \n(%2$s)", s, name); 
				}				
			} 
		}

		return s;
	}

	@Override
	public int deleteLocal(RwTxn _t) {
		// rows stays 0 when the database throws, and nothing is then notified or synced.
		int rows = 0;
		SQLiteDatabase _db = null;
		try {
			_db = RwProvider.getWriteDB();
			// Both updates share one transaction. If either throws, endTransaction runs without
			// setTransactionSuccessful, so both roll back.
			_db.beginTransaction();
			
			// Flag the stop for deletion rather than removing the row
			this._txn = RwProvider.HttpMethod.DELETE;
			// Marks the row as deleted instead of removing it: _txn is set to DELETE and the whole
			// row is rewritten with the current field values.
			int updated = SQLiteInstrumentation.update(_db, getTableName(), toContentValues(), getWhereClause(), getWhereArgs());
			
			// Flag this stop's one-time schedule as well
			if (updated > 0 && _schedId != null) {
				// Gives the linked schedule row the same TXN, but only when that row's type is
				// OneTime.
				SQLiteInstrumentation.execSQL(_db, "update RwSchedule set TXN = ? where ScheduleId = ? and SchedType = ? ",
						new Object[] { Integer.valueOf(_txn.ordinal()), _schedId.toString(),
								Integer.valueOf(RwSchedule.SchedTypes.OneTime.ordinal()) });
			}
			_db.setTransactionSuccessful();
			rows = updated;
		} catch (Exception e) {
			L.e("TalmeZa", "Database Exception", e);
		} finally {
			if (_db != null)
				_db.endTransaction();
		}
		
		// Notifications and sync happen only after commit and only when a row changed. _t must be
		// non-null at that point.
		if (rows > 0) {
			if (_t.withNotify) {
				RwApp.current.getContentResolver().notifyChange(getContentItemUri(), null);
				RwApp.current.getContentResolver().notifyChange(RwHistory.CONTENT_URI, null);
				RwApp.current.getContentResolver().notifyChange(RwSchedule.CONTENT_URI, null);
			}
			if (_t.withSync) {
				RwTxn.sync();
			}
		}
		return rows;
	}

	@Override
	public ContentValues toContentValues() {
		
		ContentValues _c = new ContentValues();
		
		// _stopId, _routeId and _stopType must be non-null. The other UUIDs, the times and the
		// strings map to SQL NULL when unset.
		_c.put(KEY_StopId, this._stopId.toString());
		_c.put(KEY_RouteId, this._routeId.toString());
		_c.put(KEY_LocId, this._siteId == null ? null : this._siteId.toString());
		_c.put(KEY_ActId, this._histId == null ? null : this._histId.toString());
		_c.put(KEY_Latitude, this._latitude);	
		_c.put(KEY_Longitude, this._longitude);	
		_c.put(KEY_Name, this._name);	
		_c.put(KEY_StopType, this._stopType.ordinal());	
		_c.put(KEY_Priority, this._priority);	
		_c.put(KEY_Duration, this._svcTime);	
		_c.put(KEY_Status, this._status);
		_c.put(KEY_Sequence, this._sequence);	
		
		// Times are stored as epoch millis, matching what the Cursor constructor reads back.
		_c.put(KEY_TimeOfArr, this._timeOfArr == null ? null : this._timeOfArr.getMillis());	
		_c.put(KEY_TimeOfDep, this._timeOfDep== null ? null : this._timeOfDep.getMillis());	
		
		_c.put(KEY_TimeToDrive, this._timeToDrive);
		_c.put(KEY_TimeToIdle, this._timeToIdle);	
		_c.put(KEY_DistToDrive, this._distToDrive);	
		_c.put(KEY_Violations, this._violations);			
		_c.put(KEY_IsComplete, this._isComplete);			
		_c.put(KEY_Note, this._note);		
		_c.put(KEY_Phone, this._phone);		
		_c.put(KEY_Address, this._address);
		_c.put(KEY_SchedId, this._schedId == null ? null : this._schedId.toString());
		_c.put(KEY_DropStopId, this._dropStopId == null ? null : this._dropStopId.toString());
		_c.put(KEY_Drops, this._drops);
		_c.put(KEY_Email, this._email);

		_c.put(KEY_CheckDate, this._checkDate == null ? null : this._checkDate.getMillis());	
		
		_c.put(KEY_NameId, this._nameId);	
		_c.put(KEY_PortType, this._portType);	
		_c.put(KEY_NavLat, this._navLat);				
		_c.put(KEY_NavLng, this._navLng);

		// Side effect: an unset color is fixed to the preference value in the field as well as in
		// the row.
		this._baseColor = getBaseColorHex();
		_c.put(KEY_BaseColor, this._baseColor);

		_c.put(KEY_OpenTime, this._openTime);
		_c.put(KEY_CloseTime, this._closeTime);
		
		_c.put(KEY_PodPhoto, this.podPhoto);
		_c.put(KEY_PodSig, this.podSig);
		_c.put(KEY_PodBar, this.podBar);
		_c.put(KEY_ItemToDeliver, this.itemToDeliver);
		
		// Superclass values are added last, so on a key clash they replace this class's entries.
		_c.putAll(super.toContentValues());
		return _c;
	}

	public String itemToDeliver;
	
	public boolean podPhoto;
	public boolean podSig;
	public boolean podBar;

	public boolean hasPodRequirements() {
		// True when at least one proof-of-delivery option is required.
		return this.podBar || this.podSig || this.podPhoto;
	}

	@Override
	public ContentValues toContentValuesServer() {
		// The server receives exactly the local column set.
		return toContentValues();
	}

	@Override
	public void updateFrom(ContentValues _c) {
		super.updateFrom(_c);

		// Most fields are reset when their key is absent: to null, 0, -1 or AdHoc depending on the
		// field. Email, check date, base color and open or close times keep their current values
		// instead.
		this._stopId = _c.containsKey(KEY_StopId) ? RwTextUtils.asUUID(_c.getAsString(KEY_StopId)) : null;
		this._routeId = _c.containsKey(KEY_RouteId) ? RwTextUtils.asUUID(_c.getAsString(KEY_RouteId)) : null;
		this._siteId = _c.containsKey(KEY_LocId) ? RwTextUtils.asUUID(_c.getAsString(KEY_LocId)) : null;
		this._histId = _c.containsKey(KEY_ActId) ? RwTextUtils.asUUID(_c.getAsString(KEY_ActId)) : null;
		
		// Missing coordinates, drive and idle times, distance and duration default to -1 here, not
		// 0.
		this._latitude = _c.containsKey(KEY_Latitude) ? _c.getAsDouble(KEY_Latitude) : -1;	
		this._longitude = _c.containsKey(KEY_Longitude) ? _c.getAsDouble(KEY_Longitude) : -1;
		this._name = _c.containsKey(KEY_Name) ? _c.getAsString(KEY_Name) : null;
		this._stopType = _c.containsKey(KEY_StopType) ? StopTypes.values()[_c.getAsInteger(KEY_StopType)] : StopTypes.AdHoc;
		this._priority = _c.containsKey(KEY_Priority) ? _c.getAsInteger(KEY_Priority) : 0;
		this._svcTime = _c.containsKey(KEY_Duration) ? _c.getAsInteger(KEY_Duration): -1;
		this._status = _c.containsKey(KEY_Status) ? _c.getAsInteger(KEY_Status): 0;
		this._sequence = _c.containsKey(KEY_Sequence) ? _c.getAsInteger(KEY_Sequence) : 0;
		
		// getAsLong returns null both for a missing key and for a stored null, so no containsKey
		// check is needed.
		this._timeOfArr = _c.getAsLong(KEY_TimeOfArr) != null ? new DateTime(_c.getAsLong(KEY_TimeOfArr)) : null;
		this._timeOfDep = _c.getAsLong(KEY_TimeOfDep) != null ? new DateTime(_c.getAsLong(KEY_TimeOfDep)) : null;
		
		this._timeToDrive = _c.containsKey(KEY_TimeToDrive) ? _c.getAsInteger(KEY_TimeToDrive) : -1;
		this._timeToIdle = _c.containsKey(KEY_TimeToIdle) ? _c.getAsInteger(KEY_TimeToIdle): -1;
		this._distToDrive = _c.containsKey(KEY_DistToDrive) ? _c.getAsDouble(KEY_DistToDrive) : -1;
		this._violations = _c.containsKey(KEY_Violations) ? _c.getAsInteger(KEY_Violations): 0;
		this._isComplete = _c.containsKey(KEY_IsComplete) ? _c.getAsBoolean(KEY_IsComplete) : false;
		this._note = _c.containsKey(KEY_Note) ? _c.getAsString(KEY_Note) : null;
		this._phone = _c.containsKey(KEY_Phone) ? _c.getAsString(KEY_Phone) : null;
		this._address = _c.containsKey(KEY_Address) ? _c.getAsString(KEY_Address) : null;

		this._schedId = _c.containsKey(KEY_SchedId) ? RwTextUtils.asUUID(_c.getAsString(KEY_SchedId)) : null;		
		this._dropStopId = _c.containsKey(KEY_DropStopId) ? RwTextUtils.asUUID(_c.getAsString(KEY_DropStopId)) : null;
		
		this._drops = _c.containsKey(KEY_Drops) ? _c.getAsString(KEY_Drops): null;
		
		this.syncDropProps();
		
		// A key present with a null value clears the email, while an absent key leaves it as it
		// was.
		if (_c.containsKey(KEY_Email)) {
			this._email = _c.getAsString(KEY_Email);	
		}
		
		if (_c.containsKey(KEY_CheckDate)) {
			this._checkDate = _c.getAsLong(KEY_CheckDate) == null ? null : new DateTime(_c.getAsLong(KEY_CheckDate));
		}
		
		this._nameId = _c.containsKey(KEY_NameId) ? _c.getAsLong(KEY_NameId): 0;
		this._portType = _c.containsKey(KEY_PortType) ? _c.getAsInteger(KEY_PortType): 0;
		this._navLat = _c.containsKey(KEY_NavLat) ? _c.getAsDouble(KEY_NavLat): 0;
		this._navLng = _c.containsKey(KEY_NavLng) ? _c.getAsDouble(KEY_NavLng): 0;

		if (_c.containsKey(KEY_BaseColor)) {
			this._baseColor = _c.getAsString(KEY_BaseColor);
		}

		if (_c.containsKey(KEY_OpenTime)) {
			this._openTime = _c.getAsInteger(KEY_OpenTime);
		}
		
		if (_c.containsKey(KEY_CloseTime)) {
			this._closeTime = _c.getAsInteger(KEY_CloseTime);
		}

		// Fills an unset or empty color from the preference after the optional load.
		this._baseColor = getBaseColorHex();
		
		this.podPhoto = _c.containsKey(KEY_PodPhoto) ? _c.getAsBoolean(KEY_PodPhoto) : false;
		this.podSig = _c.containsKey(KEY_PodSig) ? _c.getAsBoolean(KEY_PodSig) : false;
		this.podBar = _c.containsKey(KEY_PodBar) ? _c.getAsBoolean(KEY_PodBar) : false;
		this.itemToDeliver = _c.containsKey(KEY_ItemToDeliver) ? _c.getAsString(KEY_ItemToDeliver) : null;
	}

    public void updateFromAndCommit(RwGeoResult g) {
        // Applies the geocode result, then persists it with a transaction that notifies and syncs.
        updateFrom(g);
		this.updateLocal(RwTxn.getTxnNotifyAndSync());
    }
	
	/**
	 * Uses the same codes as toStringViolations, where 4 shows the closed text.
	 */
	public int getViolations(boolean isSlotted)
	{
		// unslotted stops report as unavailable
		if (!isSlotted)
			return 4;
		
		return this._violations;
	}
	
	@Override
	public String toString() {
		// Returns null for a stop without a name.
		return _name;
	}

	// ###################################################
	//  Parcelable Implementation
	// ###################################################
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// Writes in a fixed order that RwStop(Parcel) reads in the same order, so both methods
		// must change together. _stopId and _routeId must be non-null.
		out.writeParcelable(new ParcelUuid(this._stopId), 0);
		out.writeParcelable(new ParcelUuid(this._routeId), 0);
		out.writeParcelable(this._siteId == null ? null : new ParcelUuid(this._siteId), 0);
		out.writeParcelable(this._histId == null ? null : new ParcelUuid(this._histId), 0);

		out.writeInt(this._sequence);
		// A null time is written as -1 and read back as null.
		out.writeLong(this._timeOfArr == null ? -1 : this._timeOfArr.getMillis());
		out.writeLong(this._timeOfDep == null ? -1 : this._timeOfDep.getMillis());

		out.writeInt(this._timeToDrive);
		out.writeInt(this._timeToIdle);
		out.writeDouble(this._distToDrive);
		out.writeDouble(this._latitude);
		out.writeDouble(this._longitude);
		out.writeString(this._name);
		out.writeInt(this._stopType.ordinal());
		out.writeDouble(this._priority);
		out.writeInt(this._svcTime);
		out.writeInt(this._status);
		out.writeInt(this._violations);
		out.writeInt(this._isComplete ? 1 : 0);
		out.writeString(this._note);
		out.writeString(this._phone);
		// _txn must be non-null here; it is restored by ordinal on the reading side.
		out.writeInt(this._txn.ordinal());
		out.writeString(this._address);
		
		out.writeParcelable(_schedId == null ? null : new ParcelUuid(this._schedId), 0);
		
		out.writeParcelable(_dropStopId == null ? null : new ParcelUuid(this._dropStopId), 0);
		out.writeString(_email);
		
		out.writeLong(this._checkDate == null ? -1 : this._checkDate.getMillis());
		out.writeString(this._drops);
		out.writeLong(this._nameId);
		out.writeInt(_portType);
		out.writeDouble(this._navLat);
		out.writeDouble(this._navLng);

		out.writeString(this._baseColor);
		out.writeInt(this._openTime);
		out.writeInt(this._closeTime);

		out.writeInt(this.podPhoto ? 1 : 0);
		out.writeInt(this.podSig ? 1 : 0);
		out.writeInt(this.podBar ? 1 : 0);
		out.writeString(this.itemToDeliver);
	}

	
	/**
	 * Lets Android rebuild stops from parcels through the Parcel constructor.
	 */
	public static final Parcelable.Creator<RwStop> CREATOR 
		= new Parcelable.Creator<RwStop>() {
		
		@Override
		public RwStop createFromParcel(Parcel source) {
			
			return new RwStop(source);
		}

		@Override
		public RwStop[] newArray(int size) {
			
			return new RwStop[size];
		}
	};

	
	public RwStop(Parcel in) {
		
	// Reads in exactly the order writeToParcel writes. The first two entries must be non-null
	// ParcelUuids.
	this._stopId = ((ParcelUuid)in.readParcelable(null)).getUuid();
	this._routeId = ((ParcelUuid)in.readParcelable(null)).getUuid();
		
	// Optional ids come back as null parcelables and leave their fields null.
	Parcelable p = in.readParcelable(null);
	if (p!=null) this._siteId = ((ParcelUuid)(p)).getUuid();
	p = in.readParcelable(null);
	if (p!=null) this._histId = ((ParcelUuid)(p)).getUuid();

		
		this._sequence = in.readInt();
		
		long time = in.readLong();
		// A stored -1 becomes null, so a real timestamp of -1 ms would also read back as null.
		this._timeOfArr = time == -1 ? null : new DateTime(time);

		time = in.readLong();
		this._timeOfDep = time == -1 ? null : new DateTime(time);
		
		this._timeToDrive = in.readInt();
		this._timeToIdle = in.readInt();
		this._distToDrive = in.readDouble();
		this._latitude = in.readDouble();
		this._longitude = in.readDouble();
		this._name = in.readString();
		this._stopType = StopTypes.values()[in.readInt()];
		this._priority = in.readDouble();
		this._svcTime = in.readInt();
		this._status = in.readInt();
		this._violations = in.readInt();
		this._isComplete = in.readInt() == 1;
		this._note = in.readString();
		this._phone = in.readString();
		// Restores _txn by ordinal, so reordering HttpMethod between write and read would map it
		// to a different value.
		this._txn = RwProvider.HttpMethod.values()[in.readInt()];
		this._address = in.readString();
		
		p = in.readParcelable(null);
		if (p!=null) this._schedId = ((ParcelUuid)(p)).getUuid();
		
		p = in.readParcelable(null);
		if (p!=null) this._dropStopId = ((ParcelUuid)(p)).getUuid();
		
		this._email = in.readString();
		
		long cd = in.readLong();

		this._checkDate = cd == -1 ? null : new DateTime(cd);
		
		this._drops = in.readString();
		this._nameId = in.readLong();
		this._portType  = in.readInt();
		this._navLat = in.readDouble();
		this._navLng = in.readDouble();

		this._baseColor = in.readString();

		this._openTime = in.readInt();
		this._closeTime = in.readInt();

		this.podPhoto = in.readInt() == 1;
		this.podSig = in.readInt() == 1;
		this.podBar = in.readInt() == 1;
		this.itemToDeliver = in.readString();
	}

}
