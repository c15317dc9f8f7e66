/*
 * Exposes the app's local SQLite tables (locations, activities, routes, route stops, schedules and
 * users) through a ContentProvider in which reads and writes take different paths. Reads go
 * straight to the database. query maps the URI to a table through the static matcher and the
 * getTableName, getTableKey and getIsRowLevel switches, and getDataEntity does the same before
 * turning the first row into a model object via fromCursor. Inserts, updates and deletes are
 * packed into Intents and handed to RwDataService, so those methods return before any row changes.
 * Connections come from a cache of RwDatabaseHelper instances keyed by file name, and that helper
 * also owns schema creation and the stepwise upgrades to version 268.
 */
package com.talmeza.android.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.solviren.android.commoncore.log.L;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwEntity;
import com.talmeza.android.model.RwHistory;
import com.talmeza.android.model.RwRoute;
import com.talmeza.android.model.RwSchedule;
import com.talmeza.android.model.RwSite;
import com.talmeza.android.model.RwStop;
import com.talmeza.android.model.RwUser;
import com.talmeza.android.utils.RwPrefUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Instances only register URI patterns and keep no per-instance state. The matcher they fill is
 * static, so the static helpers below depend on at least one instance having been constructed.
 */
@Instrumented
public class RwProvider extends ContentProvider {

    private final static String TAG = "RwProvider";
    /**
     * Authority shared by every pattern added to the matcher; a URI whose authority differs never
     * matches.
     */
    public static final String AUTHORITY = "com.talmeza.android";
    /**
     * Parsed once when the class loads, from the string RwConstants supplies.
     */
    public static final Uri CORE_URI = Uri.parse(RwConstants.coreUri());
    /**
     * Root URI made of the content scheme and AUTHORITY, with no path.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Match codes returned by uriMatcher, each collection code paired with the next value for a
     * single row. Every switch below groups each pair so both codes resolve to the same table, key
     * and model type. The contact and staff codes are never registered in the constructor, so
     * uriMatcher.match cannot return them.
     */
    final static int REQ_LOCATIONS = 0x01;
	final static int REQ_LOCATION_ID = 0x02;
	final static int REQ_ACTIVITIES = 0x03;
	final static int REQ_ACTIVITY_ID = 0x04;
    final static int REQ_CONTACTS = 0x05;
    final static int REQ_CONTACT_ID = 0x06;
    final static int REQ_SCHEDULES = 0x07;
    final static int REQ_SCHEDULE_ID = 0x08;
    final static int REQ_STAFF = 0x09;
    final static int REQ_STAFF_ID = 0x0a;
    final static int REQ_USERS = 0x0b;
    final static int REQ_USER_ID = 0x0c;
    final static int REQ_ROUTES = 0x0d;
    final static int REQ_ROUTE_ID = 0x0e;
    final static int REQ_STOPS = 0x0f;
    final static int REQ_STOP_ID = 0x10;

    /**
     * Count how many times getWriteDB and getReadDB had to open a fresh handle; each rises by one
     * per reopen.
     */
    static int connCountWrite = 0;
    static int connCountRead = 0;

    /**
     * Static and public, but filled only by the constructor; each new provider instance replaces
     * it with a fresh matcher holding the same patterns.
     */
    public static UriMatcher uriMatcher;

