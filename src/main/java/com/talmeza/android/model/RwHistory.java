/*
 * Holds one history entry for a user, optionally tied to a site or a stop, and converts it between
 * a database row read by fixed column position, ContentValues, a compact JSON object with short
 * keys, and a Parcel whose read order mirrors its write order. Entries built from a site or a stop
 * start as POST transactions with fresh times. A stop check-in also marks the stop complete, saves
 * it and its site locally, and starts a sync. Static helpers search the in-memory list
 * RwApp.model.hists or query the table directly, filtering rows by their TXN value.
 */
package com.talmeza.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.utils.RwImgUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity for the RwActivity table, with ActivityId as its key field and _activityId as the key
 * value that getKeyValue and setKeyValue read and write.
 */
@Instrumented
public class RwHistory extends RwEntity implements Parcelable {

    /**
     * The table is named RwActivity while the class and its URIs use history names; TAG reuses the
     * table name for log entries.
     */
    public static final String TABLE = "RwActivity";
    public static final String TAG = TABLE;

    public static final String KEY_HistId = "ActivityId";
    public static final String KEY_SiteId = "LocationId";
    public static final String KEY_UserId = "UserId";
    public static final String KEY_Subject = "Subject";
    public static final String KEY_Priority = "Priority";
    public static final String KEY_ActStatus = "ActStatus";
    public static final String KEY_StartTime = "StartTime";
    public static final String KEY_EndTime = "EndTime";
    public static final String KEY_ActType = "ActType";
    public static final String KEY_Note = "Note";
    public static final String KEY_StopId = "StopId";
    public static final String KEY_Address = "Address";
    public static final String KEY_Lat = "Lat";
    public static final String KEY_Lng = "Lng";
    public static final String KEY_TravelTime = "TravelTime";
    public static final String KEY_TravelDist = "TravelDist";
    public static final String KEY_IsArchived = "IsArchived";
    public static final String KEY_BaseColor = "BaseColor";

    /**
     * Zero-based cursor positions that follow the column order in DATABASE_CREATE: _id is 0,
     * Version 1 and TXN 2, so ActivityId starts at 3 and BaseColor ends at 20. Adding or moving a
     * column there means renumbering these, because the cursor constructor reads by position from
     * a select A.* query.
     */
    public static final int COL_HistId = 3;
    public static final int COL_SiteId = 4;
    public static final int COL_UserId = 5;
    public static final int COL_Subject = 6;
    public static final int COL_Priority = 7;
    public static final int COL_ActStatus = 8;
    public static final int COL_StartTime = 9;
    public static final int COL_EndTime = 10;
    public static final int COL_ActType = 11;
    public static final int COL_Note = 12;
    public static final int COL_StopId = 13;
    public static final int COL_Address = 14;
    public static final int COL_Lat = 15;
    public static final int COL_Lng = 16;
    public static final int COL_TravelTime = 17;
    public static final int COL_TravelDist = 18;
    public static final int COL_IsArchived = 19;
    public static final int COL_BaseColor = 20;

    /**
     * ActivityId is UNIQUE, so a second row with the same id fails to insert. Times are stored as
     * epoch milliseconds in INTEGER columns, status and type as enum ordinals, and IsArchived as
     * an integer where only 1 reads back as true.
     */
    public static final String DATABASE_CREATE = "create table " + TABLE + " ("
            + "_id integer primary key autoincrement, "
            + "Version INTEGER not null, "
            + "TXN INTEGER not null, "
            + "\n" + KEY_HistId + "\tTEXT UNIQUE, "
            + KEY_SiteId + " \tTEXT, "
            + KEY_UserId + "  \t\tTEXT, "
            + KEY_Subject + "  \tTEXT, "
            + KEY_Priority + " \tTEXT, "
            + KEY_ActStatus + " \tINTEGER, "
            + KEY_StartTime + " \tINTEGER, "
            + KEY_EndTime + " \t\tINTEGER, "
            + KEY_ActType + " \t\tINTEGER, "
            + KEY_Note + "\t\t\tTEXT, "
            + KEY_StopId + "\t\tTEXT, "
            + KEY_Address + "\t\tTEXT, "
            + KEY_Lat + "\t\t\t" + "REAL, "
            + KEY_Lng + "\t\t\t" + "REAL, "
            + KEY_TravelTime + "\tINTEGER, "
            + KEY_TravelDist + "\tINTEGER, "
            + KEY_IsArchived + "\tINTEGER, "
            + KEY_BaseColor + "\tTEXT )";

