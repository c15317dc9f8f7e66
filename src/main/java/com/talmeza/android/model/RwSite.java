/*
 * Models a delivery site stored in the local SQLite table RwLocation, and converts it between
 * server JSON, ContentValues, Cursor rows and Parcels. Each of these forms maps the same fields
 * under its own keys: COL_ indexes for cursor reads, KEY_ names for ContentValues and SQL, and
 * short JSON keys such as "lid" and "nm". The TXN column holds the pending sync action as an
 * HttpMethod ordinal. Every query here skips rows whose TXN is 4 or more. deleteLocal and
 * commitLocal rewrite TXN on the site and pass the same value on to rows in related tables.
 * Availability comes from the site's weekly schedules projected onto the active route's window,
 * and base color is resolved lazily, converting a legacy priority into a hue once.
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
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The underscore fields are public and are read and written directly by every conversion path, so
 * each added field must be added to the table, both constructors that read (Cursor, JSON),
 * toContentValues, toJSON, updateFrom, the copy constructor and both parcel methods.
 */
@Instrumented
public class RwSite extends RwEntity implements Parcelable {

  /**
   * Starts with service time -1, the same value the cursor constructor uses for a NULL SvcTime,
   * and with the preferred site color, so getBaseColor has a hex string to parse.
   */
  public RwSite() {
    super();
    this._svcTime = -1;
    this._baseColor = RwPrefUtils.getColorPrefSite();
  }

  public List<RwHistory> _history = new ArrayList<>();

  /**
   * Key for the row, for findSite and for the related RwSchedule and RwActivity rows;
   * toContentValues, writeToParcel and deleteLocal all dereference it, so it must be set before
   * any of them runs.
   */
  public UUID _siteId;

  public String _name;
  public String _address;
  public double _latitude;
  public double _longitude;

  /**
   * Legacy value: when no base color parses, getBaseColor turns a positive priority into a color
   * and then resets this to 0.
   */
  public double _priority;
  public String _note;
  public String _phone;
  public String _email;
  public String _source;
  /**
   * Private so reads go through getSvcTime; getEffSvcTime replaces an inherited value with the
   * app-wide service time.
   */
  private int _svcTime;
  /**
   * Stored as epoch millis in CheckDate and as -1 in a parcel when null; getLastCheckIn nulls it
   * out when it is not positive.
   */
  public DateTime _lastCheck;
  public long _nameId;
  /**
   * Set from the road port in updateFrom(RwGeoResult); 0 is left out of the JSON.
   */
  public int _portType;
  public String _baseColor;

  public int getSvcTime() {
    return _svcTime;
  }

  public void setSvcTime(int svcTime) {
    _svcTime = svcTime;
  }

  /**
   * Hands the origin to the anonymous comparator, which copies it when created, so a later
   * CompareDist call does not change the origin of a comparator made earlier.
   */
  public static Location fromLoc;
  /**
   * Orders sites by ascending straight-line distance in meters from fromLoc, using a cached
   * distance for a site id when the map has one and otherwise computing it on each comparison.
   */
  public static Comparator<RwSite> CompareDist(Location fromLoc) {
    RwSite.fromLoc = fromLoc;
    return new Comparator<RwSite>() {
      private HashMap<UUID, Float> cachDist = new HashMap<>();
      public Location _fromLoc = RwSite.fromLoc;

      @Override
      public int compare(RwSite objA, RwSite objB) {

        // With no origin every pair compares equal, so a stable sort such as Collections.sort
        // leaves the list in its current order.
        if (_fromLoc == null) {
          return 0;
        }

        // The distances are compared as floats, so sites whose distances differ by less than a
        // meter still order by distance.
        int res = Float.compare((cachDist.containsKey(objA._siteId) ? cachDist.get(objA._siteId) : _fromLoc.distanceTo(objA.getCoords()))
        , (cachDist.containsKey(objB._siteId) ? cachDist.get(objB._siteId) : _fromLoc.distanceTo(objB.getCoords())));
        return res;
      }
    };
  }

  // ===========================================================================
  // == CREATOR and constants ===================================================
  public static final Uri CONTENT_URI = Uri.parse(RwProvider.CONTENT_URI + "/locations");
  public static final Uri CORE_URI = Uri.parse(RwProvider.CORE_URI + "/sites/sites");
  /**
   * Parcelable factory; RwSite(Parcel) must read fields in exactly the order writeToParcel writes
   * them.
   */
  public static final Creator<RwSite> CREATOR = new Creator<RwSite>() {
    @Override
    public RwSite createFromParcel(Parcel in) { return new RwSite(in); }
    @Override
    public RwSite[] newArray(int size) { return new RwSite[size]; }
  };

