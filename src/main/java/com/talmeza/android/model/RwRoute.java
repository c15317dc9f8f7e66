/*
 * Holds one route and its ordered stops, and moves that data between SQLite rows, ContentValues,
 * Parcels and JSON. Creation takes defaults from preferences and the current location. The static
 * readers (getRoute, getRouteLast, getRoutes, getStops) build instances from the RwRoute and
 * RwRouteStop tables. The instance writers mark rows with a TXN state inside one database
 * transaction and then notify content observers or trigger a sync. getActiveStops decides which
 * stops can be scheduled, and its choice of stops and time windows feeds the copy, drop and
 * display helpers. Every serializer reads and writes the same fields, so a new field must be added
 * to the cursor, ContentValues, Parcel and JSON paths together.
 */
package com.talmeza.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.data.RwGeoDirsRoute;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwTextUtils;
import com.talmeza.android.utils.geo.RwGeoUtils;
import com.talmeza.android.utils.geo.RwLocationService;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalTime;
import org.joda.time.MutableDateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A route entity with its stops in _stops. The four serialization paths (Cursor constructor,
 * toContentValues/updateFrom, writeToParcel/Parcel constructor, toJSON/fromJson) each list the
 * same fields in their own order. A Parcel is read back strictly in the order it was written.
 */
@Instrumented
public class RwRoute extends RwEntity implements Parcelable
{
	public static final String TAG = "RwRoute";

	/**
	 * The ordinal of each value is used as a bit position in _avoidFlag: none is 1, tolls 2,
	 * highways 4 and ferries 8. Reordering or inserting values would change the meaning of flags
	 * already stored in the database.
	 */
	static public enum AvoidTypes
	{
		none,
		tolls,
		highways,
		ferries
	}

	/**
	 * Primary identity of the route. It is the WHERE key through getKeyField/getKeyValue, and
	 * every stop row links to the route through its RouteId column.
	 */
	public UUID     _routeId = null;
	public UUID     _userId = null;
	public String   _name = null;
	public String   _note = null;
	/**
	 * Encoded polyline of the computed path, decoded by getPolyPoints. invalidatePath sets it to
	 * null and deleteStops sets it to an empty string, so the path must be recalculated after
	 * either call.
	 */
	public String   _poly = null;
	public int      _violations;
	public int      _totalDist;
	public int      _totalTime;
	public DateTime _schedStart = null;
	public DateTime _schedFinish = null;
	/**
	 * Optimisation measure. getOptModeText shows the shortest label only for 1 and the quickest
	 * label for every other value, including this default of 2.
	 */
	public int      _optMode = 2;
	/**
	 * Bitmask of AvoidTypes built by convertAvoidSetToFlag; for example tolls plus ferries gives 2
	 * | 8 = 10.
	 */
	public int      _avoidFlag = 0;
	public boolean  _isHardStart = false;
	public boolean  _isHardStop = false;
	public int 	    _status = 0;
	public boolean  _isArchived = false;
	public boolean  _isComplete = false;
	public boolean  _isTemplate = false;
	public String   _restTimes = null;

    public String   _address = null;  //address of start point

	/**
	 * Cached directions and decoded points. Neither is written to the database, the Parcel or
	 * JSON; invalidatePath clears them together with _poly.
	 */
	public RwGeoDirsRoute  _dirs;
	public List<LatLng>    _points;

	public int _greedyDistXXX;
	public int _greedyTimeXXX;

	public String	_travelMode = "fastest";

	/**
	 * Stops of this route. Most readers iterate over a copy of this list so that changes made
	 * during iteration do not disturb them, but the list elements are the same stop objects.
	 */
	public List<RwStop>		_stops = new ArrayList<RwStop>();
	/**
	 * Only toJSON reads this, sending each interval as millisecond start and end under "ws". None
	 * of the database, Parcel or copy paths carries it.
	 */
	public List<Interval>	_workSchedule = new ArrayList<Interval>();

	/**
	 * Ids of the stops pinned as last and first. markFirst and markFinal clear the other id when
	 * the same stop is chosen, so one stop never holds both roles through those methods.
	 */
	public UUID	_finalStop = null;
	public UUID	_firstStop = null;

	/**
	 * Map camera state for this route. It is stored locally but removed by toContentValuesServer,
	 * so a sync never overwrites it.
	 */
	public double _viewLat = 0;
	public double _viewLng = 0;
	public float  _viewBearing = 0;
	public float  _viewTilt = 0;
	public float  _viewZoom = 0;

	/**
	 * Start point. isStartPointSet, getStartPlaceText and getStartPoint treat a value of exactly 0
	 * in either coordinate as unset.
	 */
	public double  lat;
	public double  lng;
	public boolean _isDynPoint;
	public int     _timeDrive;
	public int     _timeIdle;
	public boolean _isRoundTrip;
	public boolean _isManualOrder;
	public int     _returnDist;
	public int     _returnTime;
	public int     _assignCode;

	/**
	 * Positions in a full "select *" row of RwRoute. They follow the column order of
	 * DATABASE_CREATE after _id (0), Version (1) and TXN (2), so a new column must be appended at
	 * the end, or every index here must shift with it.
	 */
	public static final int COL_RouteId = 3;
	public static final int COL_UserId = 4;
	public static final int COL_Name = 5;
	public static final int COL_SchedStart = 6;
	public static final int COL_SchedEnd = 7;
	public static final int COL_StartLat = 8;
	public static final int COL_StartLon = 9;
	public static final int COL_OptMeasure = 10;
	public static final int COL_Violations = 11;
	public static final int COL_TotalDist = 12;
	public static final int COL_TotalTime = 13;
	public static final int COL_Note = 14;
	public static final int COL_Poly = 15;
	public static final int COL_FinalStop = 16;
	public static final int COL_IsDynTime = 17;
	public static final int COL_IsDynLoc = 18;
	public static final int COL_TimeDrive = 19;
	public static final int COL_TimeIdle = 20;
	public static final int COL_IsRoundTrip = 21;
	public static final int COL_ViewLat = 22;
	public static final int COL_ViewLng = 23;
	public static final int COL_ViewBearing = 24;
	public static final int COL_ViewTilt = 25;
	public static final int COL_ViewZoom = 26;
	public static final int COL_IsManualOrder = 27;
	public static final int COL_FirstStopId = 28;
	public static final int COL_Avoids = 29;
	public static final int COL_TravelMode = 30;
	public static final int COL_IsHardStart = 31;
	public static final int COL_IsHardStop = 32;
	public static final int COL_Status = 33;
	public static final int COL_IsArchived = 34;
	public static final int COL_IsComplete = 35;
	public static final int COL_IsTemplate = 36;
	public static final int COL_ReturnTime = 37;
	public static final int COL_ReturnDist = 38;
	public static final int COL_RestTimes = 39;
	public static final int COL_Address = 40;
	public static final int COL_AssignCode = 41;


    //region DB
	final static public String TABLE = "RwRoute";
    /**
     * The column order here is what the COL_ indices depend on. Route status is stored in a column
     * named RouteStatus, not Status.
     */
    static public final String DATABASE_CREATE = "create table RwRoute (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \nRouteId TEXT UNIQUE, UserId TEXT, Name TEXT, SchedStart INTEGER, SchedEnd INTEGER, StartLat REAL, StartLon REAL, OptMeasure INTEGER, Violations INTEGER, TotalDist INTEGER, TotalTime INTEGER, Note TEXT, Poly TEXT, FinalStop TEXT, IsDynTime INTEGER, IsDynLoc INTEGER, TimeDrive INTEGER, TimeIdle INTEGER, IsRoundTrip INTEGER, ViewLat REAL, ViewLng REAL, ViewBearing REAL, ViewTilt REAL, ViewZoom REAL, IsManualOrder INTEGER, FirstStopId INTEGER, Avoids INTEGER, TravelMode TEXT, IsHardStart INTEGER, IsHardStop INTEGER, RouteStatus INTEGER, IsArchived INTEGER, IsComplete INTEGER, IsTemplate INTEGER,ReturnTime INTEGER, ReturnDist INTEGER, RestTimes TEXT, Address TEXT, AssignCode INTEGER); ";

    static public final String KEY_RouteId = "RouteId";
    static public final String KEY_UserId = "UserId";
    static public final String KEY_Name = "Name";
    static public final String KEY_SchedStart = "SchedStart";
    static public final String KEY_SchedEnd = "SchedEnd";
    static public final String KEY_StartLat = "StartLat";
    static public final String KEY_StartLon = "StartLon";
    static public final String KEY_OptMeasure = "OptMeasure";
    static public final String KEY_Violations = "Violations";
    static public final String KEY_TotalDist = "TotalDist";
    static public final String KEY_TotalTime = "TotalTime";
    static public final String KEY_Note = "Note";
    static public final String KEY_Poly = "Poly";
    static public final String KEY_FinalStop = "FinalStop";
    static public final String KEY_IsDynTime = "IsDynTime";
    static public final String KEY_IsDynLoc = "IsDynLoc";
    static public final String KEY_TimeDrive = "TimeDrive";
    static public final String KEY_TimeIdle = "TimeIdle";
    static public final String KEY_IsRoundTrip = "IsRoundTrip";
    static public final String KEY_ViewLat = "ViewLat";
    static public final String KEY_ViewLng = "ViewLng";
    static public final String KEY_ViewBearing = "ViewBearing";
    static public final String KEY_ViewTilt = "ViewTilt";
    static public final String KEY_ViewZoom = "ViewZoom";
    static public final String KEY_IsManualOrder = "IsManualOrder";
    static public final String KEY_FirstStopId = "FirstStopId";
	static public final String KEY_Avoids = "Avoids";
	static public final String KEY_TravelMode = "TravelMode";
	static public final String KEY_IsHardStart = "IsHardStart";
	static public final String KEY_IsHardStop = "IsHardStop";
	static public final String KEY_Status = "RouteStatus";
	static public final String KEY_IsArchived = "IsArchived";
	static public final String KEY_IsComplete = "IsComplete";
	static public final String KEY_IsTemplate = "IsTemplate";
	static public final String KEY_ReturnTime = "ReturnTime";
	static public final String KEY_ReturnDist = "ReturnDist";
	static public final String KEY_RestTimes = "RestTimes";
	static public final String KEY_Address = "Address";
	static public final String KEY_AssignCode = "AssignCode";
	//endregion


    //region INIT
	static public final Uri CONTENT_URI = Uri.parse( RwProvider.CONTENT_URI + "/routes" );
	static public final Uri CORE_URI = Uri.parse( RwProvider.CORE_URI + "/routes/routes" );

	/**
	 * Rebuilds a route through the Parcel constructor, which must read fields in the exact order
	 * writeToParcel wrote them.
	 */
	static public final Parcelable.Creator<RwRoute> CREATOR   = new Parcelable.Creator<RwRoute>()
	{
		public RwRoute createFromParcel( Parcel in )
		{
			return new RwRoute( in );
		}

		public RwRoute[] newArray( int size )
		{
			return new RwRoute[ size ];
		}
	};

	/**
	 * Puts incomplete stops first in ascending _sequence order and all completed stops after them,
	 * treating completed stops as equal to one another. Example: incomplete stops with sequences 3
	 * and 1 plus one completed stop sort as 1, 3, completed.
	 */
	static public Comparator<RwStop> compareSequence = new Comparator<RwStop>()
	{
		public int compare( RwStop o1, RwStop o2 )
		{
			if( ( o1._isComplete ) && ( o2._isComplete ) ) return 0;
			else if( o1._isComplete ) return 1;
			else if( o2._isComplete ) return -1;

			return o1._sequence - o2._sequence ;
		}
	};

	/**
	 * Same order as compareSequence, except that completed stops are ordered among themselves by
	 * last check-in time, oldest first. A completed stop with no check-in sorts after one that has
	 * a check-in, and two with none compare equal.
	 */
	static public Comparator<RwStop> compareSeqThenCheckin = new Comparator<RwStop>()
	{
		public int compare( RwStop o1, RwStop o2 )
		{
			int ret = 0;
			if( ( o1._isComplete ) && ( o2._isComplete ) )
			{
				DateTime chk1 = o1.getLastCheckIn();
				DateTime chk2 = o2.getLastCheckIn();
				if( chk1 == chk2 ) ret = 0;
				else if( chk1 == null ) ret = 1;
				else if( chk2 == null ) ret = -1;
				else ret = chk1.compareTo( chk2 );
			}
			else if( o1._isComplete ) ret = 1;
			else if( o2._isComplete ) ret = -1;
			else ret =  o1._sequence - o2._sequence ;

			return ret;
		}
	};

	/**
	 * The app's active route always sorts first. The others sort by scheduled start, newest first,
	 * because the comparison is reversed (o2 against o1); both routes must have a non-null
	 * _schedStart.
	 */
	static public Comparator<RwRoute> compareStartTime = new Comparator<RwRoute>()
	{
		public int compare( RwRoute o1, RwRoute o2 )
		{
			return o1.isActiveRoute() ? -1 : o2.isActiveRoute() ? 1 : o2._schedStart.compareTo( o1._schedStart );
		}
	};

	/**
	 * The active route sorts first, then routes with a null name, then the rest by name ignoring
	 * case.
	 */
	static public Comparator<RwRoute> compareName = ( o1, o2 ) ->
	{
		if( o1.isActiveRoute() ) return -1;
		else if( o2.isActiveRoute() ) return 1;

		if( o1._name == null ) return -1;
		else if( o2._name == null ) return 1;
		else return o1._name.compareToIgnoreCase( o2._name );
	};


	/**
	 * Only fills the start point when lat or lng is still 0. updateStartPoint changes it only for
	 * dynamic routes.
	 */
	public void checkStartPoint()
	{
		if( ( !isStartPointSet() ) ) updateStartPoint();
	}

	/**
	 * Reads the hard-start preference and sets _schedStart to match. SetDefaultStopTime reads
	 * _schedStart afterwards, so this must run first.
	 */
	private void SetDefaultStartTime()
	{
		_isHardStart = RwPrefUtils.getDefaultIsHardStart();

		if( _isHardStart )
		{
			LocalTime tm = LocalTime.fromMillisOfDay( RwPrefUtils.getDefaultRouteStartTime() );
			if( tm != null )
			{
				DateTime baseTm = MutableDateTime.now().toDateTime();
				baseTm = baseTm.withHourOfDay( tm.getHourOfDay() );
				baseTm = baseTm.withMinuteOfHour( tm.getMinuteOfHour() );

				// A preferred time that has already passed today moves to tomorrow. Example:
				// preference 08:30 at 09:15 now gives 08:30 on the next day, while at 07:00 now it
				// gives 08:30 today.
				_schedStart = !baseTm.isBeforeNow() ? baseTm : baseTm.plusDays( 1 );
			}
		}
		else
		{
			// A soft start uses the present moment with seconds and milliseconds set to zero.
			_schedStart = MutableDateTime.now().toDateTime().withSecondOfMinute( 0 ).withMillisOfSecond( 0 );
		}
	}

	/**
	 * A hard stop ends the route the preferred shift length after the start; for example, 480
	 * minutes after a 08:30 start gives 16:30. A soft stop uses a 20-hour window, the same span
	 * that integrityCheckTime and updateTimeFrame use.
	 */
	private void SetDefaultStopTime()
	{
		int shiftMinutes = RwPrefUtils.getShiftMinutes();
		_isHardStop = RwPrefUtils.getDefaultIsHardStop();

		//set stop time
		if( _isHardStop )
		{
			_schedFinish = _schedStart.plusMinutes( shiftMinutes );
		}
		else
		{
			_schedFinish = _schedStart.plusHours( 20 );
		}
	}

	/**
	 * Builds a new route from preferences. The start point comes from the current location for a
	 * dynamic start. Otherwise it comes from the saved default start, falling back to the current
	 * location. If none of these is available, lat and lng stay 0 and count as unset. The snapshot
	 * argument is not read.
	 */
	public  RwRoute( DateTime snapshot )
	{
		super();

		//defaults that are not in prefs
		_isRoundTrip = RwPrefUtils.getDefaultIsRoundTrip();
		_name = getDefaultName();

		//defaults from prefs
		if( RwPrefUtils.getDefaultIsDynPlace() )
		{
			// The dynamic flag is set even when no current location is available yet;
			// updateStartPoint can fill the coordinates later.
			_isDynPoint = true;
			Location curLoc = RwLocationService.getMyLocation();
			if( curLoc != null )
			{
				lat = curLoc.getLatitude();
				lng = curLoc.getLongitude();
			}
		}
		else
		{
			Location defLoc = RwPrefUtils.getDefaultStart();
			if( defLoc != null )
			{
				lat = defLoc.getLatitude();
				lng = defLoc.getLongitude();
			}
			else
			{
				Location curLoc = RwLocationService.getMyLocation();
				if( curLoc != null )
				{
					lat = curLoc.getLatitude();
					lng = curLoc.getLongitude();
				}
			}
		}

		// Start must be set before stop, because the stop time is computed from _schedStart.
		SetDefaultStartTime();
		SetDefaultStopTime();

		_travelMode = RwPrefUtils.getTravelMode();
		// The preference enum is stored by its ordinal, so the order of that enum is part of the
		// stored format.
		_optMode = RwPrefUtils.getOptMode().ordinal();
		_avoidFlag = RwPrefUtils.getAvoidFlag();
		// Each new route gets a fresh random id, so two routes built from the same preferences
		// never share a key.
		_routeId = UUID.randomUUID();
		_userId = RwPrefUtils.getUserId();
	}