    public static final Uri CONTENT_URI = Uri.parse(RwProvider.CONTENT_URI + "/activities");
    public static final Uri CORE_URI = Uri.parse(RwProvider.CORE_URI + "/hist/hist");

    /**
     * Rebuilds entries through the Parcel constructor, which must read fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<RwHistory> CREATOR = new Parcelable.Creator<RwHistory>() {
        public RwHistory createFromParcel(Parcel source) {
            return new RwHistory(source);
        }

        public RwHistory[] newArray(int size) {
            return new RwHistory[size];
        }
    };


    /**
     * Stored by ordinal in the table, in parcels and in JSON, so reordering or inserting constants
     * changes the meaning of data already saved; NONE at ordinal 0 is what the JSON constructor
     * falls back to.
     */
    public enum HistStatus {
        NONE, Open, Complete;
    }


    /**
     * Same ordinal rule as HistStatus; toJSON leaves out atyp for NONE, and the JSON constructor
     * maps a missing atyp back to NONE.
     */
    public enum HistTypes {
        NONE, Appt, CheckIn, Nav, Text, Phone, CheckOut
    }


    //Could be null if Activity is not associated to a Site;
    public UUID _siteId;

    //Could be null if Activity not related to a Stop;
    public UUID _stopId;

    //User associated with this Hist entity.
    public UUID _userId;

    //Base color (Usually matching the Site) to use with this Hist pin;
    public String _baseColor;

    /**
     * Written to and read from parcels only; toContentValues and toJSON do not include it, so it
     * is not kept in the table or sent to the server.
     */
    public boolean _hasUncommittedParent;



    //The rest of the props are auto-populated from Content or JSON;
    public String _address;

    /**
     * Primary identity of the entry: the key value, the ActivityId column, the aid JSON key, and
     * the media id used to collect attached media in toJSON.
     */
    public UUID _activityId;

    public boolean _isArchived;

    /**
     * Left null by the site and stop constructors; toContentValues and writeToParcel store Open in
     * that case.
     */
    public HistStatus _actStatus;

    public DateTime _startTime;

    public DateTime _endTime;

    public HistTypes _histType;

    /**
     * Zero unless set from stored data; both check-in constructors set it to 0.5.
     */
    public double _priority;

    public String _name;

    public double _lat;

    public double _lng;

    public int _travelTime;

    public int _travelDist;

    public String _note;


    /**
     * Lazily loaded caches behind getSite and getStop; they are not copied, parcelled or stored.
     */
    RwSite _site;
    RwStop _stop;


    /**
     * Case-insensitive ordering by the subject held in _name.
     */
    public static Comparator<RwHistory> compareName =
            (hist1, hist2) -> hist1._name.compareToIgnoreCase(hist2._name);


    //Most recent start time first, entries without a start time last.
    public static Comparator<RwHistory> compareStartTime =
            (hist1, hist2) -> {
                // The reference check returns 0 when both times are null or are the same object;
                // equal but distinct DateTime objects fall through to compareTo, which also gives
                // 0. Example: entries at 10:00 and 09:00 sort 10:00 first because hist2 is
                // compared against hist1.
                if (hist1._startTime == hist2._startTime)
                    return 0;
                else if (hist1._startTime == null)
                    return 1;
                else if (hist2._startTime == null)
                    return -1;
                else
                    return hist2._startTime.compareTo(hist1._startTime);
            };



    /********** Constructors *****************************/


    public RwHistory() {
    }

