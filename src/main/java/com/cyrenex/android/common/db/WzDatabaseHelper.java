/*
 * Keeps a single SQLite database open for the app and provides typed reads and writes on six
 * tables: config, way points, cloud logs, network flow, user info and SDK info. getInstance opens
 * the database, which runs onCreate or onUpgrade, and then reads the stored NEXT_SEQ into the
 * in-memory sequence range. After that, insertRecord and insertNetworkFlow take IDs from
 * getSequence, which reserves blocks of IDs in T_CONFIG. selectRecords returns rows ordered by
 * those IDs, and deleteRecords removes a contiguous ID range.
 */
package com.cyrenex.android.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.vo.SdkInfo;
import com.cyrenex.android.common.vo.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * this is WzDatabaseHelper description: A helper class to manage database
 * creation and version management.
 */
public class WzDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "WzDatabaseHelper";
    private static final String DATABASE_NAME = "wz.db";
    private static final int DATABASE_VERSION = 2;

    private static final String T_CONFIG = "T_CONFIG";
    private static final String T_CONFIG__NEXT_SEQ = "NEXT_SEQ";

    public static final String T_WAY_POINT = "T_WAY_POINT";
    public static final String T_CLOUD_LOG = "T_CLOUD_LOG";
    public static final String T_NETWORK_FLOW = "T_NETWORK_FLOW";
    public static final String T_USER_INFO = "T_USER_INFO";
    public static final String T_SDK_INFO = "T_SDK_INFO";

    public static final String LOCATION_SDK = "location_sdk";
    public static final String NTRIPACCOUNT_SDK = "ntripaccount_sdk";

    /**
     * Lazily created shared instance; its mDB connection stays open and is used by every method.
     */
    private static WzDatabaseHelper mHelper;
    private SQLiteDatabase mDB;

    /**
     * IDs are reserved this many at a time, so T_CONFIG is written once per block rather than once
     * per insert.
     */
    private static final long SEQUENCE_BLOCK_SIZE = 1000;
    /**
     * mNextSequence is the next ID to hand out and mEndSequence is the exclusive end of the
     * reserved block; an empty block (next >= end) triggers a new reservation.
     */
    private long mNextSequence;
    private long mEndSequence;

    private WzDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The Context only matters on the first call, and synchronization ensures only one instance is
     * built.
     */
    public static synchronized WzDatabaseHelper getInstance(Context context) {
        if (mHelper == null) {
            mHelper = new WzDatabaseHelper(context);
            // getWritableDatabase runs onCreate or onUpgrade if needed, so the NEXT_SEQ row exists
            // before initSequence reads it.
            mHelper.mDB = mHelper.getWritableDatabase();
            mHelper.initSequence();
        }
        return mHelper;
    }

    /**
     * select NEXT_SEQ on startup.
     */
    private void initSequence() {
        // Starts with an empty block (next == end == stored value), so the first getSequence call
        // reserves before issuing. If no row is found, both stay 0 and IDs start at 0. A
        // non-numeric value makes Long.valueOf throw.
        String sql = "SELECT CFG_VALUE FROM T_CONFIG WHERE CFG_NAME = ?";
        Cursor c = mDB.rawQuery(sql, new String[] {
            T_CONFIG__NEXT_SEQ
        });

        if (c.moveToNext()) {
            String value = c.getString(c.getColumnIndex("CFG_VALUE"));
            this.mNextSequence = Long.valueOf(value);
            this.mEndSequence = this.mNextSequence;
        } else {
            PopEventBus.debug("initSequence failed: " + sql);
        }
        c.close();
    }

    /**
     * get next sequence from config table.
     * 
     * @return next sequence
     */
    private synchronized long getSequence() {
        // Reserves by writing end + BLOCK_SIZE to T_CONFIG before handing out any ID from the new
        // block. The stored value therefore never falls below an issued ID, and after a restart
        // numbering resumes past every used ID, leaving gaps but no reuse. Example: the stored
        // value is 1, so the first call writes 1001 and returns 1; the call that would return 1001
        // writes 2001 first.
        if (this.mNextSequence >= this.mEndSequence) {
            ContentValues values = new ContentValues();
            values.put("CFG_VALUE", "" + (this.mEndSequence + SEQUENCE_BLOCK_SIZE));
            this.mDB.update(T_CONFIG, values, "CFG_NAME = ?", new String[] {
                T_CONFIG__NEXT_SEQ
            });
            this.mEndSequence += SEQUENCE_BLOCK_SIZE;
        }
        return this.mNextSequence++;
    }

    /**
     * Creates every table and seeds NEXT_SEQ; also used by onUpgrade to rebuild from scratch.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // table: T_CONFIG
        String sql = "CREATE TABLE T_CONFIG(CFG_NAME TEXT, CFG_VALUE TEXT);";
        Log.d(TAG, sql);
        sqLiteDatabase.execSQL(sql);

        // Seeds the counter that initSequence and getSequence rely on; without this row, IDs would
        // start at 0 and the UPDATE would match nothing.
        sql = "INSERT INTO T_CONFIG(CFG_NAME, CFG_VALUE) values('NEXT_SEQ','1');";
        Log.d(TAG, sql);
        sqLiteDatabase.execSQL(sql);

        // table: T_WAY_POINT
        sql = "CREATE TABLE T_WAY_POINT(ID INTEGER, JSON_VALUE TEXT);";
        Log.d(TAG, sql);
        sqLiteDatabase.execSQL(sql);

        // table: T_CLOUD_LOG
        sql = "CREATE TABLE T_CLOUD_LOG(ID INTEGER, JSON_VALUE TEXT);";
        Log.d(TAG, sql);
        sqLiteDatabase.execSQL(sql);

        // table: T_NETWORK_FLOW
        sql = "CREATE TABLE T_NETWORK_FLOW(ID INTEGER, TRACK_ID INTEGER, CATEGORY TEXT, FLOW_SIZE INTEGER);";
        Log.d(TAG, sql);
        sqLiteDatabase.execSQL(sql);

        // table: T_USER_INFO
        sql = "CREATE TABLE T_USER_INFO(ID INTEGER, DEVICEID TEXT, APPID TEXT,USERNAME TEXT, PASSWORD TEXT, NTRIPUSERID TEXT,POPUSERID TEXT,NTRIPUSERTYPE INTEGER);";
        Log.d(TAG, sql);
        sqLiteDatabase.execSQL(sql);
        
        sql = "CREATE TABLE T_SDK_INFO(ID INTEGER, SDK_NAME TEXT, SDK_STATUS TEXT);";
        Log.d(TAG, sql);
        sqLiteDatabase.execSQL(sql);
    }

    private void dropAllTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T_CONFIG");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T_WAY_POINT");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T_CLOUD_LOG");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T_NETWORK_FLOW");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T_USER_INFO");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS T_SDK_INFO");
    }

    /**
     * Any version change discards all data, including T_CONFIG, so the sequence restarts at 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
            + ", which will destroy all old data.");

        this.dropAllTables(sqLiteDatabase);
        this.onCreate(sqLiteDatabase);
    }

    /**
     * The row ID comes from the shared sequence, so network flow and record IDs are drawn from the
     * same counter.
     */
    public synchronized void insertNetworkFlow(long trackId, String category, long flowSize) {
        ContentValues values = new ContentValues();
        values.put("ID", getSequence());
        values.put("TRACK_ID", trackId);
        values.put("CATEGORY", category);
        values.put("FLOW_SIZE", flowSize);
        this.mDB.insert(T_NETWORK_FLOW, null, values);
    }

    /**
     * select all tracks from db.
     * 
     * @return tracks
     */
    public synchronized List<Long> selectNetworkFlowTracks() {

        List<Long> trackList = new ArrayList<Long>();

        // Each distinct track appears once in the result, however many flow rows it has.
        String sql = "SELECT DISTINCT track_id FROM T_NETWORK_FLOW";
        Cursor c = mDB.rawQuery(sql, new String[0]);

        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("TRACK_ID"));

            trackList.add(id);
        }

        c.close();

        return trackList;
    }

    public synchronized long countNetworkFlow(long trackId, String category) {

        long networkFlowSize = 0;

        // SUM always yields exactly one row, so moveToNext succeeds even when no rows match; in
        // that case SUM is NULL. The track ID is bound as its decimal string.
        String sql = "SELECT sum(flow_size) as flow_sizes FROM T_NETWORK_FLOW"
            + " WHERE track_id = ? and category = ?";

        Cursor c = mDB.rawQuery(sql, new String[] {
            trackId + "",
            category
        });

        if (c.moveToNext()) {
            networkFlowSize = c.getLong(c.getColumnIndex("flow_sizes"));
        }

        c.close();

        return networkFlowSize;
    }

    public synchronized void deleteNetworkFlow(long trackId) {
        int rtn = this.mDB.delete(T_NETWORK_FLOW, "track_id = ?", new String[] {
            "" + trackId
        });
        Log.d(TAG, "deleted T_NETWORK_FLOW records: " + rtn);
    }

    /**
     * insert waypoint and cloudlog.
     */
    public synchronized void insertRecord(String tableName, String jsonValue) {
        ContentValues values = new ContentValues();
        values.put("ID", getSequence());
        values.put("JSON_VALUE", jsonValue);
        mDB.insert(tableName, null, values);
    }

    /**
     * select records from db (waypoint or cloudlog).
     * 
     * @return records
     */
    public synchronized List<Record> selectRecords(String tableName, int limit) {
        List<Record> records = new ArrayList<Record>();

        // The table name is concatenated into the SQL, so it must be one of the table constants.
        // LIMIT is bound as a parameter, and ORDER BY ID gives oldest-first order, which
        // deleteRecords depends on.
        String sql = "SELECT * FROM " + tableName + " ORDER BY ID LIMIT ?";
        Cursor c = mDB.rawQuery(sql, new String[] {
            "" + limit
        });

        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("ID"));
            String value = c.getString(c.getColumnIndex("JSON_VALUE"));
            records.add(new Record(id, value));
        }

        c.close();

        return records;
    }

    /**
     * Expects the list in ascending ID order, as selectRecords returns it, and deletes every row
     * whose ID lies between the first and last entries inclusive. An empty list throws
     * IndexOutOfBoundsException. Example: records with IDs 5, 6 and 9 delete IDs 5 through 9,
     * including 7 and 8 if present.
     */
    public synchronized void deleteRecords(String tableName, List<Record> records) {
        long begin = records.get(0).id;
        long end = records.get(records.size() - 1).id;

        int rtn = mDB.delete(tableName, "id >= ? and id <= ?", new String[] {
            begin + "",
            end + ""
        });
        Log.d(TAG, "deleted " + tableName + " records: " + rtn);
    }

    /**
     * The filter uses a track_id column, which in the schema exists only in T_NETWORK_FLOW.
     */
    public synchronized void deleteRecords(String tableName, long trackId) {

        int rtn = mDB.delete(tableName, "track_id = ?", new String[] {
            trackId + ""
        });
        Log.d(TAG, "deleted " + tableName + " records: " + rtn);
    }

    /**
     * Pairs a row ID with its JSON text so that deleteRecords can find the ID range again.
     */
    public class Record {
        public long id;
        public String jsonValue;

        public Record(long id, String jsonValue) {
            this.id = id;
            this.jsonValue = jsonValue;
        }
    }

    /**
     * Always inserts a new row without checking for an existing APPID/DEVICEID match, and leaves
     * ID unset. tableName is passed directly to insert.
     */
    public synchronized void insertUserInfo(String tableName, String deviceId,
        String AppId, String userName, String Password , long ntripUserId , long popUserId , int ntripUserType) {
        ContentValues values = new ContentValues();
        values.put("DEVICEID", deviceId);
        values.put("APPID", AppId);
        values.put("USERNAME", userName);
        values.put("PASSWORD", Password);
        // Both user IDs are stored as decimal text; getUserInfo parses NTRIPUSERID back with
        // Long.parseLong.
        values.put("NTRIPUSERID", ntripUserId + "");
        values.put("POPUSERID", popUserId + "");
        values.put("NTRIPUSERTYPE", ntripUserType);

        PopEventBus.debug("##   inser tntripUserId  " + ntripUserId + "   appid " + AppId + "  ");

        mDB.insert(tableName, null, values);
    }

    /**
     * Not synchronized, unlike the writers. When several rows match, the loop keeps the value from
     * the last row the cursor returns, and it returns null when none match. A null appId is bound
     * as the string "null".
     */
    public String getNtripUserid(String appId, String macAdress) {

        String ntripuserid = null;
        String sql = "SELECT * FROM T_USER_INFO WHERE APPID = ? and DEVICEID = ? ";

        Cursor c = mDB.rawQuery(sql, new String[] {
            "" + appId,
            macAdress
        });

        while (c.moveToNext()) {

            ntripuserid = c.getString(c.getColumnIndex("NTRIPUSERID"));
            PopEventBus.debug("db  query  ntripuserid  " + ntripuserid);
        }

        c.close();

        return ntripuserid;
    }

    /**
     * Builds a new UserInfo for each matching row, so only the last one is kept; returns null when
     * nothing matches. appId.trim() throws on a null appId.
     */
    public UserInfo getUserInfo(String appId, String macAdress) {

        UserInfo mUserInfo = null;
        String sql = "SELECT * FROM T_USER_INFO WHERE APPID = ? and DEVICEID = ? ";

        Cursor c = mDB.rawQuery(sql, new String[] {
            "" + appId.trim(),
            macAdress
        });

        while (c.moveToNext()) {

            mUserInfo = new UserInfo();
            mUserInfo.setUserName(c.getString(c.getColumnIndex("USERNAME")));
            mUserInfo.setPassword(c.getString(c.getColumnIndex("PASSWORD")));
            // An empty or null NTRIPUSERID maps to -1; any other text must parse as a long or
            // parseLong throws.
            mUserInfo
                .setId(TextUtils.isEmpty(c.getString(c.getColumnIndex("NTRIPUSERID"))) ? -1L : Long.parseLong(c.getString(c.getColumnIndex("NTRIPUSERID"))));
            mUserInfo.setMacAddress(c.getString(c.getColumnIndex("DEVICEID")));
            mUserInfo.setPopUserId(c.getLong(c.getColumnIndex("POPUSERID")));
            mUserInfo.setUserTypeId(c.getInt(c.getColumnIndex("NTRIPUSERTYPE")));
            PopEventBus.debug("db query getUserInfo   name  = " + mUserInfo.getUserName()
                + "   ntripUserID : " + mUserInfo.getId());

        }

        c.close();

        return mUserInfo;
    }
    
    /**
     * Appends a row each time, so repeated calls for one SDK name leave several rows.
     */
    public synchronized void insertSDKInfo(String sdkName, String sdkStatus) {
        ContentValues values = new ContentValues();
        values.put("SDK_NAME", sdkName);
        values.put("SDK_STATUS", sdkStatus);

        PopEventBus.debug("##   inser sdkName  " + sdkName + "   sdkStatus " + sdkStatus + "  ");

        mDB.insert(T_SDK_INFO, null, values);
    }
    
    public SdkInfo getSdkInfo(String sdkName) {

        SdkInfo mSdkInfo = null;
        String sql = "SELECT * FROM T_SDK_INFO WHERE SDK_NAME = ? ";
        Cursor c = mDB.rawQuery(sql, new String[] {
            sdkName
        });

        // Each matching row replaces the previous object, so the result reflects the last row the
        // cursor yields, or null if the name is absent.
        while (c.moveToNext()) {
            mSdkInfo = new SdkInfo();
            mSdkInfo.setSdkName(c.getString(c.getColumnIndex("SDK_NAME")));
            mSdkInfo.setSdkStatus(c.getString(c.getColumnIndex("SDK_STATUS")));

            PopEventBus.debug("db query getSdkInfo   name  = " + mSdkInfo.getSdkName() + "  status  = " + mSdkInfo.getSdkStatus());
        }

        c.close();
        return mSdkInfo;
    }
}