    /**
     * In these patterns * stands for exactly one path segment. So locations/abc maps to
     * REQ_LOCATION_ID, while locations/abc/schedules/xyz, with four segments, maps to
     * REQ_SCHEDULE_ID. There is no schedules/<id> pattern, so a single schedule is addressed only
     * under its location.
     */
    public RwProvider() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "activities", REQ_ACTIVITIES);
        uriMatcher.addURI(AUTHORITY, "activities/*", REQ_ACTIVITY_ID);
        uriMatcher.addURI(AUTHORITY, "locations", REQ_LOCATIONS);
        uriMatcher.addURI(AUTHORITY, "locations/*", REQ_LOCATION_ID);
        uriMatcher.addURI(AUTHORITY, "routes", REQ_ROUTES);
        uriMatcher.addURI(AUTHORITY, "routes/*", REQ_ROUTE_ID);
        uriMatcher.addURI(AUTHORITY, "schedules", REQ_SCHEDULES);
        uriMatcher.addURI(AUTHORITY, "locations/*/schedules/*", REQ_SCHEDULE_ID);
        uriMatcher.addURI(AUTHORITY, "routes/*/stops", REQ_STOPS);
        uriMatcher.addURI(AUTHORITY, "routes/*/stops/*", REQ_STOP_ID);
        uriMatcher.addURI(AUTHORITY, "users", REQ_USERS);
        uriMatcher.addURI(AUTHORITY, "users/*", REQ_USER_ID);
    }

    /**
     * Name of the database file currently selected in preferences; a null result makes getWriteDB
     * and getReadDB return null without touching any helper.
     */
    public static String getDatabaseName() {
        return  RwPrefUtils.getDbmsName();
   }

    /**
     * Returns the cached writable handle for the current database and opens a new one only when
     * needed. The whole check-and-open runs under a lock on RwApp.current, so two threads cannot
     * both open a handle and overwrite writeDB.
     */
    public static SQLiteDatabase getWriteDB() {
        SQLiteDatabase db = null;
        String dbName;
        synchronized (RwApp.current) {
            if ((dbName = getDatabaseName()) != null) {
                // SQLiteOpenHelper compares version 268 against the version stored in the file, so
                // raising it here and in getReadDB makes onUpgrade run with the old and new
                // numbers.
                RwDatabaseHelper helper = RwDatabaseHelper.getInstance(RwApp.current, dbName, null, 268);
                // A new handle is opened when none is cached, when the cached one is closed, or
                // when its path lacks the current name. For example, after closeConnections the
                // field is still non-null but isOpen() is false, so a fresh handle replaces it and
                // connCountWrite rises.
                if (helper.writeDB == null || !helper.writeDB.getPath().contains(dbName) || !helper.writeDB.isOpen()) {
                    connCountWrite += 1;
                    helper.writeDB = helper.getWritableDatabase();
                    // instanceof is true for any non-null handle, so this takes the
                    // SQLiteInstrumentation path; the same two-branch shape wraps every execSQL
                    // and query below.
                    if (helper.writeDB instanceof SQLiteDatabase){
                        // SQLite leaves foreign-key enforcement off on each new connection, so it
                        // is switched on every time a write handle is opened. Without it the ON
                        // DELETE CASCADE clauses on RwRouteStop.RouteId and RwSchedule.LocationId
                        // would not remove child rows.
                        SQLiteInstrumentation.execSQL(helper.writeDB, "PRAGMA foreign_keys = ON;");
                    }else {
                        helper.writeDB.execSQL("PRAGMA foreign_keys = ON;");
                    }
                }
                db = helper.writeDB;
            }
        }
        return db;
    }

    /**
     * Uses the same reuse rule as getWriteDB, but without the lock and without enabling foreign
     * keys. SQLiteOpenHelper normally hands back its single cached database here, so readDB can be
     * the very object held in writeDB.
     */
    public static SQLiteDatabase getReadDB() {
        SQLiteDatabase db = null;
        String dbName;
        if ((dbName = getDatabaseName()) != null) {
            RwDatabaseHelper helper = RwDatabaseHelper.getInstance(RwApp.current, dbName, null, 268);
            if (helper != null) {
                if (helper.readDB == null || !helper.readDB.getPath().contains(dbName) || !helper.readDB.isOpen()) {
                    connCountRead += 1;
                    helper.readDB = helper.getReadableDatabase();
                }
                db = helper.readDB;
            }
        }
        return db;
    }

    /**
     * Closes the read and write handles of every helper ever created, not only those of the
     * current database. The cached fields keep pointing at the closed objects, so the next
     * getWriteDB or getReadDB sees isOpen() false and reopens. An exception from any close stops
     * the loop and is only logged.
     */
    public static void closeConnections(){
		try{
			Collection<RwDatabaseHelper> rwDbCol = RwDatabaseHelper._instances.values();
			for (RwDatabaseHelper rwDbHlpr : rwDbCol) {
				if(null != rwDbHlpr.readDB){
					rwDbHlpr.readDB.close();
				}
				if(null != rwDbHlpr.writeDB){
					rwDbHlpr.writeDB.close();
				}
			}
		}catch(Exception e){
			RwLog.log(TAG, "closeConnections", e, 0);
		}
	}

    /**
     * One helper per database file name, cached in _instances, so each file keeps a single
     * SQLiteOpenHelper and its readDB and writeDB handles survive between calls. The provider's
     * static methods read and assign those two fields directly.
     */
    @Instrumented
    private static class RwDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Keyed by the name passed to getInstance; nothing removes entries, so a helper for a
         * previously selected database stays here and is still closed by closeConnections.
         */
        static HashMap<String, RwDatabaseHelper> _instances = new HashMap<String, RwDatabaseHelper>();

        SQLiteDatabase readDB;
        SQLiteDatabase writeDB;

        /**
         * Returns the cached helper for name, or creates and caches one. factory and version only
         * take effect on creation, so a later call with a different version still gets the helper
         * built with the first one. The application context is stored so the helper does not hold
         * on to a shorter-lived context.
         */
        public static RwDatabaseHelper getInstance(Context ctx,String name,SQLiteDatabase.CursorFactory factory, int version) {
            RwDatabaseHelper instance;
            if (RwDatabaseHelper._instances.containsKey(name)){
                instance = RwDatabaseHelper._instances.get(name);
            }else{
                instance = new RwDatabaseHelper(ctx.getApplicationContext(), name, factory, version);
                RwDatabaseHelper._instances.put(name,instance);
            }
            return instance;
        }

        private RwDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }


        /**
         * Closes this helper's own database via super.close, then every handle in every cached
         * helper through closeConnections.
         */
        @Override
		public synchronized void close(){
			super.close();
			closeConnections();
		}

		/**
		 * Runs only for a file with no schema yet and builds every table in its version-268 shape,
		 * including all columns the onUpgrade steps add, so a fresh database never goes through
		 * onUpgrade. Each table has an autoincrement _id, non-null Version and TXN columns, and a
		 * UNIQUE TEXT key, which getTableKey returns for every table the matcher can reach.
		 */
		@Override
        public void onCreate(SQLiteDatabase db) {
            if (db instanceof SQLiteDatabase){
                // Inserting a second row with an ActivityId already present fails the UNIQUE
                // constraint; the tabs and newline inside the statement are only whitespace to
                // SQLite.
                SQLiteInstrumentation.execSQL(db, "create table RwActivity (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "ActivityId\tTEXT UNIQUE, LocationId \tTEXT, UserId  \t\tTEXT, Subject  \tTEXT, Priority \tTEXT, ActStatus \tINTEGER, StartTime \tINTEGER, " +
                        "EndTime \t\tINTEGER, ActType \t\tINTEGER, Note\t\t\tTEXT, StopId\t\tTEXT, Address\t\tTEXT, Lat\t\t\tREAL, Lng\t\t\tREAL, TravelTime\tINTEGER, " +
                        "TravelDist\tINTEGER, IsArchived\tINTEGER, BaseColor\tTEXT )");
            }else{
                db.execSQL("create table RwActivity (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "ActivityId\tTEXT UNIQUE, LocationId \tTEXT, UserId  \t\tTEXT, Subject  \tTEXT, Priority \tTEXT, ActStatus \tINTEGER, StartTime \tINTEGER, " +
                        "EndTime \t\tINTEGER, ActType \t\tINTEGER, Note\t\t\tTEXT, StopId\t\tTEXT, Address\t\tTEXT, Lat\t\t\tREAL, Lng\t\t\tREAL, TravelTime\tINTEGER, " +
                        "TravelDist\tINTEGER, IsArchived\tINTEGER, BaseColor\tTEXT )");
            }

            if (db instanceof SQLiteDatabase){
                SQLiteInstrumentation.execSQL(db, "create table RwLocation (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "LocationId TEXT UNIQUE, Name TEXT, Address TEXT, Latitude REAL, Longitude REAL, Priority REAL, Note TEXT, Phone TEXT, Source TEXT," +
                        " SvcTime INTEGER, Email TEXT, OverST INTEGER, CheckDate INTEGER, NameId INTEGER, PortType INTEGER,BaseColor TEXT); ");
            }else{
                db.execSQL("create table RwLocation (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "LocationId TEXT UNIQUE, Name TEXT, Address TEXT, Latitude REAL, Longitude REAL, Priority REAL, Note TEXT, Phone TEXT, Source TEXT," +
                        " SvcTime INTEGER, Email TEXT, OverST INTEGER, CheckDate INTEGER, NameId INTEGER, PortType INTEGER,BaseColor TEXT); ");
            }

            if (db instanceof SQLiteDatabase){
                // RouteId is the parent key that RwRouteStop rows reference; being UNIQUE is what
                // lets SQLite use it as a foreign-key target.
                SQLiteInstrumentation.execSQL(db, "create table RwRoute (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "RouteId TEXT UNIQUE, UserId TEXT, Name TEXT, SchedStart INTEGER, SchedEnd INTEGER, StartLat REAL, StartLon REAL, OptMeasure INTEGER, " +
                        "Violations INTEGER, TotalDist INTEGER, TotalTime INTEGER, Note TEXT, Poly TEXT, FinalStop TEXT, IsDynTime INTEGER, IsDynLoc INTEGER" +
                        ", TimeDrive INTEGER, TimeIdle INTEGER, IsRoundTrip INTEGER, ViewLat REAL, ViewLng REAL, ViewBearing REAL, ViewTilt REAL, ViewZoom REAL, " +
                        "IsManualOrder INTEGER, FirstStopId INTEGER, Avoids INTEGER, TravelMode TEXT, IsHardStart INTEGER, IsHardStop INTEGER, RouteStatus INTEGER, " +
                        "IsArchived INTEGER, IsComplete INTEGER, IsTemplate INTEGER,ReturnTime INTEGER, ReturnDist INTEGER, RestTimes TEXT, Address TEXT, AssignCode INTEGER); ");
            }else{
                db.execSQL("create table RwRoute (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "RouteId TEXT UNIQUE, UserId TEXT, Name TEXT, SchedStart INTEGER, SchedEnd INTEGER, StartLat REAL, StartLon REAL, OptMeasure INTEGER, " +
                        "Violations INTEGER, TotalDist INTEGER, TotalTime INTEGER, Note TEXT, Poly TEXT, FinalStop TEXT, IsDynTime INTEGER, IsDynLoc INTEGER" +
                        ", TimeDrive INTEGER, TimeIdle INTEGER, IsRoundTrip INTEGER, ViewLat REAL, ViewLng REAL, ViewBearing REAL, ViewTilt REAL, ViewZoom REAL, " +
                        "IsManualOrder INTEGER, FirstStopId INTEGER, Avoids INTEGER, TravelMode TEXT, IsHardStart INTEGER, IsHardStop INTEGER, RouteStatus INTEGER, " +
                        "IsArchived INTEGER, IsComplete INTEGER, IsTemplate INTEGER,ReturnTime INTEGER, ReturnDist INTEGER, RestTimes TEXT, Address TEXT, AssignCode INTEGER); ");
            }

            if (db instanceof SQLiteDatabase){
                // Deleting a route deletes its stops through ON DELETE CASCADE, but only on a
                // connection where getWriteDB has enabled foreign keys. LocationId and ActId carry
                // no constraint, so deleting a location or activity leaves its stops in place.
                SQLiteInstrumentation.execSQL(db, "create table RwRouteStop (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "StopId TEXT UNIQUE, RouteId TEXT REFERENCES RwRoute(RouteId) ON DELETE CASCADE, LocationId TEXT, ActId TEXT, Subject TEXT, StopType INTEGER, " +
                        "Priority REAL, Duration INTEGER, Status INTEGER, Latitude REAL, Longitude REAL, Sequence INTEGER, TimeOfArr INTEGER, TimeOfDep INTEGER, " +
                        "TimeToDrive INTEGER, TimeToIdle INTEGER, DistToDrive REAL, Violations INTEGER, IsComplete INTEGER, Note TEXT, Phone TEXT, " +
                        "Address TEXT, PriorityId TEXT, DropStopId TEXT, Email TEXT, OverST INTEGER, CheckDate INTEGER, Drops TEXT, NameId INTEGER, PortType INTEGER, " +
                        "NavLat REAL, NavLng REAL, BaseColor TEXT, SkedTimeReady INTEGER, SkedTimeClose INTEGER, OpenTime INTEGER, CloseTime INTEGER, " +
                        "PodPhoto INTEGER, PodSig INTEGER, PodBar INTEGER, ItemToDeliver TEXT);");
            }else{
                db.execSQL("create table RwRouteStop (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "StopId TEXT UNIQUE, RouteId TEXT REFERENCES RwRoute(RouteId) ON DELETE CASCADE, LocationId TEXT, ActId TEXT, Subject TEXT, StopType INTEGER, " +
                        "Priority REAL, Duration INTEGER, Status INTEGER, Latitude REAL, Longitude REAL, Sequence INTEGER, TimeOfArr INTEGER, TimeOfDep INTEGER, " +
                        "TimeToDrive INTEGER, TimeToIdle INTEGER, DistToDrive REAL, Violations INTEGER, IsComplete INTEGER, Note TEXT, Phone TEXT, " +
                        "Address TEXT, PriorityId TEXT, DropStopId TEXT, Email TEXT, OverST INTEGER, CheckDate INTEGER, Drops TEXT, NameId INTEGER, PortType INTEGER, " +
                        "NavLat REAL, NavLng REAL, BaseColor TEXT, SkedTimeReady INTEGER, SkedTimeClose INTEGER, OpenTime INTEGER, CloseTime INTEGER, " +
                        "PodPhoto INTEGER, PodSig INTEGER, PodBar INTEGER, ItemToDeliver TEXT);");
            }

            if (db instanceof SQLiteDatabase){
                // Schedules cascade away with their RwLocation row under the same foreign-key
                // condition as route stops.
                SQLiteInstrumentation.execSQL(db, "create table RwSchedule (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "ScheduleId TEXT UNIQUE, LocationId TEXT REFERENCES RwLocation(LocationId) ON DELETE CASCADE, Name TEXT, SchedType TEXT, " +
                        "DOW INTEGER, TimeOfStart INTEGER, TimeOfEnd INTEGER, DateTimeOfStart INTEGER, DateTimeOfEnd INTEGER, IsActive INTEGER, Priority REAL, UserId TEXT);");
            }else{
                db.execSQL("create table RwSchedule (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "ScheduleId TEXT UNIQUE, LocationId TEXT REFERENCES RwLocation(LocationId) ON DELETE CASCADE, Name TEXT, SchedType TEXT, " +
                        "DOW INTEGER, TimeOfStart INTEGER, TimeOfEnd INTEGER, DateTimeOfStart INTEGER, DateTimeOfEnd INTEGER, IsActive INTEGER, Priority REAL, UserId TEXT);");
            }

            if (db instanceof SQLiteDatabase){
                SQLiteInstrumentation.execSQL(db, "create table RwUser (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "UserId TEXT UNIQUE, UserName TEXT, Name TEXT, Latitude REAL, Longitude REAL);");
            }else{
                db.execSQL("create table RwUser (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "UserId TEXT UNIQUE, UserName TEXT, Name TEXT, Latitude REAL, Longitude REAL);");
            }

            // The text matches the 268 step in onUpgrade; if not exists makes it harmless wherever
            // the table is already present.
            String coreMediaTbl = "create table if not exists RwCoreMedia (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                    "MediaId TEXT UNIQUE, ConfType INTEGER, CheckInId TEXT, MediaType INTEGER)";
            if (db instanceof SQLiteDatabase){
                SQLiteInstrumentation.execSQL(db, coreMediaTbl);
            }else{
                db.execSQL(coreMediaTbl);
            }
        }

        /**
         * Each block adds what one schema version introduced and runs when the jump from
         * oldVersion to newVersion crosses that version, so skipped versions are applied together.
         * For example, 260 to 268 runs the blocks for 261 through 268, while 266 to 268 runs only
         * 267 and 268; no block exists for 255. The 258 block's UPDATE reads IsDynTime, which the
         * earlier 247 block adds, so that pair must keep its order. SQLiteOpenHelper runs this
         * inside one transaction, so a failing ALTER rolls back the whole upgrade and leaves the
         * stored version unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Creates the media table for databases older than 268; if not exists keeps this from
            // failing when the table is already there.
            if(oldVersion < 268 && newVersion >= 268){
                String coreMediaTbl = "create table if not exists RwCoreMedia (_id integer primary key autoincrement, Version INTEGER not null, TXN INTEGER not null, \n" +
                        "MediaId TEXT UNIQUE, ConfType INTEGER, CheckInId TEXT, MediaType INTEGER)";
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,coreMediaTbl);
                }else{
                    db.execSQL(coreMediaTbl);
                }
            }
            if(oldVersion < 267 && newVersion >= 267){
                // ALTER TABLE ADD COLUMN leaves existing rows NULL in the new column. Only %s
                // placeholders are used, so the default locale passed to format has no effect on
                // the SQL.
                String podBarAlter = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT", "RwRouteStop", "PodBar");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,podBarAlter);
                }else{
                    db.execSQL(podBarAlter);
                }

                String podPhotoAlter = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT", "RwRouteStop", "PodPhoto");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,podPhotoAlter);
                }else{
                    db.execSQL(podPhotoAlter);
                }

                String podSigAlter = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT", "RwRouteStop", "PodSig");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,podSigAlter);
                }else{
                    db.execSQL(podSigAlter);
                }

                String delItemAlter = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT", "RwRouteStop", "ItemToDeliver");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,delItemAlter);
                }else{
                    db.execSQL(delItemAlter);
                }
            }
            // Reached only by databases older than 245. The blocks are listed 268, 267, then 245
            // upward, and each applies on its own test.
            if(oldVersion < 245 && newVersion >= 245){
                String sqlUpgrade = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT",
                        "RwRoute", "Poly");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlUpgrade);
                }else{
                    db.execSQL(sqlUpgrade);
                }
            }
            if(oldVersion < 246 && newVersion >= 246){
                String sqlFinalStyop = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT",
                        "RwRoute", "FinalStop");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlFinalStyop);
                }else{
                    db.execSQL(sqlFinalStyop);
                }
            }
            if(oldVersion < 247 && newVersion >= 247){
                String sqlDynTime = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ","RwRoute", "IsDynTime");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlDynTime);
                }else{
                    db.execSQL(sqlDynTime);
                }
                String sqlDynLoc = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ","RwRoute", "IsDynLoc");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlDynLoc);
                }else{
                    db.execSQL(sqlDynLoc);
                }
            }
            if(oldVersion < 248 && newVersion >= 248 ){
                String sqlLocSource = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT ; ", "RwLocation", "Source");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlLocSource);
                }else{
                    db.execSQL(sqlLocSource);
                }
            }
            if(oldVersion < 249 && newVersion >= 249 ){
                String sqlTimeDrive = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT ; ", "RwRoute", "TimeDrive");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlTimeDrive);
                }else{
                    db.execSQL(sqlTimeDrive);
                }
                String sqlTimeIdle = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ","RwRoute", "TimeIdle");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlTimeIdle);
                }else{
                    db.execSQL(sqlTimeIdle);
                }
                String sqlIsRoundTrip = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ","RwRoute", "IsRoundTrip");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlIsRoundTrip);
                }else{
                    db.execSQL(sqlIsRoundTrip);
                }
            }
            if(oldVersion < 250 && newVersion >= 250 ){
                // All five statements are built first and then run one at a time in the same
                // order; existing routes get NULL in each new view column.
                String sqlVLat = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL; ", "RwRoute", "ViewLat");
                String sqlVLng = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL; ", "RwRoute", "ViewLng");
                String sqlVBearing = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL; ", "RwRoute", "ViewBearing");
                String sqlVTile = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL; ", "RwRoute", "ViewTilt");
                String sqlVZoom = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL; ", "RwRoute", "ViewZoom");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlVLat);
                }else{
                    db.execSQL(sqlVLat);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlVLng);
                }else{
                    db.execSQL(sqlVLng);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlVBearing);
                }else{
                    db.execSQL(sqlVBearing);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlVTile);
                }else{
                    db.execSQL(sqlVTile);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sqlVZoom);
                }else{
                    db.execSQL(sqlVZoom);
                }
            }
            if(oldVersion < 251 && newVersion >= 251 ){
                String sSvcTime = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER ; ", "RwLocation", "SvcTime");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sSvcTime);
                }else{
                    db.execSQL(sSvcTime);
                }
                String actStopId = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT ; ", "RwActivity", "StopId");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,actStopId);
                }else{
                    db.execSQL(actStopId);
                }
            }
            if(oldVersion < 252 && newVersion >= 252 ){
                String sSvcTime = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT ; ", "RwRouteStop", "Address");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sSvcTime);
                }else{
                    db.execSQL(sSvcTime);
                }
            }
            if(oldVersion < 253 && newVersion >= 253 ){
                String sMo = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER ; ", "RwRoute", "IsManualOrder");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sMo);
                }else{
                    db.execSQL(sMo);
                }
            }

            if(oldVersion < 254 && newVersion >= 254 ){
                String sPri = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT ; ", "RwRouteStop", "PriorityId");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sPri);
                }else{
                    db.execSQL(sPri);
                }
                String sSchedPri = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL ; ", "RwSchedule", "Priority");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sSchedPri);
                }else{
                    db.execSQL(sSchedPri);
                }
                String sSchedUserId = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT ; ", "RwSchedule", "UserId");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sSchedUserId);
                }else{
                    db.execSQL(sSchedUserId);
                }
            }
            if(oldVersion < 256 && newVersion >= 256 ){
                String sRouteFirst = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT ; ", "RwRoute", "FirstStopId");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteFirst);
                }else{
                    db.execSQL(sRouteFirst);
                }
                String sStopDropId = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL ; ", "RwRouteStop", "DropStopId");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sStopDropId);
                }else{
                    db.execSQL(sStopDropId);
                }
            }
            if(oldVersion < 257 && newVersion >= 257 ){
                String sRouteAvoids = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER ; ", "RwRoute", "Avoids");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteAvoids);
                }else{
                    db.execSQL(sRouteAvoids);
                }
                String sRouteMode = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT ; ", "RwRoute", "TravelMode");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteMode);
                }else{
                    db.execSQL(sRouteMode);
                }
            }
            if(oldVersion < 258 && newVersion >= 258 ){
                String sRouteHardS = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER ; ", "RwRoute", "IsHardStart");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteHardS);
                }else{
                    db.execSQL(sRouteHardS);
                }
                String sRouteHardE = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER ; ", "RwRoute", "IsHardStop");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteHardE);
                }else{
                    db.execSQL(sRouteHardE);
                }
                // Routes existing before this step get IsHardStart = 1 when IsDynTime is 0. Rows
                // whose IsDynTime is still NULL are untouched, because NULL = 0 is not true in
                // SQL. For example, a route with IsDynTime 0 becomes 1, while one with NULL keeps
                // IsHardStart NULL. format has no arguments here and returns the text as is.
                String sRouteUpdate = String.format(Locale.getDefault(), "Update RwRoute set IsHardStart = 1 where IsDynTime = 0 ");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteUpdate);
                }else{
                    db.execSQL(sRouteUpdate);
                }
            }
            if(oldVersion < 259 && newVersion >= 259 ){
                String sActAddress = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwActivity", "Address");
                String sActLat = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL; ", "RwActivity", "Lat");
                String sActLng = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s REAL; ", "RwActivity", "Lng");
                String sActTT = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwActivity", "TravelTime");
                String sActTD = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwActivity", "TravelDist");
                String sActAr = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwActivity", "IsArchived");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sActAddress);
                }else{
                    db.execSQL(sActAddress);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sActLat);
                }else{
                    db.execSQL(sActLat);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sActLng);
                }else{
                    db.execSQL(sActLng);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sActTT);
                }else{
                    db.execSQL(sActTT);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sActTD);
                }else{
                    db.execSQL(sActTD);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sActAr);
                }else{
                    db.execSQL(sActAr);
                }

                String sRouteSt = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRoute", "RouteStatus");
                String sRouteAr = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRoute", "IsArchived");
                String sRouteC = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRoute", "IsComplete");
                String sRouteT = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRoute", "IsTemplate");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteSt);
                }else{
                    db.execSQL(sRouteSt);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteAr);
                }else{
                    db.execSQL(sRouteAr);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteC);
                }else{
                    db.execSQL(sRouteC);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteT);
                }else{
                    db.execSQL(sRouteT);
                }

                // This step adds Email, OverST and CheckDate to both RwLocation and RwRouteStop,
                // matching the columns onCreate gives both tables.
                String sLocEmail = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwLocation", "Email");
                String sLocOver = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwLocation", "OverST");
                String sLocCheck = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwLocation", "CheckDate");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sLocEmail);
                }else{
                    db.execSQL(sLocEmail);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sLocOver);
                }else{
                    db.execSQL(sLocOver);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sLocCheck);
                }else{
                    db.execSQL(sLocCheck);
                }

                String sStopEmail = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRouteStop", "Email");
                String sStopOver = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRouteStop", "OverST");
                String sStopCheck = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRouteStop", "CheckDate");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sStopEmail);
                }else{
                    db.execSQL(sStopEmail);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sStopOver);
                }else{
                    db.execSQL(sStopOver);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sStopCheck);
                }else{
                    db.execSQL(sStopCheck);
                }
            }
            if (oldVersion < 260 && newVersion >= 260) {
                String sRouteReturnTime = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRoute", "ReturnTime");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteReturnTime);
                }else{
                    db.execSQL(sRouteReturnTime);
                }
                String sRouteReturnDist = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRoute", "ReturnDist");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteReturnDist);
                }else{
                    db.execSQL(sRouteReturnDist);
                }
            }
            if(oldVersion < 261 && newVersion >= 261){
                String sRouteBreaks = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRoute", "RestTimes");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,sRouteBreaks);
                }else{
                    db.execSQL(sRouteBreaks);
                }

                String stopDrops = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "Drops");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopDrops);
                }else{
                    db.execSQL(stopDrops);
                }
            }
            // Adds four stop columns and two location columns in one step; a database already at
            // 262 or later skips all six.
            if(oldVersion < 262 && newVersion >= 262){
                String stopNameId = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "NameId");
                String stopPorts = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "PortType");
                String stopNavLat = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "NavLat");
                String stopNavLng = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "NavLng");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopNameId);
                }else{
                    db.execSQL(stopNameId);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopPorts);
                }else{
                    db.execSQL(stopPorts);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopNavLat);
                }else{
                    db.execSQL(stopNavLat);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopNavLng);
                }else{
                    db.execSQL(stopNavLng);
                }


                String locNameId = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwLocation", "NameId");
                String locPorts = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwLocation", "PortType");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,locNameId);
                }else{
                    db.execSQL(locNameId);
                }
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,locPorts);
                }else{
                    db.execSQL(locPorts);
                }
            }
            if(oldVersion < 263 && newVersion >= 263){

                String stopBaseColor = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "BaseColor");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopBaseColor);
                }else{
                    db.execSQL(stopBaseColor);
                }
                String stopSkedTimeReady = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "SkedTimeReady");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopSkedTimeReady);
                }else{
                    db.execSQL(stopSkedTimeReady);
                }
                String stopSkedTimeClose = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "SkedTimeClose");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopSkedTimeClose);
                }else{
                    db.execSQL(stopSkedTimeClose);
                }

                String locBaseColor = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwLocation", "BaseColor");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,locBaseColor);
                }else{
                    db.execSQL(locBaseColor);
                }
            }
            if(oldVersion < 264 && newVersion >= 264){
                String activityBaseColor = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwActivity", "BaseColor");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,activityBaseColor);
                }else{
                    db.execSQL(activityBaseColor);
                }
                String routeAddress = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRoute", "Address");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,routeAddress);
                }else{
                    db.execSQL(routeAddress);
                }
            }
            if(oldVersion < 265 && newVersion >= 265){
                String stopOpenTime = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "OpenTime");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopOpenTime);
                }else{
                    db.execSQL(stopOpenTime);
                }
                String stopCloseTime = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s TEXT; ", "RwRouteStop", "CloseTime");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,stopCloseTime);
                }else{
                    db.execSQL(stopCloseTime);
                }
            }
            if(oldVersion < 266 && newVersion >= 266){
                String routeAssignCode = String.format(Locale.getDefault(), "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER; ", "RwRoute", "AssignCode");
                if (db instanceof SQLiteDatabase){
                    SQLiteInstrumentation.execSQL(db,routeAssignCode);
                }else{
                    db.execSQL(routeAssignCode);
                }
            }
        }
    }

    /**
     * Builds the model type for the match code from the cursor's current row. Location codes give
     * RwSite, activity codes RwHistory, route codes RwRoute, stop codes RwStop, schedule codes
     * RwSchedule and user codes RwUser. The cast to T is unchecked, so a caller expecting another
     * type gets a ClassCastException where the result is assigned, not here. Contact, staff and
     * unknown codes throw IllegalArgumentException.
     */
    static <T extends RwEntity> T fromCursor(int mtch, Cursor c) {

        T de;

        switch (mtch) {
            case REQ_LOCATION_ID:
			case REQ_LOCATIONS:
				// The cursor must already sit on a row; getDataEntity calls moveToFirst before
				// coming here.
				de = (T)new RwSite(c);
				break;
			case REQ_ACTIVITY_ID:
			case REQ_ACTIVITIES:
				de = (T)new RwHistory(c);
				break;
            case REQ_CONTACT_ID:
            case REQ_CONTACTS:
                throw new IllegalArgumentException("Unsupported MatchType: " + mtch);
            case REQ_ROUTE_ID:
            case REQ_ROUTES:
                de = (T)new RwRoute(c);
                break;
            case REQ_STOP_ID:
            case REQ_STOPS:
                de = (T)new RwStop(c);
                break;
            case REQ_SCHEDULE_ID:
            case REQ_SCHEDULES:
                de = (T)new RwSchedule(c);
                break;
            case REQ_STAFF_ID:
            case REQ_STAFF:
                throw new IllegalArgumentException("Unsupported MatchType: " + mtch);
            case REQ_USER_ID:
            case REQ_USERS:
                de = (T)new RwUser(c);
                break;
            default:
			    throw new IllegalArgumentException("Unsupported MatchType: " + mtch);
		}

		return de;
	}

    /**
     * Uses the same code-to-type mapping as fromCursor but builds the model from column values
     * instead of a row; the cast to T is just as unchecked.
     */
    static <T extends RwEntity> T fromContentValues(int mType, ContentValues values) {

        RwEntity entity;

        switch (mType) {
            case REQ_LOCATION_ID:
            case REQ_LOCATIONS:
                entity = new RwSite(values);
                break;
            case REQ_ACTIVITY_ID:
            case REQ_ACTIVITIES:
                entity = new RwHistory(values);
                break;
            case REQ_CONTACT_ID:
            case REQ_CONTACTS:
                throw new IllegalArgumentException("Unsupported MatchType: " + mType);
            case REQ_ROUTE_ID:
            case REQ_ROUTES:
                entity = new RwRoute(values);
                break;
            case REQ_SCHEDULE_ID:
            case REQ_SCHEDULES:
                entity = new RwSchedule(values);
                break;
            case REQ_STAFF_ID:
            case REQ_STAFF:
                throw new IllegalArgumentException("Unsupported MatchType: " + mType);
            case REQ_STOP_ID:
            case REQ_STOPS:
                entity = new RwStop(values);
                break;
            case REQ_USER_ID:
            case REQ_USERS:
                entity = new RwUser(values);
                break;
            default:
                throw new IllegalArgumentException("Unsupported MatchType: " + mType);
        }

        return (T) entity;
    }

    /**
     * Returns the CONTENT_URI constant each model class defines. Contact and staff codes, and any
     * code not listed, leave the result null.
     */
    static Uri getContentUri( int mtch ) {

        Uri uri = null;

        switch (mtch) {
            case REQ_LOCATION_ID:
			case REQ_LOCATIONS:
                uri = RwSite.CONTENT_URI;
                break;
			case REQ_ACTIVITY_ID:
			case REQ_ACTIVITIES:
                uri = RwHistory.CONTENT_URI;
                break;
			case REQ_CONTACT_ID:
			case REQ_CONTACTS:
                break;
            case REQ_ROUTE_ID:
            case REQ_ROUTES:
                uri = RwRoute.CONTENT_URI;
                break;
            case REQ_SCHEDULE_ID:
            case REQ_SCHEDULES:
                uri = RwSchedule.CONTENT_URI;
                break;
            case REQ_STAFF_ID:
            case REQ_STAFF:
                break;
            case REQ_STOP_ID:
            case REQ_STOPS:
                uri = RwStop.CONTENT_URI;
                break;
            case REQ_USER_ID:
            case REQ_USERS:
                uri = RwUser.CONTENT_URI;
                break;
		}

		return uri;
	}

	/**
	 * Maps both codes of a pair to the physical table, for example both stop codes to RwRouteStop.
	 * Returns null for contact, staff and unknown codes.
	 */
	static String getTableName( int mtch ) {

        String tableName = null;

        switch (mtch) {
            case REQ_LOCATION_ID:
            case REQ_LOCATIONS:
                tableName = "RwLocation";
                break;
            case REQ_ACTIVITY_ID:
            case REQ_ACTIVITIES:
                tableName = "RwActivity";
                break;
            case REQ_ROUTE_ID:
            case REQ_ROUTES:
                tableName = "RwRoute";
                break;
            case REQ_SCHEDULE_ID:
            case REQ_SCHEDULES:
                tableName = "RwSchedule";
                break;
            case REQ_STOP_ID:
            case REQ_STOPS:
                tableName = "RwRouteStop";
                break;
            case REQ_USER_ID:
            case REQ_USERS:
                tableName = "RwUser";
                break;
        }

        return tableName;
    }

    /**
     * Gives the column that addresses one row, which is the UNIQUE TEXT key created in onCreate.
     * Returns null for codes without a table.
     */
    static String getTableKey(int mtch) {

        String tableKey = null;

        switch (mtch) {
            case REQ_LOCATION_ID:
            case REQ_LOCATIONS:
                tableKey = "LocationId";
                break;
            case REQ_ACTIVITY_ID:
            case REQ_ACTIVITIES:
                tableKey = "ActivityId";
                break;
            case REQ_ROUTE_ID:
            case REQ_ROUTES:
                tableKey = "RouteId";
                break;
            case REQ_SCHEDULE_ID:
            case REQ_SCHEDULES:
                tableKey = "ScheduleId";
                break;
            case REQ_STOP_ID:
            case REQ_STOPS:
                tableKey = "StopId";
                break;
            case REQ_USER_ID:
            case REQ_USERS:
                tableKey = "UserId";
                break;
        }

        return tableKey;
    }

    /**
     * True only for the single-row codes, whose URI ends in an id segment; for example,
     * routes/R/stops/S gives true and routes/R/stops gives false.
     */
    static boolean getIsRowLevel(int mtch) {
        return (mtch == REQ_LOCATION_ID || mtch == REQ_ACTIVITY_ID ||
                mtch == REQ_CONTACT_ID || mtch == REQ_SCHEDULE_ID ||
                mtch == REQ_STAFF_ID || mtch == REQ_USER_ID ||
                mtch == REQ_ROUTE_ID || mtch == REQ_STOP_ID);
    }

	/**
	 * Loads one model object for a single-row URI straight from the read database, without going
	 * through query. Collection URIs return null without querying. An unknown URI or any error
	 * during the lookup is logged and also yields null, as does a key that matches no row. Only
	 * the first row is used, and because the key columns are UNIQUE there is at most one.
	 */
	public static <T extends RwEntity> T getDataEntity(Context ctx, Uri uri) {

		T toRet = null;
		Cursor c = null;
        String tableName = null;
        String selString = null;

		try {
			// Relies on the static matcher, so a provider must have been constructed first; until
			// then uriMatcher is null, the call throws, and the catch below turns that into a null
			// result.
			int match = uriMatcher.match(uri);
			if (match == UriMatcher.NO_MATCH) {
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
	        tableName = RwProvider.getTableName(match);
	        selString = RwProvider.getTableKey(match) + " = ?";

	        String[] args = null;
			boolean isRowLevel = RwProvider.getIsRowLevel(match);
	        if ( isRowLevel ) {
	        	List<String> segments = uri.getPathSegments();
		        // The last path segment is the key: users/42 gives the argument 42, and
		        // locations/L/schedules/S gives S. A row-level match always has at least two
		        // segments, so matched URIs never take the null branch.
		        args = segments.size() > 0 ? new String[] { segments.get(segments.size() - 1) } : null;
                SQLiteDatabase db = RwProvider.getReadDB();
		        if(!(db instanceof SQLiteDatabase)){
                    c = db.query(tableName, null, selString, args, null, null, null);
                }else{
                    c = SQLiteInstrumentation.query(db, tableName, null, selString, args, null, null, null);
                }
	        	// fromCursor reads the row before the finally block closes the cursor, so the
	        	// model has to take everything it needs inside its constructor.
	        	if (c.moveToFirst()) {
	        		toRet = RwProvider.<T>fromCursor(match, c);
	        	}
	        }
		} catch (Exception e) {
            L.e(TAG, "Unhandled Error", e);
        } finally {
			if (null != c) {
				c.close();
			}
		}

		return toRet;
	}

	/**
	 * Opens nothing here. The database opens lazily on the first getReadDB or getWriteDB call, and
	 * returning true reports that the provider loaded.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Hands the delete to RwDataService as an ACTION_DELETE intent carrying the URI, with the
	 * selection and its arguments under the extras where and whereArgs. It then returns 1
	 * immediately, so callers cannot learn the real row count from this value.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		Intent iCD = new Intent(getContext(), RwDataService.class);
		iCD.setAction(Intent.ACTION_DELETE);
		iCD.setData(uri);
		iCD.putExtra("where", where);
		iCD.putExtra("whereArgs", whereArgs);
		getContext().startService(iCD);

        return 1;
	}

	/**
	 * Returns the dir MIME type for collection codes and the item type for single-row codes;
	 * location URIs use the account subtype. Any URI the matcher does not recognise throws
	 * IllegalArgumentException.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;

		switch (uriMatcher.match(uri)) {
			case REQ_LOCATIONS:
				type = "vnd.android.cursor.dir/vnd.talmeza.account";
				break;
			case REQ_LOCATION_ID:
				type =  "vnd.android.cursor.item/vnd.talmeza.account";
				break;
			case REQ_ACTIVITIES:
				type =  "vnd.android.cursor.dir/vnd.talmeza.activity";
				break;
			case REQ_ACTIVITY_ID:
				type =  "vnd.android.cursor.item/vnd.talmeza.activity";
				break;
			case REQ_CONTACTS:
				type =  "vnd.android.cursor.dir/vnd.talmeza.contact";
				break;
			case REQ_CONTACT_ID:
				type =  "vnd.android.cursor.item/vnd.talmeza.contact";
				break;
			case REQ_SCHEDULES:
				type =  "vnd.android.cursor.dir/vnd.talmeza.schedule";
				break;
			case REQ_SCHEDULE_ID:
				type =  "vnd.android.cursor.item/vnd.talmeza.schedule";
				break;
			case REQ_ROUTES:
				type =  "vnd.android.cursor.dir/vnd.talmeza.route";
				break;
			case REQ_ROUTE_ID:
				type =  "vnd.android.cursor.item/vnd.talmeza.route";
				break;
			case REQ_STOPS:
				type =  "vnd.android.cursor.dir/vnd.talmeza.stops";
				break;
			case REQ_STOP_ID:
				type =  "vnd.android.cursor.item/vnd.talmeza.stops";
				break;
		    case REQ_STAFF:
		        type =  "vnd.android.cursor.dir/vnd.talmeza.staff";
		        break;
		    case REQ_STAFF_ID:
		        type =  "vnd.android.cursor.item/vnd.talmeza.staff";
		        break;
		    case REQ_USERS:
		        type =  "vnd.android.cursor.dir/vnd.talmeza.user";
		        break;
		    case REQ_USER_ID:
		        type =  "vnd.android.cursor.item/vnd.talmeza.user";
		        break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		return type;
	}

	/**
	 * Queues the values for RwDataService under ACTION_INSERT and returns the URI it was given,
	 * not a URI for a new row, because no row exists yet when this returns.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Intent iCI = new Intent(getContext(), RwDataService.class);
		iCI.setAction(Intent.ACTION_INSERT);
		iCI.setData(uri);
		// ContentValues is Parcelable, so it travels inside the intent as an extra.
		iCI.putExtra("values", values);
		getContext().startService(iCI);

		return uri;
	}

	/**
	 * Reads synchronously from the current database through SQLiteQueryBuilder, passing
	 * projection, selection, arguments and sort order through unchanged. Unknown URIs throw before
	 * any database is touched. For routes/R/stops the route segment is not applied, so only the
	 * caller's selection narrows the stops returned.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Every code the matcher can return belongs to one of the six table pairs, so neither
        // lookup is null here.
        String tableName = RwProvider.getTableName(match);
		String tableKey = RwProvider.getTableKey(match);
		boolean isRowLevel = RwProvider.getIsRowLevel(match);
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
        sqb.setTables(tableName);
        // SQLiteQueryBuilder ANDs this condition with the caller's selection. The key is the last
        // path segment; for users/42 it is 42, and for routes/R/stops/S it is S.
        if ( isRowLevel ) {
            // the id segment is quoted as a literal, not spliced into the SQL
            sqb.appendWhere( tableKey + " = ");
            sqb.appendWhereEscapeString(uri.getLastPathSegment());
        }

        // The cursor runs on the shared read handle. The caller owns the cursor and closes it, but
        // leaves the database open because later calls reuse it.
        Cursor retVal = sqb.query(getReadDB(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for change notifications on this URI, so observers of the cursor
        // hear of any notifyChange issued for it.
        retVal.setNotificationUri(getContext().getContentResolver(), uri);

        return retVal;
	}

	/**
	 * Sends values, where and whereArgs to RwDataService as an ACTION_EDIT intent and returns 1 at
	 * once, however many rows the service later changes.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		Intent iDU = new Intent(getContext(), RwDataService.class);
		iDU.setAction(Intent.ACTION_EDIT);
		iDU.setData(uri);
		iDU.putExtra("values", values);
		iDU.putExtra("where", where);
		iDU.putExtra("whereArgs", whereArgs);
		getContext().startService(iDU);

        return 1;
	}

    /**
     * Nested in the provider and referenced as RwProvider.HttpMethod; besides GET, POST, PUT and
     * DELETE it holds NONE and Uncommitted.
     */
    public enum HttpMethod {
        NONE,
        GET,
        POST,
        PUT,
        DELETE,
        Uncommitted
    }
}