  /**
   * Indexes into a SELECT * row: columns 0 to 2 are _id, Version and TXN from DATABASE_CREATE, so
   * LocationId is 3 and each later index follows the column order of DATABASE_CREATE, ending with
   * BaseColor at 18. A new column must keep both in step.
   */
  public static final int COL_LocationId = 3;
  public static final int COL_Name = 4;
  public static final String KEY_Name = "Name";
  public static final int COL_Address = 5;
  public static final String KEY_Address = "Address";
  public static final int COL_Latitude = 6;
  public static final String KEY_Latitude = "Latitude";
  public static final int COL_Longitude = 7;
  public static final String KEY_Longitude = "Longitude";
  public static final int COL_Priority = 8;
  public static final String KEY_Priority = "Priority";
  public static final int COL_Note = 9;
  public static final String KEY_Note = "Note";
  public static final int COL_Phone = 10;
  public static final String KEY_Phone = "Phone";
  public static final int COL_Source = 11;
  public static final String KEY_Source = "Source";
  public static final int COL_SvcTime = 12;
  public static final String KEY_SvcTime = "SvcTime";
  public static final int COL_Email = 13;
  public static final String KEY_Email = "Email";
  public static final int COL_OverST = 14;
  public static final String KEY_OverST = "OverST";
  public static final int COL_CheckDate = 15;
  public static final String KEY_CheckDate = "CheckDate";
  public static final int COL_NameId = 16;
  public static final String KEY_NameId = "NameId";
  public static final int COL_PortType = 17;
  public static final String KEY_PortType = "PortType";
  public static final int COL_BaseColor = 18;
  public static final String KEY_BaseColor = "BaseColor";

  public static final String TABLE = "RwLocation";

  // keys for local sqlite table
  public static final String KEY_LocationId = "LocationId";

  // Database creation SQL statement
  public static final String DATABASE_CREATE =
    "create table " + TABLE + " (_id integer primary key autoincrement, "
      + "Version INTEGER not null, "
      + "TXN INTEGER not null, \n"
      + KEY_LocationId + " TEXT UNIQUE, "
      + KEY_Name + " TEXT, "
      + KEY_Address + " TEXT, "
      + KEY_Latitude + " REAL, "
      + KEY_Longitude + " REAL, "
      + KEY_Priority + " REAL, "
      + KEY_Note + " TEXT, "
      + KEY_Phone + " TEXT, "
      + KEY_Source + " TEXT, "
      + KEY_SvcTime + " INTEGER, "
      + KEY_Email + " TEXT, "
      + KEY_OverST + " INTEGER, "
      + KEY_CheckDate + " INTEGER, "
      + KEY_NameId + " INTEGER, "
      + KEY_PortType + " INTEGER,"
      + KEY_BaseColor + " TEXT); ";

  // The index (key) column name for use in where clauses.
  @Override
  public String getKeyField() { return KEY_LocationId; }

  @Override
  public String getTableName() { return TABLE; }

  /**
   * Sets TXN to 0 for this site's row, binding the id as a parameter; a null id or a database
   * error is caught and logged instead of thrown.
   */
  public static int clearTxn(SQLiteDatabase db, UUID locationId) {
    int ret = -1;
    try {
      String[] whereArgs = new String[]{ locationId.toString() };
      db.execSQL("update " + TABLE + " set TXN = 0 where " + KEY_LocationId + " = ?" , whereArgs);
    } catch (Exception ex) {
      RwLog.log("RwEntity", "clearTxn", ex, 0);
    }
    return ret;
  }

  /**
   * Removes the row outright rather than marking it. Only when at least one row went does it also
   * delete that site's schedules of type WeeklySite, matched by the enum ordinal as text. Returns
   * the deleted row count, or -1 when an exception was caught.
   */
  public static int deleteById(SQLiteDatabase db, UUID locationId) {
    int ret = -1;
    try {
      String where = KEY_LocationId + " = ?";
      String[] whereArgs = new String[]{locationId.toString()};
      ret = db.delete(RwSite.TABLE, where, whereArgs);

      if (ret > 0) {
        // also delete the site's weekly schedules
        db.delete("RwSchedule", "LocationId = ? and SchedType = ?", new String[] { locationId.toString()
            , String.valueOf(RwSchedule.SchedTypes.WeeklySite.ordinal()) });
      }

    } catch (Exception ex) {
      RwLog.log("RwEntity", "deleteById", ex, 0);
    }
    return ret;
  }

  /**
   * Linear search of the in-memory model list; returns null when the list is null or nothing
   * matches. Each listed site must have a non-null _siteId because equals is called on it.
   */
  public static RwSite findSite(UUID siteId) {
    List<RwSite> sites = RwApp.model.sites;
    if (sites != null) {
      for (RwSite l : sites) {
        if (l._siteId.equals(siteId)) {
          return l;
        }
      }
    }
    return null;
  }