	/**
	 * Produces "Route." followed by the date stamp that RwTextUtils formats for the current
	 * moment.
	 */
	public static String getDefaultName()
	{
		return  "Route." + RwTextUtils.getDateStamp( new DateTime() );
	}

	/**
	 * The base class reads its own columns first; updateFrom then reads every route column and
	 * applies its defaults for missing keys.
	 */
	public RwRoute( ContentValues values )
	{
		super( values );
		this.updateFrom( values );
	}

    /**
     * Physically removes the route row and, only when at least one route row was removed, its
     * RwRouteStop rows. It returns the number of route rows deleted, or -1 if an exception was
     * caught and logged.
     */
    static public int deleteById( SQLiteDatabase db, UUID routeId )
    {
        int ret = -1;
        try
        {
			//routes
			String where = "routeId = ?";
			// The same route id string is used for both deletes, so stops go only together with
			// their own route.
			String[] whereArgs = new String[]{ routeId.toString() };
			if( !( db instanceof SQLiteDatabase ) ) ret = db.delete( TABLE, where, whereArgs );
			else ret = SQLiteInstrumentation.delete( db, TABLE, where, whereArgs );

			//stops
	        if( ret > 0 )
			{
				where = "routeId = ?";
				whereArgs = new String[]{ routeId.toString() };
				if( !( db instanceof SQLiteDatabase ) ) db.delete( "RwRouteStop", where, whereArgs );
				else SQLiteInstrumentation.delete( db, "RwRouteStop", where, whereArgs );
	        }

		}
		catch( Exception e )
		{
			RwLog.log( TAG, "deleteById", e, 0 );
		}

		return ret;
    }

	/**
	 * Sets TXN to 0 for the route row only; its stops are left unchanged. Whether the update
	 * succeeds or throws, the result is -1, so callers cannot use it to detect success.
	 */
	static public int clearTxn( SQLiteDatabase db, UUID routeId )
	{
		try
		{
			String update = "update " + TABLE + " set TXN = 0 where routeId = ?";
			if( !( db instanceof SQLiteDatabase ) ) db.execSQL( update, new String[]{ routeId.toString() } );
			else SQLiteInstrumentation.execSQL( db, update, new String[]{ routeId.toString() } );
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "clearTxn", e, 0 );
		}

