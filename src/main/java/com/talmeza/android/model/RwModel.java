/*
 * Carries one sync exchange between the local SQLite entity tables and the server. getLocalDeltas
 * reads the pending rows of five entity tables into the lists, and collectTrash turns the deleted
 * ones into commit records. toJson or toJsonOpt then serialize those lists as the upload body.
 * fromJson applies a server reply inside one write transaction: it saves delivered rows, drops
 * routes assigned to other drivers, clears or deletes rows the server acknowledged, and records
 * the sync time. fromJsonOpt runs fromJson and then copies optimization results onto the app's
 * active route before notifying observers.
 */
package com.talmeza.android.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talmeza.android.RwApp;
import com.talmeza.android.RwEntityType;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;
import com.talmeza.android.ui.RwHome;
import com.talmeza.android.utils.RwPrefUtils;
import com.talmeza.android.utils.RwSysUtils;
import com.talmeza.android.utils.RwTextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class RwModel {

	public static final String TAG = "RwModel";

	/**
	 * Set only by a successful fromJson, from the reply's LAST_SYNC millis, and also stored in
	 * preferences so the next toJson can send it back.
	 */
	public DateTime lastSync = null;

	/**
	 * Sent as JOBID by toJson only when non-null.
	 */
	public UUID jobId = null;

	public List<RwSite> sites = null;
	public List<RwHistory> hists = null;
	public List<RwRoute> routes = null;
	public List<RwSchedule> scheds = null;
	public RwRoute activeRoute = null;
	public List<RwStop> stops = null;
	public List<RwCommit> commits = null;

	/**
	 * The user position is sent only when both coordinates are non-zero, so a position exactly on
	 * the equator or the prime meridian is dropped.
	 */
	public double userLat = 0;
	public double userLng = 0;

	/**
	 * stopHits is read from nhits by both fromJson and fromJsonOpt; stopQuota is read from nhq
	 * only by fromJsonOpt, and each is 0 when its key is absent.
	 */
	public int stopHits = 0;
	public int stopQuota = 0;

	/**
	 * Filled from gdtime and gddist in fromJsonOpt, defaulting to 0 when the reply lacks them.
	 */
	public int greedyTime = 0;
	public int greedyDist = 0;

	//-- move deleted entities out of the lists and record them as delete commits
	private static void collectTrash(RwModel rwModel) {

		// Each pass iterates over a copy, because removing from the list being iterated would
		// throw ConcurrentModificationException. The commit records use code 0 and are appended in
		// the order routes, stops, sites, schedules, histories.
		if (rwModel.routes != null && rwModel.routes.size() > 0 ) {
			List<RwRoute> doomed = new ArrayList<RwRoute>(rwModel.routes);
			for (RwRoute rt : doomed ) {
				if (rt._txn == RwProvider.HttpMethod.DELETE) {
					rwModel.routes.remove(rt);
					rwModel.AddCommit(rt._txn, RwEntityType.Route, rt._routeId, 0);
				}
			}
		}

		if (rwModel.stops != null && rwModel.stops.size() > 0) {

			List<RwStop> doomed = new ArrayList<RwStop>(rwModel.stops);
			for (RwStop sp : doomed) {
				if (sp._txn == RwProvider.HttpMethod.DELETE) {
					rwModel.stops.remove(sp);
					rwModel.AddCommit(sp._txn, RwEntityType.Stop, sp._stopId, 0);
				}
			}
		}

		if (rwModel.sites != null && rwModel.sites.size() > 0 ) {
			List<RwSite> doomed = new ArrayList<RwSite>(rwModel.sites);
			for (RwSite lc : doomed ) {
				if (lc._txn == RwProvider.HttpMethod.DELETE) {
					rwModel.sites.remove(lc);
					rwModel.AddCommit(lc._txn, RwEntityType.Site, lc._siteId, 0);
				}
			}
		}

		if (rwModel.scheds != null && rwModel.scheds.size() > 0 ) {
			List<RwSchedule> doomed = new ArrayList<RwSchedule>(rwModel.scheds);
			for (RwSchedule sc : doomed ) {
				if (sc._txn == RwProvider.HttpMethod.DELETE) {
					rwModel.scheds.remove(sc);
					rwModel.AddCommit(sc._txn, RwEntityType.Sked, sc._scheduleId, 0);
				}
			}
		}

		if (rwModel.hists != null && rwModel.hists.size() > 0 ) {
			List<RwHistory> doomed = new ArrayList<RwHistory>(rwModel.hists);
			for (RwHistory sc : doomed ) {
				if (sc._txn == RwProvider.HttpMethod.DELETE) {
					rwModel.hists.remove(sc);
					rwModel.AddCommit(sc._txn, RwEntityType.Hist, sc._activityId, 0);
				}
			}
		}

	}

	//-- DB ops
	public static RwModel getLocalDeltas() {

		// Returns null when there is no user id or no readable database. If a query or row mapping
		// throws, the model built so far is returned with whatever lists were filled before the
		// error.
		RwModel rwModel = null;

		SQLiteDatabase db = null;
		Cursor rwRcurs = null;
		Cursor rwLcurs = null;
		Cursor rwTcurs = null;
		Cursor rwScurs = null;
		Cursor rwAcurs = null;

		try {

			final UUID userId = RwPrefUtils.getUserId();
			if (userId == null)
				return rwModel;

			db = RwProvider.getReadDB();
			if (db == null)
				return rwModel;

			rwModel = new RwModel();

            // Each table is filtered on the same set of TXN values, so only rows carrying a
            // pending transaction state are loaded.
            final String querySql = "SELECT * FROM RwActivity WHERE TXN in (1, 2, 3, 4) ";
            rwAcurs = SQLiteInstrumentation.rawQuery(db, querySql, null);

            final String siteSql = "SELECT * FROM RwLocation WHERE TXN in (1, 2, 3, 4) ";
            rwLcurs = SQLiteInstrumentation.rawQuery(db, siteSql, null);

            final String routeSql = "SELECT * FROM RwRoute WHERE TXN in (1, 2, 3, 4) ";
            rwRcurs = SQLiteInstrumentation.rawQuery(db, routeSql, null);

            final String pathSql = "SELECT * FROM RwRouteStop WHERE TXN in (1, 2, 3, 4) ";
            rwTcurs = SQLiteInstrumentation.rawQuery(db, pathSql, null);

            final String tourSql = "SELECT * FROM RwSchedule WHERE TXN in (1, 2, 3, 4) ";
            rwScurs = SQLiteInstrumentation.rawQuery(db, tourSql, null);

			rwModel.hists = RwEntity.getRowsFromCursor(rwAcurs, RwHistory.class);
			rwModel.sites = RwEntity.getRowsFromCursor(rwLcurs, RwSite.class);
			rwModel.routes = RwEntity.getRowsFromCursor(rwRcurs, RwRoute.class);
			rwModel.stops = RwEntity.getRowsFromCursor(rwTcurs, RwStop.class);
			rwModel.scheds = RwEntity.getRowsFromCursor(rwScurs, RwSchedule.class);

			// Must run after all five lists are loaded: rows marked DELETE leave the lists and are
			// sent only as COMMITS entries.
			collectTrash(rwModel);

		} catch (Exception e) {

			RwLog.log(TAG, "getLocalDeltas ERR: ", e, 0);
		}
		finally {

			// All five cursors are closed whether the queries succeed or not; a cursor that was
			// never opened is still null and is skipped.
			if (rwAcurs != null)
				rwAcurs.close();
			if (rwLcurs != null)
				rwLcurs.close();
			if (rwRcurs != null)
				rwRcurs.close();
			if (rwScurs != null)
				rwScurs.close();
			if (rwTcurs != null)
				rwTcurs.close();
		}

		return rwModel;
	}

	//-- model ops
	public static boolean isFlexPro() {

		// Returns false when there is no current app or no signed-in user, rather than failing.
		boolean flexActive = false;

		if (RwApp.current != null && RwApp.current.user != null)
			flexActive = RwApp.current.user.isFlexAccount();

		return flexActive;
	}

	/**
	 * The commit list is created on first use, so commits stays null until a delete or an explicit
	 * commit is added.
	 */
	public void AddCommit(RwProvider.HttpMethod txn, RwEntityType entType, UUID entId, int code) {

		if (commits == null)
			commits = new ArrayList<RwCommit>();

		RwCommit commit = new RwCommit(txn, entType, entId, code);
		commits.add(commit);
	}

	public int fromJson(JSONObject jData, boolean notify) {

		int count = 0;

		// The open route is taken from the app-wide model, not from this instance, and is captured
		// before any writes so later steps can tell whether it was replaced or deleted.
		final RwRoute opened = RwApp.model.activeRoute;
		final UUID openRouteId = opened != null ? opened._routeId : null;
		boolean openChanged = false;

		SQLiteDatabase db = RwProvider.getWriteDB();
		// The null check comes before the try, so the finally block never calls endTransaction on
		// a null database.
		if (db == null)
			return count;

		try {

            // Every save and delete below shares this transaction; an exception thrown before
            // setTransactionSuccessful rolls back all of this call's writes.
            db.beginTransaction();

			RwHistory actrow = null;
			RwCoreMedia mediarow = null;
			RwSite literow = null;
			RwRoute routerow = null;
			RwStop pathrow = null;
			RwSchedule tourrow = null;

			stopHits = jData.has("nhits") ? jData.getInt("nhits") : 0;

			if (jData.has("LOCATIONS")) {

				JSONArray locs = jData.getJSONArray("LOCATIONS");
				for (int i = 0; i < locs.length(); i++) {
					JSONObject row = locs.getJSONObject(i);
					literow = new RwSite(row);
					RwEntity.saveEntity(db, literow);
					count++;
				}
			}

			if (jData.has("ROUTES")) {

				JSONArray routes = jData.getJSONArray("ROUTES");
				for (int i = 0; i < routes.length(); i++) {
					JSONObject row = routes.getJSONObject(i);
					routerow = new RwRoute(row);
					// When the incoming route is the open one, the live object is updated in place
					// and saved, so screens holding that instance see the new data instead of a
					// stale copy.
					if (openRouteId != null && routerow._routeId.equals(openRouteId)) {
						opened.fromJson(row); // grab the payload - don't replace the open row
						routerow = opened;
					}
					RwEntity.saveEntity(db, routerow);
					count++;
				}
			}

			if (jData.has("STOPS")) {

				JSONArray pathrows = jData.getJSONArray("STOPS");
				for (int i = 0; i < pathrows.length(); i++) {
					JSONObject row = pathrows.getJSONObject(i);
					// A bad stop row is swallowed so that the rest of the batch still commits, but
					// count is still incremented for it.
					try {
						pathrow = new RwStop(row);
						RwEntity.saveEntity(db, pathrow);
					} catch (Exception e) {
						// skip rows that fail to load or save
					}
					count++;
				}
			}

			if (jData.has("SCHEDULES")) {

				JSONArray tourrows = jData.getJSONArray("SCHEDULES");
				for (int i = 0; i < tourrows.length(); i++) {
					JSONObject row = tourrows.getJSONObject(i);
					try {
						tourrow = new RwSchedule(row);
						RwEntity.saveEntity(db, tourrow);
					} catch (Exception e) {
						// skip rows that fail to load or save
					}
					count++;
				}
			}

			// newly delivered activities
			if (jData.has("ACTIVITIES")) {
				JSONArray actrows = jData.getJSONArray("ACTIVITIES");
				for (int i = 0; i < actrows.length(); i++) {
					JSONObject row = actrows.getJSONObject(i);
					actrow = new RwHistory(row);
					RwEntity.saveEntity(db, actrow);

					// Media attached to an activity are saved as separate rows; a missing or empty
					// media array saves nothing extra.
					JSONArray arrProps = row.optJSONArray("media");
					if (arrProps != null) {
						int medCount = arrProps.length();
						if (medCount > 0) {

							for (int imed = 0; imed < medCount; imed++) {
								JSONObject jProp = arrProps.getJSONObject(imed);
								mediarow = new RwCoreMedia(jProp);
								RwEntity.saveEntity(db, mediarow);
							}
						}
					}
					count++;
				}
			}

			// driver assignments: drop routes assigned to another driver
			if (jData.has("ASSIGNS")) {
				final UUID userId = RwPrefUtils.getUserId();
				final JSONArray mine = jData.getJSONArray("ASSIGNS");
				for (int i = 0; i < mine.length(); i++) {
					final JSONObject job = mine.getJSONObject(i);
					final UUID routeId = RwTextUtils.asUUID(job.getString("rid"));
					final UUID driverId = RwTextUtils.asUUID(job.getString("did"));
					// An assignment is skipped when any id is missing, so an unknown user never
					// deletes routes.
					if (userId == null || driverId == null || routeId == null) {
						continue;
					}
					if (!userId.equals(driverId)) {
						// count rises only when a row was actually deleted. For example, an
						// assignment of an already absent route to another driver changes nothing.
						if (RwRoute.deleteById(db, routeId) > 0) {
							count++;
							if (openRouteId != null && routeId.equals(openRouteId))
								openChanged = true;
						}
					}
				}
			}

			// server commits: clear the txn state, or remove if deleted
			if (jData.has("COMMITS")) {

				final JSONArray commits = jData.getJSONArray("COMMITS");
				for (int i = 0; i < commits.length(); i++) {
					final JSONObject job = commits.getJSONObject(i);
					final UUID entId = RwTextUtils.asUUID(job.getString("eid"));
					final int txn = job.getInt("txn");
					final int nt = job.getInt("ntt");
					final int hrc = job.getInt("code");

					// Only acknowledgements with code 200 are applied; any other code leaves the
					// local row pending so it is sent again.
					if (hrc != 200)
						continue;

					// The ntt value picks the table: 0 route, 1 stop, 2 site, 3 schedule, 4
					// history. Any other value is ignored, but count is still incremented.
					if (txn == 2 || txn == 3) { // clear the txn flag
						if (nt == 0) {
							RwRoute.clearTxn(db, entId);
						}
						else if (nt == 1) {
							RwStop.clearTxn(db, entId);
						}
						else if (nt == 2) {
							RwSite.clearTxn(db, entId);
						}
						else if (nt == 3) {
							RwSchedule.clearTxn(db, entId);
						}
						else if (nt == 4) {
							RwHistory.clearTxn(db, entId);
						}
						count++;
					}
					if (txn == 4) { // remove from db
						if (nt == 0) {
							if (RwRoute.deleteById(db, entId) > 0 && openRouteId != null && entId.equals(openRouteId))
								openChanged = true;
						}
						else if (nt == 1) {
							RwStop.deleteById(db, entId);
						}
						else if (nt == 2) {
							RwSite.deleteById(db, entId);
						}
						else if (nt == 3) {
							RwSchedule.deleteById(db, entId);
						}
						else if (nt == 4) {
							RwHistory.deleteById(db, entId);
						}
						count++;
					}
				}
			}

			// When the open route was deleted by an assignment or a commit, a default route is
			// created, saved in the same transaction, and opened, so the app never keeps pointing
			// at a removed row.
			if (openChanged) {

				final UUID userId = RwPrefUtils.getUserId();
				final RwApp app = RwApp.current;
				final RwRoute neu = app.createDefaultRoute(userId, false);
				if (neu != null) { // the open route is gone, open a fresh default one
					final RwRoute db_row = neu;
					RwEntity.saveEntity(db, db_row);
					app.setOpenRouteId(RwHome._current, db_row._routeId);
				}
			}

            db.setTransactionSuccessful();

			// LAST_SYNC is read after the transaction is marked successful, so it must be present
			// in every reply for the method to return count.
			lastSync = new DateTime(jData.getLong("LAST_SYNC"));
			RwPrefUtils.setLastSync(lastSync);

			if (notify && count > 0) {
				notifyChange(RwApp.current);
			}

			return count;
		} catch (Exception e) {

			// Lock timeouts are logged at level 1 and other errors at level 0; either way the
			// method returns 0.
			boolean lockTimeout = false;
			lockTimeout = e instanceof SQLiteDatabaseLockedException;
			RwLog.log(TAG, "fromJson", e, lockTimeout ? 1 : 0);
		}
		finally {
            db.endTransaction();
		}

		return 0;
	}

	public void fromJsonOpt(JSONObject jData) {

        try {
			// everything is persisted to entity tables before broadcast
            this.fromJson(jData, false);

            // Read from the app-wide model, so a route set only on this instance is not used here.
            RwRoute activeRoute = RwApp.model.activeRoute;
            // for stop-hits and quotas
            stopHits = jData.has("nhits") ? jData.getInt("nhits") : 0;
			stopQuota = jData.has("nhq") ? jData.getInt("nhq") : 0;

            greedyDist = jData.has("gddist") ? jData.getInt("gddist") : 0;
            greedyTime = jData.has("gdtime") ? jData.getInt("gdtime") : 0;

			if (jData.has("AAROUTE")) {
				JSONObject rtRow = jData.getJSONObject("AAROUTE");
				RwRoute rtSrc = new RwRoute(rtRow);

				// The optimized route is parsed even when no route is active, but it is only
				// applied when one exists.
				if(activeRoute != null)
                    activeRoute.saveFromOptRoute(rtSrc);

			}

            // Observers are notified after every successful parse, even when fromJson wrote
            // nothing.
            notifyChange(RwApp.current);
        }
        catch (Exception ex) {

			RwLog.log(TAG, "fromJsonOpt", ex, 0);
        }
    }

	/**
	 * Matches by lower-cased string form of the id, returns the first match or null, and throws if
	 * locId is null.
	 */
	public RwSite getSiteById(final UUID locId) {
		RwSite o = null;
		if (this.sites != null) {
			String lGuid = locId.toString().toLowerCase();
			for (RwSite loc : this.sites) {
				if (loc._siteId.toString().toLowerCase().equals(lGuid)) {
					o = loc;
					break;
				}
			}
		}
		return o;
	}

	/**
	 * Only the five entity lists count; a model holding nothing but commits still reports empty.
	 */
	public boolean isEmpty() {
		boolean hasCaptures = false;
		hasCaptures = this.hists != null && this.hists.size() > 0;
		if (!hasCaptures)
			hasCaptures = this.sites != null && this.sites.size() > 0;
		if (!hasCaptures)
			hasCaptures = this.routes != null && this.routes.size() > 0;
		if (!hasCaptures)
			hasCaptures = this.stops != null && this.stops.size() > 0;
		if (!hasCaptures)
			hasCaptures = this.scheds != null && this.scheds.size() > 0;

		return !hasCaptures;
	}

	public void notifyChange(Context ctx) {

		// Notifying the provider's base URI with no observer wakes every listener registered on
		// it.
		ctx.getContentResolver().notifyChange(RwProvider.CONTENT_URI, null);
	}

	public JSONObject toJson() throws UnsupportedEncodingException, JSONException {

		JSONObject root = new JSONObject();

		// use the user's location if provided and non-zero
		if (userLat != 0 && userLng != 0) {
			root.put("lat", userLat);
			root.put("lng", userLng);
		}

		// The previous sync time lets the server return only changes made since then.
		root.put("LAST_SYNC", RwPrefUtils.getLastSync().getMillis());
		root.put("appVer", RwSysUtils.getVersionName());

		if (jobId != null)
			root.put("JOBID", jobId);

		if (hists != null && hists.size() > 0) {
			JSONArray movs = new JSONArray();
			for (RwHistory m : hists) {
				JSONObject ml = m.toJSON();
				movs.put(ml);
			}
			root.put("ACTIVITIES", movs);
		}

		if (sites != null && sites.size() > 0) {
			JSONArray movs = new JSONArray();
			for (RwSite m : sites) {
				JSONObject ml = m.toJSON();
				movs.put(ml);
			}
			root.put("LOCATIONS", movs);
		}

		if (routes != null && routes.size() > 0) {
			JSONArray movs = new JSONArray();
			for (RwRoute m : routes) {
				JSONObject ml = m.toJSON();
				movs.put(ml);
			}
			root.put("ROUTES", movs);
		}

		if (stops != null && stops.size() > 0) {
			JSONArray movs = new JSONArray();
			for (RwStop m : stops) {
				JSONObject ml = m.toJSON();
				movs.put(ml);
			}
			root.put("STOPS", movs);
		}

		if (scheds != null && scheds.size() > 0) {
			JSONArray movs = new JSONArray();
			for (RwSchedule m : scheds) {
				JSONObject ml = m.toJSON();
				movs.put(ml);
			}
			root.put("SCHEDULES", movs);
		}

		if (scheds != null && scheds.size() > 0) {
			JSONArray movs = new JSONArray();
			for (RwSchedule m : scheds) {
				JSONObject ml = m.toJSON();
				movs.put(ml);
			}
			root.put("SCHEDULES", movs);
		}

		if (commits != null && commits.size() > 0) {
			JSONArray movs = new JSONArray();
			for (RwCommit m : commits) {
				JSONObject ml = m.toJSON();
				movs.put(ml);
			}
			root.put("COMMITS", movs);
		}

		return root;
	}

	/**
	 * Without an active route this returns an empty object. If toJson throws, the empty object is
	 * returned too. If only the route serialization fails, the regular payload is still returned
	 * without AAROUTE.
	 */
	public JSONObject toJsonOpt() {

		JSONObject root = new JSONObject();

		RwRoute activeRoute = this.activeRoute;
		if (activeRoute != null) {

			try {

				root = toJson(); // populate

				try {
					JSONObject aaRoute = activeRoute.toJSON(true);
					root.put("AAROUTE", aaRoute);
				}
				catch (Exception e) {
					RwLog.log(TAG, "toJsonOpt.AAROUTE", e, 0);
				}
			}
			catch (Exception e) {

				RwLog.log(TAG, "toJsonOpt", e, 0);
			}
		}
		return root;
	}

}
