/*
 * An unbound service that carries out data requests sent as intents: insert, edit and delete on
 * content URIs, sync and optimize triggers, and error reports posted to the core server. Entity
 * writes go through RwProvider's URI matcher and entity conversion. AsyncTasks then apply them to
 * the writable database and notify the content resolver when rows change. Deletes are written as
 * updates that mark the entity deleted. The write paths use the context set in onCreate.
 */
package com.talmeza.android.data;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.solviren.android.commoncore.log.L;
import com.talmeza.android.RwConstants;
import com.talmeza.android.model.RwEntity;
import com.talmeza.android.utils.RwNetUtils;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSysUtils;

import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONStringer;

public class RwDataService extends Service {
	private final static String TAG = "RwDataService";

	Context _context = null;

	SharedPreferences _prefs;

	@Override
	public void onCreate() {
		_context = getApplicationContext();
		_prefs = PreferenceManager.getDefaultSharedPreferences(_context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound and is driven only through start intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every path returns START_NOT_STICKY, so the system does not recreate the service after
		// killing it unless intents are pending.
		if (intent == null)
			return START_NOT_STICKY;

		String action = intent.getAction();
		Uri propUri   = intent.getData();
		
		if (action == null)
			return START_NOT_STICKY;

		ContentValues values  = null;
		String        where   = null;
		String[]      whereArg= null;

		// Extras are optional; each one stays null when its key is absent, and insert returns
		// early on null values.
		Bundle bundle= intent.getExtras();
		if (bundle != null) {
			if (bundle.containsKey("values"))
				values= intent.getParcelableExtra("values");
			if (bundle.containsKey("where"))
				where= intent.getStringExtra("where");
			if (bundle.containsKey("whereArgs"))
				whereArg= intent.getStringArrayExtra("whereArgs");
		}


		// The checks are separate ifs, but an intent carries one action, so at most one branch
		// runs.
		if (action.equals(Intent.ACTION_INSERT)) {
			insert(propUri, values);
		}
		if (action.equals(Intent.ACTION_EDIT)) {
			update(propUri, values, where, whereArg);
		}
		if (action.equals(Intent.ACTION_DELETE)) {
			delete(propUri, where, whereArg);
		}

		if (action.equals("com.talmeza.android.data.RwConstants.ACTION_SyncRequest")) {
			// Sync and optimize are started with no-op callbacks, so their outcome is not reported
			// back here.
			RwTaskSynchronize.synchronize((a, b)-> {});
		}

		if (action.equals("com.talmeza.android.data.RwConstants.ACTION_OptRequest")) {
			RwTaskOptimize.optimize((a, b)-> {});
		}

		if (action.equals("com.talmeza.android.data.RwConstants.ACTION_ReportError")) {
			// Extras that are missing stay null; reportError replaces a null source with an empty
			// string.
			String source, errText, stack = null;
			source = null;
			errText= null;
			stack= null;
			if (bundle != null && bundle.containsKey("source")) source= intent.getStringExtra("source");
			if (bundle != null && bundle.containsKey("errText")) errText= intent.getStringExtra("errText");
			if (bundle != null && bundle.containsKey("stack")) stack= intent.getStringExtra("stack");
			// network work must run off the main thread
			new Thread(getReportErrorRunnable(source, errText, stack)).start();
		}

		return START_NOT_STICKY;
	}


	//
	// Error Reporting
	//

	Runnable getReportErrorRunnable(String source, String errText, String stack) { return ()-> reportError(source, errText, stack); }

	private String getErrUri() {
		return RwConstants.coreUri() + "/reports/errors";
	}

	/**
	 * Builds a JSON body of user, version, SDK, error text, source and device, posts it through
	 * RwNetUtils and reads the HTTP status without acting on it. Any exception is logged and
	 * swallowed, and the connection is disconnected in every case.
	 */
	void reportError(String source, String errText, String stack) {
		String uri = getErrUri();
		HttpURLConnection conn = null;

		try {
			UUID   userId = RwPrefUtils.getUserId();
			if ( userId == null)
				userId = UUID.fromString("00000000-0000-0000-0000-000000000000");

			String version	= RwSysUtils.getVersionName();
			if ( source   == null)
			 source = "";

			String deviceName = RwSysUtils.getDeviceId();
			if (deviceName == null)
				deviceName = "unknown";

			// E.g. SDK level 33 gives "AND:33".
			String deviceInfo = "AND:" + Build.VERSION.SDK_INT;

			if (stack != null) {
				// The stack is appended after a newline, so the stacktrace field holds the message
				// followed by the stack; a null errText becomes "null" plus the stack.
				errText+="\n"+stack;
			}

			JSONStringer stringer = new JSONStringer()
					.object()
					.key("userId").value(userId)
					.key("version").value(version)
					.key("sdk").value(deviceInfo)
					.key("stacktrace").value(errText)
					.key("source").value(source)
					.key("device").value(deviceName)
					.endObject();

			conn = RwNetUtils.GetConn60(uri);
			RwNetUtils.postJson(conn, stringer.toString(), null);
			RwNetUtils.getHttpStatus(conn);
		}
		catch (Exception ex) {
			L.e(TAG, ex.toString());
			ex.printStackTrace();
		}
		finally {
			if ( conn != null) {
				conn.disconnect();
			}
		}
	}


	//
	//	ContentProvider
	//

	public int delete(Uri uri, String where, String[] whereArgs) {
		// Nothing happens when no entity matches the URI. Otherwise the row is not removed: the
		// entity is flagged deleted and written back by an update task, and -1 is returned because
		// the work finishes later.
		RwEntity entity = RwProvider.getDataEntity(_context, uri);
		if (entity != null) {
			entity._isDeleted = true;
			entity._txn  = RwProvider.HttpMethod.DELETE;

			new RwEntityDeleteTask(entity).execute();
		}

		return -1;
	}

	public Uri insert(Uri uri, ContentValues initialValues) {
		// Returns null both on bad input and on success, since the insert happens later in a task.
		if ( uri == null || initialValues == null)
			return null;

		int    type = RwProvider.uriMatcher.match(uri);
		// URIs unknown to the matcher throw rather than being ignored.
		if (type == -1)
			throw new IllegalArgumentException("Unsupported URI: " + uri);

		RwEntity entity = RwProvider.fromContentValues(type, initialValues);
		entity._txn     = RwProvider.HttpMethod.POST;

		new RwEntityInsertTask(entity).execute();
		return null;
	}

	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    if ( uri == null)
      return -1;

		int type = RwProvider.uriMatcher.match(uri);
		if (type == -1)
			throw new IllegalArgumentException("Unsupported URI: " + uri);

		// Only row-level URIs are updated; other matched URIs fall through and do nothing.
		if (RwProvider.getIsRowLevel(type)) {
			RwEntity entity1 = RwProvider.getDataEntity(_context, uri);
			if (entity1 != null) {

				// Changes go to a copy, so the original's URI is still available for the failure
				// log.
				RwEntity entity2 = entity1.copy();
				entity2.updateFrom(values);
				entity2._txn     = RwProvider.HttpMethod.PUT;

				new RwEntityUpdateTask(entity1, entity2).execute();
			}
		}

		return -1;
	}