    //Constructor initialized by a Parcel
    public RwHistory(Parcel parcel) {
        super();
        // Reads follow writeToParcel field for field: ids, subject, priority, status, start, end,
        // type, note, flag, txn, stop id, address, coordinates, travel values, archive flag,
        // color. Site and stop ids may have been written as null parcelables and come back as null
        // ids.
        _activityId = ((ParcelUuid) parcel.readParcelable(null)).getUuid();
        Parcelable site = parcel.readParcelable(null);
        _siteId = site == null ? null : ((ParcelUuid) site).getUuid();
        _userId = ((ParcelUuid) parcel.readParcelable(null)).getUuid();
        _name = parcel.readString();
        _priority = parcel.readDouble();
        // Status and type come back from ordinals; writeToParcel has already replaced a null
        // status with Open.
        _actStatus = HistStatus.values()[parcel.readInt()];
        long start = parcel.readLong();
        long end = parcel.readLong();
        // -1 is the marker writeToParcel uses for a missing time, so it maps back to null.
        _startTime = (-1 == start ? null : new DateTime(start));
        _endTime = (-1 == end ? null : new DateTime(end));
        _histType = HistTypes.values()[parcel.readInt()];
        _note = parcel.readString();
        _hasUncommittedParent = (parcel.readInt() == 1);
        // Transaction state is restored from the RwProvider.HttpMethod ordinal written by
        // writeToParcel.
        _txn = RwProvider.HttpMethod.values()[parcel.readInt()];
        Parcelable stop = parcel.readParcelable(null);
        _stopId = stop == null ? null : ((ParcelUuid) stop).getUuid();
        _address = parcel.readString();
        _lat = parcel.readDouble();
        _lng = parcel.readDouble();
        _travelTime = parcel.readInt();
        _travelDist = parcel.readInt();
        _isArchived = (parcel.readInt() == 1);
        _baseColor = parcel.readString();
    }


    //Constructor initialized by a Site and the HistType to post.
    public RwHistory(RwSite site, HistTypes histType) {
        super();
        // One timestamp is captured so start, end and the site's last check share the same instant
        // before the check-in branch adjusts the entry's own times.
        DateTime now = DateTime.now();

        // A new entry is marked as a POST with a random id, and takes its name, color, address and
        // coordinates from the site.
        _txn = RwProvider.HttpMethod.POST;
        _activityId = UUID.randomUUID();
        _siteId = site._siteId;
        _userId = RwPrefUtils.getUserId();
        _name = site._name;
        _startTime = now;
        _endTime = now;
        _histType = histType;
        _baseColor = site._baseColor;
        _address = site._address;
        _lat = site._latitude;
        _lng = site._longitude;
        // Only CheckIn gets extra handling; other types keep priority 0 and both times equal to
        // now.
        switch (histType) {
            case CheckIn:
                site._lastCheck = now;
                _priority = 0.5;
                // Check-in times are truncated to the minute from a second now() call:
                // 10:42:37.512 becomes 10:42:00.000, while site._lastCheck keeps the untruncated
                // instant.
                _endTime = _startTime = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
                break;
        }
    }