  /**
   * Finds a visible site whose Address or Source equals the given text, checking both columns with
   * the same value. When several match, the first row SQLite returns wins. A null argument skips
   * the query, and any exception is treated as not found.
   */
  public static RwSite getExistingLoc(String addr) {
    Cursor cursor = null;
    RwSite ret = null;

    if (addr != null) {
      try {
        SQLiteDatabase db = RwProvider.getReadDB();
        cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM " + TABLE + " L " +
          "WHERE (L." + RwSite.KEY_Address + " = ? or L." + KEY_Source + " = ?) and L.TXN < 4 ",
          new String[]{addr, addr});
        if (cursor.moveToFirst()) {
          ret = new RwSite(cursor);
        }
      } catch (Exception ex) {
        // not found: returns null
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    return ret;
  }

  /**
   * Maps priority linearly onto hue 200 down to 0, clamped: 0 gives 200, 0.5 gives 100, 1 or more
   * gives 0, and negatives give 200. The cast truncates, so 0.333 gives 133.4 and then 133.
   */
  private static int getHue(double priority) {
    return (int) Math.max(Math.min(Float.parseFloat(String.valueOf(200 - priority * 200)), 200), 0);
  }

  /**
   * Loads every row with TXN below 4 and keeps the first row per LocationId, so duplicates are
   * dropped. The work is synchronized on RwApp.current so concurrent loads run one at a time. It
   * returns an empty list when the database is null or closed, and whatever was collected so far
   * when an exception is caught.
   */
  public static List<RwSite> getSites() {
    List<RwSite> owner = new ArrayList<>();
    Cursor cursor = null;
    HashMap<UUID, RwSite> temp = new HashMap<>();

    synchronized (RwApp.current) {
      try {
        SQLiteDatabase db = RwProvider.getReadDB();
        if (db != null && db.isOpen()) {
          cursor = SQLiteInstrumentation.rawQuery(db,
            "select L.* from " + RwSite.TABLE + " L "
              + "where L.TXN < 4 ", null);

          if (cursor.moveToFirst()) {
            do {
              // UUID.fromString would throw on null, which would end the whole load, so such rows
              // are logged and skipped instead.
              if (cursor.getString(RwSite.COL_LocationId) != null) {
                UUID siteId = UUID.fromString(cursor.getString(RwSite.COL_LocationId));
                if (!temp.containsKey(siteId))  {
                  RwSite site = new RwSite(cursor);
                  owner.add(site);
                  temp.put(siteId, site);
                }

              } else {
                RwLog.log("RwEntity", "RwSite.COL_LocationId is null", 1);
              }
            }
            while (cursor.moveToNext());
          }
        }
      } catch (Exception ex) {
        RwLog.log("RwEntity", "getSites", 0);
      } finally {
        if (cursor != null)
          cursor.close();
      }
    }

    return owner;
  }

  /**
   * Returns 0 for a null origin. When RwGeoUtils.mismo accepts the origin as the previous one, it
   * returns the previous result without recomputing; otherwise it measures the distance to
   * getCoords and caches the origin and distance.
   */
  public float getDistMeters(Location fromLoc) {
    // calculate distance (in meters) from fromLocation to current location
    if (fromLoc == null) {
      return 0;
    } else if (lastLoc != null && RwGeoUtils.mismo(lastLoc, fromLoc)) {
      return lastDist;
    } else {
      float dist = fromLoc.distanceTo(getCoords());
      lastLoc = fromLoc;
      lastDist = dist;
      return dist;
    }
  }

  public String toStringSvcTime() {
    return String.format(Locale.getDefault(),
      RwApp.current.getString(R.string.stop_service_time_d_mins), getEffSvcTime());
  }

  /**
   * Returns the app preference when the stored value counts as inherited, otherwise the site's own
   * minutes; toStringSvcTime formats this value.
   */
  public int getEffSvcTime() {
    int st = getSvcTime();
    return RwConstants.isSvcTimeInherited(st) ?
      RwPrefUtils.getAppSvcTime() :
      st;
  }

  public RwConstants.RwDataScopes getEffSvcScope() {
    return getEffSvcScope(getSvcTime());
  }

  /**
   * App scope when the given service time is inherited, Site scope otherwise, using the same test
   * as getEffSvcTime.
   */
  public RwConstants.RwDataScopes getEffSvcScope(int st) {
    return RwConstants.isSvcTimeInherited(st) ? RwConstants.RwDataScopes.App : RwConstants.RwDataScopes.Site;
  }

  public boolean getIsAvailable() {
    RwRoute activeRoute = RwApp.model.activeRoute;
    // With no active route the site is reported unavailable, whatever its schedules are.
    return activeRoute != null ? isAvailable(activeRoute) : false;
  }

  /**
   * Cache for getDistMeters, held per instance and shared by all callers without locking.
   */
  Location lastLoc;
  float lastDist = 0;

  /**
   * Seconds since the epoch of the last availability check; 0 makes the first call compute, and
   * until then isAvailCached answers true.
   */
  public long lastAvailUpdate = 0;
  boolean isAvailCached = true; // default to available

  /**
   * Example: if a check runs at second 1000, calls up to second 1059 return that answer and the
   * call at 1060 recomputes. The cache is keyed by time only, so a call with another route inside
   * the minute gets the earlier answer.
   */
  public boolean isAvailable(RwRoute route) {
    // result is cached for one minute
    long NowSeconds = DateTime.now().getMillis() / 1000;
    if (NowSeconds - lastAvailUpdate < 60 /* 60 seconds */) {
      return isAvailCached;
    }

    List<RwSchedule> siteAvailabilities = getActiveAvailability();
    boolean retVal = true;

    // No schedules at all counts as available; schedules with no window overlapping the route's
    // effective start-to-stop span count as unavailable.
    if (siteAvailabilities != null) {
      List<Interval> windows = getTimeWindows(route.getEffStartTime(), route.getEffStopTime());
      retVal = windows != null && windows.size() > 0;
    }

    isAvailCached = retVal;
    lastAvailUpdate = NowSeconds;
    return retVal;
  }

  public List<RwSchedule> getActiveAvailability() {
    return RwSchedule.getWeeklySchedules(_siteId);
  }

  /**
   * Collects the projected schedule intervals that overlap startDate to stopDate, or returns null
   * rather than an empty list when there are none. It fetches the schedules again on each call.
   */
  public List<Interval> getTimeWindows(DateTime startDate, DateTime stopDate) {
    List<RwSchedule> schedules = getActiveAvailability();
    List<Interval> intervals = null;

    if (schedules != null) {
      long miliStartDate = startDate.getMillis();
      long miliStopDate = stopDate.getMillis();
      // iterate through each active site availability record, pulling out all time intervals that overlap the given span.

      for (RwSchedule avail : schedules) {
        // Each schedule is projected from startDate alone, so the span's end date plays no part in
        // the projection.
        List<Interval> dayintervals = avail.project(startDate);
        if (dayintervals != null) {

          for (Interval interval : dayintervals) {
            long startMilis = interval.getStartMillis();
            long stopMilis = interval.getEndMillis();
            // Example: a projected 22:00 to 02:00 window ends before it starts; adding 24 hours
            // gives an end of 02:00 the next day for the overlap test, but the interval added to
            // the list is the original, unchanged one.
            if (stopMilis < startMilis) {
              // must be a schedule that goes over midnight... or all day, since this maps to the day of the start date...
              stopMilis += 24 * 60 * 60 * 1000;
            }

            // Example with a span of 9 to 17: 10 to 12 is contained, 8 to 10 crosses the start, 16
            // to 18 crosses the stop, an interval of 7 to 18 matches the start test, and 7 to 8
            // matches none of the three.
            if (startMilis >= miliStartDate && stopMilis <= miliStopDate                            // relevant times fully contained
              || startMilis <= miliStartDate && stopMilis >= miliStartDate                         // over start
              || startMilis <= miliStopDate && stopMilis >= miliStopDate) { // over stop
              if (intervals == null) {
                intervals = new ArrayList<>();
              }
              intervals.add(interval);
            }
          }
        }

      }
    }

    return intervals;
  }

  /**
   * A new site with a random id marked POST so it syncs. The address and source get the formatted
   * coordinates only when both lat and lng are non-zero, so a point with a zero coordinate keeps a
   * null address.
   */
  public RwSite(double lat, double lng) {
    this._txn = RwProvider.HttpMethod.POST;
    this._siteId = UUID.randomUUID();
    this._latitude = lat;
    this._longitude = lng;
    this._baseColor = RwPrefUtils.getColorPrefSite();
    this._svcTime = -1;
    if (lat != 0 && lng != 0) {
      this._source = this._address = RwTextUtils.formatCoords(lat, lng);
    }
  }

  /**
   * A new site marked POST with a random id; the address doubles as the source, which
   * getExistingLoc also searches.
   */
  public RwSite(String address) {
    this._txn = RwProvider.HttpMethod.POST;
    this._siteId = UUID.randomUUID();
    this._address = address;
    this._source = address;
    this._baseColor = RwPrefUtils.getColorPrefSite();
    this._svcTime = -1;
  }

  /**
   * "lid" is required, and getString throws JSONException without it. Other missing keys default
   * to null or 0, and svct defaults to 0 rather than -1. The safe readers fall back to the field's
   * current value, which here is still its Java default.
   */
  public RwSite(JSONObject json) throws JSONException {
    super(json);
    this._siteId = RwTextUtils.asUUID(json.getString("lid"));
    this._name = json.has("nm") ? json.getString("nm") : null;
    this._address = json.has("add") ? json.getString("add") : null;
    this._latitude = json.has("lat") ? json.getDouble("lat") : 0;
    this._longitude = json.has("lng") ? json.getDouble("lng") : 0;
    this._priority = json.has("pri") ? json.getDouble("pri") : 0;
    this._note = json.has("note") ? json.getString("note") : null;
    this._email = json.has("email") ? json.getString("email") : null;
    this._phone = json.has("phn") ? json.getString("phn") : null;
    this._source = json.has("src") ? json.getString("src") : null;
    this._svcTime = json.has("svct") ? json.getInt("svct") : 0; // site level isn't inherited...
    this._lastCheck = this.readJsonDateTimeSafe(json, "cdate", this._lastCheck);
    this._nameId = this.readJsonLongSafe(json, "nid", this._nameId);
    this._portType = this.readJsonIntSafe(json, "pt", this._portType);
    this._baseColor = this.readJsonStringSafe(json, "bc", this._baseColor);
  }

  /**
   * Expects a SELECT * row laid out as the COL_ indexes state. A NULL SvcTime becomes -1 and a
   * NULL CheckDate becomes null, while NULL NameId and PortType read as 0 through the SQLite
   * cursor.
   */
  public RwSite(Cursor cursor) {
    super(cursor);
    this._siteId = RwTextUtils.asUUID(cursor.getString(RwSite.COL_LocationId));
    this._name = cursor.getString(RwSite.COL_Name);
    this._address = cursor.getString(RwSite.COL_Address);
    this._latitude = cursor.getDouble(RwSite.COL_Latitude);
    this._longitude = cursor.getDouble(RwSite.COL_Longitude);
    this._priority = cursor.getDouble(RwSite.COL_Priority);
    this._note = cursor.isNull(RwSite.COL_Note) ? null : cursor.getString(RwSite.COL_Note);
    this._phone = cursor.isNull(RwSite.COL_Phone) ? null : cursor.getString(RwSite.COL_Phone);
    this._email = cursor.isNull(RwSite.COL_Email) ? null : cursor.getString(RwSite.COL_Email);
    this._source = cursor.isNull(RwSite.COL_Source) ? null : cursor.getString(RwSite.COL_Source);
    this._svcTime = cursor.isNull(RwSite.COL_SvcTime) ? -1 : cursor.getInt(RwSite.COL_SvcTime);
    this._lastCheck = cursor.isNull(RwSite.COL_CheckDate) ? null : new DateTime(cursor.getLong(RwSite.COL_CheckDate));
    this._nameId = cursor.getLong(RwSite.COL_NameId);
    this._portType = cursor.getInt(RwSite.COL_PortType);
    this._baseColor = cursor.getString(RwSite.COL_BaseColor);
  }

  /**
   * Has a side effect: a zero or negative check date is cleared to null, so later getCheckText and
   * toJSON calls treat the site as never checked.
   */
  public DateTime getLastCheckIn() {
    DateTime ret = null;
    if (_lastCheck != null && _lastCheck.getMillis() > 0) {
      ret = _lastCheck;
    } else {
      // failed parse or zero
      _lastCheck = null;
    }
    return ret;
  }

  /**
   * Empty string when never checked; otherwise a check mark followed by the relative time since
   * the last check-in.
   */
  public String getCheckText() {
    return _lastCheck != null ? "\u2713 " + RwTextUtils.formatPrettyTimeSpan(_lastCheck) : "";
  }

  @Override
  public UUID getKeyValue() {
    return _siteId;
  }

  @Override
  public void setKeyValue(UUID key) {
    _siteId = key;
  }

  /**
   * The base entity values are added last, so putAll would overwrite any key the subclass set
   * under the same name. A null check date is stored as SQL NULL.
   */
  @Override
  public ContentValues toContentValues() {
    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_LocationId, _siteId.toString());
    initialValues.put(KEY_Name, _name);
    initialValues.put(KEY_Address, _address);
    initialValues.put(KEY_Latitude, _latitude);
    initialValues.put(KEY_Longitude, _longitude);
    initialValues.put(KEY_Priority, _priority);
    initialValues.put(KEY_Note, _note);
    initialValues.put(KEY_Phone, _phone);
    initialValues.put(KEY_Email, _email);
    initialValues.put(KEY_Source, _source);
    initialValues.put(KEY_SvcTime, _svcTime);
    initialValues.put(KEY_CheckDate, _lastCheck == null ? null : _lastCheck.getMillis());
    initialValues.put(KEY_NameId, _nameId);
    initialValues.put(KEY_PortType, _portType);
    initialValues.put(KEY_BaseColor, _baseColor);
    // add base values
    initialValues.putAll(super.toContentValues());
    return initialValues;
  }

