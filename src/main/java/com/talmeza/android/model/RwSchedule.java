/*
 * Models a schedule tied to a location and keeps it in sync across four forms: a SQLite row,
 * ContentValues, a JSON payload with short keys, and a Parcel. Each form has a constructor that
 * reads it and a writer (toContentValues, toJSON, writeToParcel) that produces it, and the field
 * order or key names on both sides must match. Static helpers query or change the RwSchedule
 * table, and the static comparators sort lists of schedules. project turns the weekly time-of-day
 * window into concrete intervals for a displayed date, using the day-of-week bitmask helpers and
 * calcDuration.
 */
package com.talmeza.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSysUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalTime;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class RwSchedule extends RwEntity implements Parcelable {
	static final String TAG = "RwSchedule";

    public static final String TABLE = "RwSchedule";
	/**
	 * The path has a "*" segment in place of a location, so this URI matches schedules under any
	 * location.
	 */
	public static final Uri CONTENT_URI = Uri.parse(RwProvider.CONTENT_URI + "/locations/*"+ "/schedules");
    public static final Uri CORE_URI = Uri.parse(RwProvider.CORE_URI + "/skeds" + "/skeds");

	public static final String KEY_ScheduleId = "ScheduleId";
    public static final String KEY_LocationId = "LocationId";
    public static final String KEY_Name = "Name";
    public static final String KEY_SchedType = "SchedType";
    public static final String KEY_DOW = "DOW";
	public static final String KEY_TimeOfStart = "TimeOfStart";
	public static final String KEY_TimeOfEnd = "TimeOfEnd";
	public static final String KEY_DateTimeOfStart = "DateTimeOfStart";
	public static final String KEY_DateTimeOfEnd = "DateTimeOfEnd";
	public static final String KEY_IsActive = "IsActive";
	public static final String KEY_Priority = "Priority";
	public static final String KEY_UserId = "UserId";

	/**
	 * Times of day are stored as milliseconds of the day and date-times as epoch milliseconds,
	 * both in INTEGER columns. Deleting the referenced RwLocation row cascades to its schedules
	 * when SQLite foreign keys are enabled.
	 */
	public static final String DATABASE_CREATE =
			"create table " + TABLE +" (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
			KEY_ScheduleId + " TEXT UNIQUE, " +
			KEY_LocationId + " TEXT REFERENCES RwLocation(LocationId) ON DELETE CASCADE, " +
			KEY_Name + " TEXT, " +
			KEY_SchedType + " TEXT, " +
			KEY_DOW + " INTEGER, " +
			KEY_TimeOfStart + " INTEGER, " +
			KEY_TimeOfEnd + " INTEGER, " +
			KEY_DateTimeOfStart + " INTEGER, " +
			KEY_DateTimeOfEnd + " INTEGER, " +
			KEY_IsActive + " INTEGER, " +
			KEY_Priority + " REAL, " +
            KEY_UserId + " TEXT);";


	//enums
    public enum SchedTypes {
		/**
		 * Ordinals are stored in the database, the JSON and the Parcel, so inserting or reordering
		 * constants changes the meaning of saved data.
		 */
		None,
		WeeklySite,
		Appointed,
        MultiUse,
        OneTime;
    }

    public enum DaysOfWeek {
        /**
         * None takes ordinal 0, so Monday is ordinal 1 and its bit in the _dow mask is 1<<1 = 2.
         */
        None,
		Monday,
		Tuesday,
		Wednesday,
		Thursday,
		Friday,
		Saturday,
		Sunday
    }

    //columns
    public static final int COL_ScheduleId = 3;
    public static final int COL_LocationId = 4;
    public static final int COL_Name = 5;
    public static final int COL_SchedType = 6;
    public static final int COL_DOW = 7;
    public static final int COL_TimeOfStart = 8;
    public static final int COL_TimeOfEnd = 9;
    public static final int COL_DateTimeOfStart = 10;
    public static final int COL_DateTimeOfEnd = 11;
    public static final int COL_IsActive = 12;
    public static final int COL_Priority = 13;
    public static final int COL_UserId = 14;


    public UUID _scheduleId;
    public UUID _locationId;
	public UUID _userId;
    public String _name;
	public SchedTypes _schedType = SchedTypes.None;
    /**
     * Bitmask of days built by convertDaySetToInt. Monday to Friday gives 2+4+8+16+32 = 62.
     */
    public int _dow;
    /**
     * _timeOpen and _timeClose are wall-clock times with no date. _dateTimeStart and _dateTimeEnd
     * are absolute instants.
     */
    public LocalTime _timeOpen;
    public LocalTime _timeClose;
    public DateTime _dateTimeStart;
    public DateTime _dateTimeEnd;
    public boolean _isActive;

	public double _priority;


    /**
     * If this is non-null, project returns it as is and computes nothing.
     */
    List<Interval> windowsCached = null;

    public RwSchedule() {

    }

    /**
     * The location is null, so the caller must set _locationId before the schedule is saved under
     * a location.
     */
    public static RwSchedule NewOneTimeSchedule() {
        RwSchedule retVal= new RwSchedule(null, SchedTypes.OneTime);
        retVal._name = "One-Time";
        return retVal;
    }

    public static RwSchedule NewMultiSchedule() {
        RwSchedule retVal= new RwSchedule(null, SchedTypes.MultiUse);
        retVal._name = "New Schedule";
        return retVal;
    }

    /**
     * Linear scan of the in-memory list RwApp.model.scheds. Returns the first schedule whose id
     * equals schedId, or null when nothing matches or the list is null.
     */
    public static RwSchedule findSchedule(UUID schedId) {
        List<RwSchedule> scheds = RwApp.model.scheds;
        if (scheds != null) {
            for (RwSchedule s : scheds) {
                if (s._scheduleId.equals(schedId)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * New schedules start as active POST records with a fresh random id and the current user.
     * Fields beyond that depend on type. MultiUse and OneTime get a one-hour window starting at
     * the rounded next hour, plus a priority and open/close times from preferences. Appointed gets
     * only the window. WeeklySite gets Monday to Friday, 08:00 to 17:00. None gets none of these.
     */
    public RwSchedule(UUID locationId, SchedTypes type) {

        _txn = RwProvider.HttpMethod.POST;
        _scheduleId = UUID.randomUUID();
        _locationId = locationId;
        _isActive = true;
        _schedType = type;
        _userId = RwPrefUtils.getUserId();

        if (type == SchedTypes.MultiUse || type == SchedTypes.OneTime) {
            _dateTimeStart = RwTextUtils.roundToNextHour(DateTime.now());
            _dateTimeEnd = _dateTimeStart.plusHours(1);

            float price = RwPrefUtils.getLastPriority();
            int timeOpen = RwPrefUtils.getOpenTime();
            int timeClose = RwPrefUtils.getCloseTime();

            _priority = price;
            _timeOpen = LocalTime.fromMillisOfDay(timeOpen * 60000); //fromMillisOfDay wants time in ms, prefs are in mins
            _timeClose = LocalTime.fromMillisOfDay(timeClose * 60000);
        }

        if (type == SchedTypes.Appointed) {
            _dateTimeStart = RwTextUtils.roundToNextHour(DateTime.now());
            _dateTimeEnd = _dateTimeStart.plusHours(1);
        } else if (type == SchedTypes.WeeklySite) {

            EnumSet<DaysOfWeek> dows = EnumSet.noneOf(DaysOfWeek.class);
            dows.add(DaysOfWeek.Monday);
            dows.add(DaysOfWeek.Tuesday);
            dows.add(DaysOfWeek.Wednesday);
            dows.add(DaysOfWeek.Thursday);
            dows.add(DaysOfWeek.Friday);

            setDow(dows);
            _timeOpen = new LocalTime(8, 0, 0);
            _timeClose = new LocalTime(17, 0, 0);
        }
    }

    public RwSchedule(Parcel in) {
    	// Reads must follow exactly the order in which writeToParcel writes. The schedule id is
    	// read without a null check because writeToParcel always writes one.
    	_scheduleId = ((ParcelUuid)in.readParcelable(null)).getUuid();
    	_locationId = readNullableGuid(in);
		_userId = readNullableGuid(in);
    	_name = in.readString();
        _schedType =  SchedTypes.values()[in.readInt()];
        _dow = in.readInt();
        // The -1 sentinel written for a missing time reads back as null.
        _timeOpen = readNullableTime(in);
        _timeClose = readNullableTime(in);
        _dateTimeStart = readNullableDateTime(in);
        _dateTimeEnd = readNullableDateTime(in);
        _isActive = (1 == in.readInt());
        // _txn travels as its enum ordinal, like _schedType.
        _txn = RwProvider.HttpMethod.values()[in.readInt()];
        _priority = in.readDouble();
    }

    @Override
    public int describeContents() {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The schedule id is wrapped without a null check, so _scheduleId must be set before
        // parceling.
        out.writeParcelable(new ParcelUuid(_scheduleId), 0);
    	out.writeParcelable(_locationId == null ? null : new ParcelUuid(_locationId), 0);
		out.writeParcelable(_userId == null ? null : new ParcelUuid(_userId), 0);
        out.writeString(_name);
        out.writeInt(_schedType.ordinal());
        out.writeInt(_dow);
        // -1 stands for null. No time of day has -1 milliseconds.
        out.writeInt(_timeOpen == null ? -1 : _timeOpen.getMillisOfDay());
        out.writeInt(_timeClose == null ? -1 : _timeClose.getMillisOfDay());
        out.writeLong(_dateTimeStart == null ? -1 : _dateTimeStart.getMillis());
        out.writeLong(_dateTimeEnd == null ? -1 : _dateTimeEnd.getMillis());
        out.writeInt(_isActive ? 1 : 0);
        out.writeInt(_txn.ordinal());
        out.writeDouble(_priority);

    }

    /**
     * Matches the null written by writeToParcel when the location or user id is absent.
     */
    private UUID readNullableGuid(Parcel in) {
    	Parcelable parcelable = in.readParcelable(null);
		return parcelable == null ? null : ((ParcelUuid)(parcelable)).getUuid();
    }
    
    private LocalTime readNullableTime(Parcel in) {
    	int millis = in.readInt();
		return millis == -1 ? null : LocalTime.fromMillisOfDay(millis);
    }

    private DateTime readNullableDateTime(Parcel in) {
        long millis = in.readLong();
        return millis == -1 ? null : new DateTime(millis);
    }

    /**
     * Every key is optional. Absent ids and times become null, _dow becomes 0 and _priority 0.0.
     * "tos" and "toe" hold milliseconds of the day, while "dtos" and "dtoe" hold epoch
     * milliseconds.
     */
    public RwSchedule(JSONObject json) throws JSONException, ParseException {
        super(json);

        _scheduleId = json.has("sid") ? RwTextUtils.asUUID(json.getString("sid")) : null;
        _locationId = json.has("lid") ? RwTextUtils.asUUID(json.getString("lid")) : null;
        _userId = json.has("uid") ? RwTextUtils.asUUID(json.getString("uid")) : null;
        _isActive = json.has("hist") ? json.getBoolean("hist") : false;
        _name = json.has("nm") ? json.getString("nm") : null;
        // Falls back to None when "stp" is absent. "hist" fills
        // _isActive and defaults to false.
        _schedType = json.has("stp") ? SchedTypes.values()[json.getInt("stp")] : SchedTypes.None;
        _dow = json.has("dow") ? json.getInt("dow") : 0;
        _timeOpen = json.has("tos") ? LocalTime.fromMillisOfDay(json.getInt("tos")) : null;
        _timeClose = json.has("toe") ? LocalTime.fromMillisOfDay(json.getInt("toe")) : null;
        _dateTimeStart = json.has("dtos") ? new DateTime(json.getLong("dtos")) : null;
        _dateTimeEnd = json.has("dtoe") ? new DateTime(json.getLong("dtoe")) : null;
        _priority = json.has("pri") ? json.getDouble("pri") : 0.0;
    }

    /**
     * Reads by the fixed COL_ positions, so the cursor must come from a full-row query of this
     * table. SchedType, DOW and IsActive are read without null checks, so a NULL reads as 0: None,
     * no days, inactive.
     */
    public RwSchedule(Cursor cursor) {
		super(cursor);

        _scheduleId = RwTextUtils.asUUID(cursor.getString(COL_ScheduleId));
		_locationId = RwTextUtils.asUUID(cursor.getString(COL_LocationId));
		_userId = RwTextUtils.asUUID(cursor.getString(COL_UserId));
		_isActive = cursor.getInt(COL_IsActive) != 0 ? true : false;
        _name = cursor.getString(COL_Name);
        _schedType =  SchedTypes.values()[cursor.getInt(COL_SchedType)];
        _dow = cursor.getInt(COL_DOW);
        
        //these are nullable
        if (!cursor.isNull(COL_TimeOfStart))
        	_timeOpen = LocalTime.fromMillisOfDay(cursor.getInt(COL_TimeOfStart));
        
        if (!cursor.isNull(COL_TimeOfEnd))
        	_timeClose = LocalTime.fromMillisOfDay(cursor.getInt(COL_TimeOfEnd));

        if (!cursor.isNull(COL_DateTimeOfStart))
            _dateTimeStart = new DateTime(cursor.getLong(COL_DateTimeOfStart));

        if (!cursor.isNull(COL_DateTimeOfEnd))
            _dateTimeEnd = new DateTime(cursor.getLong(COL_DateTimeOfEnd));
        
        if (!cursor.isNull(COL_Priority)) {
			_priority = cursor.getDouble(COL_Priority);
		}
    }
    
    /**
     * The base class reads its own keys first, then updateFrom applies whichever schedule keys are
     * present.
     */
    public RwSchedule(ContentValues values) {
		super(values);
		updateFrom(values);
    }

    /**
     * Null ids, name and times are left out rather than stored as NULL. SchedType is stored as its
     * ordinal, and times as milliseconds of the day or epoch milliseconds.
     */
    public ContentValues toContentValues() {
    	ContentValues values = new ContentValues();

        values.put(KEY_ScheduleId, _scheduleId.toString());
        if (_locationId != null) values.put(KEY_LocationId, _locationId.toString());
		if (_userId != null) values.put(KEY_UserId, _userId.toString());
        if (_name != null) values.put(KEY_Name, _name);
        values.put(KEY_SchedType, _schedType.ordinal());
        values.put(KEY_DOW, _dow);
		if (_timeOpen != null) values.put(KEY_TimeOfStart, _timeOpen.getMillisOfDay());
		if (_timeClose != null) values.put(KEY_TimeOfEnd, _timeClose.getMillisOfDay());
		if (_dateTimeStart != null) values.put(KEY_DateTimeOfStart, _dateTimeStart.getMillis());
		if (_dateTimeEnd != null) values.put(KEY_DateTimeOfEnd, _dateTimeEnd.getMillis());
		values.put(KEY_IsActive, _isActive);
		values.put(KEY_Priority, _priority);

		// Added last, so a base-class key with the same name as one above would replace it.
		values.putAll(super.toContentValues());

		return values;
    }

    public ContentValues toContentValuesServer() {
        return toContentValues();
    }

    /**
     * Both open and close times are written only when both are set, and the same holds for the
     * start and end date-times. A schedule with just one of them set sends neither.
     */
    public JSONObject toJSON() throws UnsupportedEncodingException, JSONException {
        JSONObject json = super.toJSON();

        json.put("sid", _scheduleId);
        if (_locationId != null) json.put("lid", _locationId);
        if (_userId != null) json.put("uid", _userId);
        json.put("stp", _schedType.ordinal());
        json.put("dow", _dow);
        if (_name != null) json.put("nm", _name);
        if (_timeOpen != null && _timeClose != null) {
            json.put("tos", _timeOpen.getMillisOfDay());
            json.put("toe", _timeClose.getMillisOfDay());
        }
        if (_dateTimeStart != null && _dateTimeEnd != null) {
            json.put("dtos", _dateTimeStart.getMillis());
            json.put("dtoe", _dateTimeEnd.getMillis());
        }
        json.put("hist", _isActive);
        json.put("pri", _priority);

        return json;
    }

	/**
	 * Only keys present in values are applied, so a partial update leaves other fields unchanged.
	 * SchedType must be a valid ordinal or the array lookup throws.
	 */
	@Override
	public void updateFrom(ContentValues values) {
		super.updateFrom(values);

		if (values.containsKey(KEY_ScheduleId)) _scheduleId = RwTextUtils.asUUID(values.getAsString(KEY_ScheduleId));
        if (values.containsKey(KEY_LocationId)) _locationId = RwTextUtils.asUUID(values.getAsString(KEY_LocationId));
        if (values.containsKey(KEY_UserId)) _userId = RwTextUtils.asUUID(values.getAsString(KEY_UserId));
        if (values.containsKey(KEY_Name)) _name = values.getAsString(KEY_Name);
        if (values.containsKey(KEY_SchedType)) _schedType =  SchedTypes.values()[values.getAsInteger(KEY_SchedType)];
        if (values.containsKey(KEY_DOW)) _dow = values.getAsInteger(KEY_DOW);
        if (values.containsKey(KEY_TimeOfStart)) _timeOpen = LocalTime.fromMillisOfDay(values.getAsInteger(KEY_TimeOfStart));
        if (values.containsKey(KEY_Priority)) _priority= values.getAsDouble(KEY_Priority);
	    if (values.containsKey(KEY_TimeOfEnd)) _timeClose = LocalTime.fromMillisOfDay(values.getAsInteger(KEY_TimeOfEnd));
        if (values.containsKey(KEY_DateTimeOfStart)) _dateTimeStart = new DateTime(values.getAsLong(KEY_DateTimeOfStart));
        if (values.containsKey(KEY_DateTimeOfEnd)) _dateTimeEnd = new DateTime(values.getAsLong(KEY_DateTimeOfEnd));
	    if (values.containsKey(KEY_IsActive)) _isActive = values.getAsBoolean(KEY_IsActive);

	}

    /**
     * Case-insensitive by name. A schedule with a null name sorts after a named one.
     */
    public static Comparator<RwSchedule> compareName = new Comparator<RwSchedule>() {
        public int compare(RwSchedule o1, RwSchedule o2) {
            if (o1._name != null && o2._name != null)
                return o1._name.compareToIgnoreCase(o2._name);
            else if (o1._name == null && o2._name != null)
                return 1;
            else
                return -1;
        }
    };

    /**
     * Multiplying by -1 sorts highest priority first. With priorities 2.0 and 5.0, the one at 5.0
     * comes first.
     */
    public static Comparator<RwSchedule> comparePriority = new Comparator<RwSchedule>() {
        public int compare(RwSchedule o1, RwSchedule o2) {
            return Double.compare(o1._priority, o2._priority) * -1;
        }
    };

    /**
     * Earliest opening time first. A schedule without an opening time sorts after one that has it.
     */
    public static Comparator<RwSchedule> compareTime = new Comparator<RwSchedule>() {
        public int compare(RwSchedule o1, RwSchedule o2) {
            if (o1._timeOpen != null && o2._timeOpen != null)
                return Double.compare(o1._timeOpen.getMillisOfDay(), o2._timeOpen.getMillisOfDay());
            else if (o1._timeOpen  == null && o2._timeOpen != null)
                return 1;
            else
                return -1;
        }
    };

    /**
     * Reads every row whose Txn is below 4. Any exception is logged and swallowed, so the caller
     * gets the rows read so far, possibly an empty list, rather than an error.
     */
    public static List<RwSchedule> getSchedules() {
        List<RwSchedule> retVal = new ArrayList<RwSchedule>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = RwProvider.getReadDB();
            if (db != null && db.isOpen()) {
                cursor = db.rawQuery("SELECT * FROM " + RwSchedule.TABLE + " WHERE Txn < 4", new String[]{});
                if (cursor.moveToFirst()) {
                    do {
                        retVal.add(new RwSchedule(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e){
            RwLog.log(RwSchedule.TAG, "getSchedules", e, 0);
        } finally {
            if (cursor != null) cursor.close();
        }
        return retVal;
    }

    /**
     * Returns every schedule of the location, of any type, whose Txn is 0 to 3 or 5. Unlike
     * getSchedules, exceptions propagate to the caller, and locationId must be non-null.
     */
    public static List<RwSchedule> getWeeklySchedulesRaw(UUID locationId) {

        List<RwSchedule> retVal = new ArrayList<RwSchedule>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = RwProvider.getReadDB();
            String query = "SELECT * FROM " + TABLE + " WHERE " + RwSchedule.KEY_LocationId + " = ? AND Txn in (0,1,2,3,5) ";
            cursor = SQLiteInstrumentation.rawQuery(db, query, new String[] { locationId.toString() });
            if (cursor.moveToFirst()) {
                do {
                    retVal.add(new RwSchedule(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return retVal;
    }

    /**
     * Filters the in-memory site schedules from RwApp.current by location rather than querying the
     * database. Returns null, not an empty list, when id is null or nothing matches.
     */
    public static List<RwSchedule> getWeeklySchedules(UUID id) {

        List<RwSchedule> retVal = null;

        if (id != null) {
            List<RwSchedule> tmpSchedules = RwApp.current.getSiteSchedules();
            if (tmpSchedules != null) {
                for (RwSchedule schedule : tmpSchedules) {
                    if (schedule._locationId != null && id.equals(schedule._locationId)) {
                        if (retVal == null) {
                            retVal = new ArrayList<RwSchedule>();
                        }
                        retVal.add(schedule);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Resets the TXN column to 0 for the row with this schedule id. Errors are logged, not thrown.
     */
    public static int clearTxn(SQLiteDatabase database, UUID id) {
        int retVal = -1;
        try {
            String[] params = new String[] { id.toString() };
            SQLiteInstrumentation.execSQL(database, "update " + TABLE + " set TXN = 0 where " + KEY_ScheduleId + " = ?", params);
        } catch (Exception ex) {
            RwLog.log(TAG, "clearTxn", ex, 0);
        }
        return retVal;
    }

    /**
     * Returns the number of rows deleted, or -1 if the delete threw and was logged.
     */
    public static int deleteById(SQLiteDatabase database, UUID id) {
        int retVal = -1;
        try {
            String[] params = new String[] { id.toString() };
            retVal = SQLiteInstrumentation.delete(database, RwSchedule.TABLE, KEY_ScheduleId + " = ?", params);

        } catch (Exception ex) {
            RwLog.log(TAG, "deleteById", ex, 0);
        }
        return retVal;
    }

    /**
     * Tests bit 1<<ordinal for each constant, None included. For example, 62 has bits 2, 4, 8, 16
     * and 32 set and yields Monday to Friday.
     */
    public static EnumSet<DaysOfWeek> convertIntToDaySet(int dow_mask) {
        // 124:
        // 01111100
        EnumSet<DaysOfWeek> retVal = EnumSet.noneOf(DaysOfWeek.class);
        for (DaysOfWeek day : DaysOfWeek.values()) {
            int result = 1 << day.ordinal();
            if ((result & dow_mask) != 0)
                retVal.add(day);
        }
        return retVal;
    }

    /**
     * Inverse of convertIntToDaySet. An empty set gives 0, and a set with only Monday gives 2.
     */
    public static int convertDaySetToInt(EnumSet<DaysOfWeek> dow) {
        int retVal = 0;
        for (DaysOfWeek day : dow) {
            retVal |= 1<<day.ordinal();
        }
        return retVal;
    }

    /**
     * Returns seconds between open and close, or 0 if either is missing. A close earlier than the
     * open wraps past midnight: 22:00 to 02:00 is (7,200,000 + 86,400,000 − 79,200,000) / 1000 =
     * 14,400 s. Equal times give 0, not 24 hours.
     */
    public int calcDuration() {
        int retVal = 0;
        if (_timeOpen != null && _timeClose != null) {
            int start = _timeOpen.getMillisOfDay();
            int end = _timeClose.getMillisOfDay();

            if (start > end) {
                retVal = (end + 24 * 60 * 60 * 1000 - start) / 1000;
            } else {
                retVal = (end - start) / 1000;
            }
        }
        return retVal;
    }

    /**
     * Only WeeklySite schedules use the mask. Every other type reports all constants, None
     * included, so they count as running every day.
     */
    public EnumSet<DaysOfWeek> getDowSet() {
        if (_schedType != SchedTypes.WeeklySite)
            return EnumSet.allOf(DaysOfWeek.class);
        else
            return convertIntToDaySet(_dow);
    }

    public void setDow(EnumSet<DaysOfWeek> dows) {
        _dow = convertDaySetToInt(dows);
    }

    /**
     * None has no case and yields "".
     */
    public static String getDayAbbr(DaysOfWeek dow) {
        String retVal = "";

        switch (dow) {

            case Friday: retVal = "Fr"; break;
            case Monday: retVal = "Mo"; break;
            case Tuesday: retVal = "Tu"; break;
            case Saturday: retVal = "Sa"; break;
            case Sunday: retVal = "Su"; break;
            case Thursday: retVal = "Th"; break;
            case Wednesday: retVal = "We"; break;
        }

        return retVal;
    }

	/**
	 * Returns intervals for the displayed day and the day after, so a window that starts on the
	 * displayed day and runs past midnight is still covered. Returns null when either time is
	 * missing or, for WeeklySite, when neither day is in the mask.
	 */
	public List<Interval> project(DateTime displayDate) {

        List<Interval> retVal = windowsCached;

        if (retVal == null) {

            if (_timeOpen != null && _timeClose != null) {

                int duration = calcDuration();

                // Joda day-of-week 1 is Monday, so this is midnight at the start of the displayed
                // week.
                DateTime start = displayDate.withDayOfWeek(1).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);

                long marker = start.getMillis();


                // the display day and the day after, counted in days from the start of the week
                int day1 = displayDate.getDayOfWeek() - 1;
                // Joda numbers Monday 1 to Sunday 7. For a Wednesday (3), day1 = 2 and day2 = 3,
                // the offsets of Wednesday and Thursday. For a Sunday, day2 = 7 is the next
                // Monday.
                int day2 = displayDate.getDayOfWeek();

                long tzoLast = RwSysUtils.getTzoInMillis(start);
                EnumSet<DaysOfWeek> dows = this.getDowSet();

                // Example: opening 08:00 and closing 17:00 on a Wednesday with no offset change.
                // The opening is marker + 2 × 86,400,000 + 28,800,000, and the end is 32,400 s ×
                // 1000 later.
                for (int day = day1; day <= day2; day++) {

                    long newTime = marker + (day * 86400000L);

                    if (_schedType == SchedTypes.WeeklySite) {

                        boolean found = false;

                        // Offsets 0 and 7 both map to 0, the same value getIsoDay(DaysOfWeek)
                        // gives for Monday, so the next Monday is matched against Monday in the
                        // mask.
                        int day3 = getIsoDay(day);

                        for (Iterator<DaysOfWeek> it = dows.iterator(); it.hasNext(); ) {
                            DaysOfWeek dow = it.next();
                            int day4 = getIsoDay(dow);
                            if (day3 == day4) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                    }
                    long newTime2 = newTime + _timeOpen.getMillisOfDay();
                    // duration is in seconds, so it is scaled back to milliseconds.
                    long newTime3 = newTime2 + duration * 1000;

                    // Days are added as fixed 24-hour steps from Monday midnight, so across a
                    // daylight-saving change the window would drift by the offset difference.
                    // Shifting both ends back by tzoNew - tzoLast keeps the opening at the same
                    // wall-clock time; a one-hour change moves both ends by 3,600,000 ms. tzoLast
                    // and marker are updated so the next day starts from the corrected base and is
                    // compared against the new offset.
                    long tzoNew = RwSysUtils.getTzoInMillis(new DateTime(newTime2));
                    if (tzoLast != tzoNew) {
                        long tzoDiff = tzoNew - tzoLast;
                        newTime2 = newTime2 - tzoDiff;
                        newTime3 = newTime3 - tzoDiff;
                        marker = marker - tzoDiff;
                        tzoLast = tzoNew;
                    }

                    Interval projection = new Interval(newTime2, newTime3);

                    if (retVal == null) {
                        retVal = new ArrayList<Interval>();
                    }

                    retVal.add(projection);
                }

            }
        }
        return retVal;
	}

    /**
     * Maps Monday to Sunday onto 0 to 6, so the result can be compared with getIsoDay(int) in
     * project. None falls through to 0.
     */
    public int getIsoDay(DaysOfWeek day) {
        int retVal = 0;

        switch (day) {
            case Monday: retVal = 0; break;
            case Tuesday: retVal = 1; break;
            case Wednesday: retVal = 2; break;
            case Thursday: retVal = 3; break;
            case Friday: retVal = 4; break;
            case Saturday: retVal = 5; break;
            case Sunday: retVal = 6; break;
        }

        return retVal;
    }

    /**
     * Passes 1 to 6 through unchanged, and every other value, including 0 and 7, becomes 0.
     */
    public int getIsoDay(int day) {
        int retVal = 0;

        switch (day) {
            case 1: retVal = 1; break;
            case 2: retVal = 2; break;
            case 3: retVal = 3; break;
            case 4: retVal = 4; break;
            case 5: retVal = 5; break;
            case 6: retVal = 6; break;
        }

        return retVal;
    }

	/**
	 * Copies fields one by one, so the copy shares the UUIDs and Joda values, which are immutable.
	 * windowsCached is not copied.
	 */
	@Override
	public RwEntity copy() {
		RwSchedule retVal = new RwSchedule();
		retVal._scheduleId = this._scheduleId;
        retVal._locationId = this._locationId;
		retVal._userId = this._userId;
        retVal._name = this._name;
        retVal._schedType = this._schedType;
        retVal._dow = this._dow;
        retVal._timeOpen = this._timeOpen;
        retVal._timeClose = this._timeClose;
        retVal._dateTimeStart = this._dateTimeStart;
        retVal._dateTimeEnd= this._dateTimeEnd;
        retVal._isActive = this._isActive;
        retVal._priority = this._priority;
        retVal._version = this._version;
        retVal._txn = this._txn;

		return retVal;
	}

    /**
     * Uses EnumSet's default text, such as "[Monday, Tuesday]". Non-weekly schedules list every
     * constant.
     */
    public String toStringDOW() {
        EnumSet<DaysOfWeek> days = getDowSet();
        return days.toString();
    }

    /**
     * Joins the two-letter abbreviations with ", ", for example "Mo, Tu, We" for mask 14.
     */
    public String toStringDOWList() {
        String retVal = "";

        EnumSet<DaysOfWeek> dows = this.getDowSet();

        boolean hit = false;
        for (Iterator<DaysOfWeek> it = dows.iterator(); it.hasNext(); ) {
            DaysOfWeek dow = it.next();
            if (hit) retVal += ", ";
            retVal += getDayAbbr(dow);
            hit = true;
        }
        return retVal;
    }

    public String toStringTimeRange() {
        return RwTextUtils.formatTimeRange(_timeOpen, _timeClose);
    }

    /**
     * Combines the day list with the formatted time range, separated by a comma.
     */
    public String toString() {
        return String.format("%s, %s", toStringDOW(), toStringTimeRange());
    }

    /**
     * Required by Parcelable. It rebuilds a schedule through the Parcel constructor.
     */
    public static final Parcelable.Creator<RwSchedule> CREATOR = new Parcelable.Creator<RwSchedule>() {
    	public RwSchedule createFromParcel(Parcel in) {
            return new RwSchedule(in);
        }

    	public RwSchedule[] newArray(int size) {
            return new RwSchedule[size];
        }
    };

	/**
	 * The schedule id serves as this entity's key, and ScheduleId is reported as its key column.
	 */
	@Override
	public UUID getKeyValue() {
		return _scheduleId;
	}
	
	@Override
	public void setKeyValue(UUID id) {
		_scheduleId = id;
	}
	
	@Override
	public String getKeyField() {
		return KEY_ScheduleId;
	}

	@Override
    public String getTableName() {
		return TABLE;
	}

	@Override
    public Uri getContentUri() {
		return CONTENT_URI;
	}
}