    //Constructor initialized by a Stop and given HistType.
    //Note: for a CheckIn, this updates the given Stop locally with the new histId.
    public RwHistory(@NonNull RwStop stop, @NonNull HistTypes histType, @NonNull UUID histId, @NonNull String note) {
        super();
        DateTime now = DateTime.now();

        // The site id is copied only when the stop's site can be resolved, loading it through
        // stop.getSite() if none is attached yet; a stop whose site can't be found gives an entry
        // with no site id.
        if (null != stop._siteId) {
            if (null == stop.site)
                stop.site = stop.getSite();
            if (null != stop.site)
                _siteId = stop._siteId;
        }

        _txn = RwProvider.HttpMethod.POST;
        // Unlike the site constructor, the id comes from the caller, and on check-in that same id
        // is written into the stop.
        _activityId = histId;
        _stopId = stop._stopId;
        _userId = RwPrefUtils.getUserId();
        _name = stop._name;
        _startTime = now;
        _endTime = now;
        _histType = histType;
        _address = stop._address;
        _lat = stop._latitude;
        _lng = stop._longitude;
        // The stop's drive distance is narrowed to int by a cast, so any fraction is dropped:
        // 1234.9 becomes 1234.
        _travelDist = (int)stop._distToDrive;
        _travelTime = stop._timeToDrive;
        _baseColor = stop._baseColor;
        _note = note;

        switch (histType) {
            case CheckIn:
                // The stop is marked checked and complete and pointed at this entry before it is
                // saved, so the saved row links back to this history id.
                stop._checkDate = now;
                stop._isComplete = true;
                stop._histId = _activityId;

                int rowAffected = stop.updateLocal(RwTxn.getTxnNotifyOnly());
                // The site's last-check time is updated and saved only when the stop update
                // changed at least one row and the stop has a site attached.
                if (rowAffected > 0) {
                    if (null != stop.site) {
                        stop.site._lastCheck = now;
                        stop.site.updateLocal(RwTxn.getTxnNotifyOnly());
                    }
                }

                // Sync runs after the local updates whether or not any row changed.
                RwTxn.sync();
                _priority = 0.5;
                // Stop check-ins are truncated to the second, not the minute: 10:42:37.512 becomes
                // 10:42:37.000.
                _endTime= _startTime = DateTime.now().withMillisOfSecond(0);
                break;
        }
    }


    //Constructor initialized by JSON data.
    public RwHistory(JSONObject json)
            throws JSONException {
        // Short JSON keys map to fields. Each missing key gives null, 0, false or NONE, the same
        // defaults toJSON leaves out, so omitted values round-trip. Status and type ordinals
        // outside their enum's range throw ArrayIndexOutOfBoundsException.
        super(json);

        _activityId = json.has("aid") ? RwTextUtils.asUUID(json.getString("aid")) : null;
        _siteId = json.has("lid") ? RwTextUtils.asUUID(json.getString("lid")) : null;
        _stopId = json.has("sid") ? RwTextUtils.asUUID(json.getString("sid")) : null;
        _userId = json.has("uid") ? RwTextUtils.asUUID(json.getString("uid")) : null;
        _name = json.has("sub") ? json.getString("sub") : null;
        _priority = json.has("pri") ? json.getDouble("pri") : 0D;
        _actStatus = json.has("as") ? HistStatus.values()[json.getInt("as")] : HistStatus.NONE;
        _startTime = json.has("tos") ? new DateTime(json.getLong("tos")) : null;
        _endTime = json.has("toe") ? new DateTime(json.getLong("toe")) : null;
        _histType = json.has("atyp") ? HistTypes.values()[json.getInt("atyp")] : HistTypes.NONE;
        _note = json.has("note") ? json.getString("note") : null;
        _address = json.has("add") ? json.getString("add") : null;
        _lat = json.has("lat") ? json.getDouble("lat") : 0D;
        _lng = json.has("lng") ? json.getDouble("lng") : 0D;
        _travelTime = json.has("time") ? json.getInt("time") : 0;
        _travelDist = json.has("dist") ? json.getInt("dist") : 0;
        _isArchived = json.has("isArch") ? json.getBoolean("isArch") : false;
        _baseColor = json.has("bc") ? json.getString("bc") : null;
    }


    //Constructor initialized by contentValues
    public RwHistory(ContentValues values) {
        // Fields whose keys are missing from values keep the Java defaults: null ids and times,
        // zero numbers and false flags.
        super(values);
        updateFrom(values);
    }