  @Override
  public ContentValues toContentValuesServer() {
    return this.toContentValues(); // no diff
  }

  @Override
  public JSONObject toJSON() throws UnsupportedEncodingException, JSONException {
    JSONObject ret = super.toJSON();

    ret.put("lid", _siteId);
    ret.put("nm", _name);
    ret.put("add", _address);
    ret.put("lat", _latitude);
    ret.put("lng", _longitude);
    ret.put("pri", _priority);
    ret.put("note", _note);
    ret.put("src", _source);
    ret.put("svct", _svcTime);

    if (_phone != null) {
      ret.put("phn", _phone);
    }
    if (_email != null) {
      ret.put("email", _email);
    }
    DateTime checkin = getLastCheckIn();

    if (checkin != null) {
      ret.put("cdate", checkin.getMillis());
    }
    if (_nameId != 0) {
      ret.put("nid", _nameId);
    }
    if (_portType != 0) {
      ret.put("pt", _portType);
    }
    if (!TextUtils.isEmpty(_baseColor)) {
      ret.put("bc", _baseColor);
    }

    return ret;
  }

  /**
   * Overwrites name, contact details and coordinates from a geocode result; the port type changes
   * only when a road port exists. It also writes the site id and the resolved color hex back into
   * the result, which can change _baseColor and _priority through getBaseColor.
   */
  public void updateFrom(RwGeoResult geo) {
    this._name = geo.name;
    this._address = geo.address;
    this._phone = geo.phone;
    this._email = geo.email;
    this._nameId = geo.nameId;
    this._latitude = geo.lat;
    this._longitude = geo.lng;
    RwGeoPort port = geo.getPort(RwStop.PortTypes.Road);
    if (port != null) {
      _portType = port.portType;
    }
    if (this._siteId != null) {
      geo.primaryId = this._siteId;
      geo.baseColor = getBaseColorHex(); // so inheriting stops pic up the live color
    }
  }