		return -1;
	}

	/**
	 * Deletes the route rows at once. When the deleted route is the one currently open, a default
	 * route is created, saved and opened, so the UI always has a route to show. Returns the
	 * deleteById count, or -1 when no writable database is available.
	 */
	static public int deleteHard( UUID routeId, UUID currentRouteId )
    {
        int ret = -1;

        SQLiteDatabase db = RwProvider.getWriteDB();
		if( db != null )
        {
        	ret = RwRoute.deleteById( db, routeId );
	        if( ret > 0 )
	        {
                // routeId is checked for null here, but deleteById has already called
                // routeId.toString(), so a null id fails before this point.
                if(  ( routeId != null )  && routeId.equals( currentRouteId ) )
                {
                    UUID userId = RwPrefUtils.getUserId();
                    RwRoute newRoute = RwApp.current.createDefaultRoute( userId, false );
                    if( newRoute != null )
                    {
                        RwEntity.saveEntity( db, newRoute );
                        RwApp.current.setOpenRouteId( RwHome._current, newRoute._routeId );
                    }
                }
		    }
        }

        return ret;
    }

	/**
	 * Marks the route and every stop row of the route with the POST state inside one transaction.
	 * The transaction commits only if the route row was updated; otherwise it ends without success
	 * and the stop update is rolled back. Exceptions are swallowed, leaving the return value at 0
	 * or at the update count.
	 */
	public int commitLocal( boolean bSkipNotify )
	{
		int ret = 0;
		SQLiteDatabase db = null;

		try
		{
			db = RwProvider.getWriteDB();
			db.beginTransaction();

			_txn = RwProvider.HttpMethod.POST;

			String where = getWhereClause();
			String[] whereArgs = getWhereArgs();
			ret = SQLiteInstrumentation.update( db, getTableName(), toContentValues(), where, whereArgs );

			// Stops are matched by RouteId, so every stop of this route gets the same TXN value as
			// the route row.
			Object[] setTxn = new Object[]{ _txn.ordinal(), _routeId.toString() };
			if( ret > 0 )
			{
				SQLiteInstrumentation.execSQL( db, "update RwRouteStop set TXN = ? where RouteId = ?", setTxn );
				db.setTransactionSuccessful();
			}
		}
		catch( Exception ignore ) {}
		finally
		{
			if( db != null ) db.endTransaction();
		}

		// Observers are notified even when nothing was written, unless the caller asks to skip
		// notification.
		if( !bSkipNotify ) RwApp.current.getContentResolver().notifyChange( getContentItemUri(), null );

		return ret;
	}

	/**
	 * Soft-deletes the route by setting TXN to DELETE on the route row, its stops and the linked
	 * schedules, all in one transaction; the rows stay in the table. Readers in this class select
	 * only rows with TXN below 4, and notification and sync run only when the route row was
	 * updated.
	 */
	@Override
	public int deleteLocal( RwTxn txn )
	{
		int ret = 0;

		List<RwRoute> routes = RwApp.model.routes;
		int qty = routes != null ? routes.size() : 0;

		//so last route is never deleted
		if( ( isActiveRoute() ) && ( qty <= 1 ) )
		{
			// When the active route is the only one loaded, a replacement default route is created
			// and opened before the delete. This happens even if the database update that follows
			// fails.
			RwRoute newRoute = RwApp.current.createDefaultRoute( _userId, true );
			if( newRoute != null ) RwApp.current.setOpenRouteId( RwHome._current, newRoute._routeId );
		}

		SQLiteDatabase db = null;
		try
		{
			db = RwProvider.getWriteDB();
			db.beginTransaction();

			_txn = RwProvider.HttpMethod.DELETE;

			String where = getWhereClause();
			String[] whereArgs = getWhereArgs();
			// The update writes every column from toContentValues, including the DELETE TXN just
			// assigned, and matches the row through the base-class where clause.
			ret = SQLiteInstrumentation.update( db, getTableName(), toContentValues(), where, whereArgs );

			// The same two arguments (TXN ordinal, route id) serve both statements that follow.
			// The schedule statement affects only schedules of SchedType 4 whose ScheduleId is the
			// PriorityId of one of this route's stops.
			Object[] setTxnToDelete = new Object[]{ _txn.ordinal(), _routeId.toString() };
			if( ret > 0 )
			{
				//set all stops to be deleted
				SQLiteInstrumentation.execSQL
						(
								db
								, "update RwRouteStop set TXN = ? where RouteId = ?"
								, setTxnToDelete
						);

				//mark the route's dispatch schedules deleted
				SQLiteInstrumentation.execSQL
						(
								db
								, "Update RwSchedule Set TXN = ? "
										+ " where exists (select 1 from RwRouteStop RS where RwSchedule.ScheduleId = RS.PriorityId and RS.RouteId = ?)"
										+ " and SchedType = 4 "
								, setTxnToDelete
						);

				db.setTransactionSuccessful();
			}
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "deleteLocal Exception: ", e, 0 );
		}
		finally
		{
			if( db != null ) db.endTransaction();
		}

		//send notify
		if( ret > 0 )
		{
			// The txn flags decide separately whether observers are notified and whether a sync is
			// triggered.
			if( txn.withNotify ) RwApp.current.getContentResolver().notifyChange( getContentItemUri(), null );
			if( txn.withSync ) RwTxn.sync();
		}

	    return ret;
	}

    /**
     * Inserts the route row and then each stop row in one transaction. Stop insert results are not
     * checked. The commit and the notification depend only on the route insert returning a row id
     * above 0; SQLiteDatabase.insert returns -1 on failure, which rolls back the stops as well.
     */
    public boolean insertDeep()
    {
        SQLiteDatabase db = null;

        try
        {
            db = RwProvider.getWriteDB();
            db.beginTransaction();

            long ret = SQLiteInstrumentation.insert( db, getTableName(), null, toContentValues() );

	        if( ( _stops != null ) && ( _stops.size() > 0 ) )
	        {
		        for( RwStop stop : _stops )
		        {
			        SQLiteInstrumentation.insert( db, stop.getTableName(), null, stop.toContentValues() );
		        }
	        }

	        if( ret > 0 )
	        {
                db.setTransactionSuccessful();
                RwApp.current.getContentResolver().notifyChange( getContentItemUri(), null );
            }
        }
        catch( Exception e )
        {
            RwLog.log( TAG, "insertDeep Exception: ", e, 0 );
        }
        finally
        {
            if( db != null ) db.endTransaction();
        }

        // The result is true even when the transaction was rolled back or an exception was logged,
        // so callers cannot use it to detect success.
        return true;
    }

    /**
     * Writes the route with the PUT state. Stops with the POST state are inserted as new rows;
     * every other stop is switched to PUT and updated by its own key. Everything commits only if
     * the route row itself was updated, and the result is true in every case.
     */
    public boolean updateDeep( RwTxn txn )
    {
        SQLiteDatabase db = null;

        try
        {
            db = RwProvider.getWriteDB();
            db.beginTransaction();

			_txn = RwProvider.HttpMethod.PUT;

			String where = getWhereClause();
			String[] whereArgs = getWhereArgs();
			int ret = SQLiteInstrumentation.update( db, getTableName(), toContentValues(), where, whereArgs );

			if( _stops != null )
	        {
	        	for( RwStop stop : _stops )
	            {
		            if( stop._distToDrive < 0 ) stop._distToDrive = 0; //clamp negative distances

		            // The decision depends on the stop's current TXN state. A stop that was never
		            // saved must still carry POST here, or the update below will match no row.
		            if( stop._txn == RwProvider.HttpMethod.POST )      SQLiteInstrumentation.insert( db, stop.getTableName(), null, stop.toContentValues() );
		            else
		            {
			            stop._txn = RwProvider.HttpMethod.PUT;
			            where = stop.getWhereClause();
			            whereArgs = stop.getWhereArgs();
			            SQLiteInstrumentation.update( db, stop.getTableName(), stop.toContentValues(), where, whereArgs );
		            }
	            }
	        }

	        // Notification and sync run only after a successful route update, and each is
	        // controlled by its own txn flag.
	        if( ret > 0 )
	        {
                db.setTransactionSuccessful();
	            if( txn.withNotify ) RwApp.current.getContentResolver().notifyChange( getContentItemUri(), null );
	            if( txn.withSync ) RwTxn.sync();
            }
        }
        catch( Exception e )
        {
            RwLog.log( TAG, "updateDeep Exception: ", e, 0 );
        }
        finally
        {
            if( db != null ) db.endTransaction();
        }

        return true;
    }
    //endregion


    //region INST
	public  RwRoute()
	{
		super();

		this._stops = new ArrayList<>();
	}

	/**
	 * _schedStart must be non-null here. A null _poly is reported as length 0.
	 */
	@Override
    public String toString()
    {
		String polyLen = this._poly == null ? "0" : String.valueOf( this._poly.length() );
		return String.format( Locale.getDefault(), "%s, %s, poly: %s", this._name, this._schedStart.toString(), polyLen );
    }

	/**
	 * Reads route columns by fixed position (see the COL_ constants). getRoute depends on this
	 * too, because its join lists RwRoute columns first.
	 */
	public RwRoute( Cursor cursor )
    {
		super( cursor );

		_routeId = RwTextUtils.asUUID( cursor.getString( COL_RouteId ) );
		_userId = RwTextUtils.asUUID( cursor.getString( COL_UserId ) );

		_name = cursor.isNull( COL_Name ) ? null : cursor.getString( COL_Name );
		_note = cursor.isNull( COL_Note ) ? null : cursor.getString( COL_Note );
		_poly = cursor.isNull( COL_Poly ) ? null : cursor.getString( COL_Poly );

		// SQLite returns 0 for a NULL integer, so a missing start or end becomes the 1970 epoch
		// rather than null. integrityCheckTime then replaces a finish that does not lie after the
		// start.
		_schedStart = new DateTime( cursor.getLong( COL_SchedStart ) );
		_schedFinish = new DateTime( cursor.getLong( COL_SchedEnd ) );
		integrityCheckTime( "RwRoute.updateFrom" );

		lat = cursor.getDouble( COL_StartLat );
		lng = cursor.getDouble( COL_StartLon );

		_optMode = cursor.getInt( COL_OptMeasure );
		_violations = cursor.getInt( COL_Violations );
		_totalDist = cursor.getInt( COL_TotalDist );
		_totalTime = cursor.getInt( COL_TotalTime );
		_finalStop = cursor.isNull( COL_FinalStop ) ? null : RwTextUtils.asUUID( cursor.getString( COL_FinalStop ) );
		_firstStop = cursor.isNull( COL_FirstStopId ) ? null : RwTextUtils.asUUID( cursor.getString( COL_FirstStopId ) );
		_isDynPoint = cursor.getInt( COL_IsDynLoc ) != 0;
		_timeDrive = cursor.getInt( COL_TimeDrive );
		_timeIdle = cursor.getInt( COL_TimeIdle );

		_isRoundTrip = cursor.getInt( COL_IsRoundTrip ) != 0;
		// Columns that may be NULL are tested with isNull and given explicit defaults. The
		// remaining integer columns take the value 0 that getInt returns for NULL.
		_isManualOrder = cursor.isNull( COL_IsManualOrder ) ? false :  cursor.getInt( COL_IsManualOrder ) != 0 ;

		_viewLat = cursor.isNull( COL_ViewLat ) ? 0 : cursor.getFloat( COL_ViewLat );
		_viewLng = cursor.isNull( COL_ViewLng ) ? 0 : cursor.getFloat( COL_ViewLng );
		_viewBearing = cursor.isNull( COL_ViewBearing ) ? 0 : cursor.getFloat( COL_ViewBearing );
		_viewTilt = cursor.isNull( COL_ViewTilt ) ? 0 : cursor.getFloat( COL_ViewTilt );
		_viewZoom = cursor.isNull( COL_ViewZoom ) ? 0 : cursor.getFloat( COL_ViewZoom );

		_avoidFlag = cursor.isNull( COL_Avoids ) ? 0 : cursor.getInt( COL_Avoids );
		// A NULL travel mode reads as "driving", while a route built in memory starts with the
		// field default "fastest" until preferences overwrite it.
		_travelMode = cursor.isNull( COL_TravelMode ) ? "driving" : cursor.getString( COL_TravelMode );

		_isHardStart = cursor.isNull( COL_IsHardStart ) ? false : cursor.getInt( COL_IsHardStart ) != 0;
		_isHardStop = cursor.isNull( COL_IsHardStop ) ? false : cursor.getInt( COL_IsHardStop ) != 0;

		_status = cursor.isNull( COL_Status ) ? 0 : cursor.getInt( COL_Status );
		_isArchived = cursor.isNull( COL_IsArchived ) ? false : cursor.getInt( COL_IsArchived ) != 0;
		_isComplete = cursor.isNull( COL_IsComplete ) ? false : cursor.getInt( COL_IsComplete ) != 0;
		_isTemplate = cursor.isNull( COL_IsTemplate ) ? false : cursor.getInt( COL_IsTemplate ) != 0;

		_returnDist = cursor.getInt( COL_ReturnDist );
		_returnTime = cursor.getInt( COL_ReturnTime );

		_restTimes = cursor.isNull( COL_RestTimes ) ? null : cursor.getString( COL_RestTimes );

		_address = cursor.isNull( COL_Address ) ? null : cursor.getString( COL_Address );

		_assignCode = cursor.isNull( COL_AssignCode ) ? 0 : cursor.getInt( COL_AssignCode );
    }


    @Override
    public String getTableName()
    {
        return TABLE;
    }


    @Override
    public Uri getContentUri()
    {
        return CONTENT_URI;
    }

	@Override
	public String getKeyField()
	{
		return KEY_RouteId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Booleans are stored as Boolean values, which SQLite keeps as 1 or 0, and missing schedule
	 * times are stored as 0.
	 */
	@Override
	public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();

		values.put( KEY_RouteId, _routeId.toString() );
		values.put( KEY_UserId, _userId.toString() );
		values.put( KEY_Name, _name );
		values.put( KEY_Note, _note );
		values.put( KEY_Poly, _poly );
		// Null start and finish times become 0, which the Cursor constructor later reads back as
		// the epoch.
		values.put( KEY_SchedStart, Long.valueOf( _schedStart == null ? 0L : _schedStart.getMillis() ) );
		values.put( KEY_SchedEnd, Long.valueOf( _schedFinish != null ? _schedFinish.getMillis() : 0L ) );
		values.put( KEY_StartLat, Double.valueOf( lat ) );
		values.put( KEY_StartLon, Double.valueOf( lng ) );
		values.put( KEY_OptMeasure, Integer.valueOf( _optMode ) );
		values.put( KEY_Violations, Integer.valueOf( _violations ) );
		values.put( KEY_TotalDist, Integer.valueOf( _totalDist ) );
		values.put( KEY_TotalTime, Integer.valueOf( _totalTime ) );
		values.put( KEY_FinalStop, _finalStop == null ? null : _finalStop.toString() );
		values.put( KEY_FirstStopId, _firstStop != null ? _firstStop.toString() : null );
		values.put( KEY_IsDynLoc, Boolean.valueOf( _isDynPoint ) );
		values.put( KEY_TimeDrive, Integer.valueOf( _timeDrive ) );
		values.put( KEY_TimeIdle, Integer.valueOf( _timeIdle ) );
		values.put( KEY_IsRoundTrip, Boolean.valueOf( _isRoundTrip ) );
		values.put( KEY_ViewLat, Double.valueOf( _viewLat ) );
		values.put( KEY_ViewLng, Double.valueOf( _viewLng ) );
		values.put( KEY_ViewBearing, Float.valueOf( _viewBearing ) );
		values.put( KEY_ViewTilt, Float.valueOf( _viewTilt ) );
		values.put( KEY_ViewZoom, Float.valueOf( _viewZoom ) );
		values.put( KEY_IsManualOrder, Boolean.valueOf( _isManualOrder ) );
		values.put( KEY_TravelMode, _travelMode );
		values.put( KEY_IsHardStart, Boolean.valueOf( _isHardStart ) );
		values.put( KEY_IsHardStop, Boolean.valueOf( _isHardStop ) );
		values.put( KEY_Avoids, Integer.valueOf( _avoidFlag ) );
		values.put( KEY_Status, Integer.valueOf( _status ) );
		values.put( KEY_IsArchived, Boolean.valueOf( _isArchived ) );
		values.put( KEY_IsComplete, Boolean.valueOf( _isComplete ) );
		values.put( KEY_IsTemplate, Boolean.valueOf( _isTemplate ) );
		values.put( KEY_ReturnDist, Integer.valueOf( _returnDist ) );
		values.put( KEY_ReturnTime, Integer.valueOf( _returnTime ) );
		values.put( KEY_RestTimes, _restTimes );
		values.put( KEY_Address, _address );
		values.put( KEY_AssignCode, Integer.valueOf( _assignCode ) );

		// Base-class values are merged last, so any key they share with the route keys replaces
		// the route's value.
		values.putAll( super.toContentValues() );

		return values;
	}

	//view settings are local only
	@Override
	public ContentValues toContentValuesServer()
	{
		// Starts from the full local row and removes only the camera fields. A server write
		// therefore changes everything else but keeps the local map view.
		ContentValues values = toContentValues();
		values.remove( KEY_ViewLat );
		values.remove( KEY_ViewLng );
		values.remove( KEY_ViewBearing );
		values.remove( KEY_ViewTilt );
		values.remove( KEY_ViewZoom );

		return values;
	}

	/**
	 * Every route field is reset: a missing key gives null, 0, false, an _optMode of 2 or a
	 * "driving" travel mode, not the previous value. Callers that want to keep a field must
	 * include it in the values.
	 */
	@Override
	public void updateFrom( ContentValues values )
	{
		super.updateFrom( values );

		_routeId = values.containsKey( KEY_RouteId ) ? RwTextUtils.asUUID( values.getAsString( KEY_RouteId ) ) : null;
		_userId = values.containsKey( KEY_UserId ) ? RwTextUtils.asUUID( values.getAsString( KEY_UserId ) ) : null;
		_name = values.containsKey( KEY_Name ) ? values.getAsString( KEY_Name ) : null;
		_note = values.containsKey( KEY_Note ) ? values.getAsString( KEY_Note ) : null;
		_poly = values.containsKey( KEY_Poly ) ? values.getAsString( KEY_Poly ) : null;

		// Times are read as epoch milliseconds. integrityCheckTime then sets a missing start to
		// now and a missing or non-later finish to start plus 20 hours.
		_schedStart = values.containsKey( KEY_SchedStart ) ? new DateTime( values.getAsLong( KEY_SchedStart ) ) : null;
		_schedFinish = values.containsKey( KEY_SchedEnd ) ? new DateTime( values.getAsLong( KEY_SchedEnd ) ) : null;
		integrityCheckTime( "RwRoute.updateFrom" );

		lat = values.containsKey( KEY_StartLat ) ? values.getAsDouble( KEY_StartLat ).doubleValue() : 0;
		lng = values.containsKey( KEY_StartLon ) ? values.getAsDouble( KEY_StartLon ).doubleValue() : 0;

		// getAsInteger etc. are unboxed directly, so a key that is present with a null or
		// non-numeric value throws here.
		_optMode = values.containsKey( KEY_OptMeasure ) ? values.getAsInteger( KEY_OptMeasure ).intValue() : 2;
		_travelMode = values.containsKey( KEY_TravelMode ) ? values.getAsString( KEY_TravelMode ) : "driving";

		_isHardStart = values.containsKey( KEY_IsHardStart ) ? values.getAsBoolean( KEY_IsHardStart ).booleanValue() : false;
		_isHardStop = values.containsKey( KEY_IsHardStop ) ? values.getAsBoolean( KEY_IsHardStop ).booleanValue() : false;
		_avoidFlag = values.containsKey( KEY_Avoids ) ? values.getAsInteger( KEY_Avoids ).intValue() : 0;

		_violations = values.containsKey( KEY_Violations ) ? values.getAsInteger( KEY_Violations ).intValue() : 0;
		_totalDist = values.containsKey( KEY_TotalDist ) ? values.getAsInteger( KEY_TotalDist ).intValue() : 0;
		_totalTime = values.containsKey( KEY_TotalTime ) ? values.getAsInteger( KEY_TotalTime ).intValue() : 0;

		_finalStop = values.containsKey( KEY_FinalStop ) ? RwTextUtils.asUUID( values.getAsString( KEY_FinalStop ) ) : null;
		_firstStop = values.containsKey( KEY_FirstStopId ) ? RwTextUtils.asUUID( values.getAsString( KEY_FirstStopId ) ) : null;

		_isDynPoint = values.containsKey( KEY_IsDynLoc ) ? values.getAsBoolean( KEY_IsDynLoc ).booleanValue() : false;
		_timeDrive = values.containsKey( KEY_TimeDrive ) ? values.getAsInteger( KEY_TimeDrive ).intValue() : 0;
		_timeIdle = values.containsKey( KEY_TimeIdle ) ? values.getAsInteger( KEY_TimeIdle ).intValue() : 0;
		_isRoundTrip = values.containsKey( KEY_IsRoundTrip ) ? values.getAsBoolean( KEY_IsRoundTrip ).booleanValue() : false;
		_isManualOrder = values.containsKey( KEY_IsManualOrder ) ? values.getAsBoolean( KEY_IsManualOrder ).booleanValue() : false;

		_viewLat = values.containsKey( KEY_ViewLat ) ? values.getAsDouble( KEY_ViewLat ).doubleValue() : 0;
		_viewLng = values.containsKey( KEY_ViewLng ) ? values.getAsDouble( KEY_ViewLng ).doubleValue() : 0;
		_viewBearing = values.containsKey( KEY_ViewBearing ) ? values.getAsFloat( KEY_ViewBearing ).floatValue() : 0;
		_viewTilt = values.containsKey( KEY_ViewTilt ) ? values.getAsFloat( KEY_ViewTilt ).floatValue() : 0;
		_viewZoom = values.containsKey( KEY_ViewZoom ) ? values.getAsFloat( KEY_ViewZoom ).floatValue() : 0;

		_status = values.containsKey( KEY_Status ) ? values.getAsInteger( KEY_Status ).intValue() : 0;
		_isArchived = values.containsKey( KEY_IsArchived ) ? values.getAsBoolean( KEY_IsArchived ).booleanValue() : false;
		_isComplete = values.containsKey( KEY_IsComplete ) ? values.getAsBoolean( KEY_IsComplete ).booleanValue() : false;
		_isTemplate = values.containsKey( KEY_IsTemplate ) ? values.getAsBoolean( KEY_IsTemplate ).booleanValue() : false;

		_returnDist = values.containsKey( KEY_ReturnDist ) ? values.getAsInteger( KEY_ReturnDist ).intValue() : 0;
		_returnTime = values.containsKey( KEY_ReturnTime ) ? values.getAsInteger( KEY_ReturnTime ).intValue() : 0;
		_restTimes = values.containsKey( KEY_RestTimes ) ? values.getAsString( KEY_RestTimes ) : null;
		_address = values.containsKey( KEY_Address ) ? values.getAsString( KEY_Address ) : null;
		_assignCode = values.containsKey( KEY_AssignCode ) ? values.getAsInteger( KEY_AssignCode ).intValue() : 0;
	}

	/**
	 * Write order is the wire format. The Parcel constructor reads the same sequence, and a field
	 * added here must be added at the same position there.
	 */
	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeParcelable( new ParcelUuid( _routeId ), 0 );
		out.writeParcelable( new ParcelUuid( _userId ), 0 );

		out.writeString( _name );
		out.writeString( _note );

		// -1 stands for a null time; the reader converts it back to null.
		out.writeLong( _schedStart == null ? -1L : _schedStart.getMillis() );
		out.writeLong( _schedFinish != null ? _schedFinish.getMillis() : -1L );

		out.writeDouble( lat );
		out.writeDouble( lng );

		out.writeInt( _violations );
		out.writeInt( _totalDist );
		out.writeInt( _totalTime );

		out.writeInt( _optMode );

		// Stops are written as a typed list and read back with RwStop.CREATOR.
		out.writeTypedList( _stops );

		out.writeParcelable( _finalStop == null ? null : new ParcelUuid( _finalStop ), 0 );

		out.writeInt( _isDynPoint ? 1 : 0 );
		out.writeInt( _timeDrive );
		out.writeInt( _timeIdle );
		out.writeInt( _isRoundTrip ? 1 : 0 );

		// _txn must be non-null here, because its ordinal is written and the reader turns it back
		// into an HttpMethod value.
		out.writeInt( _txn.ordinal() );

		out.writeDouble( _viewLat );
		out.writeDouble( _viewLng );
		out.writeFloat( _viewBearing );
		out.writeFloat( _viewTilt );
		out.writeFloat( _viewZoom );

		out.writeInt( _isManualOrder ? 1 : 0 );

		out.writeParcelable( _firstStop != null ? new ParcelUuid( _firstStop ) : null, 0 );

		out.writeInt( _avoidFlag );
		out.writeString( _travelMode );

		out.writeInt( _isHardStart ? 1 : 0 );
		out.writeInt( _isHardStop ? 1 : 0 );

		out.writeInt( _status );
		out.writeInt( _isArchived ? 1 : 0 );
		out.writeInt( _isComplete ? 1 : 0 );
		out.writeInt( _isTemplate ? 1 : 0 );

		out.writeInt( _returnDist );
		out.writeInt( _returnTime );

		out.writeString( _restTimes );
		out.writeString( _address );

		out.writeInt( _assignCode );
	}
    //endregion


    //region PROPS
    static public List<RwRoute> getRoutes()
    {
		// Loads every route whose TXN is below 4, each with an empty stop list; getRoute loads a
		// route with its stops. The lock on the application object serializes concurrent calls to
		// this method. Exceptions from the query are not caught here and reach the caller.
		List<RwRoute> routes = new ArrayList<>();

		synchronized( RwApp.current )
		{
			String sql = ""
					+ " select * "
					+ " from RwRoute R "
					+ " where R.TXN < 4 ";

			Cursor cursor = null;

			try
			{
				SQLiteDatabase db = RwProvider.getReadDB();
				if( ( db != null ) && ( db.isOpen() ) )
				{
					cursor = SQLiteInstrumentation.rawQuery( db, sql, null );

					// An empty table, or a database that is missing or closed, gives an empty
					// list.
					if( cursor.moveToFirst() )
					{
						do
						{
							RwRoute route = new RwRoute( cursor );
							route._stops = new ArrayList<>();
							routes.add( route );
						} while( cursor.moveToNext() );
					}
				}
			}
			finally
			{
				if( cursor != null ) cursor.close();
			}
		}

	    return routes;
    }

	/**
	 * Finds the route with the latest SchedStart among rows with TXN below 4 and loads it fully
	 * through getRoute. When several routes share that start time, the first row returned is used;
	 * with no routes, or on error, the result is null.
	 */
	public static RwRoute getRouteLast()
	{
		RwRoute currentRoute = null;
		// The inner subquery computes the maximum start over rows with TXN below 4, and the outer
		// filter applies the same condition, so a route being deleted never wins.
		String sql = ""
				+ " SELECT "
				+ " 	R.RouteId, "
				+ " 	R.SchedStart "
				+ " FROM "
				+ " 	RwRoute R "
				+ "		inner join ( SELECT max(SchedStart) AS max_date FROM RwRoute where TXN < 4 )R2 on R.SchedStart = R2.max_date "
				+ " where R.TXN < 4 ";

		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = RwProvider.getReadDB();
			if( db != null )
			{
				cursor = SQLiteInstrumentation.rawQuery( db, sql, null );
				if( cursor.moveToFirst() )
				{
					UUID routeId = RwTextUtils.asUUID( cursor.getString( 0 ) );
					if( routeId != null ) currentRoute = getRoute( routeId );
				}
			}
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "getRoute Exception: ", e, 0 );
		}
		finally
		{
			if( cursor != null )
			{
				cursor.close();
			}
		}

		return currentRoute;
	}

	/**
	 * Joins the route to its stops so that one query returns one row per stop, with the route
	 * columns repeated on each row. The route is built from the first row, and a stop is added for
	 * each row that has a StopId. The result is null when the route is missing, its TXN is 4 or
	 * above, or an exception is logged.
	 */
	static public RwRoute getRoute( UUID routeId )
	{
		RwRoute route = null;

		// The stop's Note column would clash with the route's own Note column, so it is selected
		// again under the alias StopNote, and the stop reads that alias.
		String sql = ""
				+ " select *, S.Note StopNote "
				+ " from RwRoute R "
				+ " left join RwRouteStop S on R.RouteId = S.RouteId AND (S.TXN is null OR S.TXN < 4) "
				+ " where R.TXN < 4 and R.RouteId = ?";

		Cursor cursor = null;

		try
		{
			SQLiteDatabase db = RwProvider.getReadDB();
			if( db != null )
			{
				cursor = SQLiteInstrumentation.rawQuery( db, sql, new String[] { routeId.toString() } );
				if( cursor.moveToFirst() )
				{
					route = new RwRoute( cursor );
					route._stops = new ArrayList<>();

					// Stop columns are looked up by name once, before the loop, instead of by
					// fixed position, because their positions follow the 42 route columns in the
					// joined row.
					int ndxStopId = cursor.getColumnIndex( "StopId" );
					int ndxRouteId = cursor.getColumnIndex( "RouteId" );
					int ndxActId = cursor.getColumnIndex( "ActId" );
					int ndxSiteId = cursor.getColumnIndex( "LocationId" );

					int ndxSequence = cursor.getColumnIndex( "Sequence" );
					int ndxTimeOfArr = cursor.getColumnIndex( "TimeOfArr" );
					int ndxTimeOfDep = cursor.getColumnIndex( "TimeOfDep" );

					int ndxTimeToDrive = cursor.getColumnIndex( "TimeToDrive" );
					int ndxTimeToIdle = cursor.getColumnIndex( "TimeToIdle" );
					int ndxDistToDrive = cursor.getColumnIndex( "DistToDrive" );

					int ndxSiteLat = cursor.getColumnIndex( "Latitude" );
					int ndxSiteLng = cursor.getColumnIndex( "Longitude" );
					int ndxActDesc = cursor.getColumnIndex( "Subject" );
					int ndxTypeId = cursor.getColumnIndex( "StopType" );
					int ndxPriority = cursor.getColumnIndex( "Priority" );
					int ndxActDur = cursor.getColumnIndex( "Duration" );
					int ndxStatus = cursor.getColumnIndex( "Status" );
					int ndxViolations = cursor.getColumnIndex( "Violations" );
					int ndxIsComplete = cursor.getColumnIndex( "IsComplete" );

					int ndxNote = cursor.getColumnIndex( "StopNote" );
					int ndxPhone = cursor.getColumnIndex( "Phone" );
					int ndxAddress = cursor.getColumnIndex( "Address" );
					int ndxSchedId = cursor.getColumnIndex( "PriorityId" );
					int ndxDropStopId = cursor.getColumnIndex( "DropStopId" );
					int ndxEmail = cursor.getColumnIndex( "Email" );
					int ndxCheckDate = cursor.getColumnIndex( "CheckDate" );
					int ndxDropItem = cursor.getColumnIndex( "Drops" );
					int ndxNameId = cursor.getColumnIndex( "NameId" );
					int ndxPortType = cursor.getColumnIndex( "PortType" );
					int ndxNavLat = cursor.getColumnIndex( "NavLat" );
					int ndxNavLng = cursor.getColumnIndex( "NavLng" );
					int ndxBColor = cursor.getColumnIndex( "BaseColor" );
					int ndxOpenTime = cursor.getColumnIndex( "OpenTime" );
					int ndxCloseTime = cursor.getColumnIndex( "CloseTime" );

					int ndxPodPhoto = cursor.getColumnIndex( "PodPhoto" );
					int ndxPodSig = cursor.getColumnIndex( "PodSig" );
					int ndxPodBar = cursor.getColumnIndex( "PodBar" );
					int ndxItem = cursor.getColumnIndex( "ItemToDeliver" );

					//do for rest
					do
					{
						// A route with no stops still yields one left-join row whose stop columns
						// are NULL; skipping it leaves _stops empty.
						if( !cursor.isNull( ndxStopId ) )
						{
							RwStop stop = new RwStop();

							stop._stopId = RwTextUtils.asUUID( cursor.getString( ndxStopId ) );
							stop._routeId = RwTextUtils.asUUID( cursor.getString( ndxRouteId ) );

							stop._histId = RwTextUtils.asUUID( cursor.getString( ndxActId ) );
							stop._siteId = RwTextUtils.asUUID( cursor.getString( ndxSiteId ) );

							stop._sequence = cursor.getInt( ndxSequence );

							stop._timeOfArr = cursor.isNull( ndxTimeOfArr ) ? null : new DateTime( cursor.getLong( ndxTimeOfArr ) );
							stop._timeOfDep = cursor.isNull( ndxTimeOfDep ) ? null : new DateTime( cursor.getLong( ndxTimeOfDep ) );

							stop._timeToDrive = cursor.getInt( ndxTimeToDrive );
							stop._timeToIdle = cursor.getInt( ndxTimeToIdle );
							stop._distToDrive = cursor.getDouble( ndxDistToDrive );

							stop._latitude = cursor.getDouble( ndxSiteLat );
							stop._longitude = cursor.getDouble( ndxSiteLng );

							stop._name = cursor.getString( ndxActDesc );
							// The stored integer is used as an index into StopTypes, so the enum's
							// order is part of the stored format. A value out of range throws, and
							// the outer catch logs it.
							stop._stopType = RwStop.StopTypes.values()[ cursor.getInt( ndxTypeId ) ];
							stop._priority = cursor.getDouble( ndxPriority );
							stop._svcTime = cursor.getInt( ndxActDur );
							stop._status = cursor.getInt( ndxStatus );

							stop._violations = cursor.getInt( ndxViolations );
							stop._isComplete = cursor.getInt( ndxIsComplete ) != 0;

							stop._note = cursor.isNull( ndxNote ) ? null : cursor.getString( ndxNote );
							stop._phone = cursor.isNull( ndxPhone ) ? null : cursor.getString( ndxPhone );
							stop._address = cursor.isNull( ndxAddress ) ? null : cursor.getString( ndxAddress );

							stop._schedId = RwTextUtils.asUUID( cursor.getString( ndxSchedId ) );
							stop._dropStopId = RwTextUtils.asUUID( cursor.getString( ndxDropStopId ) );

							stop._drops = cursor.isNull( ndxDropItem ) ? null : cursor.getString( ndxDropItem );
							// syncDropProps is called right after _drops is read, so the stop's
							// drop state follows the stored string.
							stop.syncDropProps();

							stop._email = cursor.isNull( ndxEmail ) ? null : cursor.getString( ndxEmail );
							stop._checkDate = cursor.isNull( ndxCheckDate ) ? null : new DateTime( cursor.getLong( ndxCheckDate ) );

							stop._nameId = cursor.isNull( ndxNameId ) ? 0 : cursor.getLong( ndxNameId );
							stop._portType = cursor.isNull( ndxPortType ) ? 0 : cursor.getInt( ndxPortType );

							stop._navLat = cursor.isNull( ndxNavLat ) ? 0 : cursor.getDouble( ndxNavLat );
							stop._navLng = cursor.isNull( ndxNavLng ) ? 0 : cursor.getDouble( ndxNavLng );
							stop._baseColor = cursor.isNull( ndxBColor ) ? null : cursor.getString( ndxBColor );
							stop._openTime = cursor.isNull( ndxOpenTime ) ? 0 : cursor.getInt( ndxOpenTime );
							stop._closeTime = cursor.isNull( ndxCloseTime ) ? 0 : cursor.getInt( ndxCloseTime );

							stop.podPhoto = cursor.getInt( ndxPodPhoto ) != 0;
							stop.podSig = cursor.getInt( ndxPodSig ) != 0;
							stop.podBar = cursor.getInt( ndxPodBar ) != 0;
							stop.itemToDeliver = cursor.getString( ndxItem );

							route._stops.add( stop );
						}
					} while( cursor.moveToNext() );
				}
			}

			// hydrate the site
			if( route != null )
			{
				// Second pass: each stop that has a site id gets its RwSite object attached when
				// findSite finds one. Stops whose site is not found keep the site they had.
				if( ( route._stops != null ) && ( route._stops.size() > 0 ) )
				{
					for( RwStop stop : route._stops )
					{
						if( stop._siteId != null )
						{
                            RwSite site = RwSite.findSite( stop._siteId );
							if( site != null ) stop.site = site;
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "getRoute Exception: ", e, 0 );
		}
		finally
		{
			if( cursor != null ) cursor.close();
		}

	    return route;
    }

	/**
	 * Reads only the stop rows of one route, excluding those with TXN 4 or above. On error or no
	 * match an empty list is returned, never null.
	 */
	static public List<RwStop> getStops( UUID routeId )
	{
		List<RwStop> stops = new ArrayList<>();

		String sql = ""
				+ " select * "
				+ " from RwRouteStop S "
				+ " where "
				+ " RouteId = ? "
				+ " and (S.TXN is null OR S.TXN < 4) ";

		Cursor cursor = null;

		try
		{
			SQLiteDatabase db = RwProvider.getReadDB();
			if( db != null )
			{
				cursor = SQLiteInstrumentation.rawQuery( db, sql, new String[] { routeId.toString() } );
				if( cursor.moveToFirst() )
				{
					stops = new ArrayList<>();
					do
					{
						RwStop stop = new RwStop( cursor );
						stops.add( stop );
					}
					while( cursor.moveToNext() );
				}
			}
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "getStops Exception: ", e, 0 );
		}
		finally
		{
			if( cursor != null )
			{
				cursor.close();
			}
		}

		return stops;
	}

	/**
	 * Returns the first stop whose id equals stopId, or null. It searches a snapshot of _stops,
	 * and every stop in it must have a non-null _stopId.
	 */
	public RwStop findStop( UUID stopId )
	{
		if( ( stopId != null ) && ( _stops != null ) && ( _stops.size() > 0 ) )
		{
			List<RwStop> localStops = new ArrayList<>( _stops );
			return localStops.stream().filter( stop -> ( stop._stopId.equals( stopId ) ) ).findFirst().orElse( null );
		}

		return null;
	}

	/**
	 * Only sequences from 1 to 200 are searched; any other value returns null at once.
	 */
	public RwStop findStopBySeq( int seq )
	{
		if( ( seq > 0 ) && ( seq <= 200 ) )
		{
			if( ( _stops != null ) && ( _stops.size() > 0 ) )
			{
				List<RwStop> localStops = new ArrayList<>( _stops );
				return localStops.stream().filter( stop -> ( stop._sequence == seq ) ).findFirst().orElse( null );
			}
		}

		return null;
	}


    /**
     * Returns the active stop with the smallest sequence above stopSequence. Example: active
     * sequences 2, 5 and 7 with input 3 give the stop with sequence 5. _isActive is set by
     * getActiveStops, so that must have run first. Inputs outside 0..200 return null.
     */
    public RwStop findNextActiveStop( int stopSequence )
    {
        RwStop retStop = null;

        if( ( stopSequence < 0 ) || ( stopSequence > 200 ) ) return retStop;

        if( ( _stops != null ) && ( _stops.size() > 0 ) )
        {
            for( RwStop stop : _stops )
            {
                if( !stop._isActive ) continue;
                if( ( stop._sequence > stopSequence ) && ( ( retStop == null ) || ( stop._sequence < retStop._sequence ) ) ) retStop = stop;
            }
        }

        return retStop;
    }

    /**
     * Only 1 maps to the shortest label; every other value maps to the quickest label.
     */
    static public String getOptModeText( int optMode )
    {
        int resId = optMode == 1 ? R.string.array_optModeShortest : R.string.array_optModeQuickest;
        return RwApp.current.getText( resId ).toString();
    }

    /**
     * Chooses one of four titles from the two flags: hard start with time window, hard start only,
     * time window only, or neither.
     */
    static public String getStartTimeTitle( boolean isHard, boolean isTimeWindow )
    {
        String title;

        if( isHard && isTimeWindow ) {
            title = RwApp.current.getString( R.string.txtSpecificTimeFrame );
        } else if( isHard && !isTimeWindow ) {
            title = RwApp.current.getString( R.string.txtSpecificStartTime );
        } else if( !isHard && isTimeWindow ) {
			title = RwApp.current.getString( R.string.txtSpecificFinishTime );
		} else {
			title = RwApp.current.getString( R.string.routeStartTimeOpt );
		}

	    return title;
    }

	/**
	 * Formats the dates that match getStartTimeTitle. Example: hard start with a window shows
	 * "start - end", a window alone shows only the end, and neither flag gives a fixed explanatory
	 * string.
	 */
	static public String getStartTimeText( boolean isHard, boolean isTimeWindow, DateTime schedStart, DateTime schedEnd )
	{
		String txt;

		if( isHard && isTimeWindow )
		{
			txt = RwTextUtils.formatDateTime( schedStart ) + " - " + RwTextUtils.formatDateTime( schedEnd );
		}
		else if( isHard && ( !isTimeWindow ) )
		{
			txt = RwTextUtils.formatDateTime( schedStart );
		}
		else if( ( !isHard ) && isTimeWindow )
		{
			txt = RwTextUtils.formatDateTime( schedEnd );
		}
		else
		{
			txt = RwApp.current.getString( R.string.routeTimeOptDetail );
		}

		return txt;
	}

	/**
	 * Joins the chosen labels with ", " in the fixed order highways, tolls, ferries, and returns
	 * an empty string when none is chosen.
	 */
	static public String getAvoidsText( boolean highways, boolean tolls, boolean ferries )
	{
		String txt = "";

		if( ( highways ) || ( tolls ) || ( ferries ) )
		{
			if( highways ) txt = RwApp.current.getString( R.string.array_avoidHighways );

			if( tolls )
			{
				if( !TextUtils.isEmpty( txt ) ) txt += ", ";
				txt += RwApp.current.getString( R.string.array_avoidTolls );
			}

			if( ferries )
			{
				if( !TextUtils.isEmpty( txt ) ) txt += ", ";
				txt += RwApp.current.getString( R.string.array_avoidFerries );
			}
		}

		return txt;
	}

	/**
	 * A null set gives an empty string; AvoidTypes.none never contributes a label.
	 */
	static public String getAvoidsText( Set<AvoidTypes> flagSet )
	{
		return flagSet == null ? "" : getAvoidsText( flagSet.contains( AvoidTypes.highways ), flagSet.contains( AvoidTypes.tolls ), flagSet.contains( AvoidTypes.ferries ) );
	}

    /**
     * isDyn is a boxed Boolean and is unboxed here, so it must not be null.
     */
    public String getStartPlaceTitle( Boolean isDyn )
    {
        return isDyn ? RwApp.current.getString( R.string.routeStartPlaceOpt ) : RwApp.current.getString( R.string.routeStartPlaceFixed );
    }

	/**
	 * For a fixed start, the saved address wins. If there is none, an empty string is shown when a
	 * coordinate is 0, and formatted coordinates are shown otherwise.
	 */
	public String getStartPlaceText( Boolean isDyn )
	{
		String txt;

		if( isDyn )
		{
			txt = RwApp.current.getString( R.string.routePlaceOptDetail );
		}
		else
		{
			if( _address != null )
            {
                txt = _address;
            }
            else if( ( lat == 0 ) || ( lng == 0 ) )
            {
                txt = "";
            }
            else
            {
                // The formatted coordinates are cached as the address and saved to the database
                // only, so later calls return them from _address without formatting again.
                txt = RwTextUtils.formatCoords4( lat, lng );
                this._address = txt;
                this.updateLocal( RwTxn.getTxnDbOnly() );
            }
		}

		return txt;
	}

	/**
	 * Returns null, not an empty set, when no avoid bit is set. The none value has no case, so its
	 * bit adds nothing to the set.
	 */
	public Set<String> toAvoidStringSet()
	{
		Set<String> strings = null;
		EnumSet<AvoidTypes> avoidSet = getAvoidSet();
		if( ( avoidSet != null ) && ( avoidSet.size() > 0 ) )
		{
			strings = new HashSet<>();
			for( AvoidTypes avoidType : avoidSet )
			{
				switch( avoidType )
				{
					case tolls:    strings.add( "tolls" ); break;
					case ferries:  strings.add( "ferries" ); break;
					case highways: strings.add( "highways" ); break;
				}
			}
		}

		return strings;
	}

	/**
	 * Draws candidates from the app's active route rather than from this instance. The given stop,
	 * stops that getIsFirst reports as first, and stops whose _violations equals 8 are excluded.
	 * It returns null when stopId is null or the active route has no active stops.
	 */
	public List<RwStop> getDropCandidates( UUID stopId )
    {
        if( stopId != null )
        {
            List<RwStop> stops = RwApp.model.activeRoute.getActiveStops();
            if( ( stops != null ) && ( stops.size() > 0 ) )
            {
                List<RwStop> dropCandidates = new ArrayList<>();
                for( RwStop stop : stops )
                {
                    if( ( !stop._stopId.equals( stopId ) ) && ( !stop.getIsFirst() ) && ( stop._violations != 8 ) ) dropCandidates.add( stop );
                }

                return dropCandidates;
            }
        }

        return null;
    }

	/**
	 * A soft start always counts from the present moment, so the result changes from call to call;
	 * a hard start uses _schedStart.
	 */
	public DateTime getEffStartTime()
	{
		return isSoftStart() ? new DateTime() : _schedStart;
	}

	/**
	 * Without a hard stop the window is 24 hours after the effective start; for example, a soft
	 * start at 09:00 ends at 09:00 the next day. A hard stop returns _schedFinish unchanged.
	 */
	public DateTime getEffStopTime()
	{
		return !_isHardStop ? getEffStartTime().plusHours( 24 ) : _schedFinish;
	}

	/**
	 * Works out which stops can be scheduled within the effective start to stop window and returns
	 * them. As a side effect it rewrites each stop's _isActive, _stopType, _timeWindows and, in
	 * some branches, _violations, _sequence, _priority and coordinates. Those fields reflect the
	 * last call of this method.
	 */
	public List<RwStop> getActiveStops()
	{
		List<RwStop> stops = new ArrayList<>();

		if( _stops != null )
		{
			DateTime effStartTime = getEffStartTime();
			DateTime effStopTime = getEffStopTime();

			List<RwStop> localStops = new ArrayList<>( _stops );
			for( RwStop stop : localStops )
			{
				// Every stop is reset first, so a stop that was active on an earlier call but
				// fails now is left inactive and Unappointed.
				stop._isActive = false;
				stop._stopType = RwStop.StopTypes.Unappointed;
				stop._timeWindows = null;
				if( stop._violations == 4 ) stop._violations = 0; //clear the infeasible flag, it is recomputed below

				// Completed stops are never returned and get sequence 1001, which is above the
				// 1..200 range used by findStopBySeq and getNextStopSequence.
				if( stop._isComplete )
				{
					stop._sequence = 1001;
				}
				else if( stop.gotInlineSked() )
				{
					// A stop with its own inline schedule is active only if that schedule yields a
					// window inside the effective span. A stop whose inline schedule yields none
					// is simply left out, without the violation marking used in the branches
					// below.
					List<Interval> timeWindows = stop.getTimeWindowFromSked( effStartTime, effStopTime );
					if( timeWindows != null )
					{
						stop._timeWindows = timeWindows;
						stop._isActive = true;
						stop._stopType =RwStop.StopTypes.AdHoc;
						stops.add( stop );
					}
				}
				else
				{
					// With a shared schedule, a stop that has a window also takes that schedule's
					// priority. A stop without a window is given violation 4 and sequence 1002 and
					// is left out.
					RwSchedule schedule = stop.getMultiSchedule();
					if( schedule != null )
					{
						List<Interval> timeWindows = stop.getTimeWindows( schedule, effStartTime, effStopTime );
						if( timeWindows != null )
						{
							stop._isActive = true;
							stop._timeWindows = timeWindows;
							// Priority comes from the schedule, while a site-based stop below gets
							// the fixed priority 10.
							stop._priority = schedule._priority;
							stop._stopType = RwStop.StopTypes.AdHoc;
							stops.add( stop );
						}
						else
						{
							//not in time window so violation
							if( ( stop._violations != 4 ) || ( stop._sequence != 1002 ) )
							{
								stop._violations = 4;
								stop._sequence = 1002;
							}
						}
					}
					else
					{
						//look for site
						RwSite site = null;
						// Stops without a schedule fall back to their site. The stop's stored
						// coordinates are refreshed from the site before its availability is
						// checked.
						if( stop._siteId != null ) site = RwSite.findSite( stop._siteId );
						if( site != null )
						{
							//hydrate stop coords from site when they differ
							if( stop._latitude != site._latitude ) stop._latitude = site._latitude;
							if( stop._longitude != site._longitude ) stop._longitude = site._longitude;

							// A site with availability limits the stop to its windows; when there
							// are none, the stop is marked with violation 4 and sequence 1002 like
							// the schedule case.
							if( site.getActiveAvailability() != null )
							{
								List<Interval> timeWindows = site.getTimeWindows( effStartTime, effStopTime );
								if( timeWindows != null )
								{
									stop._isActive = true;
									stop._timeWindows = timeWindows;
									stop._priority = 10;
									stops.add( stop );
								}
								else
								{
									//not in time window so violation
									if( ( stop._violations != 4 ) || ( stop._sequence != 1002 ) )
									{
										stop._violations = 4;
										stop._sequence = 1002;
									}
								}
							}
							else //no sked to make active
							{
								// A site with no availability rule puts no time limit on the stop,
								// so it is active with no time windows.
								stop._isActive = true;
								stops.add( stop );
							}
						}
						else
						{
							// A stop with no schedule and no site found is always active.
							stop._isActive = true;
							stops.add( stop );
						}
					}
				}
			}
		}

		return stops;
	}

	/**
	 * Keeps only stops whose _violations is below 4, in list order, without recomputing anything.
	 */
	public List<RwStop> getValidStops()
	{
		List<RwStop> stops = new ArrayList<>();

		if( _stops != null )
		{
			List<RwStop> localStops = new ArrayList<>( _stops );
			for( RwStop stop : localStops )
			{
				if( stop._violations < 4 ) stops.add( stop );
			}
		}

		return stops;
	}

	/**
	 * Matches stops against the given id strings through a set, so duplicate ids in the input do
	 * not duplicate results, and the result follows the order of _stops. Returns null when the
	 * route has no stops.
	 */
	public List<RwStop> getStopsFromIds( List<String> stopIds )
	{
		List<RwStop> stops = null;

		if( ( _stops != null ) && ( _stops.size() > 0 ) )
		{
			stops = new ArrayList<>();

			Set<String> ids = new HashSet<>();
			for( String stopId : stopIds ) ids.add( stopId );

			List<RwStop> localStops = new ArrayList<>( _stops );
			for( RwStop stop : localStops )
			{
				if( ids.contains( stop._stopId.toString() ) ) stops.add( stop );
			}
		}

		return stops;
	}

	/**
	 * Returns a Point whose x is the completed count and whose y is the total stop count; for
	 * example, 3 completed out of 5 gives (3, 5). Returns null when _stops is null.
	 */
	public Point getCompletionStats()
	{
		Point stats = null;

		if( _stops != null )
		{
			stats = new Point();
			int total = _stops.size();
			int completed = 0;

			List<RwStop> localStops = new ArrayList<>( _stops );
			for( RwStop stop : localStops )
			{
				if( stop._isComplete ) completed++;
			}

			stats.set( completed, total );
		}

		return stats;
	}

	public boolean hasStops(){ return ( _stops != null ) && ( _stops.size() > 0 ); }

	/**
	 * Calls getActiveStops, so checking this also rewrites every stop's activity state and time
	 * windows.
	 */
	public boolean hasActiveStops()
	{
		List<RwStop> _activeStops = getActiveStops();

		return ( _activeStops != null ) && ( _activeStops.size() > 0 );
	}

	/**
	 * True when the route's own _violations is non-zero or any stop passes hasViolationsStop.
	 */
	public boolean hasViolations(){ return hasViolationsRoute() || hasViolationsStop(); }
	public boolean hasViolationsRoute(){ return _violations != 0; }

	//note returns false when no stops
	public boolean hasViolationsStop()
	{
		if( ( _stops != null ) && ( _stops.size() > 0 ) )
		{
			List<RwStop> localStops = new ArrayList<>( _stops );
			for( RwStop stop : localStops )
			{
				// Completed stops never count, and _violations values of 0 and 16 are not treated
				// as violations.
				if(
					( !stop._isComplete )
						&& ( stop._violations != 0 )
						&& ( stop._violations != 16 )
				)
				{
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * Applies a record received from the server with the NONE state. An existing row is deleted
	 * when the record is marked deleted and is otherwise updated, keeping the local camera fields.
	 * A missing row is inserted unless the record is marked deleted. Stops are not touched, and
	 * errors are logged and not rethrown.
	 */
	public void saveFromSync( SQLiteDatabase db )
	{
		_txn = RwProvider.HttpMethod.NONE;

		String where = getWhereClause();
		String[] whereArgs = getWhereArgs();

		Cursor cursor = null;
		try
		{
			String tableName = getTableName();
			if( !( db instanceof SQLiteDatabase ) ) cursor = db.query( tableName, null, where, whereArgs, null, null, null );
			else cursor = SQLiteInstrumentation.query( db, tableName, null, where, whereArgs, null, null, null );

			// The existence check decides between update and insert, so calling this twice for a
			// new route inserts once and then updates.
			if( cursor.getCount() > 0 )
			{
                if( _isDeleted )
                {
					if( !( db instanceof SQLiteDatabase ) ) db.delete( tableName, where, whereArgs );
					else SQLiteInstrumentation.delete( db, tableName, where, whereArgs );
                }
                else
                {
	                // toContentValuesServer is used on both the update and the insert path, so an
	                // inserted row starts with the view fields unset.
	                ContentValues updtValues = toContentValuesServer();
					if( !( db instanceof SQLiteDatabase ) ) db.update( tableName, updtValues, where, whereArgs );
					else SQLiteInstrumentation.update( db, tableName, updtValues, where, whereArgs );
	            }
			}
            else
            {
                if( !( _isDeleted ) )
                {
	                ContentValues updtValues = toContentValuesServer();
					if( !( db instanceof SQLiteDatabase ) )
					{
						db.insert( tableName, null, updtValues );
					}
					else SQLiteInstrumentation.insert( db, tableName, null, updtValues );
				}
            }
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "saveFromSync", e, 0 );
        }
        finally
        {
            if( cursor != null ) cursor.close();
        }
	}

	/**
	 * Joins the avoid names with "|", for example "tolls|ferries". The names come from a HashSet,
	 * so their order is not fixed. Returns an empty string when nothing is avoided.
	 */
	public String getAvoidList()
	{
		Set<String> list = toAvoidStringSet();
		if( list != null )
		{
			StringBuilder sb = new StringBuilder();

			boolean wroteOne = false;
			for( String avoid : list )
			{
				if( wroteOne ) sb.append( "|" ).append( avoid );
				else sb.append( avoid );

				wroteOne = true;
			}
			return sb.toString();
		}
		else return "";
	}

	/**
	 * In one transaction, clears the path, marks the route PUT and saves it, then marks each
	 * listed stop for deletion. Returns true only when the transaction committed.
	 */
	public boolean deleteStops( List<RwStop> checks )
	{
		boolean ret = false;
		if( ( checks != null ) && ( checks.size() > 0 ) )
		{
			SQLiteDatabase db = null;
			try
			{
				db = RwProvider.getWriteDB();
				db.beginTransaction();

				//on delete we blank out poly in that it corresponds to stops (and needs to be recalculated on delete)
				this._poly = "";
				markDirty();

				String where = getWhereClause();
				String[] whereArgs = getWhereArgs();
				// updtCnt starts with the route row count, so the commit below can happen even
				// when none of the stop updates changed a row.
				long updtCnt = SQLiteInstrumentation.update( db, getTableName(), toContentValues(), where, whereArgs );

				List<RwStop> localStops = new ArrayList<>( checks );
				for( RwStop stop : localStops )
				{
					//stops at the first stop without an id
					if( stop._stopId == null ) break;

					//set txn to delete
					int txnAction = RwProvider.HttpMethod.DELETE.ordinal();
					String strSql = "update RwRouteStop set TXN = ? where stopId = ?";
					SQLiteInstrumentation.execSQL( db, strSql, new Object[]{ txnAction, stop._stopId.toString() } );

					// execSQL returns no count, so SQLite's changes() is queried after each
					// statement to add the rows that statement updated.
					SQLiteStatement statement = db.compileStatement( "SELECT CHANGES()" );
					updtCnt += statement.simpleQueryForLong();
					statement.close();
				}

				//some will have succeeded if any do
				if( updtCnt > 0 )
				{
					// Without setTransactionSuccessful the whole batch, including the cleared
					// path, is rolled back by endTransaction.
					db.setTransactionSuccessful();
					ret = true;
					RwApp.current.getContentResolver().notifyChange( getContentItemUri(), null );
				}
			}
			catch( Exception e )
			{
				RwLog.log( "RwRoute.deleteStops", "deleteStops Exception: ", e, 0 );
			}
			finally
			{
				if( db != null ) db.endTransaction();
			}
		}

		return ret;
	}

    /**
     * Clears the drop list on the given stop and saves it with notify only, then saves this route
     * with notify and sync so the change reaches the server once.
     */
    public void removeDropStop( RwStop drop )
    {
        if( drop != null )
        {
			drop.clearDrops();
            drop.updateLocal( RwTxn.getTxnNotifyOnly() );

			updateLocal( RwTxn.getTxnNotifyAndSync() );
		}
    }

	/**
	 * True when any stop references the site's id; see getStopForSite.
	 */
	public boolean isTargeted( RwSite site )
	{
		return getStopForSite( site ) != null;
	}

	/**
	 * Clones stops onto newRoute in two passes: the first gives each copy a fresh id, the new
	 * route id and cleared progress and timing; the second re-links drop references through an
	 * old-to-new id map. newRoute._routeId must already be set before this runs. A drop pointing
	 * to a stop outside the copied list has no mapping and is dropped.
	 */
	public List<RwStop> copyStops( RwRoute newRoute, List<RwStop> stops, boolean bPreserveSequence )
	{
		List<RwStop> newStops = new ArrayList<>();

		if( ( stops != null ) && ( stops.size() > 0 ) )
		{
			Map<UUID, UUID> oldToNewIds = new HashMap<>();
			Map<RwStop, List<RwStop>> todo = new HashMap<>();

			//make copies
			List<RwStop> localStops = new ArrayList<>( stops );
			for( RwStop stop : localStops )
			{
				// Each copy is marked POST so that updateDeep or insertDeep inserts it as a new
				// row instead of updating the original.
				RwStop copy = (RwStop) stop.copy();
				copy._txn = RwProvider.HttpMethod.POST;
				copy._stopId = UUID.randomUUID();
				copy._routeId = newRoute._routeId;
				copy._isComplete = false;
				copy._timeOfArr = null;
				copy._timeOfDep = null;
				copy._timeToDrive = 0;
				copy._timeToIdle = 0;

				//keep sequence unless told otherwise
				if( ( !stop._isComplete ) && ( !stop._isDeleted ) ) copy._sequence =  bPreserveSequence ? stop._sequence : 0;
				else copy._sequence = 0;

				// Sequence is kept only for stops that are neither complete nor deleted and only
				// when bPreserveSequence is set; every other copy gets 0.
				newStops.add( copy );

				//save for figuring out new routeId
				if( ( _finalStop != null ) && ( stop._stopId.equals( _finalStop ) ) ) newRoute._finalStop = copy._stopId;
				// If the original first or final stop is among those copied, the new route's
				// pointer is moved to the copy's id; otherwise it keeps the old route's id from
				// copy().
				if( ( _firstStop != null ) && ( stop._stopId.equals( _firstStop ) ) ) newRoute._firstStop = copy._stopId;

				//save old to new id so we can map drops
				oldToNewIds.put( stop._stopId, copy._stopId );

				//save list of drops (hydrating objects)
				List<RwStop> dropStops = stop.getDrops();
				// Drop lists are read from the original stops now and applied after all copies
				// exist, because a drop can point to a stop copied later in the loop.
				if( dropStops != null ) todo.put( copy, dropStops );
			}

			//fixup drops
			if( todo.size() > 0 )
			{
				// Example: original A drops to B, and B was copied as B'. A's copy receives B'. A
				// drop to a stop not in the list finds no entry and is skipped.
				for( Map.Entry<RwStop, List<RwStop>> pairs : todo.entrySet() )
				{
					RwStop stop = pairs.getKey();
					List<RwStop> dropStops = pairs.getValue();

					for( RwStop dropStop : dropStops )
					{
						if( dropStop._stopId != null )
						{
							//find the map of the new id
							UUID newId = oldToNewIds.get( dropStop._stopId );
							// The id is added as a string, the form in which RwStop stores drops.
							if( newId != null ) stop.addDrop( newId.toString() );
						}
					}
				}
			}
		}

		return newStops;
	}

	/**
	 * Copy with a fresh id, the copy suffix added to the name, a refreshed dynamic start point and
	 * reset soft times. The stop list is the empty one from copy(), while _firstStop and
	 * _finalStop still hold the original ids.
	 */
	public RwRoute copyWithNoStops()
	{
		RwRoute route = (RwRoute) copy();
		route._txn = RwProvider.HttpMethod.POST;
		route._name = route._name + RwApp.current.getString( R.string.txtCopySuffix );
		route._routeId = UUID.randomUUID();
		route.updateStartPoint();
		route.updateTimeFrame();

		return route;
	}

	/**
	 * Copies only the stops that getActiveStops selects; that call also refreshes the activity
	 * state of the original stops.
	 */
	public RwRoute copyWithActiveStops()
	{
		RwRoute route = (RwRoute) copy();
		route._txn = RwProvider.HttpMethod.POST;
		route._name = route._name + RwApp.current.getString( R.string.txtCopySuffix );
		route._routeId = UUID.randomUUID();
		route.updateStartPoint();
		route.updateTimeFrame();
		// The new route id is set a few lines above, before copyStops runs, which stamps it on
		// each copied stop.
		route._stops = copyStops( route, getActiveStops(), true );

		return route;
	}

    /**
     * Copies every stop, keeping sequences, including completed and inactive ones, whose copies
     * are reset to incomplete with sequence 0.
     */
    public RwRoute copyWithAllStops()
    {
        RwRoute route = (RwRoute) copy();
        route._txn = RwProvider.HttpMethod.POST;
        route._name = route._name + RwApp.current.getString( R.string.txtCopySuffix );
        route._routeId = UUID.randomUUID();
        route.updateStartPoint();
        route.updateTimeFrame();
        route._stops = copyStops( route, _stops, true );

        return route;
    }

	/**
	 * Copies only the given stops, and every copy gets sequence 0 because sequence preservation is
	 * off.
	 */
	public RwRoute copySelStops( List<RwStop> stops )
	{
		RwRoute route = (RwRoute) copy();
		route._txn = RwProvider.HttpMethod.POST;
		route._name = route._name + RwApp.current.getString( R.string.txtCopySuffix );
		route._routeId = UUID.randomUUID();
		route.updateStartPoint();
		route.updateTimeFrame();
		route._stops = copyStops( route, stops, false );

		return route;
	}

	/**
	 * Field-by-field copy that keeps the same route id, TXN state and version. Stops, _poly,
	 * _workSchedule and the cached path are not copied; callers that need a new route change the
	 * id and TXN themselves.
	 */
	@Override
    public RwEntity copy()
    {
		RwRoute newRoute = new RwRoute();

	    newRoute._routeId = this._routeId;
	    newRoute._userId = this._userId;
	    newRoute._name = this._name;
	    newRoute._note = this._note;
	    newRoute._schedStart = this._schedStart;
	    newRoute._schedFinish = this._schedFinish;
	    // The times are shared DateTime objects, which is harmless because Joda DateTime is
	    // immutable. The check only repairs a missing or non-later finish.
	    newRoute.integrityCheckTime("RwRoute.copy");
	    newRoute.lat = this.lat;
	    newRoute.lng = this.lng;
	    newRoute._optMode = this._optMode;
	    newRoute._travelMode = this._travelMode;
		newRoute._isHardStart = this._isHardStart;
		newRoute._isHardStop = this._isHardStop;

	    newRoute._avoidFlag = this._avoidFlag;
	    newRoute._violations = this._violations;
	    newRoute._version = this._version;
	    newRoute._totalDist = this._totalDist;
	    newRoute._totalTime = this._totalTime;
	    newRoute._finalStop = this._finalStop;
	    newRoute._firstStop = this._firstStop;
	    newRoute._isDynPoint = this._isDynPoint;
	    newRoute._timeDrive = this._timeDrive;
	    newRoute._timeIdle = this._timeIdle;
	    newRoute._isRoundTrip = this._isRoundTrip;
	    newRoute._isManualOrder = this._isManualOrder;
	    newRoute._txn = this._txn;
	    newRoute._viewLat = this._viewLat;
	    newRoute._viewLng = this._viewLng;
	    newRoute._viewBearing = this._viewBearing;
	    newRoute._viewTilt = this._viewTilt;
	    newRoute._viewZoom = this._viewZoom;

		newRoute._status = this._status;
		newRoute._isArchived = this._isArchived;
		newRoute._isComplete = this._isComplete;
		newRoute._isTemplate = this._isTemplate;

		newRoute._returnDist = this._returnDist;
		newRoute._returnTime = this._returnTime;
		newRoute._restTimes = this._restTimes;
		newRoute._address = this._address;

		newRoute._assignCode = this._assignCode;

		return newRoute;
    }


    /**
     * Returns the stop with the lowest sequence above stop's sequence, counting only sequences
     * from 1 to 129. Example: sequences 1, 4, 9 and 1001 with the current stop at 4 give 9.
     * Returns null for a null stop, a stop with sequence 0 or less, or no later stop.
     */
    public RwStop getNextStop( RwStop stop )
    {
        RwStop nxtStop = null;

        if( ( stop != null ) && ( stop._sequence > 0 ) && ( _stops.size() > 0 ) )
        {
            for( RwStop stopT : _stops )
            {
                if( ( stopT._sequence  > 0 ) && ( stopT._sequence  < 130 ) && ( stopT._sequence > stop._sequence ) )
                {
                    if( ( nxtStop == null ) || ( stopT._sequence < nxtStop._sequence ) ) nxtStop = stopT;
                }
            }
        }

        return nxtStop;
    }

	/**
	 * One above the highest sequence from 1 to 200. Example: sequences 1, 3 and 1001 give 4, and
	 * no stops gives 1. Values above 200, such as those set for completed stops, are ignored.
	 */
	public int getNextStopSequence()
	{
		//compute next sequence
		int nextSequence = 1;
		if( _stops.size() > 0 )
		{
			for( RwStop stop : _stops )
			{
				if( ( stop._sequence >= nextSequence ) && ( stop._sequence <= 200 ) ) nextSequence = stop._sequence + 1;
			}
		}
		return nextSequence;
	}

    /**
     * Appends to the in-memory list only; nothing is saved or resequenced.
     */
    public void addStop( RwStop newStop )
    {
        _stops.add( newStop );
    }

    /**
     * The time alone is shown when the day of the year matches today; otherwise the full date and
     * time is shown.
     */
    public String getStartTimeText()
    {
	    DateTime now = new DateTime();
		boolean isToday = _schedStart.getDayOfYear() == now.getDayOfYear();

        String timeText = RwApp.current.getString( R.string.txtStartTimeShort );
		timeText += isToday ? RwTextUtils.formatTime( _schedStart ) : RwTextUtils.formatDateTime( _schedStart );
		return timeText;
    }

    /**
     * The finish is the start plus _totalTime seconds. Example: start 08:00 with 36000 seconds
     * gives 18:00 on the same day, so only the time is shown.
     */
    public String getFinalTimeText()
    {
		DateTime now = new DateTime();
        String timeText = RwApp.current.getString( R.string.txtFinalTime );
		DateTime finalTime = _schedStart.plusSeconds( _totalTime );
        String interval = ( _schedStart.getDayOfYear() == finalTime.getDayOfYear() )
	        ? RwTextUtils.formatTime( finalTime )
	        : RwTextUtils.formatDateTime( finalTime );

		timeText += interval;

		return timeText;
    }

    /**
     * _totalDist is in metres. It is divided by 1000 for kilometres and multiplied by 0.621371 for
     * any other unit setting; for example, 16093 m gives 16.093 km, about 10.0 miles. Returns null
     * when the distance is 0.
     */
    public String getTotalDistString()
    {
	    String txt = null;

		if( this._totalDist != 0 )
		{
		    txt = RwApp.current.getString( R.string.routeSumm_dist_ );
		    String units;

		    RwConstants.RwDistUnits rwDistUnit = RwPrefUtils.getDistUnit();
		    float val = _totalDist / 1000f;
		    if( rwDistUnit != RwConstants.RwDistUnits.Kilometers ) val *= 0.621371; //km to miles
		    units = RwTextUtils.formatDist( val );

		    String format = "%s %s";
		    String distAndUnits = RwTextUtils.getUOM( rwDistUnit );

		    txt += String.format( Locale.getDefault(), format, units, distAndUnits );
		}

		return txt;
    }

    /**
     * Same conversion as getTotalDistString but without the label prefix; also returns null for 0.
     */
    public String getTotalDistSummary()
    {
	    String txt = null;

		if( this._totalDist != 0 )
		{
		    String units;
		    String format = "%s %s";
		    RwConstants.RwDistUnits rwDistUnit = RwPrefUtils.getDistUnit();
		    float val = _totalDist /1000f;
		    if( rwDistUnit != RwConstants.RwDistUnits.Kilometers ) val *= 0.621371;//todo need better units
		    units = RwTextUtils.formatDist( val );


		    String distAndUnits = RwTextUtils.getUOM( rwDistUnit );

		    txt = String.format( Locale.getDefault(), format, units, distAndUnits );
		}

		return txt;
    }

    /**
     * _totalTime is in seconds; returns the labelled duration, or null when it is 0.
     */
    public String getTotalTimeString()
    {
		String txt = null;

		try
		{

			if( _totalTime != 0 )
			{
				txt = RwApp.current.getString( R.string.routeSumm_dur_ );
				txt += RwTextUtils.getTimeString( Period.seconds( _totalTime ) );
				return txt;
			}
		}
		catch (Exception e )
		{
			RwLog.log( TAG, "getTotalTimeString", e, 0 );
		}

		return txt;
    }

    /**
     * When no total is available, it returns an error string only if the start is not before the
     * finish; otherwise the result is null.
     */
    public String getTotalTimeSummary()
    {
		String txt = null;

		try
		{
			if( _totalTime != 0 )
			{
				txt = RwTextUtils.getTimeString( Period.seconds( _totalTime ) );
				return txt;
			}
			else
			{
				if( ( _schedStart != null ) && ( _schedFinish != null ) && ( !( _schedStart.isBefore( _schedFinish ) ) ) )
				{
					txt = RwApp.current.getString( R.string.routeEndPrecedDate );
				}
			}
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "getTotalTimeSummary", e, 0 );
		}

		return txt;
    }

    /**
     * Uses the V2 formatter, while getDriveTimeSummary uses the plain one, so the two can render
     * the same seconds differently. Both return an empty string when _timeDrive is 0.
     */
    public String getDriveTimeText()
    {
		String txt = "";

		try
		{
			if( this._timeDrive != 0 )
			{
				txt = RwApp.current.getString( R.string.routeSumm_drive_ );

				String periodStr = "";
				periodStr += RwTextUtils.getTimeStringV2( Period.seconds( this._timeDrive ) );

				txt += periodStr;
			}
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "getDriveTimeText", e, 0 );
		}

	    return txt;
    }

	public String getDriveTimeSummary()
	{
		String txt = "";

		try
		{
			if( this._timeDrive != 0 )
			{
				String periodStr = "";
				periodStr += RwTextUtils.getTimeString( Period.seconds( this._timeDrive ) );
				txt = periodStr;
			}
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "getDriveTimeText", e, 0 );
		}

		return txt;
	}

    /**
     * _returnTime is in seconds; an empty string means no return leg was computed.
     */
    public String getFinalLegTimeText()
    {
		String txt = "";

		try
		{
			if( this._returnTime != 0 )
			{
				txt = RwApp.current.getString( R.string.routeReturnTime );
				txt += RwTextUtils.getTimeString( Period.seconds( this._returnTime ) );
			}
		}
		catch( Exception e )
		{
			RwLog.log( TAG, "getFinalLegTimeText", e, 0 );
		}

		return txt;
    }

    /**
     * Same metre conversion as the total distance but for the return leg, with an empty string
     * rather than null for 0.
     */
    public String getFinalLegDistString()
    {
		String txt = "";

		if( this._returnDist != 0 )
		{
		    RwConstants.RwDistUnits rwDistUnit = RwPrefUtils.getDistUnit();
		    float val = this._returnDist / 1000f;
		    if( rwDistUnit != RwConstants.RwDistUnits.Kilometers ) val *= 0.621371;
		    String distVal = RwTextUtils.formatDist( val );
		    String units = RwTextUtils.getUOM( rwDistUnit );

		    txt = RwApp.current.getString( R.string.routeReturnDist );
		    String format = "%s %s";
		    txt += String.format( Locale.getDefault(), format, distVal, units );
		}

		return txt;
    }

	//decodes the encoded polyline of the route
	public List<LatLng> getPolyPoints()
	{
		// Follows the common encoded-polyline scheme: each coordinate is a signed delta in 1e-5
		// degrees, split into 5-bit chunks stored as characters offset by 63.
		String encoded = _poly;
		List<LatLng> points = null;

		try
		{
			// The list exists before the string is read, so a null _poly throws inside the try and
			// an empty list is returned. A truncated string returns the points decoded before the
			// error.
			points = new ArrayList<>();
			int len = encoded.length();
			int index = 0;
			int latE5 = 0;
			int lngE5 = 0;

			while( index < len )
			{
				int result = 0;
				int shift = 0;
				int b;
				do
				{
					// Bit 0x20 (b >= 32) marks that another chunk follows, and each chunk fills
					// the next 5 bits. Example: the character 'A' is 65, minus 63 gives 2, with no
					// continuation, so result is 2.
					b = encoded.charAt( index++ ) - 63;
					result |= ( b & 0x1f ) << shift;
					shift += 5;
				} while( b >= 32 );
				// The low bit carries the sign: 2 gives +1 and 1 gives ~0 = -1. The decoded delta
				// adds to the running total, so each point depends on every point before it.
				latE5 += ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 );

				result = 0;
				shift = 0;
				do
				{
					b = encoded.charAt( index++ ) - 63;
					result |= ( b & 0x1f ) << shift;
					shift += 5;
				} while( b >= 32 );
				lngE5 += ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 );

				// Example: deltas of +1 and -1 from (0, 0) give the point (0.00001, -0.00001).
				points.add( new LatLng( latE5 / 100000.0, lngE5 / 100000.0 ) );
			}
		}
		catch( Exception ignore ) {}

		return points;
	}

	/**
	 * Builds plain text for sharing: a route header with name, start, distance, drive time, total
	 * time, violation and note, then one block per stop. Lines with empty values are left out.
	 */
	public String toShareString()
	{
		String routeName = _name;
		if( routeName == null ) routeName = RwApp.current.getString( R.string.route_start_point );

		String distText = getTotalDistString();
		String timeText = getTotalTimeString();
		String driveText = getDriveTimeText();
		String startText = RwTextUtils.formatDateTime( _schedStart );
		String routeNote = _note;

		String vioText;
		// Route violations 1 to 3 share one label, 4 has its own, and any other value adds no
		// line.
		switch( _violations )
		{
			case 1:
			case 2:
			case 3:
				vioText = RwApp.current.getString( R.string.stop_overtime );
				break;
			case 4:
				vioText = RwApp.current.getString( R.string.stop_infeasible );
				break;
			default:
				vioText = "";
				break;
		}

		StringBuilder sb = new StringBuilder();
		sb.append( String.format( Locale.getDefault(), "%1$s\n", routeName ) );
		sb.append( "\t" ).append( startText ).append( "\n" );
		if( !TextUtils.isEmpty( distText ) ) sb.append( "\t" ).append( distText ).append( "\n" );
		if( !TextUtils.isEmpty( driveText ) ) sb.append( "\t" ).append( driveText ).append( "\n" );
		if( !TextUtils.isEmpty( timeText ) ) sb.append( "\t" ).append( timeText ).append( "\n" );
		if( !TextUtils.isEmpty( vioText ) ) sb.append( "\t" ).append( vioText ).append( "\n" );
		if( !TextUtils.isEmpty( routeNote ) ) sb.append( "\t" ).append( routeNote ).append( "\n" );
		sb.append( "\n" );

		List<RwStop> stops = _stops;
		if( ( stops != null ) && ( stops.size() > 0 ) )
		{
			// Sorts the route's own list in place, so _stops keeps the share order after this
			// call.
			Collections.sort( stops, compareSeqThenCheckin );
			for( RwStop stop : stops )
			{
				String stopName = stop._name;
				String stopAddress = stop._address;
				String stopNote = stop._note;
				String itinerary = stop.toStringItinerary();
				// The stop's effective service time fills the localized format string.
				String svcText = String.format( Locale.getDefault(), RwApp.current.getString( R.string.stop_service_time_d_mins ), stop.getEffSvcTime() );

				if( TextUtils.isEmpty( stopAddress ) )
				{
					stopAddress = ( stop.site == null ) ? RwTextUtils.formatCoords( stop.getCoords() ) : stop.site._address;
				}

				String timeWindow;
				RwSite site = stop.site;
				// Arrival and departure are shown only when both exist and the stop has no site,
				// or the site is available for this route's times. Otherwise the stop is given
				// violation 4 in memory and no time window is shown.
				if( ( site == null ) || ( ( _schedStart != null ) && ( _schedFinish != null ) && site.isAvailable( this ) ) )
				{
					String arrText = ( stop._timeOfArr != null ) ? RwTextUtils.formatTime( stop._timeOfArr ) : null;
					String depText = ( stop._timeOfDep != null ) ? RwTextUtils.formatTime( stop._timeOfDep ) : null;
					timeWindow = ( ( arrText != null ) && ( depText != null ) ) ? arrText + " - " + depText : "";
				}
				else
				{
					stop._violations = 4;
					timeWindow = "";
				}

				String statusText = stop._isComplete ? RwApp.current.getString( R.string.stop_complete ) : stop.toStringViolations();

				// Completed stops lead with their status and carry no sequence number; open stops
				// lead with "sequence) name".
				if( stop._isComplete )
				{
					sb.append( statusText ).append( "\n" );
					sb.append( stopName ).append( "\n" );
					if( !TextUtils.isEmpty( stopAddress ) ) sb.append( stopAddress ).append( "\n" );
					if( !TextUtils.isEmpty( timeWindow ) ) sb.append( timeWindow ).append( "\n" );
					if( !TextUtils.isEmpty( itinerary ) ) sb.append( itinerary ).append( "\n" );
					if( !TextUtils.isEmpty( svcText ) ) sb.append( svcText ).append( "\n" );
					if( !TextUtils.isEmpty( stopNote ) ) sb.append( stopNote ).append( "\n" );
					if( stop.getLastCheckIn() != null )
					{
						String checkText = stop.getLastCheckTimeText();
						if( !TextUtils.isEmpty( checkText ) ) sb.append( checkText ).append( "\n" );
					}
				}
				else
				{
					sb.append( String.format( Locale.getDefault(), "%1$s) %2$s\n", String.valueOf( stop._sequence ), stopName ) );
					if( !TextUtils.isEmpty( stopAddress ) ) sb.append( stopAddress ).append( "\n" );
					if( !TextUtils.isEmpty( timeWindow ) ) sb.append( timeWindow ).append( "\n" );
					if( !TextUtils.isEmpty( itinerary ) ) sb.append( itinerary ).append( "\n" );
					if( !TextUtils.isEmpty( svcText ) ) sb.append( svcText ).append( "\n" );
					if( !TextUtils.isEmpty( statusText ) ) sb.append( statusText ).append( "\n" );
					if( !TextUtils.isEmpty( stopNote ) ) sb.append( stopNote ).append( "\n" );
				}

				sb.append( "\n" );
			}
		}

		return sb.append( RwApp.current.getString( R.string.routeGenByRW ) ).toString();
	}
    //endregion


    //region JSON
    /**************************************************************************************
     * Protocol for IO
     **************************************************************************************/

    static public final String RW_ROUTE_ID = "rid";
    /**
     * Short JSON keys shared with the server; changing one breaks the exchange in both directions.
     * Times are epoch milliseconds.
     */
    static public final String RW_USER_ID = "uid";

    static public final String RW_NAME = "rnm";
    static public final String RW_NOTE = "note";

    static public final String RW_SCHED_START = "ssm";		// m is ms epoch
    static public final String RW_SCHED_STOP = "sem";
    static public final String RW_ROUTE_LAT = "lat";
    static public final String RW_ROUTE_LON = "lon";

    static public final String RW_NUM_VIOLATIONS = "vio";
    static public final String RW_TOTAL_DIST = "tdist";
    static public final String RW_TOTAL_TIME = "ttime";

    /**
     * "mode" carries the travel mode string and "om" the numeric optimisation measure.
     */
    static public final String RW_OPT_MODE = "om";
	static public final String RW_TRAVEL_MODE = "mode";
	static public final String RW_HARD_START = "ihstt";
	static public final String RW_HARD_STOP = "ihstp";
    static public final String RW_POLY = "poly";

    static public final String RW_FINAL_STOP = "fin";
    static public final String RW_FIRST_STOP = "prm";
    static public final String RW_IS_DYN_LOC = "idl";
    static public final String RW_TIME_DRIVE = "t2d";
    static public final String RW_TIME_IDLE = "t2i";
    static public final String RW_IS_ROUND_TRIP = "irt";
    static public final String RW_IS_MAN_POS = "imo";

    /**
     * The stop array key; each element is parsed by RwStop's JSON constructor.
     */
    static public final String RW_STOPS = "stps";
    static public final String RW_AVOID_TYPE = "avoids";

	static public final String RW_RETURN_DIST = "rdist";
	static public final String RW_RETURN_TIME = "rtime";
	static public final String RW_REST_TIMES = "rest";
	static public final String RW_ADDRESS = "add";

	static public final String RW_STATUS = "status";
	static public final String RW_ASSIGN_CODE = "assign";


		//constructor
	public RwRoute( JSONObject jobj ) throws JSONException, ParseException
	{
		super();

		// All fields come from fromJson, so a key missing from the JSON leaves that field at its
		// fromJson default rather than a preference default.
		fromJson( jobj );
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A parcel with null route or
	 * user ids cannot be read, because the ids are unboxed directly.
	 */
	public RwRoute( Parcel inp )
	{
		super();

		_routeId = ( (ParcelUuid) inp.readParcelable( null ) ).getUuid();
		_userId = ( (ParcelUuid) inp.readParcelable( null ) ).getUuid();

		_name = inp.readString();
		_note = inp.readString();

		long schedStart = inp.readLong();
		long schedFinish = inp.readLong();

		// -1 marks a time written as null.
		_schedStart = ( schedStart == -1 ) ? null : new DateTime( schedStart );
		_schedFinish = ( schedFinish == -1 ) ? null : new DateTime( schedFinish );
		integrityCheckTime("RwRoute(Parcel in)");

		lat = inp.readDouble();
		lng = inp.readDouble();

		_violations = inp.readInt();
		_totalDist = inp.readInt();
		_totalTime = inp.readInt();

		_optMode = inp.readInt();

		// A fresh list is required, because readTypedList fills an existing list.
		_stops = new ArrayList<>();
		inp.readTypedList( _stops, RwStop.CREATOR );

        ParcelUuid finalStopId  = inp.readParcelable( null );
        _finalStop = ( finalStopId == null ) ? null : finalStopId.getUuid();

        //later fields are read passively so older parcels still load
        try
        {
            _isDynPoint = inp.readInt() != 0;
            _timeDrive = inp.readInt();
            _timeIdle = inp.readInt();
            _isRoundTrip = inp.readInt() != 0;

            // The TXN ordinal is turned back into an enum value, so reordering HttpMethod changes
            // how stored parcels are read.
            _txn = RwProvider.HttpMethod.values()[ inp.readInt() ];

            _viewLat = inp.readDouble();
            _viewLng = inp.readDouble();
            _viewBearing = inp.readFloat();
            _viewTilt = inp.readFloat();
            _viewZoom = inp.readFloat();

            _isManualOrder = inp.readInt() != 0;

            ParcelUuid firstStopId  = inp.readParcelable( null );
            _firstStop = ( firstStopId != null ) ? firstStopId.getUuid() : null;

            _avoidFlag = inp.readInt();

            String travelMode = inp.readString();
            // A null travel mode becomes "driving", matching the Cursor and ContentValues
            // defaults.
            _travelMode = ( travelMode == null ) ? "driving":travelMode;

            _isHardStart = inp.readInt() != 0;
            _isHardStop = inp.readInt() != 0;

			_status = inp.readInt();
			_isArchived = inp.readInt() != 0;
			_isComplete = inp.readInt() != 0;
			_isTemplate = inp.readInt() != 0;

			_returnDist = inp.readInt();
			_returnTime = inp.readInt();

			_restTimes = inp.readString();
			_address = inp.readString();

			_assignCode = inp.readInt();
        }
        catch( Exception ignore ) {}
    }

    /**
     * Serializes the route with toJSON, which already adds _stops. The given list then replaces
     * that stop array when it has at least one stop; a null or empty list leaves _stops in place.
     * Returns null if serialization fails.
     */
    public JSONObject toJsonWithStops( List<RwStop> stops )
    {
        JSONObject jobj = null;

        try
        {
            jobj = toJSON();

            if( ( stops != null ) && ( stops.size() > 0 ) )
            {
                JSONArray jar = new JSONArray();
                for( RwStop stop : stops ) jar.put( stop.toJSON() );
                // Putting the same key again replaces the array toJSON wrote.
                jobj.put( RW_STOPS, jar );
            }
        }
        catch( Exception e )
        {
	        RwLog.log( RwRoute.TAG, "toJsonWithStops", e, 0 );
        }

        return jobj;
	}

    @Override
    public JSONObject toJSON() throws UnsupportedEncodingException, JSONException
    {
        return toJSON( false );
    }

    /**
     * Builds the server JSON. bSkipPolun leaves out the route polyline and is passed to each
     * stop's toJSON. Both schedule times must be non-null, since their milliseconds are read
     * directly.
     */
    public JSONObject toJSON( boolean bSkipPolun ) throws UnsupportedEncodingException, JSONException
    {
        JSONObject ret = super.toJSON();
        // The UUID object is put directly, so the JSON value is its string form.
        ret.put( RW_ROUTE_ID, this._routeId);

		if( this._userId != null ) ret.put( RW_USER_ID, this._userId );
		else RwLog.log( RwRoute.TAG, "User id is null", 1 );

	    ret.put( RW_NAME, this._name );

	    // These lines throw if _schedStart or _schedFinish is null; the ContentValues and Parcel
	    // writers handle null instead.
	    ret.put( RW_SCHED_START, this._schedStart.getMillis() );
	    ret.put( RW_SCHED_STOP, this._schedFinish.getMillis() );

	    ret.put( RW_ROUTE_LAT, this.lat );
	    ret.put( RW_ROUTE_LON, this.lng );

		ret.put( RW_OPT_MODE, this._optMode );
		ret.put( RW_TRAVEL_MODE, this._travelMode );

		// "uhard" is always sent as true; the separate hard-start and hard-stop flags follow it.
		ret.put( "uhard", true );

		ret.put( RW_HARD_START, _isHardStart );
		ret.put( RW_HARD_STOP, _isHardStop );

		ret.put( RW_NUM_VIOLATIONS, _violations );
		ret.put( RW_TOTAL_DIST, _totalDist );
		ret.put( RW_TOTAL_TIME, _totalTime );
		ret.put( RW_IS_DYN_LOC, _isDynPoint );
		ret.put( RW_TIME_DRIVE, _timeDrive );
		ret.put( RW_TIME_IDLE, _timeIdle );
		ret.put( RW_IS_ROUND_TRIP, _isRoundTrip );
		ret.put( RW_IS_MAN_POS, _isManualOrder );

		if( this._note != null ) ret.put( RW_NOTE, this._note );

		// The nested if applies only to the polyline; the later fields are written whatever the
		// flag says.
		if( !bSkipPolun )
	        if( this._poly != null ) ret.put( RW_POLY, this._poly );

		if( _finalStop != null ) ret.put( RW_FINAL_STOP, _finalStop );
		if( _firstStop != null ) ret.put( RW_FIRST_STOP, _firstStop );

		ret.put( RW_RETURN_DIST, _returnDist );
		ret.put( RW_RETURN_TIME, _returnTime );

		if( _restTimes != null ) ret.put( RW_REST_TIMES, _restTimes );

		if( _address != null ) ret.put( RW_ADDRESS, _address );

		ret.put( RW_STATUS, _status );
		ret.put( RW_ASSIGN_CODE, _assignCode );

		// Avoids go out as an array of names rather than the bitmask. The none bit, if set,
		// produces no entry.
		if( _avoidFlag != 0 )
		{
			EnumSet<AvoidTypes> aTypes = convertFlagToAvoidSet( _avoidFlag );
			if( ( aTypes != null ) && ( aTypes.size() > 0 ) )
			{
				JSONArray jar = new JSONArray();
				for( AvoidTypes aType : aTypes )
				{
					switch( aType )
					{
						case tolls:    jar.put( "tolls" ); break;
						case ferries:  jar.put( "ferries" ); break;
						case highways: jar.put( "highways" ); break;
					}
				}
				ret.put( RW_AVOID_TYPE, jar );
			}
		}

		//push work schedule
		if( ( _workSchedule != null ) && ( _workSchedule.size() > 0 ) )
		{
			// Each work interval is sent as {"tos": startMillis, "toe": endMillis}.
			JSONArray jarWorkSched = new JSONArray();
			for( Interval timeSpan : _workSchedule )
			{
				JSONObject workObj = new JSONObject();
				workObj.put( "tos", timeSpan.getStartMillis() );
				workObj.put( "toe", timeSpan.getEndMillis() );
				jarWorkSched.put( workObj );
			}
			//push work sked
			ret.put( "ws", jarWorkSched );
		}

		if( ( _stops != null ) && ( _stops.size() > 0  ) )
		{
			JSONArray jar = new JSONArray();
			// Stops follow the route fields; toJsonWithStops may replace this array.
			for( RwStop stop : _stops ) jar.put( stop.toJSON( bSkipPolun ) );
			ret.put( RW_STOPS, jar );
		}

	    return ret;
    }


    /**
     * Reads a server object. Most fields are reset to a default when their key is missing, but
     * rest times, address and the avoid flag keep their current values. Stops are replaced only
     * when the stops key is present.
     */
    @Override
    public void fromJson( JSONObject jobj ) throws JSONException
    {
		super.fromJson( jobj );

		this._routeId = jobj.has( RW_ROUTE_ID ) ? RwTextUtils.asUUID( jobj.getString( RW_ROUTE_ID ) ) : null;
		this._userId = jobj.has( RW_USER_ID ) ? RwTextUtils.asUUID( jobj.getString( RW_USER_ID ) ) : null;

		this._name = jobj.has( RW_NAME ) ? jobj.getString( RW_NAME ) : null;

		// Missing times become null and are filled by integrityCheckTime, so a start is always
		// present after parsing.
		this._schedStart = jobj.has( RW_SCHED_START ) ? new DateTime( jobj.getLong( RW_SCHED_START ) ) : null;
		this._schedFinish = jobj.has( RW_SCHED_STOP ) ? new DateTime( jobj.getLong( RW_SCHED_STOP ) ) : null;
		integrityCheckTime( "RwRoute.updateFrom" );

		this.lat = jobj.has( RW_ROUTE_LAT ) ? jobj.getDouble( RW_ROUTE_LAT ) : 0;
		this.lng = jobj.has( RW_ROUTE_LON ) ? jobj.getDouble( RW_ROUTE_LON ) : 0;

		this._violations = jobj.has( RW_NUM_VIOLATIONS ) ? jobj.getInt( RW_NUM_VIOLATIONS ) : 0;
		this._totalDist = jobj.has( RW_TOTAL_DIST ) ? jobj.getInt( RW_TOTAL_DIST ) : 0;
		this._totalTime = jobj.has( RW_TOTAL_TIME ) ? jobj.getInt( RW_TOTAL_TIME ) : 0;


		this._note = jobj.has( RW_NOTE ) ? jobj.getString( RW_NOTE ) : null;
		this._poly = jobj.has( RW_POLY ) ? jobj.getString( RW_POLY ) : null;

		this._finalStop = jobj.has( RW_FINAL_STOP ) ? RwTextUtils.asUUID( jobj.getString( RW_FINAL_STOP ) ) : null;
		this._firstStop = jobj.has( RW_FIRST_STOP ) ? RwTextUtils.asUUID( jobj.getString( RW_FIRST_STOP ) ) : null;

		this._isDynPoint = jobj.has( RW_IS_DYN_LOC ) && jobj.getBoolean( RW_IS_DYN_LOC );
		this._timeDrive = jobj.has( RW_TIME_DRIVE ) ? jobj.getInt( RW_TIME_DRIVE ) : 0;
		this._timeIdle = jobj.has( RW_TIME_IDLE ) ? jobj.getInt( RW_TIME_IDLE ) : 0;
		this._isRoundTrip = jobj.has( RW_IS_ROUND_TRIP ) ? jobj.getBoolean( RW_IS_ROUND_TRIP ) : false;
		this._isManualOrder = jobj.has( RW_IS_MAN_POS ) ? jobj.getBoolean( RW_IS_MAN_POS ) : false;

		this._optMode = jobj.has( RW_OPT_MODE ) ? jobj.getInt( RW_OPT_MODE ) : 2;
		this._travelMode = jobj.has( RW_TRAVEL_MODE ) ? jobj.getString( RW_TRAVEL_MODE ) : "driving";

		this._isHardStart = jobj.has( RW_HARD_START ) ? jobj.getBoolean( RW_HARD_START ) : false;
		this._isHardStop = jobj.has( RW_HARD_STOP ) ? jobj.getBoolean( RW_HARD_STOP ) : false;

		this._returnDist = jobj.has( RW_RETURN_DIST ) ? jobj.getInt( RW_RETURN_DIST ) : 0;
		this._returnTime = jobj.has( RW_RETURN_TIME ) ? jobj.getInt( RW_RETURN_TIME ) : 0;
		// Unlike their neighbours, these two fields keep their previous value when the key is
		// absent.
		if( jobj.has( RW_REST_TIMES ) ) this._restTimes = jobj.getString( RW_REST_TIMES );
		if( jobj.has( RW_ADDRESS ) ) this._address = jobj.getString( RW_ADDRESS );

		this._status = jobj.has( RW_STATUS ) ? jobj.getInt( RW_STATUS ) : 0;
		this._assignCode = jobj.has( RW_ASSIGN_CODE ) ? jobj.getInt( RW_ASSIGN_CODE ) : 0;

		// Names outside tolls, ferries and highways are ignored. An empty array leaves _avoidFlag
		// unchanged, because the flag is only recomputed inside the loop.
		if( jobj.has( RW_AVOID_TYPE ) )
		{
			JSONArray jar = jobj.getJSONArray( RW_AVOID_TYPE );
			EnumSet<AvoidTypes> usesAvoids = EnumSet.noneOf( AvoidTypes.class );
			for( int cx = 0; cx < jar.length(); cx ++ )
			{
				String asString = jar.getString( cx ) ;
				switch( asString )
				{
					case "tolls":    usesAvoids.add( AvoidTypes.tolls ); break;
					case "ferries":  usesAvoids.add( AvoidTypes.ferries ); break;
					case "highways": usesAvoids.add( AvoidTypes.highways ); break;
				}
				// Recomputed after each element, so after the loop it holds the full set. Example:
				// ["tolls","ferries"] gives 10.
				this._avoidFlag = convertAvoidSetToFlag( usesAvoids );
			}
		}

        if( !_isDynPoint )
        {
            this.lat = jobj.has( RW_ROUTE_LAT ) ? jobj.getDouble( RW_ROUTE_LAT ) : 0;
            this.lng = jobj.has( RW_ROUTE_LON ) ? jobj.getDouble( RW_ROUTE_LON ) : 0;
        }

		// The stop list is rebuilt from scratch, so stops not in the JSON are dropped from memory,
		// though not from the database.
		if( jobj.has( RW_STOPS ) )
		{
			this._stops = new ArrayList<>();
			JSONArray jar = jobj.getJSONArray( RW_STOPS );
			for( int cx = 0; cx < jar.length(); cx ++ )
			{
				JSONObject jobjStop = jar.getJSONObject( cx );
				RwStop stop = new RwStop( jobjStop );
				_stops.add( stop );
			}
		}
	}

	//endregion


    //region FORMAT
	public boolean integrityCheckTime( String caller )
	{
		// Repairs schedule times and returns true only when it changed one. A null start becomes
		// now. A null finish, or a finish not after the start, becomes start plus 20 hours; for
		// example, start 10:00 and finish 09:00 give a finish of 06:00 the next day.
		if( _schedStart == null )
		{
			RwLog.log( caller, "schedStart == null; set to now" + _name, 0 );
			_schedStart = DateTime.now();
		}

		if( _schedFinish == null )
		{
			_schedFinish = _schedStart.plusHours( 20 );
		}
		else
		{
			// A finish equal to the start does not count as valid here; only a finish strictly
			// later passes unchanged.
			if( !_schedStart.isAfter( _schedFinish ) ) return false;
			_schedFinish = _schedStart.plusHours( 20 );
		}

		return true;
	}

	/**
	 * Clears the cached path so it is recomputed, then saves with the caller's txn.
	 */
	public void invalidatePath( RwTxn txn )
    {
        _dirs = null;
        _poly = null;
        _points = null;

		//propagate to active route copy
	    RwRoute activeRoute = RwApp.model.activeRoute;
	    // The app holds a separate active route object, so clearing only this one would leave that
	    // copy showing the old path.
	    if( ( activeRoute != null ) && ( _routeId.equals( activeRoute._routeId ) ) )
        {
            activeRoute._dirs = null;
            activeRoute._poly = null;
            activeRoute._points = null;
        }

        updateLocal( txn );
    }

	/**
	 * Either coordinate being exactly 0 counts as unset.
	 */
	public boolean isStartPointSet(){ return ( lat != 0 ) && ( lng != 0 ); }

	/**
	 * Case-insensitive exact match against stop addresses; address must not be null.
	 */
	public boolean isAddressOnRoute( String address )
    {
        boolean addressFound = false;
        String addressLC = address.toLowerCase( );

        if( ( _stops != null ) && ( _stops.size() > 0 ) )
        {
	        List<RwStop> localStops = new ArrayList<>( _stops );
            for( RwStop stop : localStops )
            {
                if( ( stop._address != null ) && ( stop._address.toLowerCase().equals( addressLC ) ) )
                {
                    addressFound = true;
                    break;
                }
            }
        }

	    return addressFound;
    }


    /**
     * Fixes the start at newPos and turns off the dynamic start. An unchanged fixed point returns
     * true without saving. Otherwise the path is invalidated and the route is saved with notify
     * and sync. Returns false only for a null position.
     */
    public boolean updateStartPoint( LatLng newPos, String address )
    {
        if( ( newPos == null ) ) return false;

        if( !this._isDynPoint )
        {
            // A route that was dynamic always proceeds, even to the same coordinates, so the
            // switch to a fixed start is saved.
            if( ( this.lat == newPos.latitude ) && ( this.lng == newPos.longitude )) return true; // nothing changed
        }
        this._isDynPoint = false;

        this.lat = newPos.latitude;
        this.lng = newPos.longitude;

        if( address != null ) this._address = address;
        // The path is invalidated with a database-only save first; the save with notify and sync
        // follows right after.
        invalidatePath( RwTxn.getTxnDbOnly() );

	    updateLocal( RwTxn.getTxnNotifyAndSync() ); //todo call async and delay

		RwRoute activeRoute = RwApp.model.activeRoute;
        if( ( activeRoute != null ) && ( activeRoute._routeId.equals( _routeId ) ) )
        {
            activeRoute.lat = this.lat;
            activeRoute.lng = this.lng;
            if( address != null ) activeRoute._address = address;
        }

        return true;
    }

    /**
     * Acts only on dynamic routes. It takes the current location, or else the centroid of the
     * active stops' navigation coordinates. Nothing is saved; callers persist the result.
     */
    public void updateStartPoint()
    {
		//updating TO dynamic start location
	    if( this._isDynPoint )
        {
            Location curLoc = RwLocationService.getMyLocation();
            if( curLoc != null )
            {
                this.lat = curLoc.getLatitude();
                this.lng = curLoc.getLongitude();
            }
            else
            {
                //fall back to the center of the active stops
                List<RwStop> activeStops  = getActiveStops();
                // getActiveStops runs here, so this fallback also refreshes the stops' activity
                // state.
                if( ( activeStops != null ) && ( activeStops.size() > 0 ) )
                {
                    List<Location> locs = new ArrayList<>();
	                for( RwStop activeStop : activeStops )
						locs.add( activeStop.getCoordNav() );

                    double[] center = RwGeoUtils.centroid( locs );
                    this.lat = center[0];
                    this.lng = center[1];
                }
            }

	        //put captured address
            if( ( this.lat != 0 ) && ( this.lng != 0 ) )
            {
                // The address is replaced with formatted coordinates only when both coordinates
                // are non-zero.
                this._address = RwTextUtils.formatCoords( this.lat, this.lng );
            }
        }
    }

    /**
     * Soft times are reset: a soft start becomes now rounded down to the minute, and a soft stop
     * becomes 20 hours after the start. Hard times are kept.
     */
    public void updateTimeFrame()
    {
	    if( !_isHardStart ) _schedStart = DateTime.now().withSecondOfMinute( 0 ).withMillisOfSecond( 0 );
	    if( !_isHardStop) _schedFinish = _schedStart.plusHours( 20 );
    }


    // For the stops managed by this route update the availability attributes from the site model
	public boolean updateStopAvailability()
	{
		// Adds or removes 4 in each stop's _violations to match whether its site is available for
		// this route. Example: 1 becomes 5 when the site becomes unavailable and returns to 1
		// later. Each changed stop is saved to the database only, and the result is true if any
		// stop changed.
		boolean ret = false;

		if( _stops != null )
		{
			for( RwStop rwStop : _stops )
			{
				if( rwStop.site != null )
				{
					boolean siteIsAvailable = rwStop.site.isAvailable( this );
					boolean stopIsAvailable = rwStop._violations < 4;

					// A stop counts as available when its violations are below 4, so only a
					// mismatch between that and the site's state leads to a change.
					if( siteIsAvailable != stopIsAvailable )
					{
						if( siteIsAvailable )
						{
							if( rwStop._violations >= 4 ) rwStop._violations -= 4;
						}
						else
						{
							if( rwStop._violations <= 4 ) rwStop._violations += 4;
						}

						rwStop.updateLocal( RwTxn.getTxnDbOnly() );
						ret = true;
					}
				}
			}

		}

		return ret;
	}


	/**
	 * Copies computed totals and each stop's results from an optimised copy into this route and
	 * its matching stops, saving them with the NONE state in one transaction. The commit depends
	 * only on the route row update, and the result is true in every case.
	 */
	public boolean saveFromOptRoute( RwRoute optRoute )
	{
		SQLiteDatabase db = null;

		try
		{
			db = RwProvider.getWriteDB();
			db.beginTransaction();

			// A null polyline from the optimised copy leaves the current path, while the numeric
			// totals are always replaced.
			if( optRoute._poly != null ) this._poly = optRoute._poly;
            this._totalDist = optRoute._totalDist;
            this._totalTime = optRoute._totalTime;
            this._timeDrive = optRoute._timeDrive;
            this._timeIdle = optRoute._timeIdle;
            this._violations = optRoute._violations;
			this._returnTime = optRoute._returnTime;
			this._returnDist = optRoute._returnDist;

			// NONE here means these optimizer results are saved locally without being queued for
			// upload.
			this._txn = RwProvider.HttpMethod.NONE;
			String where = getWhereClause();
			String[] whereArgs = getWhereArgs();
			int ret2 = SQLiteInstrumentation.update( db, getTableName(), toContentValues(), where, whereArgs );
			if( ( _stops != null ) && ( optRoute._stops != null ) )
            {
                for( RwStop stop : optRoute._stops )
                {
					if( stop._distToDrive < 0 ) stop._distToDrive = 0;

					// Stops are matched by id. Stops in the optimised result that do not belong to
					// this route are skipped, and this route's stops missing from the result are
					// left unchanged.
					RwStop foundStop = findStop( stop._stopId );
                    if( foundStop != null )
                    {
                        stop._txn = RwProvider.HttpMethod.NONE;

                        foundStop.updateFrom( stop );
						where = foundStop.getWhereClause();
						whereArgs = foundStop.getWhereArgs();
						SQLiteInstrumentation.update( db, foundStop.getTableName(), foundStop.toContentValues(), where, whereArgs );
					}
				}
            }

			if( ret2 > 0 )
            {
                db.setTransactionSuccessful();
            }
		}
		catch( Exception e )
		{
			RwLog.log( RwRoute.TAG, "saveFromOptRoute Exception: ", e, 0 );
		}
		finally
		{
			if( db != null ) db.endTransaction();
		}

		return true;
	}


    /**
     * Stores the set as its bitmask form in _avoidFlag.
     */
    public void setAvoidInt( EnumSet<AvoidTypes> avoidSet )
    {
    	_avoidFlag = convertAvoidSetToFlag( avoidSet );
    }

	public EnumSet<AvoidTypes> getAvoidSet()
	{
		return convertFlagToAvoidSet( this._avoidFlag );
	}

	/**
	 * Sets one enum value for each set bit in the mask. Example: 10 gives {tolls, ferries}, and 1
	 * gives {none}.
	 */
	static public EnumSet<AvoidTypes> convertFlagToAvoidSet( int avoidMask )
    {
        EnumSet<AvoidTypes> avoidTypes = EnumSet.noneOf( AvoidTypes.class );
	    for( AvoidTypes value : AvoidTypes.values() )
        {
            // Shifting precedes &, so each value's bit is tested against the mask.
            if( ( 1 << value.ordinal() & avoidMask ) != 0 ) avoidTypes.add( value );
        }

	    return avoidTypes;
    }

	/**
	 * The inverse of convertFlagToAvoidSet; an empty set gives 0.
	 */
	static public int convertAvoidSetToFlag( EnumSet<AvoidTypes> avidMask )
    {
        int mask = 0;
	    for( AvoidTypes useAvoid : avidMask )
        {
            mask |= ( 1 << useAvoid.ordinal() );
        }

        return mask;
	}

    /**
     * Same result as convertAvoidSetToFlag, but accepts any Set.
     */
    static public int convertAvoidSetToInt( Set<AvoidTypes> avoidSet )
	{
		int mask = 0;
		for( AvoidTypes avoidType : avoidSet )
		{
			mask |= ( 1 << avoidType.ordinal() );
		}
		return mask;
	}

	/**
	 * Names outside the three known ones map to none and set bit 1. Example: {"tolls","x"} gives 2
	 * | 1 = 3.
	 */
	static public int convertAvoidStringSetToInt( Set<String> avoidStrings )
	{
		int mask = 0;
		for( String avoid : avoidStrings )
		{
			AvoidTypes avoidType = AvoidTypes.none;
			switch( avoid )
			{
				case "highways": avoidType = AvoidTypes.highways; break;
				case "ferries":  avoidType = AvoidTypes.ferries; break;
				case "tolls":    avoidType = AvoidTypes.tolls; break;
			}
			mask |= ( 1 << avoidType.ordinal() );
		}
		return mask;
	}

	/**
	 * Uses EnumSet's default string form, for example "[tolls, ferries]".
	 */
	public String toStringAvoidSet()
    {
	    EnumSet<AvoidTypes> avoidSet = getAvoidSet();
	    return avoidSet.toString();
    }

	/**
	 * A fresh Location built from the start coordinates, including the 0 values used for an unset
	 * point.
	 */
	public Location getCoordinates()
	{
		final Location coords = new Location( "TalmeZa" );
		coords.setLatitude( this.lat );
		coords.setLongitude( this.lng );

		return coords;
	}

	/**
	 * Uses the current location, or else the plain average of all stop coordinates, which it also
	 * writes into lat and lng. With no stops, it falls back to the saved default start, which can
	 * be null.
	 */
	Location getDynamicStart()
	{
		Location loc = RwLocationService.getMyLocation();
		if( loc == null )
		{
			if( ( _stops != null ) && ( _stops.size() > 0 ) )
			{
				//center of all stops
				loc = new Location( RwApp.TAG );
				double sumLat = 0;
				double sumLng = 0;
				for( RwStop stop : _stops )
				{
					sumLat += stop._latitude;
					sumLng += stop._longitude;
				}

				// Every stop counts equally, whether or not it is active or complete.
				double count = _stops.size();
				double avgLat = sumLat / count;
				double avgLng = sumLng / count;
				loc.setLatitude( avgLat );
				loc.setLongitude( avgLng );
				this.lat = avgLat;
				this.lng = avgLng;
			}
			else
			{
				loc = RwPrefUtils.getDefaultStart();
			}
		}

		return loc;
	}

	/**
	 * Returns the stored point when both coordinates are non-zero. Otherwise it tries the saved
	 * default, then getDynamicStart. When all of these are null it runs checkStartPoint and still
	 * returns null.
	 */
	public Location getStartPoint()
	{
		Location loc;

		if( ( lat != 0 ) && ( lng != 0 ) )
		{
			loc = new Location( RwApp.TAG );
			loc.setLatitude( lat );
			loc.setLongitude( lng );
		}
		else
		{
			loc = RwPrefUtils.getDefaultStart();
			if( loc == null )
			{
				loc = getDynamicStart();
				// checkStartPoint may fill lat and lng for a dynamic route, but the value returned
				// is this call's null.
				if( loc == null ) checkStartPoint();
			}
		}

		return loc;
	}

	/**
	 * The icon depends on the start type: a ring for a dynamic start, otherwise a round-trip flag
	 * or a plain flag.
	 */
	public int getStartImageId()
    {
        return _isDynPoint
	        ? R.drawable.start_ring
	        : ( _isRoundTrip
				? R.drawable.icc_pin_flag_rt
				: R.drawable.icc_pin_flag_green );
    }

	/**
	 * Returns null when either camera coordinate is exactly 0, so the caller picks its own view.
	 */
	public LatLng getViewCenter()
    {
	    return ( _viewLat == 0 ) || ( _viewLng == 0 ) ? null : new LatLng( _viewLat, _viewLng );
    }

	@Override
	public UUID getKeyValue(){ return _routeId; }

	@Override
	public void setKeyValue( UUID key ) { _routeId = key; }

	/**
	 * Returns false as soon as an incomplete stop with _violations 0 is found. Incomplete stops
	 * that have violations do not prevent completion, and a route with no stops counts as
	 * complete.
	 */
	public boolean isComplete()
	{
		boolean hasViolations = false;
		if( ( _stops != null ) && ( _stops.size() > 0 ) )
		{
			for( RwStop stop : _stops )
			{
				if( ( !stop._isComplete ) && ( stop._violations == 0 ) )
				{
					hasViolations = true;
					break;
				}
			}
		}

		return !hasViolations;
	}

	/**
	 * For an accepted assignment, shows the violation label; otherwise shows the assignment text,
	 * such as "pending" or "rejected".
	 */
	public String getVioShortText()
	{
		String vioText;

		if( isAccepted() )
		{
			// Values 1 to 3 share one label, 4 has its own, and other values give an empty string.
			switch( _violations )
			{
				case 1:
                    vioText = RwApp.current.getString( R.string.stop_overtime );
                    break;
				case 2:
                    vioText = RwApp.current.getString( R.string.stop_overtime );
                    break;
				case 3:
                    vioText = RwApp.current.getString( R.string.stop_overtime );
                    break;
				case 4:
                    vioText = RwApp.current.getString( R.string.stop_infeasible );
                    break;
				default:
                    vioText = "";
                    break;
			}
		}
		else
		{
			vioText = assignCodeText();
		}

		return vioText;
	}

	/**
	 * Only values 1 and 4 produce text; 2, 3 and any others return an empty string here, unlike
	 * getVioShortText.
	 */
	public String getVioLongText()
	{
		String vioText;

		switch( _violations )
		{
            case 0:
                vioText = "";
                break;
			case 1:
				vioText = RwApp.current.getString( R.string.routeVioOT );
				break;
			case 4:
				vioText = RwApp.current.getString( R.string.routeVioErr );
				break;
			default:
                vioText = "";
                break;
		}

		return vioText;
	}

	/**
	 * The inverse of _isHardStart; getEffStartTime uses it to pick the present moment instead of
	 * the scheduled start.
	 */
	public boolean isSoftStart(){ return !_isHardStart; }

	/**
	 * Returns the first stop whose site id equals the site's, or null when the site, its id or the
	 * stop list is missing.
	 */
	public RwStop getStopForSite( RwSite site )
	{
		RwStop tgtStop = null;

		if( ( site != null ) && ( _stops != null ) )
		{
			List<RwStop> localStops = new ArrayList<>( _stops );
			for( RwStop stop : localStops )
			{
				if( ( stop._siteId != null ) && ( site._siteId != null ) )
				{
					if( stop._siteId.equals( site._siteId ) )
					{
						tgtStop = stop;
						break;
					}
				}
			}
		}

		return tgtStop;
	}

    /**
     * Sets only the in-memory TXN state to PUT; the caller must save the route for it to take
     * effect.
     */
    public void markDirty(){ _txn = RwProvider.HttpMethod.PUT; }

    /**
     * Removes the first or final role from the stop, leaves its schedules alone, and saves the
     * route with notify and sync.
     */
    public void markBasic( RwStop stop )
    {
        if( isFirstStop( stop ) ) _firstStop = null;
        if( isFinalStop( stop ) ) _finalStop = null;

        updateLocal( RwTxn.getTxnNotifyAndSync() );
    }

    /**
     * Makes the stop the final stop, removing its first-stop role and clearing its schedules with
     * a database-only save. The route is then saved with notify and sync.
     */
    public void markFinal( RwStop stop )
    {
        if( stop != null )
        {
            if( isFirstStop( stop ) ) _firstStop = null;

            // Schedules are cleared before the pointer is set.
            stop.clearSchedules( RwTxn.getTxnDbOnly() );
            _finalStop = stop._stopId;

            updateLocal( RwTxn.getTxnNotifyAndSync() );
        }
    }

    /**
     * Clears the final pointer whatever stop is passed; only that stop's schedules are cleared.
     */
    public void unMarkFinal( RwStop stop )
    {
        stop.clearSchedules( RwTxn.getTxnDbOnly() );
        _finalStop = null;
        updateLocal( RwTxn.getTxnNotifyAndSync() );
    }

    /**
     * Mirrors markFinal: a stop that was final loses that role, its schedules are cleared and it
     * becomes the first stop. Unlike markFinal it does not check for a null stop.
     */
    public void markFirst( RwStop stop )
    {
        if( isFinalStop( stop ) ) _finalStop = null;

        stop.clearSchedules( RwTxn.getTxnDbOnly() );
        _firstStop = stop._stopId;
        updateLocal( RwTxn.getTxnNotifyAndSync() );
    }

    public void unMarkFirst( RwStop stop )
    {
        stop.clearSchedules( RwTxn.getTxnDbOnly() );
        _firstStop = null;
        updateLocal( RwTxn.getTxnNotifyAndSync() );
    }

    /**
     * Null stops and unset pointers both give false.
     */
    public boolean isFinalStop( RwStop stop ){ return ( _finalStop != null ) && ( stop != null ) ? _finalStop.equals( stop._stopId ) : false; }
    public boolean isFirstStop( RwStop stop ){ return ( _firstStop != null ) && ( stop != null ) ? _firstStop.equals( stop._stopId ) : false; }

	/**
	 * Compares ids with the app's active route object; true only when it is non-null and has this
	 * route's id.
	 */
	public boolean isActiveRoute()
	{
		boolean isActive = false;
		RwRoute activeRoute = RwApp.model.activeRoute;
		if( ( activeRoute != null ) && ( activeRoute._routeId.equals( _routeId ) ) )
		{
			isActive = true;
		}

		return isActive;
	}

	public String assignCodeText(){ return assignCodeText( _assignCode ); }

	/**
	 * Maps 0 to "accepted", -1 to "rejected" and 1 to "pending"; any other code gives an empty
	 * string.
	 */
	static public String assignCodeText( int code )
	{
		String txt = "";
		switch( code )
		{
			case 0:
				txt = "accepted";
				break;
			case -1:
				txt = "rejected";
				break;
			case 1:
				txt = "pending";
				break;
		}

		return txt;
	}

	/**
	 * Only code 0 counts as accepted, which is also the default when the field is missing from the
	 * database, ContentValues or JSON.
	 */
	public boolean isAccepted() { return ( _assignCode == 0 ); }

	//endregion

}
