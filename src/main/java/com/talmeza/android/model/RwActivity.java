/*
 * Models an activity record tied either to a location or to a stop, and converts it between
 * Android Parcels, JSON objects, database cursors and ContentValues. Each reader has a matching
 * writer that uses the same keys or positions, so the two must be changed together. The typed
 * constructors create new uncommitted records with a fresh random id and the current account's
 * user id. The static helpers query or mark rows in the RwActivity table through RwProvider, or
 * scan the shared activity cache held by RwApp.
 */
package com.talmeza.android.model;

import a.a.a.b_2;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.CoordinateFormat;
import com.talmeza.android.arch.ErrorLogger;
import com.talmeza.android.data.RecordState;
import com.talmeza.android.data.RwProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RwActivity extends RwRecord implements Parcelable 
{

	// BASIC PROPERTIES /////////////////////////////////////////////////////////////
	public static final Uri CONTENT_URI = Uri.parse(RwProvider.CONTENT_BASE + "/activities");
	public static final Uri ALT_CONTENT_URI = Uri.parse(RwProvider.ALT_CONTENT_BASE + "/activities");
	
	/**
	 * Primary key, stored as the ActivityId column and the JSON key "aid".
	 */
	public UUID id;
	
	public UUID locationId;
	
	/**
	 * The typed constructors set either locationId or stopId, never both, so either may be null in
	 * every serialized form.
	 */
	public UUID stopId;

	public UUID userId;
	
	public String subject;
	
	public double priority;
	
	/**
	 * A null status is written as Open's ordinal in parcels but as 1 in ContentValues.
	 */
	public ActivityStatus status;
	
	public b_2 startTime;
	
	public b_2 endTime;
	
	public ActivityType type;

	public String note;
	
	/**
	 * Android looks for this field by the name CREATOR when rebuilding parcelled objects.
	 */
	public static final Creator CREATOR = new ActivityCreator();
	
	/**
	 * Carried only through parcels; JSON, cursor, ContentValues and copy() leave it false.
	 */
	public boolean flagged;
	
	// CONTSTRUCTORS /////////////////////////////////////////////////////
	public RwActivity()
	{
		
	}
	
	public RwActivity(UUID loc, ActivityType type, String subject)
	{
		// New records start uncommitted, so nothing marks them as stored until they are saved.
		this.state = RecordState.Uncommitted;
		this.id = UUID.randomUUID();
		this.locationId = loc;
		this.userId = RwApp.instance.getUserId(RwApp.instance.account);
		this.subject = subject;

		this.startTime = b_2.a();
		this.endTime = new b_2();
		this.type = type;

		// Only CheckIn and Appt change priority; other types keep priority 0 and the times set
		// just above.
		switch (type)
		{
		case CheckIn:
			this.priority = 0.5d;
			this.startTime = b_2.a().k(0).l(0);
			// End and start refer to the same object, so a check-in has no duration.
			this.endTime = startTime;
			break;

		case Appt:
			// a half-hour slot starting at the next half hour
			this.priority = 1d;
			int hour = startTime.j();
			// Example: with j() returning 14 and k() returning 45, start becomes i(15).j(0) and
			// end i(15).j(30); with k() returning 10, start becomes j(30) and end i(15).j(0).
			if( startTime.k() >= 30 )
			{
				this.startTime = startTime.i(hour+1).j(0);
				this.endTime = endTime.i(hour+1).j(30);
			}
			else
			{
				this.startTime = startTime.j(30);
				this.endTime = endTime.i(hour+1).j(0);
			}
		default:
			break;
		}
	}
	
	
	/**
	 * The subject comes from the stop's name, and there is no Appt branch, so an Appt made here
	 * keeps priority 0 and its initial times.
	 */
	public RwActivity(RwStop stop, ActivityType type)
	{
		this.state = RecordState.Uncommitted;
		this.id = UUID.randomUUID();
		this.stopId = stop.id;
		this.userId = RwApp.instance.getUserId(RwApp.instance.account);
		this.subject = stop.name;

		this.startTime = b_2.a();
		this.endTime = new b_2();
		this.type = type;

		switch (type)
		{
		case CheckIn:
			this.priority = 0.5d;
			this.startTime = b_2.a().k(0).l(0);
			this.endTime = startTime;
			break;

		default:
			break;
		}
	}	
	
	// COMPARATORS
	// sort by start time
	public static Comparator START_TIME_ORDER = new StartTimeComparator();
	public static Comparator PRIORITY_ORDER = new PriorityComparator();
	
	// rebuild from a Parcel /////////////////////////////////////////
	public RwActivity(Parcel p)
	{
		// Reads must follow writeToParcel's exact order; id and userId are expected non-null,
		// while locationId and stopId may be null.
		this.id = ((ParcelUuid) p.readParcelable(null)).getUuid();
		Parcelable locId = p.readParcelable(null);
		this.locationId = (locId == null) ? null : ((ParcelUuid)locId).getUuid();  

		this.userId = ((ParcelUuid) p.readParcelable(null)).getUuid();
		this.subject = p.readString();
		this.priority = p.readDouble();
		// Enums are stored by ordinal, so reordering ActivityStatus, ActivityType or RecordState
		// constants would misread values already stored.
		this.status = ActivityStatus.values()[p.readInt()];

		// -1 marks a missing time
		long s = p.readLong();
		long e = p.readLong();

		this.startTime = (s == -1) ? null : new b_2(s);
		this.endTime = (e == -1) ? null : new b_2(e);
		this.type = ActivityType.values()[p.readInt()];
		this.note = p.readString();
		this.flagged = (p.readInt() == 1) ? true : false;
		
		// state and then stopId come last because writeToParcel writes them last.
		this.state = RecordState.values()[p.readInt()];
		Parcelable stpId = p.readParcelable(null);
		this.stopId = (stpId == null) ? null : ((ParcelUuid)stpId).getUuid();  
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeParcelable(new ParcelUuid(this.id), 0);
		out.writeParcelable(this.locationId == null ? null : new ParcelUuid(this.locationId), 0);
		out.writeParcelable(new ParcelUuid(this.userId), 0);
		out.writeString(this.subject);
		out.writeDouble(this.priority);
		// Substitutes Open for a null status, so a parcel round trip turns null into Open.
		out.writeInt(this.status == null? ActivityStatus.Open.ordinal() : this.status.ordinal());
		out.writeLong(this.startTime == null ? -1 : this.startTime.c());
		out.writeLong(this.endTime == null ? -1 : this.endTime.c());
		out.writeInt(this.type.ordinal());
		out.writeString(this.note);
		out.writeInt(this.flagged ? 1 : 0);
		
		out.writeInt(this.state.ordinal());
		out.writeParcelable((this.stopId == null) ? null : new ParcelUuid(this.stopId), 0);
	}

	@Override
	public RwRecord copy() 
	{
		// A shallow copy that shares the UUID and time objects; flagged is not copied, but pending
		// is.
		RwActivity ac = new RwActivity();
		ac.id =this.id;
		ac.locationId = this.locationId;
		ac.stopId = this.stopId;
		ac.userId = this.userId;
		ac.subject = this.subject;
		ac.priority = this.priority;
		ac.status = this.status;
		ac.startTime = this.startTime;
		ac.endTime = this.endTime;
		ac.type = this.type;
		ac.note = this.note;
		ac.pending = this.pending;
		
		ac.state = this.state;
		return ac;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// JSON
	public RwActivity(JSONObject json) throws JSONException
	{
		super(json);
		// Every key is optional; missing ids and text become null and a missing priority becomes
		// 0.
		this.id = (json.has("aid")) ? CoordinateFormat.parseUuid(json.getString("aid")) : null;
		this.locationId = (json.has("lid")) ? CoordinateFormat.parseUuid(json.getString("lid")) : null;
		this.stopId = (json.has("sid")) ? CoordinateFormat.parseUuid(json.getString("sid")) : null;

		this.userId = (json.has("uid")) ? CoordinateFormat.parseUuid(json.getString("uid")) : null;
		this.subject = (json.has("sub")) ?  json.getString("sub") : null;
		this.priority = (json.has("pri")) ?  json.getDouble("pri") : 0d;
		// A missing status or type defaults to NONE rather than null.
		this.status = (json.has("as")) ? ActivityStatus.values()[json.getInt("as")] : ActivityStatus.NONE;

		this.startTime = (json.has("tos")) ? new b_2( json .getLong("tos")) : null;
		this.endTime = (json.has("toe")) ? new b_2( json.getLong("toe")) : null;

		this.type = (json.has("atyp")) ? ActivityType.values()[json.getInt("atyp")] : ActivityType.NONE;
		this.note = (json.has("note")) ? json.getString("note") : null;
	}

	/////////////////////////////////////////////////////////////////
	// constructor ////////////////
	
	public RwActivity(Cursor cr) 
	{
		super(cr);
		// Column positions are fixed, so they depend on the RwActivity table's column order as
		// returned by "select A.*"; indices 3 to 13 are read here.
		this.id = CoordinateFormat.parseUuid(cr.getString(3));
		this.locationId = (cr.isNull(4)) ?  null : CoordinateFormat.parseUuid(cr.getString(4));
		this.stopId =  (cr.isNull(13)) ?  null : CoordinateFormat.parseUuid(cr.getString(13));

		this.userId = CoordinateFormat.parseUuid(cr.getString(5));
		this.subject = cr.getString(6);
		this.priority = cr.getDouble(7);

		int statusOrdinal = cr.getInt(8);
		this.status = ActivityStatus.values()[statusOrdinal];
		
		this.startTime = cr.isNull(9) ? null : new b_2(cr.getLong(9));
		this.endTime =  cr.isNull(10) ? null : new b_2(cr.getLong(10));
		
		this.type =  ActivityType.values()[cr.getInt(11)];
		this.note = (cr.isNull(12) ) ? null : cr.getString(12);
	}

	public RwActivity(ContentValues cv) 
	{
		super(cv);
		// Only keys present in the values overwrite fields, so loadValues can also apply a partial
		// update to an existing object.
		loadValues(cv);
	}

	@Override
	public void loadValues(ContentValues cv) {
		super.loadValues(cv);

		if(cv.containsKey("ActivityId"))
			this.id =  CoordinateFormat.parseUuid(cv.getAsString("ActivityId"));
		
		if(cv.containsKey("LocationId"))
			this.locationId =  CoordinateFormat.parseUuid(cv.getAsString("LocationId"));
		
		if(cv.containsKey("StopId"))
			this.stopId =  CoordinateFormat.parseUuid(cv.getAsString("StopId"));
		
		if(cv.containsKey("UserId"))
			this.userId =  CoordinateFormat.parseUuid(cv.getAsString("UserId"));
		
		if(cv.containsKey("Subject"))
			this.subject =  cv.getAsString("Subject");
		
		if(cv.containsKey("Priority"))
			this.priority =  cv.getAsDouble("Priority");
		
		if(cv.containsKey("ActStatus"))
			this.status =  ActivityStatus.values()[ cv.getAsInteger("ActStatus")];
		
		if(cv.containsKey("StartTime"))
			this.startTime =  new b_2(cv.getAsLong("StartTime"));
		
		if(cv.containsKey("EndTime"))
			this.endTime = new b_2(cv.getAsLong("EndTime"));
		
		if(cv.containsKey("ActType"))
			this.type =  ActivityType.values()[cv.getAsInteger("ActType")];
		
		if(cv.containsKey("Note"))
			this.note = cv.getAsString("Note");

	}

	@Override
	public ContentValues toContentValues() 
	{
		ContentValues v = new ContentValues();

		// id and userId must be non-null because toString() is called on them directly.
		v.put("ActivityId", this.id.toString());
		v.put("LocationId", this.locationId == null ? null: this.locationId.toString());
		v.put("StopId", this.stopId == null ? null: this.stopId.toString());
		v.put("UserId", this.userId.toString());
		v.put("Subject", this.subject);
		v.put("Priority", this.priority);
		v.put("ActStatus", (this.status == null ? 1 : this.status.ordinal()));

		// Null times are left out, so a later loadValues keeps the existing times instead of
		// clearing them.
		if (this.startTime != null) v.put("StartTime", this.startTime.c());
		if (this.endTime != null) v.put("EndTime", this.endTime.c());

		v.put("ActType", this.type.ordinal());
		v.put("Note", this.note);

		// The superclass values are added last, so any key they share overrides the one set above.
		v.putAll(super.toContentValues());

		return v;
	}

	@Override
	public ContentValues getContentValues()
	{
		return toContentValues();
	}
	
	@Override
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = super.toJson();

		json.put("aid", id);
		if(locationId != null) json.put("lid", locationId);
		if(stopId != null) json.put("sid", stopId);
		
		json.put("uid", userId);
		json.put("sub", subject);
		json.put("pri", priority);
		json.put("as", status.ordinal());

		if (startTime != null) 	json.put("tos", startTime.c());
		if (endTime != null) json.put("toe", endTime.c());
		
		// NONE is left out, and the JSON reader defaults a missing type to NONE, so the value
		// survives a round trip.
		if(type != ActivityType.NONE)  json.put("atyp", type.ordinal());

		if(note != null) json.put("note", note);

		return json;
	}
	
	@Override
	public String getTableName()
	{
		return "RwActivity";
	}

	@Override
	public String getIdColumn()
	{
		return "ActivityId";
	}
	
	@Override
	public UUID getid()
	{
		return id;
	}
	
	@Override
	public Uri getContentUri()
	{
		return CONTENT_URI;
	}


	// OTHER //////////////////////////////////////////////////////////////
	public static List getActivities(Account ac) {

		Cursor c = null;
		List al = new ArrayList();
		try {
			SQLiteDatabase db = RwProvider.getReadableDb(ac);
			// Loads only rows whose TXN is below 4.
			String sql = "select A.* from RwActivity A where A.TXN < 4 ";
			
			c = db.rawQuery(sql, null);
			
			if (c.moveToFirst()) 
			{
				do 
				{
					RwActivity act = new RwActivity(c);
					al.add(act);
				} while (c.moveToNext());
			}
			
		} catch (Exception e) {

			// Errors are logged, not thrown, so the caller gets whatever rows were read before the
			// failure, possibly an empty list.
			ErrorLogger.log("RwActivity", "getActivity", e,0);
			
		} finally {
			if (c != null)
				c.close();
		}

		return al;
	}

	public static int deleteAll(Account ac) {
		SQLiteDatabase sqldb = null;
		try {
			sqldb = RwProvider.getWritableDb(ac);

			sqldb.beginTransaction();

			// Marks every row with the DELETE state instead of removing it.
			sqldb.execSQL("update RwActivity set TXN = ? ",
					new Object[] { RecordState.DELETE.ordinal() });

			sqldb.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e("RwActivity", "Database Exception", e);
		} finally {
			if (sqldb != null)
				sqldb.endTransaction();
		}

		// Listeners are notified even if the update failed, and the method returns 0 in every
		// case.
		RwApp.instance.getContentResolver().notifyChange(CONTENT_URI, null);
		return 0;
	}

	public static HashMap getStartTimeByLocation(Context cx) 
	{
		HashMap hp = new HashMap();
		
		// With no cached activities the result is an empty map.
		if(RwApp.cache.activities == null) return hp;
		
		
		for ( RwActivity act : (List<RwActivity>) RwApp.cache.activities )
		{
			if (act.startTime != null)
			{
				// Keys may be null for activities without a location; the first start time seen
				// for a key is stored, and a later one replaces it only when its c() test against
				// the stored value returns true.
				if (hp.containsKey(act.locationId)) 
				{
					b_2 mod = (b_2) hp.get(act.locationId);
					if (act.startTime.c(mod))
					{
						hp.put(act.locationId, act.startTime);
					
					}
				}
				else
				{
					hp.put(act.locationId, act.startTime);
				}
			}
		}
		
		return hp;
		
		
	}

	
	/**
	 * lid must be non-null since its toString() is used; returns null, not an empty list, when no
	 * rows match, and database exceptions reach the caller.
	 */
	public static ArrayList getActivitiesForLocation(Account ac, UUID lid) {
		Cursor c = null;
		ArrayList al = null;

		try {
			SQLiteDatabase db = RwProvider.getReadableDb(ac);
			String[] args = { lid.toString() };
			String sql = "select A.* "
					+ "from RwActivity A "
					+ "where A.TXN in (0,1,2,3,5) "
					+ "and A.LocationId = ? ";

			c = db.rawQuery(sql, args);
			if (c.moveToFirst()) {
				al = new ArrayList();
				do {

					RwActivity loc = new RwActivity(c);
					
					al.add(loc);
				}while (c.moveToNext());
			}

		} finally {
			if (c != null)
				c.close();
		}

		return al;
	}
		
	
	public int getIconResource()
	{
		// Appt and NONE keep this default icon, while any type not listed gets 0.
		int i = R.drawable.icc_check_large;
		switch (this.type) 
		{
		case CheckIn: i = R.drawable.ic_action_tick_blue; break;
		case Nav: i = R.drawable.ic_action_navigate_purple; break;	
		case Text: i = R.drawable.ic_action_sms; break;
		case Phone: i = R.drawable.ic_action_phone_start_green; break;
		case Appt:
		case NONE:
			break;			
		default: i = 0; break;
		}
		
		return i;
	}
	
	
	public String toString()
	{
		// Returns the subject alone, which may be null.
		return subject;
	}
}