    //Constructor initialized by cursor.
    public RwHistory(Cursor crs) {
        super(crs);
        // Reads by the fixed COL_ positions. Id, user, subject, priority, status and type are read
        // without null checks, while the optional columns map a null to null, 0 or false.
        _activityId = RwTextUtils.asUUID(crs.getString(COL_HistId));
        _siteId = crs.isNull(COL_SiteId) ? null : RwTextUtils.asUUID(crs.getString(COL_SiteId));
        _stopId = crs.isNull(COL_StopId) ? null : RwTextUtils.asUUID(crs.getString(COL_StopId));
        _userId = RwTextUtils.asUUID(crs.getString(COL_UserId));
        _name = crs.getString(COL_Subject);
        _priority = crs.getDouble(COL_Priority);
        _actStatus = HistStatus.values()[crs.getInt(COL_ActStatus)];
        _startTime = crs.isNull(COL_StartTime) ? null : new DateTime(crs.getLong(COL_StartTime));
        _endTime = crs.isNull(COL_EndTime) ? null : new DateTime(crs.getLong(COL_EndTime));
        _histType = HistTypes.values()[crs.getInt(COL_ActType)];
        _note = crs.isNull(COL_Note) ? null : crs.getString(COL_Note);
        _address = crs.isNull(COL_Address) ? null : crs.getString(COL_Address);
        _lat = crs.isNull(COL_Lat) ? 0D : crs.getDouble(COL_Lat);
        _lng = crs.isNull(COL_Lng) ? 0D : crs.getDouble(COL_Lng);
        _travelTime = crs.isNull(COL_TravelTime) ? 0 : crs.getInt(COL_TravelTime);
        _travelDist = crs.isNull(COL_TravelDist) ? 0 : crs.getInt(COL_TravelDist);
        // Archived only when the column holds exactly 1; null or any other value is false.
        _isArchived = !crs.isNull(COL_IsArchived) && crs.getInt(COL_IsArchived) == 1;
        _baseColor = crs.isNull(COL_BaseColor) ? null : crs.getString(COL_BaseColor);
    }



