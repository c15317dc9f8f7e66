/*
 * Represents a media record tied to a check-in and moves it between a SQLite table, JSON, Parcels
 * and a content URI. DATABASE_CREATE and the COL_ indexes define the row layout that the Cursor
 * constructor reads and toContentValues writes, together with the base entity's columns.
 * createCoreMedia inserts one row in a transaction and notifies the content URI for sync.
 * getCoreMediaByMediaId loads the rows for one check-in id. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.talmeza.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talmeza.android.data.RwLog;
import com.talmeza.android.data.RwProvider;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class RwCoreMedia extends RwEntity implements Parcelable {

    public final static String TABLE = "RwCoreMedia";
    public final static Uri CONTENT_URI = Uri.parse(RwProvider.CONTENT_URI + "/coreMedia");
    public static final String KEY_MediaId = "MediaId";
    public static final String KEY_ConfType = "ConfType";
    public static final String KEY_CHECK_IN_ID = "CheckInId";
    public static final String KEY_MediaType = "MediaType";
    /**
     * Columns 0 to 2 are _id, Version and TXN, so the media fields start at index 3, matching
     * COL_MediaId; MediaId is UNIQUE, so inserting a second row with the same id fails.
     */
    public static final String DATABASE_CREATE = "create table if not exists "
            + TABLE + " (_id integer primary key autoincrement, "
            + "Version INTEGER not null, TXN"
            + " INTEGER not null, \n"
            + KEY_MediaId + " TEXT UNIQUE, "
            + KEY_ConfType + " INTEGER, "
            + KEY_CHECK_IN_ID + " TEXT, "
            + KEY_MediaType + " INTEGER)";
    /**
     * These indexes follow the select * column order of DATABASE_CREATE; adding a column before
     * MediaId would shift every one of them.
     */
    public static final int COL_MediaId = 3;
    public static final int COL_ConfType = COL_MediaId + 1;
    public static final int COL_CheckInId = COL_ConfType + 1;
    public static final int COL_MediaType = COL_CheckInId + 1;
    public static final String TAG = "RwCoreMedia";
    public static final Creator<RwCoreMedia> CREATOR = new Creator<RwCoreMedia>() {
        @Override
        public RwCoreMedia createFromParcel(Parcel parcel) {
            return new RwCoreMedia(parcel);
        }

        @Override
        public RwCoreMedia[] newArray(int size) {
            return new RwCoreMedia[size];
        }
    };
    public String mediaId;
    public String checkinId = "";
    public int confType;
    public int mediaType;

    public RwCoreMedia() {
        mediaId = "";
    }

    //region Public Methods
    public static ArrayList<RwCoreMedia> getCoreMediaByMediaId(String checkinId) {
        // Returns the rows whose check-in id matches the argument; the list is empty when no
        // database is available, the table does not exist or the query fails, since errors are
        // logged and not thrown.
        Cursor cursor = null;
        ArrayList<RwCoreMedia> retval = new ArrayList<>();
        try {
            SQLiteDatabase db = RwProvider.getReadDB();
            if (db != null) {
                cursor = SQLiteInstrumentation.rawQuery(db,"select * from RwCoreMedia where checkinId = ?",
                        new String[]{checkinId});
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            retval.add(new RwCoreMedia(cursor));
                        } while (cursor.moveToNext());
                    }
                    cursor.moveToFirst();
                }
            }

        } catch (SQLiteException e1) {
            // A missing table counts as no rows and is not logged; other SQLite errors are.
            if (e1.getMessage() == null || !e1.getMessage().contains("no such table")) {
                RwLog.log(TAG, "getStopById SqLiteException: ", e1, 0);
            }
        } catch (Exception e2) {
            RwLog.log(TAG, "getStopById Exception: ", e2, 0);
        } finally {
            // The cursor is closed in finally, which is fine because each row was already read
            // into its own object.
            if (cursor != null) {
                cursor.close();
            }
        }
        return retval;
    }

    @Override
    public RwEntity copy() {
        // Copies only the four media fields; base entity state is not set here.
        RwCoreMedia copy = new RwCoreMedia();
        copy.mediaId = mediaId;
        copy.confType = confType;
        copy.checkinId = checkinId;
        copy.mediaType = mediaType;

        return copy;
    }

    public void createCoreMedia() {
        SQLiteDatabase db = null;

        try {
            db = RwProvider.getWriteDB();
            // The insert commits only when insertOrThrow returns a positive row id; otherwise, or
            // on an exception such as a duplicate MediaId, endTransaction rolls it back. If
            // getWriteDB returns null, the call on it throws, is logged, and finally skips
            // endTransaction.
            db.beginTransaction();
            long result = SQLiteInstrumentation.insertOrThrow(db,RwCoreMedia.TABLE, null, toContentValues());
            if (result > 0) {
                db.setTransactionSuccessful();
                RwTxn.notifyAndSync(RwCoreMedia.CONTENT_URI);

            } else {
                RwLog.log(TAG, "insert failed for media: " + mediaId, 0);
            }

        } catch (Exception ex) {
            RwLog.log(TAG, "insert exception for media: " + mediaId, ex, 0);
        } finally {

            if (db != null) {
                db.endTransaction();
            }
        }
    }
    //endregion

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public String getKeyField() {
        return KEY_MediaId;
    }

    @Override
    public UUID getKeyValue() {
        // UUID.fromString throws IllegalArgumentException when mediaId is not in UUID form, for
        // example the empty value left by the no-arg constructor.
        UUID id = UUID.fromString(this.mediaId);
        return id;
    }

    @Override
    public void setKeyValue(UUID id) {
        this.mediaId = id.toString();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues vals = new ContentValues();
        vals.put(KEY_MediaId, this.mediaId);
        vals.put(KEY_ConfType, this.confType);
        vals.put(KEY_CHECK_IN_ID, checkinId);
        vals.put(KEY_MediaType, this.mediaType);
        // Base entity values are added last, so any key they share with the four above would
        // replace it.
        vals.putAll(super.toContentValues());

        return vals;
    }

    @Override
    public JSONObject toJSON() throws UnsupportedEncodingException, JSONException {
        // Only these three fields are written; the JSON constructor reads the check-in id from a
        // separate histId key.
        JSONObject json = new JSONObject();
        json.put("mediaId", this.mediaId);
        json.put("confType", this.confType);
        json.put("mediaType", this.mediaType);

        return json;
    }

    //region Parcelable Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // Order must match the Parcel constructor: string, int, string, int; base entity state is
        // not parceled.
        parcel.writeString(this.mediaId);
        parcel.writeInt(this.confType);
        parcel.writeString(this.checkinId);
        parcel.writeInt(this.mediaType);
    }
    //endregion

    public enum MediaType {Image}

    public enum ConfType {
        Photo, Signature, Barcode;

        /**
         * Values are 1-based (Photo 1, Signature 2, Barcode 3), so the 0 that optInt returns for a
         * missing confType matches no ConfType.
         */
        public int getValue() {
            int ordValue = this.ordinal();
            ordValue++;
            return ordValue;
        }
    }

    //region Constructors
    public RwCoreMedia(@NonNull String mediaId, @NonNull ConfType confType, @NonNull String checkInId,
                       @NonNull MediaType mediaType) {
        this.mediaId = mediaId;
        this.confType = confType.getValue();
        this.checkinId = checkInId;
        // mediaType keeps the plain 0-based ordinal, so Image is 0, unlike confType, which is
        // shifted by one.
        this.mediaType = mediaType.ordinal();
    }

    public RwCoreMedia(Parcel in) {
        this.mediaId = in.readString();
        this.confType = in.readInt();
        this.checkinId = in.readString();
        this.mediaType = in.readInt();
    }

    public RwCoreMedia(JSONObject json) throws JSONException {
        super(json);
        // The opt getters return "" or 0 for missing keys instead of throwing.
        this.mediaId = json.optString("mediaId");
        this.confType = json.optInt("confType");
        this.checkinId = json.optString("histId");
        this.mediaType = json.optInt("mediaType");
    }

    public RwCoreMedia(Cursor cursor) {
        super(cursor);
        // The fixed COL_ indexes require a cursor from a select * on this table in DATABASE_CREATE
        // column order.
        this.mediaId = cursor.getString(COL_MediaId);
        this.confType = cursor.getInt(COL_ConfType);
        this.checkinId = cursor.getString(COL_CheckInId);
        this.mediaType = cursor.getInt(COL_MediaType);
    }
    //endregion

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }
}