  @Override
  public void updateFrom(ContentValues cv) {

    super.updateFrom(cv);

    if (cv.containsKey(KEY_LocationId)) {
      this._siteId = RwTextUtils.asUUID(cv.getAsString(KEY_LocationId));
    }

    if (cv.containsKey(KEY_Name)) {
      this._name = cv.getAsString(KEY_Name);
    }

    if (cv.containsKey(KEY_Address)) {
      this._address = cv.getAsString(KEY_Address);
    }

    if (cv.containsKey(KEY_Latitude)) {
      this._latitude = cv.getAsDouble(KEY_Latitude);
    }

    if (cv.containsKey(KEY_Longitude)) {
      this._longitude = cv.getAsDouble(KEY_Longitude);
    }

    if (cv.containsKey(KEY_Priority)) {
      this._priority = cv.getAsDouble(KEY_Priority);
    }

    if (cv.containsKey(KEY_Note)) {
      this._note = cv.getAsString(KEY_Note);
    }

    if (cv.containsKey(KEY_Phone)) {
      this._phone = cv.getAsString(KEY_Phone);
    }

    if (cv.containsKey(KEY_Email)) {
      this._email = cv.getAsString(KEY_Email);
    }

    if (cv.containsKey(KEY_Source)) {
      this._source = cv.getAsString(KEY_Source);
    }

    if (cv.containsKey(KEY_SvcTime)) {
      this._svcTime = cv.getAsInteger(KEY_SvcTime);
    }

    if (cv.containsKey(KEY_CheckDate)) {
      this._lastCheck = cv.getAsLong(KEY_CheckDate) == null ? null : new DateTime(cv.getAsLong(KEY_CheckDate));
    }

    if (cv.containsKey(KEY_NameId)) {
      this._nameId = cv.getAsLong(KEY_NameId);
    }

    if (cv.containsKey(KEY_PortType)) {
      this._portType = cv.getAsInteger(KEY_PortType);
    }

    if (cv.containsKey(KEY_BaseColor)) {
      this._baseColor = cv.getAsString(KEY_BaseColor);
    }
  }