    /********** Required Methods *****************************/


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here defines the parcel layout and must match the Parcel constructor.
        out.writeParcelable(new ParcelUuid(_activityId), 0);
        out.writeParcelable(null == _siteId ? null : new ParcelUuid(_siteId), 0);
        out.writeParcelable(new ParcelUuid(_userId), 0);
        out.writeString(_name);
        out.writeDouble(_priority);
        // A null status is written as Open, and a missing time below is written as -1.
        out.writeInt((_actStatus != null ? _actStatus : HistStatus.Open).ordinal());
        out.writeLong(_startTime == null ? -1 : _startTime.getMillis());
        out.writeLong(_endTime  == null ? -1 : _endTime.getMillis());
        out.writeInt(_histType.ordinal());
        out.writeString(_note);
        out.writeInt(_hasUncommittedParent ? 1 : 0);
        out.writeInt(_txn.ordinal());
        out.writeParcelable(null == _stopId ? null : new ParcelUuid(_stopId), 0);
        out.writeString(_address);
        out.writeDouble(_lat);
        out.writeDouble(_lng);
        out.writeInt(_travelTime);
        out.writeInt(_travelDist);
        out.writeInt(_isArchived ? 1 : 0);
        out.writeString(_baseColor);
    }

    /********** Cursor / ContentValues Methods *****************************/

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public String getKeyField() {
        return KEY_HistId;
    }

    @Override
    public UUID getKeyValue() {
        return _activityId;
    }

    @Override
    public void setKeyValue(UUID keyValue) {
        _activityId = keyValue;
    }

    @Override
    public RwEntity copy() {
        RwHistory entity = new RwHistory();
        entity._activityId = _activityId;
        entity._siteId = _siteId;
        entity._stopId = _stopId;
        entity._userId = _userId;
        entity._name = _name;
        entity._priority = _priority;
        entity._actStatus = _actStatus;
        entity._startTime = _startTime;
        entity._endTime = _endTime;
        entity._histType = _histType;
        entity._note = _note;
        entity._version = _version;
        entity._txn = _txn;
        entity._address = _address;
        entity._lat = _lat;
        entity._lng = _lng;
        entity._travelTime = _travelTime;
        entity._travelDist = _travelDist;
        entity._isArchived = _isArchived;
        entity._baseColor = _baseColor;
        return entity;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // UUIDs are stored in their string form, and a null status is saved as Open.
        values.put(KEY_HistId, null != _activityId ? _activityId.toString() : null);
        values.put(KEY_SiteId, null != _siteId ? _siteId.toString() : null);
        values.put(KEY_StopId, null != _stopId ? _stopId.toString() : null);
        values.put(KEY_UserId, null != _userId ? _userId.toString() : null);
        values.put(KEY_Subject, _name);
        values.put(KEY_Priority, _priority);
        values.put(KEY_ActStatus, _actStatus != null ? _actStatus.ordinal() : HistStatus.Open.ordinal());
        values.put(KEY_ActType, _histType.ordinal());
        values.put(KEY_Note, _note);
        values.put(KEY_Address, _address);
        values.put(KEY_Lat, _lat);
        values.put(KEY_Lng, _lng);
        values.put(KEY_TravelTime, _travelTime);
        values.put(KEY_TravelDist, _travelDist);
        values.put(KEY_IsArchived, _isArchived);
        values.put(KEY_BaseColor, _baseColor);

        // Null times are left out rather than written as null, so an update through these values
        // keeps whatever time the row already holds.
        if (null != _startTime)
            values.put(KEY_StartTime, _startTime.getMillis());
        if (null != _endTime)
            values.put(KEY_EndTime, _endTime.getMillis());

        // Base-class values are added last, so any key they share with the ones above replaces
        // them.
        values.putAll(super.toContentValues());
        return values;
    }


    @Override
    public ContentValues toContentValuesServer() {
        // The server receives the same column set as the local table.
        return toContentValues();
    }


    /********** JSON Methods *****************************/

    @Override
    public JSONObject toJSON()
            throws UnsupportedEncodingException, JSONException {

        // Starts from the base JSON and adds short keys matching those the JSON constructor reads.
        JSONObject json = super.toJSON();
        json.put("aid", _activityId);
        if (null != _siteId)
            json.put("lid", _siteId);
        if (null != _stopId)
            json.put("sid", _stopId);

        // Needs a non-null _activityId, since its string form selects the media embedded as the
        // media array.
        ArrayList<RwCoreMedia> media = RwCoreMedia.getCoreMediaByMediaId(_activityId.toString());
        JSONArray jsonMedia = new JSONArray();
        for (RwCoreMedia m : media)
            jsonMedia.put(m.toJSON());
        json.put("media", jsonMedia);

        if (null != _userId)
            json.put("uid", _userId);

        json.put("sub", _name);
        json.put("pri", _priority);
        json.put("as", _actStatus.ordinal());
        if (null != _startTime)
            json.put("tos", _startTime.getMillis());
        if (null != _endTime)
            json.put("toe", _endTime.getMillis());
        // Default values are omitted: NONE type, null strings, zero coordinates and travel values,
        // and a false archive flag. The JSON constructor restores the same defaults, so an entry
        // at latitude 0 sends no lat and reads back 0.
        if (_histType != HistTypes.NONE)
            json.put("atyp", _histType.ordinal());
        if (null != _note)
            json.put("note", _note);
        if (null != _address)
            json.put("add", _address);
        if (_lat != 0)
            json.put("lat", _lat);
        if (_lng != 0)
            json.put("lng", _lng);
        if (_travelDist != 0)
            json.put("dist", _travelDist);
        if (_travelTime != 0)
            json.put("time", _travelTime);
        if (_isArchived)
            json.put("isArch", _isArchived);
        if (null != _baseColor)
            json.put("bc", _baseColor);

        return json;
    }


    @Override
    public void updateFrom(ContentValues values) {
        // Applies only the keys present in values, after the base class applies its own, so a
        // partial ContentValues updates just those fields.
        super.updateFrom(values);

        if (values.containsKey(KEY_HistId))
            _activityId = RwTextUtils.asUUID(values.getAsString(KEY_HistId));
        if (values.containsKey(KEY_SiteId))
            _siteId = RwTextUtils.asUUID(values.getAsString(KEY_SiteId));
        if (values.containsKey(KEY_StopId))
            _stopId = RwTextUtils.asUUID(values.getAsString(KEY_StopId));
        if (values.containsKey(KEY_UserId))
            _userId = RwTextUtils.asUUID(values.getAsString(KEY_UserId));
        if (values.containsKey(KEY_Subject))
            _name = values.getAsString(KEY_Subject);
        if (values.containsKey(KEY_Priority))
            _priority = values.getAsDouble(KEY_Priority);
        if (values.containsKey(KEY_ActStatus))
            _actStatus = HistStatus.values()[values.getAsInteger(KEY_ActStatus)];
        if (values.containsKey(KEY_StartTime))
            _startTime = new DateTime(values.getAsLong(KEY_StartTime));
        if (values.containsKey(KEY_EndTime))
            _endTime = new DateTime(values.getAsLong(KEY_EndTime));
        if (values.containsKey(KEY_ActType))
            _histType = HistTypes.values()[values.getAsInteger(KEY_ActType)];
        if (values.containsKey(KEY_Note))
            _note = values.getAsString(KEY_Note);
        if (values.containsKey(KEY_Address))
            _address = values.getAsString(KEY_Address);
        if (values.containsKey(KEY_Lat))
            _lat = values.getAsDouble(KEY_Lat);
        if (values.containsKey(KEY_Lng))
            _lng = values.getAsDouble(KEY_Lng);
        if (values.containsKey(KEY_TravelTime))
            _travelTime = values.getAsInteger(KEY_TravelTime);
        if (values.containsKey(KEY_TravelDist))
            _travelDist = values.getAsInteger(KEY_TravelDist);
        // Boolean.TRUE.equals treats a null or false value as not archived.
        if (values.containsKey(KEY_IsArchived))
            _isArchived = Boolean.TRUE.equals(values.getAsBoolean(KEY_IsArchived));
        if (values.containsKey(KEY_BaseColor))
            _baseColor = values.getAsString(KEY_BaseColor);
    }


    /********** Other Methods *****************************/

    public int getImageId() {
        // Every entry uses the same base pin drawable regardless of its type.
        return R.drawable.base_pin;
    }


    //Falls back to the default color when the stored one can't be parsed.
    public int getBaseColor() {
        int baseColor;
        // When parsing the stored color returns 0, the field itself is reset to the default
        // "#555555" and parsed again, so later calls and saves see the default string.
        if (0 == (baseColor = RwImgUtils.parseBaseColor(_baseColor, "#555555"))) {
            _baseColor = "#555555";
            baseColor = RwImgUtils.parseBaseColor(_baseColor, "#555555");
        }
        return baseColor;
    }


    //Look for the most recent CheckIn Hist entry for a given Stop;
    @Nullable
    public static RwHistory getStopLastCheckIn(UUID _stopId) {
        // Scans the in-memory list for CheckIn entries of the given stop that have a start time
        // and keeps the latest. isAfter is strict, so on equal times the first one in list order
        // wins. Returns null when the list is null or nothing matches.
        RwHistory result = null;
        DateTime date = null;
        List<RwHistory> hists = RwApp.model.hists;
        if (null != hists)
            for (RwHistory hist : hists) {
                if (null != hist._stopId && hist._stopId.equals(_stopId)) {
                    if (null != hist._startTime && hist._histType == HistTypes.CheckIn) {
                        if (null == date || hist._startTime.isAfter(date)) {
                            result = hist;
                            date = hist._startTime;
                        }
                    }
                }
            }
        return result;
    }


    public Bitmap getHistImage() {
        // The key joins the resolved color int and the type ordinal, so entries with the same
        // color and type ask RwPin with the same key.
        int baseColor = getBaseColor();
        String key = "check," + baseColor + "," + _histType.ordinal();

        return RwPin.getBmpHist(key, baseColor, _histType);
    }


    @Nullable
    public static RwHistory getHistory(UUID histId) {
        // Linear search of the in-memory list that returns the first entry with a matching id, or
        // null.
        RwHistory hist = null;
        if (null != RwApp.model.hists) {
            for (RwHistory h : RwApp.model.hists)
                if (null != h._activityId && h._activityId.equals(histId)) {
                    hist = h;
                    break;
                }
        }
        return hist;
    }


    public RwStop getStop() {
        // Loads the stop once and reuses it. A failed lookup leaves the cache null and is retried
        // on the next call, and the cache is not refreshed if _stopId later changes.
        if (null != _stopId && null == _stop)
            _stop = RwStop.getStopById(_stopId);
        return _stop;
    }


    public RwSite getSite() {
        // Same caching as getStop, using the model's site lookup.
        if (null != _siteId && null == _site)
            _site = RwApp.model.getSiteById(_siteId);
        return _site;
    }


    public static List<RwHistory> getHistory() {
        // Never returns null: if the database is missing or closed, or the query fails, the error
        // is logged and the rows read so far, possibly none, are returned.
        List<RwHistory> hists = new ArrayList<>();
        Cursor crs = null;
        // Reading is synchronized on RwApp.current, so it does not overlap other code that locks
        // the same object.
        synchronized (RwApp.current) {
            try {
                SQLiteDatabase db = RwProvider.getReadDB();
                if (null != db && db.isOpen()) {
                    // Only rows whose TXN is below 4 are loaded.
                    String query = "select A.* from " + TABLE + " A where A.TXN < 4 ";
                    crs = SQLiteInstrumentation.rawQuery(db, query, null);
                    if (crs.moveToFirst()) {
                        do {
                            RwHistory hist = new RwHistory(crs);
                            hists.add(hist);
                        } while (crs.moveToNext());
                    }
                }
            } catch (Exception e) {
                RwLog.log(TAG, "getHistory", e, 1);
            } finally {
                if (null != crs)
                    crs.close();
            }
        }

        return hists;
    }


    /**
     * Unlike getHistory, this returns null instead of an empty list when the site has no rows, is
     * not synchronized, and lets exceptions reach the caller; the cursor is still closed in
     * finally.
     */
    public static ArrayList<RwHistory> getSiteHistoryRaw(UUID siteId) {
        ArrayList<RwHistory> hists = null;
        Cursor crs = null;
        try {
            SQLiteDatabase db = RwProvider.getReadDB();
            String startquery = "select A.* from " + TABLE + " A ";
            // Rows with TXN 0, 1, 2, 3 or 5 are included, so 4 is excluded here as it is in
            // getHistory, which also drops every value above 4.
            String endquery =  "where A.TXN in (0,1,2,3,5) and A." + KEY_SiteId + " = ? ";
            String query = startquery + endquery;
            // siteId must not be null, because its string form is the query parameter.
            String[] params = {siteId.toString()};
            crs = SQLiteInstrumentation.rawQuery(db, query, params);
            if (crs.moveToFirst()) {
                do {
                    if (null == hists)
                        hists = new ArrayList<>();
                    RwHistory h = new RwHistory(crs);
                    hists.add(h);
                } while (crs.moveToNext());
            }
        } finally {
            if (null != crs)
                crs.close();
        }

        return hists;
    }


    public static int clearTxn(SQLiteDatabase writeDB, UUID id) {
        // Resets TXN to 0 on the row with this id; errors are logged and not rethrown. The
        // returned value is always -1 because rowAffected is never assigned after this line.
        int rowAffected = -1;
        try {
            String clause = KEY_HistId + " = ?";
            String[] arg = {id.toString()};
            if(writeDB instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(writeDB, "update " + TABLE + " set TXN = 0 where " + clause, arg);
            } else {
                writeDB.execSQL("update " + TABLE + " set TXN = 0 where " + clause, arg);
            }
        } catch (Exception e) {
            RwLog.log(TAG, "clearTxn", e, 0);
        }
        return rowAffected;
    }


    public static int deleteById(SQLiteDatabase writeDB, UUID id) {
        // Returns the number of rows deleted, normally 0 or 1 given the UNIQUE id column, or -1
        // when the delete throws and the error is logged.
        int rowAffected = -1;
        try {
            String clause = KEY_HistId + " = ?";
            String[] arg = {id.toString()};
            rowAffected = writeDB instanceof SQLiteDatabase ? SQLiteInstrumentation.delete(writeDB, TABLE, clause, arg) : writeDB.delete(TABLE, clause, arg);
        } catch (Exception e) {
            RwLog.log(TAG, "deleteById", e, 0);
        }
        return rowAffected;
    }
}
