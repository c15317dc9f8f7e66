/*
 * Base class for locally stored records: it holds the shared version, transaction-state and
 * deleted-flag fields, and converts them to and from Cursor rows, ContentValues and JSON.
 * Subclasses supply the key, table and content URI. insertLocal, updateLocal and deleteLocal write
 * through RwProvider's write database, stamping _txn from the RwTxn passed in. Then they
 * optionally notify observers and trigger RwTxn.sync. saveEntity applies an incoming record by
 * inserting, updating or deleting based on whether a row with its key already exists. The
 * readJson*Safe helpers treat a zero or empty value the same as a missing key.
 */
package com.talmeza.android.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talmeza.android.R;
import com.talmeza.android.RwApp;
import com.talmeza.android.arch.RwOnCompleted;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public abstract class RwEntity {
    public static final String TAG = "RwEntity";
    public static final String KEY_ID = "_id";
    public static final String KEY_Version = "Version";
    public static final String KEY_TXN = "TXN";
    /**
     * Column definitions shared by every subclass table; it ends with a comma and newline so
     * subclass-specific columns can be appended after it.
     */
    public final static String ENTITY_FIELDS
            = KEY_ID + " integer primary key autoincrement, "
            + KEY_Version + " INTEGER not null, "
            + KEY_TXN + " INTEGER not null, \n";

    /**
     * Cursor column positions assumed by the Cursor constructor; subclass tables must place these
     * columns first in this order.
     */
    public final static int COL_ID = 0;
    public final static int COL_Version = 1;
    public final static int COL_TXN = 2;
    public final static int BASE_COL_COUNT = 2;

    public int _version;
    public boolean _isDeleted;
    @Nullable
    public RwProvider.HttpMethod _txn;

    public RwEntity() {
        _version = 0;
        _isDeleted = false;
        _txn = RwProvider.HttpMethod.NONE;
    }

    /**
     * _isDeleted is not set here and keeps its default of false; missing keys fall back to version
     * 0 and NONE.
     */
    public RwEntity(ContentValues contentValues) {
        _version = contentValues.containsKey(KEY_Version) ? contentValues.getAsInteger(KEY_Version) : 0;
        _txn = contentValues.containsKey(KEY_TXN) ? RwProvider.HttpMethod.values()[contentValues.getAsInteger(KEY_TXN)] : RwProvider.HttpMethod.NONE;
    }

    public RwEntity(JSONObject jo) throws JSONException {
        fromJson(jo);
    }

    public RwEntity(Cursor cursor) {
        // assume column ordering is the same..
        _version = cursor.getInt(COL_Version);
        _txn = RwProvider.HttpMethod.values()[cursor.getInt(COL_TXN)];
    }

    /**
     * Returns null when the cursor is null or has no rows, otherwise one entity per row. Because
     * isAssignableFrom is checked against the requested class, a broader type can match several
     * subclasses; in that case the later checks overwrite the earlier ones and the last matching
     * constructor wins.
     */
    public static <T extends RwEntity> ArrayList<T> getRowsFromCursor(Cursor cursor, Class<T> classTypeParamClass) {
        boolean isHistory = classTypeParamClass.isAssignableFrom(RwHistory.class);
        boolean isSite = classTypeParamClass.isAssignableFrom(RwSite.class);
        boolean isRoute = classTypeParamClass.isAssignableFrom(RwRoute.class);
        boolean isStop = classTypeParamClass.isAssignableFrom(RwStop.class);
        boolean isSchedule = classTypeParamClass.isAssignableFrom(RwSchedule.class);
        ArrayList<T> retList = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                retList = new ArrayList<>();
                do {
                    T entity = null;
                    if (isHistory) {
                        entity = (T) new RwHistory(cursor);
                    }
                    if (isSite) {
                        entity = (T) new RwSite(cursor);
                    }
                    if (isRoute) {
                        entity = (T) new RwRoute(cursor);
                    }
                    if (isStop) {
                        entity = (T) new RwStop(cursor);
                    }
                    if (isSchedule) {
                        entity = (T) new RwSchedule(cursor);
                    }

                    if (entity != null) {
                        retList.add(entity);
                    }
                } while (cursor.moveToNext());
            }
            // Rewinds the cursor so the caller can read it again after the loop has left it past
            // the last row.
            cursor.moveToFirst();
        }
        return retList;
    }

    /**
     * Applies a record by key. If a row exists, it is deleted when _isDeleted is set and otherwise
     * updated with toContentValuesServer. If no row exists, it is inserted unless the record is
     * marked deleted, so a deletion of an unknown row is a no-op. Failures are logged and
     * swallowed, and the cursor is always closed.
     */
    public static <T extends RwEntity> void saveEntity(SQLiteDatabase db, RwEntity entity) {
        final String tableName = entity.getTableName();
        final String whereClause = entity.getWhereClause();
        final String[] whereArgs = entity.getWhereArgs();

        Cursor cursor = null;
        try {
            if(!(db instanceof SQLiteDatabase)) {
                cursor = db.query(tableName, null, whereClause, whereArgs, null, null, null);
            }else {
                cursor = SQLiteInstrumentation.query(db, tableName, null, whereClause, whereArgs, null, null, null);
            }
            if (cursor.getCount() > 0) {
                if (entity._isDeleted) {
                    if(!(db instanceof SQLiteDatabase)){
                        db.delete(tableName, whereClause, whereArgs);
                    }else {
                        SQLiteInstrumentation.delete(db, tableName, whereClause, whereArgs);
                    }
                } else {
                    ContentValues contentValues = entity.toContentValuesServer();
                    if(!(db instanceof SQLiteDatabase)) {
                        db.update(tableName, contentValues, whereClause, whereArgs);
                    }else {
                        SQLiteInstrumentation.update(db,tableName, contentValues, whereClause, whereArgs);
                    }
                }
            } else {
                if (!entity._isDeleted) {
                    ContentValues contentValues = entity.toContentValuesServer();
                    if(!(db instanceof SQLiteDatabase)) {
                        db.insert(tableName, null, contentValues);
                    }else {
                        SQLiteInstrumentation.insert(db, tableName, null, contentValues);
                    }
                }
            }
        } catch (Exception ex) {
            RwLog.log(TAG, "saveEntity", ex, 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public abstract RwEntity copy();

    public abstract UUID getKeyValue();

    public abstract void setKeyValue(UUID value);

    public abstract String getKeyField();

    public abstract Uri getContentUri();

    /**
     * True for any non-null _txn, including NONE.
     */
    public boolean inTransaction() {
        return _txn != null ? true : false;
    }

    /**
     * Yields null when the key is unset, and that null is what insertLocal, updateLocal and
     * deleteLocal then pass to notifyChange.
     */
    public Uri getContentItemUri() {
        if (getKeyValue() != null) {
            return Uri.withAppendedPath(getContentUri(), getKeyValue().toString());
        }
        return null;
    }

    public void incrementVersion() {
        _version++;
    }

    public String getWhereClause() {
        return getKeyField() + " = ?";
    }

    public abstract String getTableName();

    /**
     * With a null key this logs and returns no arguments, while the clause from getWhereClause
     * still contains one placeholder.
     */
    public String[] getWhereArgs() {
        if (getKeyValue() != null) {
            return new String[]{getKeyValue().toString()};
        } else {
            RwLog.log(TAG, "getWhereArgs with null UUID", 1);
            return new String[]{};
        }
    }

    // Utility Methods
    public long insertLocal(@Nullable RwTxn txn) {
        long retCode = 0;
        if (txn == null) {
            txn = RwTxn.getTxnNotifyAndSync();
        }
        // Uncommitted becomes POST; any other txn value is stored as given. For example, a txn of
        // NONE is kept as NONE.
        _txn = txn.txn != RwProvider.HttpMethod.Uncommitted ? txn.txn : RwProvider.HttpMethod.POST;

        SQLiteDatabase db = RwProvider.getWriteDB();
        if (db != null) {
            retCode = SQLiteInstrumentation.insertOrThrow(db, getTableName(), null, toContentValues());
            if (retCode > 0) {          // row successfully inserted
                if (txn.withNotify) {
                    RwApp.current.getContentResolver().notifyChange(getContentItemUri(), null);
                }
                if (txn.withSync) {
                    RwTxn.sync();
                }
            }
        }
        return retCode;
    }

    /**
     * Returns the number of rows updated. Any exception, including a missing row key, is logged
     * and yields 0.
     */
    public int updateLocal(@Nullable RwTxn txn) {
        int retCode = 0;
        try {
            if (txn == null) {
                txn = RwTxn.getTxnNotifyAndSync();
            }
            _txn = txn.txn != RwProvider.HttpMethod.Uncommitted ? txn.txn : RwProvider.HttpMethod.PUT;

            SQLiteDatabase db = RwProvider.getWriteDB();
            if (db != null) {
                retCode = SQLiteInstrumentation.update(db, getTableName(), toContentValues(), getWhereClause(), getWhereArgs());
                if (retCode > 0) {          // row successfully updated
                    if (txn.withNotify) {
                        RwApp.current.getContentResolver().notifyChange(getContentItemUri(), null);
                    }
                    if (txn.withSync) {
                        RwTxn.sync();
                    }
                }
            }
        } catch (Exception e) {
            RwLog.log(TAG, "Update local fail: " + e.getLocalizedMessage(), 1);
        }
        return retCode;
    }

    /**
     * Does not remove the row; it rewrites it with _txn set to DELETE (or the given txn value) so
     * the change can be synced. It returns the count of updated rows.
     */
    public int deleteLocal(@Nullable RwTxn txn) {
        if (txn == null) {
            txn = RwTxn.getTxnNotifyAndSync();
        }
        _txn = txn.txn != RwProvider.HttpMethod.Uncommitted ? txn.txn : RwProvider.HttpMethod.DELETE;

        int retCode;
        SQLiteDatabase db = RwProvider.getWriteDB();
        if (db == null) {
            retCode = 0;
        } else if (!(db instanceof SQLiteDatabase)) {
            retCode = db.update(getTableName(), toContentValues(), getWhereClause(), getWhereArgs());
        } else {
            retCode = SQLiteInstrumentation.update(db, getTableName(), toContentValues(), getWhereClause(), getWhereArgs());
        }

        if (retCode > 0) {          // row successfully updated
            if (txn.withNotify) {
                RwApp.current.getContentResolver().notifyChange(getContentItemUri(), null);
            }
            if (txn.withSync) {
                RwTxn.sync();
            }
        }
        return retCode;
    }

    public void deleteWithConfirm(final Context context, String label, String bodyText) {
        deleteWithConfirm(context, label, bodyText, false);
    }

    public void deleteWithConfirm(final Context context, String label, String bodyText, boolean exitOnDelete) {
        deleteWithConfirm(context, label, bodyText, exitOnDelete, null);
    }

    /**
     * The positive button always uses a notify-and-sync transaction and only then runs onPositive.
     * It finishes the screen afterwards only when exitOnDelete is set and context is an Activity.
     * Cancel only forwards to onNegative when a callback is given.
     */
    public void deleteWithConfirm(final Context context, String label, String bodyText, boolean exitOnDelete, final RwOnCompleted onCompleted) {
        int theme =  R.style.RwAlertDialogTheme;
        // Setup message boxes for actions
        AlertDialog.Builder confirmDelete = new AlertDialog.Builder(context, theme);
        confirmDelete.setTitle(label);
        confirmDelete.setMessage(bodyText);
        confirmDelete.setPositiveButton(RwApp.current.getString(R.string.txtDelete), (DialogInterface dialog, int option) ->
        {
            deleteLocal(RwTxn.getTxnNotifyAndSync());
            if (onCompleted != null) {
                onCompleted.onPositive();
            }
            if (exitOnDelete && context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
        confirmDelete.setNegativeButton(R.string.txtCancel, (DialogInterface dialog, int option) -> {
            if (onCompleted != null) {
                onCompleted.onNegative();
            }
        });
        confirmDelete.create();
        confirmDelete.show();
    }

    /**
     * "d" takes precedence over "del", and both missing means not deleted. A txn ordinal outside
     * the enum range throws ArrayIndexOutOfBoundsException.
     */
    public void fromJson(JSONObject jo) throws JSONException {
        boolean value = false;
        _version = jo.has("v") ? jo.getInt("v") : 0;
        _isDeleted = jo.has("d") ? jo.getBoolean("d") : jo.has("del") ? jo.getBoolean("del") : value;
        _txn = jo.has("txn") ? RwProvider.HttpMethod.values()[jo.getInt("txn")] : RwProvider.HttpMethod.NONE;
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_Version, _version);
        contentValues.put(KEY_TXN, _txn.ordinal());
        return contentValues;
    }

    // use for server synch.. return values to put locally
    public ContentValues toContentValuesServer(){
        return toContentValues();
    }

    /**
     * Version 0 is omitted, so fromJson reading the result back restores 0 through its default.
     */
    public JSONObject toJSON() throws UnsupportedEncodingException, JSONException {
        JSONObject jo = new JSONObject();
        if (_txn != null) {
            jo.put("txn", _txn.ordinal());
        }
        if (_version != 0) {
            jo.put("v", _version);
        }
        return jo;
    }

    /**
     * Changes only the fields whose keys are present; absent keys leave current values untouched.
     */
    public void updateFrom(ContentValues contentValues) {
        if (contentValues.containsKey(KEY_Version)) {
            _version = contentValues.getAsInteger(KEY_Version);
        }
        if (contentValues.containsKey(KEY_TXN)) {
            _txn = RwProvider.HttpMethod.values()[contentValues.getAsInteger(KEY_TXN)];
        }
    }

    /**
     * The value is read as epoch milliseconds. Zero or negative numbers return defValue, for
     * example a stored value of 0 gives back the default rather than the 1970 instant.
     */
    public DateTime readJsonDateTimeSafe(JSONObject jo, String key, DateTime defValue) throws JSONException {
        DateTime dt = defValue;
        if (jo.has(key)) {
            long tmp = jo.getLong(key);
            if (tmp > 0) {
                dt = new DateTime(tmp);
            }
        }
        return dt;
    }

    /**
     * A stored 0 counts as absent. For example, {"n":0} with defValue 5 returns 5, and the same
     * rule holds for the double and int readers below.
     */
    public long readJsonLongSafe(JSONObject jo, String key, long defValue) throws JSONException {
        long tmp = defValue;
        if (jo.has(key)) {
            tmp = jo.getLong(key);
            if (tmp == 0) {
                tmp = defValue;
            }
        }
        return tmp;
    }

    public double readJsonDoubleSafe(JSONObject jo, String key, double defValue) throws JSONException {
        double tmp = defValue;
        if (jo.has(key)) {
            tmp = jo.getDouble(key);
            if (tmp == 0) {
                tmp = defValue;
            }
        }
        return tmp;
    }

    /**
     * An empty string is replaced by defValue, just like a missing key.
     */
    public String readJsonStringSafe(JSONObject jo, String key, String defValue) throws JSONException {
        String tmp = defValue;
        if (jo.has(key)) {
            tmp = jo.getString(key);
            if (tmp == null || tmp.isEmpty()) {
                tmp = defValue;
            }
        }
        return tmp;
    }

    public int readJsonIntSafe(JSONObject jo, String key, int defValue) throws JSONException {
        int tmp = defValue;
        if (jo.has(key)) {
            tmp = jo.getInt(key);
            if (tmp == 0) {
                tmp = defValue;
            }
        }
        return tmp;
    }

}