  @Override
  public String toString() {
    return _name + " @ " + _latitude + ", " + _longitude;
  }

  /**
   * Builds a new Location on each call with only latitude and longitude set, so callers may change
   * it freely.
   */
  public Location getCoords() {
    Location coords = new Location("TalmeZa");
    coords.setLatitude(_latitude);
    coords.setLongitude(_longitude);
    return coords;
  }

  public String getBaseColorHex() {
    return RwImgUtils.getColorHex(getBaseColor());
  }

  /**
   * Resolution order: parse _baseColor, with "#99CC00" passed as the fallback argument; a result
   * of 0 means no usable color. Next, a positive legacy priority becomes HSV(hue, 0.7, 0.85) and
   * is saved as hex, with priority reset so the conversion happens once; for example, priority 0.5
   * gives hue 100. Otherwise it resets to the site color preference. An exception falls back to
   * the light_green resource.
   */
  public int getBaseColor() {

    int color;
    try {
      String baseHex = _baseColor;

      color = RwImgUtils.parseBaseColor(baseHex, "#99CC00");

      // nothing set?
      if (color == 0) {
        // is there old priority data to convert?
        if (_priority > 0) {
          // set via legacy priority
          int hue = getHue(_priority);

          float[] hsv = new float[]{hue, (float)0.7, (float)0.85};
          int newColor = Color.HSVToColor(hsv);
          baseHex = RwImgUtils.getColorHex(newColor);
          _baseColor = baseHex;
          _priority = 0; // only do once...
          return newColor;
        } else {
          baseHex = _baseColor = RwPrefUtils.getColorPrefSite();
          color = RwImgUtils.parseBaseColor(baseHex, "#99CC00");
        }
      }
    } catch (Exception e) {
      RwLog.log("RwSite.getBaseColor", "unhandled hexString: " + _baseColor, e, 0);
      color = RwApp.current.getResources().getColor(R.color.light_green); // fallback default
    }

    // A 0 that remains is only logged and is returned as-is to the caller.
    if (color == 0) {
      RwLog.log("RwSite.getBaseColor", String.format("baseColor == 0, baseHex:%1$s, , prefHex:%2$s", _baseColor == null ? "null" : _baseColor, RwPrefUtils.getColorPrefSite()), 0);
    }
    return color;

  }