	//
	// RwEntity AsyncTasks
	//

	private class RwEntityInsertTask extends AsyncTask<Void, Integer, Long> {
		RwEntity _entity;

		public RwEntityInsertTask(RwEntity entity) {
			_entity	 = entity;
		}

		@Override
		protected Long doInBackground(Void... params) {
			// Stays -1 whatever happens; success shows only as a change notification.
			Long result = (long)-1;

			try {
				SQLiteDatabase db   = RwProvider.getWriteDB();
				ContentValues values= _entity.toContentValues();

				// insertOrThrow returns the new row id and throws on failure, so only a positive
				// id leads to the notification.
				if (db.insertOrThrow(_entity.getTableName(), null, values) > 0) {
					_context.getContentResolver().notifyChange(_entity.getContentItemUri(), null);
				}

			}
			catch(Exception ex) {
				L.e(TAG, "Unhandled exception in update "+_entity.getContentItemUri().toString()+"\n"+ex.toString());
			}

			return result;
		}
	}

	private class RwEntityUpdateTask extends AsyncTask<Void, Integer, Integer> {
		RwEntity _entityOriginal;
		RwEntity _entityModified;

		public RwEntityUpdateTask(RwEntity original, RwEntity modified) {
			_entityOriginal	 = original;
			_entityModified  = modified;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;

			try {
				SQLiteDatabase db   = RwProvider.getWriteDB();
				ContentValues values= _entityModified.toContentValues();

				// Matches rows by the entity's own where clause, so the where arguments passed to
				// update() are not used.
				result = db.update(_entityModified.getTableName(),
						values,
						_entityModified.getWhereClause(),
						_entityModified.getWhereArgs()
						);
				if (result > 0) {
					_context.getContentResolver().notifyChange(_entityModified.getContentItemUri(), null);
				}
			}
			catch(Exception ex) {
				L.e(TAG, "Unhandled exception in update "+_entityOriginal.getContentItemUri().toString());
			}

			return result;
		}
	}

	private class RwEntityDeleteTask extends AsyncTask<Void, Integer, Integer> {
		RwEntity _entity;

		public RwEntityDeleteTask(RwEntity entity) {
			_entity	 = entity;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int result = -1;

			try {
				SQLiteDatabase db   = RwProvider.getWriteDB();
				// Sets DELETE again so the written values carry it even if the caller did not set
				// it.
				_entity._txn = RwProvider.HttpMethod.DELETE;
				ContentValues values= _entity.toContentValues();

				result = db.update(_entity.getTableName(),
						values,
						_entity.getWhereClause(),
						_entity.getWhereArgs()
						);
				if (result > 0) {
					_context.getContentResolver().notifyChange(_entity.getContentItemUri(), null);
				}
			}
			catch(Exception ex) {
				L.e(TAG, "Unhandled exception in delete "+_entity.getContentItemUri().toString());
			}

			return result;
		}
	}

	void notifyDataError(String action, Uri propertyUri, String message) {
		Intent notifyIntent = null;

		notifyIntent = new Intent(action);
		if (propertyUri != null)
			notifyIntent.putExtra("uri", propertyUri.toString());
		if (message != null)
			notifyIntent.putExtra("message", message);
	}

}
