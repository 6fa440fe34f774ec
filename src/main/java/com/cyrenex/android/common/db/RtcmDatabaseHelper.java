/*
 * One SQLite database holds three queue tables of the same shape (an auto-increment ID and a JSON
 * text) and one traffic table of per-track, per-type counts. getInstance opens a single writable
 * connection once, and every public method is synchronized on the instance, so all threads share
 * that connection. Records are read oldest first in batches with queryRecords and removed by id
 * with deleteRecords. Traffic rows are summed per track and type, then dropped one track at a
 * time.
 */
package com.cyrenex.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTCM manager's store: way points and logs waiting for upload, and the network traffic
 * counted per track.
 */
public class RtcmDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "RtcmDatabaseHelper";
    private static final String DATABASE_NAME = "wz_rtcm.db";
    private static final int DATABASE_VERSION = 1;

    private static final String T_NETWORK_TRAFFICS = "network_traffics";
    /**
     * insertRecord, queryRecords and deleteRecords take a table name that is pasted into the SQL,
     * so it has to be one of these.
     */
    private static final String[] RECORD_TABLES = {"way_points", "cloud_logs", "cloud_error_logs"};

    /**
     * Created lazily in getInstance; mDB is opened there once and stays open for the life of the
     * instance.
     */
    private static RtcmDatabaseHelper mHelper;
    private SQLiteDatabase mDB;

    private RtcmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized RtcmDatabaseHelper getInstance(Context context) {
        if (mHelper == null) {
            mHelper = new RtcmDatabaseHelper(context);
            // Opening the database runs onCreate on first use, so the tables exist before any
            // query runs.
            mHelper.mDB = mHelper.getWritableDatabase();
        }
        return mHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : RECORD_TABLES) {
            String sql = "CREATE TABLE " + table + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, JSON_VALUE TEXT);";
            Log.d(TAG, sql);
            db.execSQL(sql);
        }
        String sql = "CREATE TABLE " + T_NETWORK_TRAFFICS
            + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, TRACK_ID INTEGER, TYPE INTEGER, TRAFFICS INTEGER);";
        Log.d(TAG, sql);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized long insertRecord(String tableName, String jsonValue) {
        ContentValues values = new ContentValues();
        values.put("JSON_VALUE", jsonValue);
        // Returns the new row ID, or -1 when SQLite rejects the insert.
        return mDB.insert(tableName, null, values);
    }

    /**
     * The oldest records first, at most limit of them; never null.
     */
    public synchronized List<Record> queryRecords(String tableName, int limit) {
        List<Record> records = new ArrayList<Record>();
        // ORDER BY ID gives insertion order because the IDs are AUTOINCREMENT; for example, a
        // limit of 50 returns the 50 oldest rows.
        Cursor c = mDB.rawQuery("SELECT ID, JSON_VALUE FROM " + tableName + " ORDER BY ID LIMIT ?",
            new String[] {"" + limit});
        while (c.moveToNext()) {
            records.add(new Record(c.getLong(0), c.getString(1)));
        }
        c.close();
        return records;
    }

    public synchronized void deleteRecords(String tableName, List<Record> records) {
        for (Record record : records) {
            // One DELETE per record; an id that is already gone simply deletes zero rows.
            mDB.delete(tableName, "ID = ?", new String[] {"" + record.id});
        }
    }

    public synchronized long insertNetworkTraffics(long trackId, int type, long traffics) {
        ContentValues values = new ContentValues();
        values.put("TRACK_ID", trackId);
        values.put("TYPE", type);
        values.put("TRAFFICS", traffics);
        return mDB.insert(T_NETWORK_TRAFFICS, null, values);
    }

    public synchronized long queryNetworkTrafficsCount() {
        // Counts rows, not traffic; an empty table gives 0.
        return queryLong("SELECT COUNT(*) FROM " + T_NETWORK_TRAFFICS, new String[0]);
    }

    public synchronized List<Long> queryNetworkTrafficsTrackIds() {
        List<Long> trackIds = new ArrayList<Long>();
        // Each track id appears once, in ascending order, so callers can sum a track and then
        // delete it.
        Cursor c = mDB.rawQuery("SELECT DISTINCT TRACK_ID FROM " + T_NETWORK_TRAFFICS + " ORDER BY TRACK_ID", null);
        while (c.moveToNext()) {
            trackIds.add(c.getLong(0));
        }
        c.close();
        return trackIds;
    }

    /**
     * The sum of the traffic of one type in one track, 0 when there is none.
     */
    public synchronized long countNetworkTraffics(long trackId, int type) {
        // TOTAL gives 0.0 instead of NULL when no row matches, so getLong reads 0; for example,
        // rows of 100 and 250 for track 7, type 1 give 350.
        return queryLong("SELECT TOTAL(TRAFFICS) FROM " + T_NETWORK_TRAFFICS + " WHERE TRACK_ID = ? AND TYPE = ?",
            new String[] {"" + trackId, "" + type});
    }

    public synchronized void deleteNetworkTraffics(long trackId) {
        // Removes every type for the track at once.
        mDB.delete(T_NETWORK_TRAFFICS, "TRACK_ID = ?", new String[] {"" + trackId});
    }

    private long queryLong(String sql, String[] args) {
        Cursor c = mDB.rawQuery(sql, args);
        // An aggregate query returns one row; the 0 fallback covers an empty cursor.
        long value = c.moveToNext() ? c.getLong(0) : 0;
        c.close();
        return value;
    }
}