  /**
   * Returns the HSV hue in degrees of the resolved color, or 0 when the color is 0 or no HSV
   * values come back, so sites without a color sort like pure red in compareColor.
   */
  public float getBaseHue() {
    // hue of HexColor
    int color = getBaseColor();
    if (color != 0) {
      float[] hsv = RwImgUtils.getHSV(color);
      if (hsv != null && hsv.length > 0) {
        return hsv[0];
      }
    }

    return 0;
  }

  @Override
  public int deleteLocal(RwTxn dbTxn) {
    // The default is a soft delete: the row is kept and marked DELETE so the deletion syncs.
    return deleteLocal(dbTxn, false);
  }

  /**
   * Runs in a single transaction. With pretendRemote the site row and all its schedules, of every
   * type, are removed outright. Otherwise the row is rewritten with TXN set to DELETE and its
   * schedules get the same TXN. On an exception ret is forced to 0 and endTransaction rolls back
   * without setTransactionSuccessful, so no notify or sync follows.
   */
  public int deleteLocal(RwTxn dbTxn, boolean pretendRemote) {
    // Note: does not fire remote CRUD methods, e.g. HTTPDelete

    SQLiteDatabase db = null;
    int ret = 0;
    try {
      db = RwProvider.getWriteDB();
      db.beginTransaction();
      // Built before the branch for the hard-delete statement; the soft-delete path rebuilds it
      // with the TXN ordinal first to match the placeholder order.
      Object[] args = new Object[]{_siteId.toString() };
      if (pretendRemote) {
        ret = db.delete(getTableName(), getWhereClause(), getWhereArgs());
        if (ret > 0) {
          db.execSQL("delete from RwSchedule where LocationId = ?", args);
        }
      } else {
        // mark as deleted so the delete is synced
        _txn = RwProvider.HttpMethod.DELETE;
        ret = db.update(getTableName(), this.toContentValues(), getWhereClause(), getWhereArgs());
        if (ret > 0) {
          args = new Object[]{_txn.ordinal(), _siteId.toString() };
          db.execSQL("update RwSchedule set TXN = ? where LocationId = ?", args);
        }
      }
      db.setTransactionSuccessful();
    } catch (Exception ex) {
      L.e("TalmeZa", "Database Exception", ex);
      ret = 0;
    } finally {
      if (db != null) {
        db.endTransaction();
      }
    }

    // Only after a change has been committed: notify observers of this site and of routes when
    // asked, then start a sync when asked.
    if (ret > 0) {
      if (dbTxn.withNotify) {
        RwApp.current.getContentResolver().notifyChange(getContentItemUri(), null);
        RwApp.current.getContentResolver().notifyChange(RwRoute.CONTENT_URI, null);
      }

      if (dbTxn.withSync) {
        RwTxn.sync();  // sync up here
      }
    }

    return ret;
  }

  /**
   * Marks the site POST and rewrites its row. Only when a row matched does it mark the site's
   * activities and schedules POST and call setTransactionSuccessful, so an update that matched
   * nothing is rolled back. The item URI is notified after a successful update, and again outside
   * the transaction whenever pretendRemote is false.
   */
  public int commitLocal(boolean pretendRemote) {
    // Note: does not call remote CRUD methods, e.g. HTTP POST

    SQLiteDatabase db = null;
    int ret = 0;
    try {
      db = RwProvider.getWriteDB();
      db.beginTransaction();
      // signal to central we have updated (same as HTTP_POST)
      _txn = RwProvider.HttpMethod.POST;
      ret = db.update(getTableName(), this.toContentValues(), getWhereClause(), getWhereArgs());

      // mark activities/schedules of this site as needing to be sync'd
      Object[] args = new Object[]{_txn.ordinal(), _siteId.toString() };

      if (ret > 0) {
        db.execSQL("update RwActivity set TXN = ? where LocationId = ?", args);
        db.execSQL("update RwSchedule set TXN = ? where LocationId = ?", args);
        db.setTransactionSuccessful();

        // local update...
        RwApp.current.getContentResolver().notifyChange(getContentItemUri(), null);
      }
    } catch (Exception ex) {
      L.e("TalmeZa", "Database Exception", ex);
    } finally {
      if (db != null) {
        db.endTransaction();
      }
    }

    if (!pretendRemote) {
      RwApp.current.getContentResolver().notifyChange(getContentItemUri(), null);
    }

    return ret;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The copy constructor calls only super(), so version and TXN are copied here by hand.
   */
  @Override
  public RwSite copy() {
    RwSite lster = new RwSite(this);
    lster._version = _version;
    lster._txn = this._txn;

    return lster;
  }

  @Override
  public Uri getContentUri() {
    return CONTENT_URI;
  }

  /**
   * The color is copied through getBaseColorHex, so the copy always gets a concrete hex; on the
   * source this may convert a legacy priority and reset it.
   */
  public RwSite(RwSite copy) {
    super();
    this._siteId = copy._siteId;
    this._name = copy._name;
    this._address = copy._address;
    this._latitude = copy._latitude;
    this._longitude = copy._longitude;
    this._priority = copy._priority;
    this._note = copy._note;
    this._phone = copy._phone;
    this._email = copy._email;
    this._source = copy._source;
    this._svcTime = copy._svcTime;
    this._lastCheck = copy._lastCheck;
    this._nameId = copy._nameId;
    this._portType = copy._portType;
    this._baseColor = copy.getBaseColorHex();

  }

  /**
   * Base fields are set by super first; then only the keys present in cv set this class's fields.
   */
  public RwSite(ContentValues cv) {
    super(cv);
    updateFrom(cv);
  }

  /**
   * Reads in exactly the order writeToParcel writes. The only base field carried is _txn, as an
   * enum ordinal, and a check date of -1 means null.
   */
  public RwSite(Parcel parcel) {
    this._siteId = ((ParcelUuid) parcel.readParcelable(null)).getUuid();
    this._name = parcel.readString();
    this._address = parcel.readString();
    this._latitude = parcel.readDouble();
    this._longitude = parcel.readDouble();
    this._priority = parcel.readDouble();
    this._note = parcel.readString();
    this._phone = parcel.readString();
    this._email = parcel.readString();
    this._source = parcel.readString();
    this._txn = RwProvider.HttpMethod.values()[parcel.readInt()];
    this._svcTime = parcel.readInt();
    long long1 = parcel.readLong();
    this._lastCheck = (long1 == -1) ? null : new DateTime(long1);
    this._nameId = parcel.readLong();
    this._portType = parcel.readInt();
    this._baseColor = parcel.readString();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeParcelable(new ParcelUuid(this._siteId), 0);
    out.writeString(this._name);
    out.writeString(this._address);
    out.writeDouble(this._latitude);
    out.writeDouble(this._longitude);
    out.writeDouble(this._priority);
    out.writeString(this._note);
    out.writeString(this._phone);
    out.writeString(this._email);
    out.writeString(this._source);
    out.writeInt(this._txn.ordinal());
    out.writeInt(this._svcTime);
    out.writeLong(_lastCheck == null ? -1 : _lastCheck.getMillis());
    out.writeLong(this._nameId);
    out.writeInt(this._portType);
    out.writeString(this._baseColor);
  }

// ===========================================================================
// == Comparators =============================================================

  public static Comparator<RwSite> compareName = new Comparator<RwSite>() {
    // Case-insensitive order by name.
    @Override
    public int compare(RwSite F, RwSite S) {
      if (F._name != null && S._name != null) {
        return F._name.compareToIgnoreCase(S._name);
      }
      // A null name sorts before any name, and two null names compare equal.
      return (F._name == null && S._name != null) ? -1
        : (F._name != null && S._name == null) ? 1
        : 0;
    }
  };

  public static Comparator<RwSite> compareCheckDate = new Comparator<RwSite>() {
    // Most recent check-in first: the operands are swapped to reverse the natural date order.
    @Override
    public int compare(RwSite F, RwSite S) {
      if (F._lastCheck != null && S._lastCheck != null) {
        return (S._lastCheck.compareTo(F._lastCheck));
      }
      // Sites never checked in sort after every dated site.
      return (F._lastCheck == null && S._lastCheck != null) ? 1
        : (F._lastCheck != null && S._lastCheck == null) ? -1
        : 0;
    }
  };

  public static Comparator<RwSite> compareColor = new Comparator<RwSite>() {
    // Descending hue: for example, a hue of 90 sorts before a hue of 0, and equal hues compare
    // equal.
    @Override
    public int compare(RwSite F, RwSite S) {
      float hueF = F.getBaseHue();
      float hueS = S.getBaseHue();
      return hueF != hueS ? (hueF > hueS ? -1 : 1) : 0;
    }
  };
}
