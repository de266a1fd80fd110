/*
 * Keeps an app's local data in one SQLite database of eleven tables and reaches it only through
 * the shared SQLiteDatabase field. The tables hold settings, SIM records, buddy numbers, location
 * fixes, backup hashes, MO routing and branding entries, a command queue, EULA state and two BSSID
 * lists. Each public method builds ContentValues or a selection string and calls that field
 * directly. Callers open() before use and close() after; a counter lets nested opens share one
 * handle. The inner helper creates or upgrades the schema when a handle is first requested. Config
 * values, IMSIs and buddy fields are encrypted with a StateManager key when one is set, so SIM
 * lookups encrypt their input before matching stored text.
 */
package com.zenrivio.wsstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.encryption.AESEncryption;

import java.util.Hashtable;

/**
 * One instance owns one DatabaseHelper and the db handle it hands out; open() and close() are the
 * only synchronized methods, and every query or write goes through the db field they manage.
 */
public final class DBAdapter {
    /**
     * Column names for name_value. The NV, ST, LOC, CMD_QUEUE, BT, BAK, BID and MO prefixes map to
     * the name_value, safe_sim, location_data, cmd_queue_data, buddy_info, backup_data,
     * branding_id_data and motable_data tables, each keyed by an autoincrement integer _id.
     */
    public static final String      NV_KEY_ROWID          = "_id";
    public static final String      NV_KEY_NAME           = "name";
    public static final String      NV_KEY_TYPE           = "type";
    public static final String      NV_KEY_VALUE          = "value";
    public static final String      ST_KEY_ROWID          = "_id";
    public static final String      ST_KEY_IMSI           = "imsi";
    public static final String      ST_KEY_ISSAFE         = "isSafe";
    public static final String      ST_KEY_BOOT_CNT       = "bootCount";
    public static final String      LOC_KEY_ROWID         = "_id";
    public static final String      LOC_KEY_CID           = "cid";
    public static final String      LOC_KEY_LAC           = "lac";
    public static final String      LOC_KEY_MCC           = "mcc";
    public static final String      LOC_KEY_MNC           = "mnc";
    public static final String      LOC_KEY_LAT           = "lat";
    public static final String      LOC_KEY_LON           = "lon";
    public static final String      LOC_KEY_ACC           = "acc";
    public static final String      CMD_QUEUE_KEY_ROWID   = "_id";
    public static final String      CMD_QUEUE_DATA_URL    = "command_url";
    public static final String      BT_KEY_ROWID          = "_id";
    public static final String      BT_KEY_BUDDYNUM       = "buddyNum";
    public static final String      BT_KEY_BUDDYNAME      = "buddyName";
    public static final String      BT_KEY_BUDDYNOTIFIED  = "buddyNotified";
    public static final String      BAK_KEY_ROWID         = "_id";
    public static final String      BAK_KEY_DATA_ID       = "data_id";
    public static final String      BAK_KEY_DATA_TYPE     = "data_type";
    public static final String      BAK_KEY_DATA_HASH     = "data_hash";
    public static final String      BID_KEY_ROWID         = "_id";
    public static final String      BID_KEY_MCC           = "mcc";
    public static final String      BID_KEY_MNC           = "mnc";
    public static final String      BID_KEY_BRANDINGID    = "brandingID";
    public static final String      MO_KEY_ROWID          = "_id";
    public static final String      MO_KEY_MCC            = "mcc";
    public static final String      MO_KEY_MNC            = "mnc";
    public static final String      MO_KEY_MSISDN         = "msisdn";
    /**
     * Columns of black_white_bssid: the BSSID text and an integer flag, where the list queries
     * below treat 1 as blacklisted and 0 as whitelisted.
     */
    public static final String      WIFI_KEY_BSSID        = "_bssi_d";
    public static final String      WIFI_KEY_ISBLACKLIST  = "blocked";
    /**
     * Sole column of ARP_ignore_bssid.
     */
    public static final String      ARP_KEY_BSSID         = "_Arpssi_d";
    /**
     * No key or unique constraint, so inserting the same BSSID twice stores two rows; the is-in
     * checks only ask whether at least one matching row exists. There is no if not exists, so
     * running it while the table exists throws.
     */
    private static final String     WIFI_DATABASE_CREATE  = "create table black_white_bssid ("
                                                                  + WIFI_KEY_BSSID
                                                                  + " text not null, "
                                                                  + WIFI_KEY_ISBLACKLIST
                                                                  + " INTEGER not null);";
    /**
     * Same shape rule: one text column, no constraint and no if not exists, so the table must be
     * dropped before this runs again, as ClearWiFiList and resetDatabases do.
     */
    private static final String	ARP_IGNORE_DATABASE_CREATE = "create table ARP_ignore_bssid ("
																	  + ARP_KEY_BSSID
																	  + " text not null);";
    
    // Creates a table for EULA data.
    public static final String      EULA_KEY_ROWID        = "_id";
    /**
     * start_date and end_date are stored as longs and read back with getLong; isValid is 0 after
     * insertEula and 1 after updateEula.
     */
    public static final String      EULA_KEY_EVENT_CODE	= "event_code";
    public static final String      EULA_KEY_STARTDATE    = "start_date";
    public static final String      EULA_KEY_ENDDATE      = "end_date";
    public static final String      EULA_KEY_ISVALID      = "isValid";
    /**
     * Uses if not exists so onUpgrade can run it on every upgrade to version 4 or later even when
     * the table is already there.
     */
    private static final String     EULA_DATABASE_CREATE  = "create table if not exists eula_data ("
                                                                  + EULA_KEY_ROWID
                                                                  + " INTEGER primary key autoincrement, "
                                                                  + EULA_KEY_EVENT_CODE
                                                                  + " TEXT not null, "
                                                                  + EULA_KEY_STARTDATE
                                                                  + " long,"
                                                                  + EULA_KEY_ENDDATE
                                                                  + " long, " + EULA_KEY_ISVALID
                                                                  + " INTEGER not null);";

    /**
     * The wifi and ARP names here must equal the literal table names inside WIFI_DATABASE_CREATE
     * and ARP_IGNORE_DATABASE_CREATE, which spell them out instead of using these constants.
     */
    private static final String     IGNORED_ARP_DATABASE_TABLE = "ARP_ignore_bssid";
    private static final String     WIFI_DATABASE_TABLE   = "black_white_bssid";
    
    private static final String     EULA_TABLE            = "eula_data";
    /**
     * File name passed to SQLiteOpenHelper; changing it opens a new empty database rather than
     * renaming the existing one.
     */
    public static final String      DATABASE_NAME         = "QuaveVex";
    private static final String     NV_DATABASE_TABLE     = "name_value";
    private static final String     ST_DATABASE_TABLE     = "safe_sim";
    private static final String     LOC_DATABASE_TABLE    = "location_data";
    private static final String     BT_DATABASE_TABLE     = "buddy_info";
    private static final String     BAK_DATABASE_TABLE    = "backup_data";
    private static final String     BID_DATABASE_TABLE    = "branding_id_data";
    private static final String     MO_DATABASE_TABLE     = "motable_data";
    private static final String     CMD_QUEUE_DATABASE_TABLE = "cmd_queue_data";
    private static final String     TAG                   = "DBAdapter";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion;
     * each step there has its own version test, so a new step needs its own guard too.
     */
    private static final int        DATABASE_VERSION      = 6;
    /**
     * safe_sim rows hold the IMSI (encrypted when a key is set), a boot count and a 0/1 safe flag;
     * imsi is not unique, and updateSimIMSI updates every row whose stored text matches.
     */
    private static final String     ST_DATABASE_CREATE    = "create table "
                                                                  + ST_DATABASE_TABLE + " ("
                                                                  + ST_KEY_ROWID
                                                                  + " integer primary key autoincrement, "
                                                                  + ST_KEY_IMSI
                                                                  + " text not null, "
                                                                  + ST_KEY_BOOT_CNT
                                                                  + " INTEGER not null, "
                                                                  + ST_KEY_ISSAFE
                                                                  + " INTEGER not null"
                                                                  + ");";

    /**
     * name is not unique in the schema; insertConfig keeps one row per name by trying updateConfig
     * first. value may be null.
     */
    private static final String     NV_DATABASE_CREATE    = "create table "
                                                                  + NV_DATABASE_TABLE + " ("
                                                                  + NV_KEY_ROWID
                                                                  + " INTEGER primary key autoincrement, "
                                                                  + NV_KEY_NAME + " TEXT not null, "
                                                                  + NV_KEY_TYPE + " TEXT not null, "
                                                                  + NV_KEY_VALUE + " TEXT" + ");";

    /**
     * Adds acc to a location table created without it; LOC_DATABASE_CREATE already has acc, so on
     * a table built by that statement this fails with a duplicate column error.
     */
    private static final String     LOC_DATABASE_ALTER    = "alter table " + LOC_DATABASE_TABLE
                                                                  + " ADD " + LOC_KEY_ACC + " TEXT;";

    public static Object            syncObject            = new Object();
    /**
     * All fields are nullable text. getLocationData returns them in this column order (cid, lac,
     * mcc, mnc, …), which differs from addLocationData's argument order (mcc, mnc, lac, cid, …).
     */
    private static final String     LOC_DATABASE_CREATE   = "create table "
                                                                  + LOC_DATABASE_TABLE + " ("
                                                                  + LOC_KEY_ROWID
                                                                  + " INTEGER primary key autoincrement, "
                                                                  + LOC_KEY_CID + " TEXT,"
                                                                  + LOC_KEY_LAC + " TEXT,"
                                                                  + LOC_KEY_MCC + " TEXT,"
                                                                  + LOC_KEY_MNC + " TEXT,"
                                                                  + LOC_KEY_LAT + " TEXT,"
                                                                  + LOC_KEY_LON + " TEXT,"
                                                                  + LOC_KEY_ACC + " TEXT" + ");";
    /**
     * buddyNum is unique on its stored text, which is the encrypted text when a key is set;
     * SQLiteDatabase.insert returns -1 instead of throwing when a duplicate is rejected.
     */
    private static final String     BT_DATABASE_CREATE    = "create table "
                                                                  + BT_DATABASE_TABLE + " ("
                                                                  + BT_KEY_ROWID
                                                                  + " INTEGER primary key autoincrement, "
                                                                  + BT_KEY_BUDDYNUM
                                                                  + " TEXT not null unique, "
                                                                  + BT_KEY_BUDDYNAME + " TEXT, "
                                                                  + BT_KEY_BUDDYNOTIFIED
                                                                  + " INTEGER not null);";

    /**
     * Four statements joined by semicolons: create buddy_info_temp with the current schema, copy
     * every row with SELECT *, drop buddy_info, rename the copy. execSQL runs one statement, so
     * onUpgrade splits this on ';'. The SELECT * copy needs the old table to have the same four
     * columns in the same order.
     */
    private static final String     BT_DATABASE_UPGRADE_ALTER_BUDY_NUM_COLUMN    = 
    		"create table "
                + BT_DATABASE_TABLE+"_temp"+ " ("
                + BT_KEY_ROWID
                + " INTEGER primary key autoincrement, "
                + BT_KEY_BUDDYNUM
                + " TEXT not null UNIQUE, "
                + BT_KEY_BUDDYNAME + " TEXT, "
                + BT_KEY_BUDDYNOTIFIED
                + " INTEGER not null);"
                + "INSERT INTO "
                + BT_DATABASE_TABLE
                +"_temp"+" SELECT * FROM "
				+ BT_DATABASE_TABLE
				+";"+
				"DROP TABLE "
				+ BT_DATABASE_TABLE
				+";"+
				"ALTER TABLE "
				+ BT_DATABASE_TABLE
				+"_temp"+" RENAME TO "
				+ BT_DATABASE_TABLE
				+";";
    
    /**
     * backup_data keys a content hash by (data_id, data_type) without a unique constraint;
     * addDataHash updates first and inserts only when no row matched.
     */
    private static final String     BAK_DATABASE_CREATE   = "create table "
                                                                  + BAK_DATABASE_TABLE + " ("
                                                                  + BAK_KEY_ROWID
                                                                  + " INTEGER primary key autoincrement, "
                                                                  + BAK_KEY_DATA_ID
                                                                  + " TEXT not null,"

                                                                  + BAK_KEY_DATA_TYPE
                                                                  + " INTEGER not null," 
                                                                  + BAK_KEY_DATA_HASH
                                                                  + " TEXT not null" 
                                                                  + ");";

    /**
     * branding_id_data maps an (mcc, mnc) pair to a branding ID; the pair stays unique only
     * because addBrandingEntryRow updates before inserting.
     */
    private static final String     BID_DATABASE_CREATE   = "create table "
                                                                  + BID_DATABASE_TABLE + " ("
                                                                  + BID_KEY_ROWID
                                                                  + " INTEGER primary key autoincrement, "
                                                                  + BID_KEY_MCC + " TEXT not null,"
                                                                  + BID_KEY_MNC + " TEXT not null,"
                                                                  + BID_KEY_BRANDINGID
                                                                  + " TEXT not null" + ");";

    /**
     * motable_data maps an (mcc, mnc) pair to an MSISDN, kept unique by the same
     * update-then-insert in addMORoutingRow.
     */
    private static final String     MO_DATABASE_CREATE    = "create table "
                                                                  + MO_DATABASE_TABLE + " ("
                                                                  + MO_KEY_ROWID
                                                                  + " INTEGER primary key autoincrement, "
                                                                  + MO_KEY_MCC + " TEXT not null,"
                                                                  + MO_KEY_MNC + " TEXT not null,"
                                                                  + MO_KEY_MSISDN + " TEXT not null"
                                                                  + ");";

    /**
     * cmd_queue_data holds command URLs; getAllCommands orders by the autoincrement _id, so
     * commands come back in insertion order.
     */
    private static final String     CMD_QUEUE_DATABASE_CREATE  = "create table "
                                                                  + CMD_QUEUE_DATABASE_TABLE + " ("
                                                                  + CMD_QUEUE_KEY_ROWID
                                                                  + " INTEGER primary key autoincrement, "
                                                                  + CMD_QUEUE_DATA_URL
                                                                  + " TEXT not null" + ");";    

    /**
     * Application context, so the adapter keeps no reference to the caller's Activity or Service.
     */
    private final Context           context;

    /**
     * Created once per adapter; close() closes it, and closing the helper also closes the handle
     * it gave out.
     */
    private DatabaseHelper          DBHelper;
    /**
     * Null until open() or isTableExists() assigns it; most methods use it with no null check, so
     * open() must be called first.
     */
    private SQLiteDatabase          db;
    /**
     * Encryption key; null or empty means values are stored and matched as plain text.
     */
    private String                  strEncKey             = null;

    /**
     * The key may still be null or empty here; open() asks StateManager again in that case, so a
     * key that becomes available later is still picked up.
     */
    public DBAdapter(Context ctx) {
        
        this.context = ctx.getApplicationContext();
        DBHelper = new DatabaseHelper(this.context);
        strEncKey = StateManager.getInstance(context).getKey();
    }

    /**
     * Number of open() calls not yet matched by close(). The helper is closed only when it falls
     * to zero, and isTableExists treats zero as no outstanding open.
     */
    int mnCount = 0;

    /**
     * Empties both BSSID lists by dropping and recreating the tables, which is why the create
     * statements can lack if not exists here.
     */
    public void ClearWiFiList() {
        db.execSQL("DROP TABLE IF EXISTS " + WIFI_DATABASE_TABLE);
        db.execSQL(WIFI_DATABASE_CREATE);
        db.execSQL("DROP TABLE IF EXISTS " + IGNORED_ARP_DATABASE_TABLE);
        db.execSQL(ARP_IGNORE_DATABASE_CREATE);
    }

    /**
     * Update-then-insert keeps one row per (mcc, mnc): an existing pair just gets the new branding
     * ID, otherwise a row is inserted. The logged rowId is -1 if the insert fails.
     */
    public void addBrandingEntryRow(String stMCC, String stMNC, String BrandingId) {
        if (updateBrandingEntryRow(stMCC, stMNC, BrandingId) != true) {
            Logger.debug(TAG, "inserting the branding configuration");
            ContentValues initialValues = new ContentValues();
            initialValues.put(BID_KEY_MCC, stMCC);

            initialValues.put(BID_KEY_MNC, stMNC);

            initialValues.put(BID_KEY_BRANDINGID, BrandingId);
            long rowId = db.insert(BID_DATABASE_TABLE, null, initialValues);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "inseted succesfully: " + rowId);
            }

        } // end of if updateBrandingEntryRow
    } // end of addBrandingEntryRow()

    /**
     * Same update-then-insert keyed on (data_id, data_type); the insert result is discarded, so a
     * failed insert goes unreported.
     */
    public void addDataHash(int nDataId, int nType, String stHash) {
        if (updateDataHash(nDataId, nType, stHash) != true) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(BAK_KEY_DATA_ID, nDataId);

            initialValues.put(BAK_KEY_DATA_TYPE, nType);

            initialValues.put(BAK_KEY_DATA_HASH, stHash);
            db.insert(BAK_DATABASE_TABLE, null, initialValues);
        }

    }

    /**
     * Appends a row on every call; nothing removes duplicate fixes. removeAllLocationData clears
     * the table.
     */
    public void addLocationData(String stMcc, String stMnc, String stLac, String stCid,
            String stLat, String stLon, String stAcc) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(LOC_KEY_CID, stCid);
        initialValues.put(LOC_KEY_LAC, stLac);
        initialValues.put(LOC_KEY_MCC, stMcc);
        initialValues.put(LOC_KEY_MNC, stMnc);
        initialValues.put(LOC_KEY_LAT, stLat);
        initialValues.put(LOC_KEY_LON, stLon);
        initialValues.put(LOC_KEY_ACC, stAcc);

        db.insert(LOC_DATABASE_TABLE, null, initialValues);
    }

    /**
     * Update-then-insert on (mcc, mnc), as in addBrandingEntryRow.
     */
    public void addMORoutingRow(String stMCC, String stMNC, String msisdn) {
        if (updateMORoutingRow(stMCC, stMNC, msisdn) != true) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(MO_KEY_MCC, stMCC);

            initialValues.put(MO_KEY_MNC, stMNC);

            initialValues.put(MO_KEY_MSISDN, msisdn);
            db.insert(MO_DATABASE_TABLE, null, initialValues);

        }
    }

    /**
     * Returns the new row id, or -1 from SQLiteDatabase.insert on failure. If encryption throws,
     * the exception is logged and the plain IMSI is stored instead.
     */
    public long addSimIMSI(String stImsi, int nBootCount, boolean bIsSafe) {
        String stEncImsi = stImsi;

        if (strEncKey != null && strEncKey.length() > 0) {

            try {
                stEncImsi = AESEncryption.CBCEncryptAndBase64EncodeString(stEncImsi, strEncKey);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting imsi " + stImsi, e);
                }
            }
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(ST_KEY_IMSI, stEncImsi);

        // Booleans are stored as 1/0; isSafeSimIMSI tests isSafe=1.
        initialValues.put(ST_KEY_ISSAFE, bIsSafe ? 1 : 0);

        initialValues.put(ST_KEY_BOOT_CNT, nBootCount);
        return db.insert(ST_DATABASE_TABLE, null, initialValues);
    }

    public void alterLocationDatabase() {
        db.execSQL(LOC_DATABASE_ALTER);
    }

    /**
     * Reopens through open() when the handle is null or closed, which also increments mnCount, so
     * that reopen needs its own close(). Without setTransactionSuccessful the work is rolled back
     * at endTransaction.
     */
    public void beginTransaction() {
        if (db == null || !db.isOpen()) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, " DB is null creating again");
            }
            open();
        }
        db.beginTransaction();
    }

    /**
     * Reference-counted. With mnCount 2 a call leaves 1 and keeps the database open; with 1 it
     * reaches 0 and the helper closes. A call at 0 goes to -1, is reset to 0 and closes the helper
     * again.
     */
    public synchronized void close() {
        mnCount--;

        if (mnCount <= 0) {
            mnCount = 0;
            DBHelper.close();

        }

    }

    /**
     * Drops and recreates the table instead of deleting rows, so it also works when the table is
     * missing.
     */
    public void deleteAllBrandingEntry() {
        db.execSQL("DROP TABLE IF EXISTS " + BID_DATABASE_TABLE);
        db.execSQL(BID_DATABASE_CREATE);
    }

    /**
     * Deletes every row. With a null where clause SQLiteDatabase.delete returns the number
     * removed, so false means the table was already empty.
     */
    public boolean deleteAllBuddys() {
        return db.delete(BT_DATABASE_TABLE, null, null) > 0;
    }

    public boolean deleteAllCommand() {
        return db.delete(CMD_QUEUE_DATABASE_TABLE,null,null)>0;
    }

    /**
     * Works even when motable_data is missing, a case getMORouteMSISDN also checks for with
     * isTableExists.
     */
    public void deleteAllMORoutes() {
        db.execSQL("DROP TABLE IF EXISTS " + MO_DATABASE_TABLE);
        db.execSQL(MO_DATABASE_CREATE);
    }

    /**
     * rowId is concatenated into the where clause; being a long, only a number can reach the SQL.
     */
    public boolean deleteBuddyNum(long rowId) {
        return db.delete(BT_DATABASE_TABLE, BT_KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Removes every queued row with exactly this URL; String.valueOf turns a null URL into the
     * text null.
     */
    public boolean deleteCommand(String stUrl) {
        return db.delete(CMD_QUEUE_DATABASE_TABLE, CMD_QUEUE_DATA_URL + "=?", new String[] {
            String.valueOf(stUrl)
        }) > 0;
    }

    /**
     * Matches on the plain name, which is never encrypted; true when at least one row was removed.
     */
    public boolean deleteConfig(String strName) {

        return db.delete(NV_DATABASE_TABLE, NV_KEY_NAME + "=?", new String[] {
            strName
        }) > 0;
    }

    /**
     * Removes the backup hashes of one data type, whatever their data_id.
     */
    public void deleteDataIndex(int nType) {
        db.delete(BAK_DATABASE_TABLE, BAK_KEY_DATA_TYPE + "=" + nType, null);
    }

    /**
     * Rewrites stored values through the update methods, which encrypt when strEncKey is set. Each
     * config value is read without decryption and written back with updateConfig. Every buddy row
     * and SIM row is then read as stored and passed to updateBuddyNum or updateSimIMSIRow. With no
     * key set, the same text is written back unchanged.
     */
    public void encryptAll() {
        for (ConfigManager.Configuration config : ConfigManager.Configuration.values()) {
            // Config names come from the ConfigManager.Configuration enum constants; a name with
            // no row is skipped.
            if (getConfigUnencrypted(config.toString()) != null) {
                String value = getConfigUnencrypted(config.toString()).getValue();
                updateConfig(config.toString(), value);
            }
        }

        Cursor c = getAllBuddyNumbers();

        if (c.moveToFirst()) {
            do {
                // Column indexes follow getAllBuddyNumbers' projection: 0 _id, 1 number, 2 name, 3
                // notified flag.
                updateBuddyNum(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3) == 1);

            } while (c.moveToNext());
        }

        c.close();

        c = getAllSimIMSI();

        if (c.moveToFirst()) {
            do {
                // Column indexes follow getAllSimIMSI: 0 _id, 1 IMSI, 2 boot count, 3 safe flag.
                updateSimIMSIRow(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3) == 1);

            } while (c.moveToNext());
        }

        c.close();
    }

    /**
     * Must follow a beginTransaction on the same handle.
     */
    public void endTransaction() {
        db.endTransaction();
    }

    /**
     * Caller owns and must close the returned cursor; column 1 is 1 for every row returned.
     */
    public Cursor getAllBlackListedAP() {
        return db.query(WIFI_DATABASE_TABLE, new String[] {
                WIFI_KEY_BSSID, WIFI_KEY_ISBLACKLIST
        }, WIFI_KEY_ISBLACKLIST + " =1", null, null, null, null);
    }

    /**
     * Values come back as stored, so number and name are encrypted text if a key was set when they
     * were written.
     */
    public Cursor getAllBuddyNumbers() {
        return db.query(BT_DATABASE_TABLE, new String[] {
                BT_KEY_ROWID, BT_KEY_BUDDYNUM, BT_KEY_BUDDYNAME, BT_KEY_BUDDYNOTIFIED
        }, null, null, null, null, null);
    }

    /**
     * Returns null instead of throwing when the query fails, so callers must check for null before
     * using the cursor.
     */
    public Cursor getAllCommands() {

        Cursor cursor = null;
        try {
            cursor = db.query(CMD_QUEUE_DATABASE_TABLE, new String[] {
                    CMD_QUEUE_KEY_ROWID, CMD_QUEUE_DATA_URL
            }, null, null, null, null, CMD_QUEUE_KEY_ROWID);
        } catch (Exception e) {
            Logger.error(TAG, "Error in db query", e);
        }
        return cursor;
    }

    /**
     * The IMSI column comes back as stored, encrypted if written with a key.
     */
    public Cursor getAllSimIMSI() {

        return db.query(ST_DATABASE_TABLE, new String[] {
                ST_KEY_ROWID, ST_KEY_IMSI, ST_KEY_BOOT_CNT, ST_KEY_ISSAFE
        }, null, null, null, null, null);
    }

    /**
     * Rows with flag 0 only.
     */
    public Cursor getAllWhiteListedAP() {
        return db.query(WIFI_DATABASE_TABLE, new String[] {
                WIFI_KEY_BSSID, WIFI_KEY_ISBLACKLIST
        }, WIFI_KEY_ISBLACKLIST + "=0", null, null, null, null);
    }

    /**
     * Both blacklisted and whitelisted rows, unsorted.
     */
    public Cursor getAllWiFiList() {
        return db.query(WIFI_DATABASE_TABLE, new String[] {
                WIFI_KEY_BSSID, WIFI_KEY_ISBLACKLIST
        }, null, null, null, null, null);
    }

    /**
     * Queries branding_id_data and returns the branding ID of the first row matching the pair, or
     * null when none matches. String.valueOf makes a null mcc or mnc match the text null.
     */
    public String getBrandingRouteMSISDN(String mcc, String mnc) {

        String stMSISDN = null;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "mcc and mnc before query");
            Logger.debug(TAG, "mcc: " + mcc);
            Logger.debug(TAG, "mnc: " + mnc);
        }
        Cursor c = db.query(BID_DATABASE_TABLE, new String[] {
                BID_KEY_ROWID, BID_KEY_BRANDINGID
        }, BID_KEY_MCC + "=?" + " AND " + BID_KEY_MNC + "=?", new String[] {
                String.valueOf(mcc), String.valueOf(mnc)
        }, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                stMSISDN = c.getString(1);
            }
            c.close();

        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Branding ID::" + stMSISDN);
        }
        return stMSISDN;
    }

    /**
     * Distinct query. The cursor is moved to its first row before return but may be empty, so
     * check getCount before reading; values are not decrypted.
     */
    public Cursor getBuddyNum(long rowId) {
        Cursor c = db.query(true, BT_DATABASE_TABLE, new String[] {
                BT_KEY_ROWID, BT_KEY_BUDDYNUM, BT_KEY_BUDDYNAME, BT_KEY_BUDDYNOTIFIED
        }, BT_KEY_ROWID + "=" + rowId, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Decrypts only when a key is set and the stored value is non-null and non-empty; if
     * decryption throws, the stored text becomes the value. Returns null when no row has this
     * name; with duplicate names the first row wins. ConfigValue is built as (name, value, type).
     */
    public ConfigValue getConfig(String strName) {
        ConfigValue cv = null;
        Cursor c = db.query(NV_DATABASE_TABLE, new String[] {
                NV_KEY_TYPE, NV_KEY_VALUE
        }, NV_KEY_NAME + "=?", new String[] {
            strName
        }, null, null, null);
        if (c != null && c.moveToFirst()) {
            String strValue = c.getString(1);

            if (strEncKey != null && strEncKey.length() > 0) {
                if (strValue != null) {
                    try {
                        if (strValue.length() > 0) {
                            strValue = AESEncryption.CBCBase64DecodeAndDecryptString(c.getString(1),
                                    strEncKey);
                        }
                    } catch (Exception e) {
                        if (Logger.isLoggable(TAG, Log.ERROR)) {
                            Logger.error(TAG, "Error in decrypting config val " + strValue, e);
                        }
                    }
                }

            }

            cv = new ConfigValue(strName, strValue, c.getString(0));
        }
        if (c != null) {
            c.close();
        }

        return cv;
    }

    /**
     * Same lookup as getConfig but returns the stored text as-is; encryptAll uses it to read
     * values that may still be plain text.
     */
    public ConfigValue getConfigUnencrypted(String strName) {
        ConfigValue cv = null;
        Cursor c = db.query(NV_DATABASE_TABLE, new String[] {
                NV_KEY_TYPE, NV_KEY_VALUE
        }, NV_KEY_NAME + "=?", new String[] {
            strName
        }, null, null, null);
        if (c != null && c.moveToFirst()) {

            cv = new ConfigValue(strName, c.getString(1), c.getString(0));
        }
        if (c != null) {
            c.close();
        }

        return cv;
    }

    /**
     * Reads the first eula_data row; insertEula deletes all rows before inserting, so there is
     * normally one. Returns 0 when the table is empty or the query throws, as it does if the table
     * does not exist.
     */
    public long getEulaEndDate() {
        Cursor c = null;
        long endDate = 0;
        try {
            c = db.query(EULA_TABLE, new String[] {
                    EULA_KEY_ROWID, EULA_KEY_ENDDATE
            }, null, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                endDate = c.getLong(1);
            }
        } catch (Exception e) {
            endDate = 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return endDate;
    }

    /**
     * Like getEulaEndDate; falls back to an empty string when there is no row or the query throws.
     */
    public String getEulaEventCode() {
        Cursor c = null;
        String eventCode = "";
        try {
            c = db.query(EULA_TABLE,
                    new String[] {
                            EULA_KEY_ROWID, EULA_KEY_EVENT_CODE
                    }, null, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                eventCode = c.getString(1);
            }
        } catch (Exception e) {
            eventCode = "";
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return eventCode;
    }

    /**
     * Same pattern for start_date, 0 when unavailable.
     */
    public long getEulaStartDate() {
        Cursor c = null;
        long startDate = 0;
        try {
            c = db.query(EULA_TABLE, new String[] {
                    EULA_KEY_ROWID, EULA_KEY_STARTDATE
            }, null, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                startDate = c.getLong(1);
            }
        } catch (Exception e) {
            startDate = 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return startDate;
    }

    /**
     * Ordered by _id, so fixes come back in insertion order.
     */
    public Cursor getLocationData() {
        return db.query(LOC_DATABASE_TABLE, new String[] {
                LOC_KEY_CID, LOC_KEY_LAC, LOC_KEY_MCC, LOC_KEY_MNC, LOC_KEY_LAT, LOC_KEY_LON,
                LOC_KEY_ACC
        }, null, null, null, null, LOC_KEY_ROWID);
    }

    /**
     * Returns null when the table is absent or no row matches the pair; only the first matching
     * MSISDN is used.
     */
    public String getMORouteMSISDN(String mcc, String mnc) {
        String stMSISDN = null;
        if (isTableExists(MO_DATABASE_TABLE)) {

            Cursor c = db.query(MO_DATABASE_TABLE, new String[] {
                MO_KEY_MSISDN
            }, MO_KEY_MCC + "=?" + " AND " + MO_KEY_MNC + "=?", new String[] {
                String.valueOf(mcc), String.valueOf(mnc)
            }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    stMSISDN = c.getString(0);
                }
                c.close();
            }
        }
        return stMSISDN;
    }

    public Hashtable<String, String> getMORoutinTable() {
        return new Hashtable<String, String>(10);
    }

    /**
     * Encrypts the IMSI as addSimIMSI does so the equality match can hit the stored text. A match
     * is therefore found only when the same input and key yield the same text. Returns 0 when no
     * row matches.
     */
    public int getSimBootCount(String stImsi) {
        String stEncImsi = stImsi;

        if (strEncKey != null && strEncKey.length() > 0) {

            try {
                stEncImsi = AESEncryption.CBCEncryptAndBase64EncodeString(stEncImsi, strEncKey);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting imsi " + stImsi, e);
                }
            }
        }
        Cursor c = db.query(ST_DATABASE_TABLE, new String[] {
            ST_KEY_BOOT_CNT
        }, ST_KEY_IMSI + "=?", new String[] {
            String.valueOf(stEncImsi)
        }, null, null, null);
        int nBootCount = 0;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            nBootCount = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }

        return nBootCount;
    }

    /**
     * A null or empty number or name is stored as given. If encryption throws partway, a value
     * already encrypted is kept and the other is stored as given. Returns the row id, or -1 when
     * the insert fails, for example when the stored number already exists.
     */
    public long insertBuddyNum(String buddyNum, String buddyName, boolean buddyNotified) {
        String stEncBuddyNum = buddyNum;
        String stEncBuddyName = buddyName;

        if (strEncKey != null && strEncKey.length() > 0) {

            try {

                if (buddyNum != null) {
                    if (buddyNum.length() > 0) {
                        stEncBuddyNum = AESEncryption.CBCEncryptAndBase64EncodeString(stEncBuddyNum,
                        								strEncKey);
                    }
                }

                if (buddyName != null) {
                    if (buddyName.length() > 0) {
                        stEncBuddyName = AESEncryption.CBCEncryptAndBase64EncodeString(
                        		stEncBuddyName, strEncKey);
                    }
                }

            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting buddies " + buddyNum + " and " + buddyName,
                            e);
                }
            }

        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(BT_KEY_BUDDYNUM, stEncBuddyNum);
        initialValues.put(BT_KEY_BUDDYNAME, stEncBuddyName);
        initialValues.put(BT_KEY_BUDDYNOTIFIED, buddyNotified ? 1 : 0);
        return db.insert(BT_DATABASE_TABLE, null, initialValues);
    }

    /**
     * Appends one URL to the queue; duplicates are allowed, and deleteCommand removes all copies.
     */
    public long insertCommand(String strName) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(CMD_QUEUE_DATA_URL, strName);
        return db.insert(CMD_QUEUE_DATABASE_TABLE, null, initialValues);
    }

    /**
     * Calls updateConfig with the plain value, and updateConfig encrypts it itself. The
     * pre-encrypted row is inserted only when no row had this name. Returns the new row id, -1 on
     * insert failure, or 1 when an existing row was updated, in which case the result is not a row
     * id. The type of an existing row stays unchanged.
     */
    public long insertConfig(String strName, String strType, String strValue) {
        String stEncValue = strValue;

        if (strEncKey != null && strEncKey.length() > 0) {
            try {
                if (strValue != null) {
                    if (strValue.length() > 0) {
                        stEncValue = AESEncryption.CBCEncryptAndBase64EncodeString(stEncValue,
                        		 strEncKey);
                    }
                }
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting config val " + strValue, e);
                }
            }

        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(NV_KEY_NAME, strName);
        initialValues.put(NV_KEY_TYPE, strType);
        initialValues.put(NV_KEY_VALUE, stEncValue);

        if (updateConfig(strName, strValue) != true) {
            return db.insert(NV_DATABASE_TABLE, null, initialValues);
        }
        else
            return 1;
    }

    /**
     * Replaces all EULA data with one row, left invalid until updateEula sets isValid to 1.
     */
    public long insertEula(String eventCode, long startDate, long endDate) {

        db.delete(EULA_TABLE, null, null);
        ContentValues initialValues = new ContentValues();
        initialValues.put(EULA_KEY_EVENT_CODE, eventCode);
        initialValues.put(EULA_KEY_STARTDATE, startDate);
        initialValues.put(EULA_KEY_ENDDATE, endDate);
        initialValues.put(EULA_KEY_ISVALID, 0); // Add as invalid EULA
        return db.insert(EULA_TABLE, null, initialValues);
    }

    /**
     * Returns 0 without writing for a null or empty BSSID. Otherwise returns the new row id; an
     * existing entry is not looked for.
     */
    public long insertIgnoredARPIssueList(String stBssid) {
        if (TextUtils.isEmpty(stBssid)) {
            Logger.error(TAG, "bssid is empty.");
            return 0;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(ARP_KEY_BSSID, stBssid);
        return db.insert(IGNORED_ARP_DATABASE_TABLE, null, initialValues);
    }

    /**
     * Same empty check as insertIgnoredARPIssueList. A BSSID can end up in both lists, since the
     * insert does not look for a row with the other flag.
     */
    public long insertWiFiList(String stBssid, boolean isBlacklist) {
        if (TextUtils.isEmpty(stBssid)) {
            Logger.error(TAG, "bssid is empty.");
            return 0;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(WIFI_KEY_BSSID, stBssid);
        initialValues.put(WIFI_KEY_ISBLACKLIST, isBlacklist ? 1 : 0);
        return db.insert(WIFI_DATABASE_TABLE, null, initialValues);
    }

    /**
     * True only when the first row for this (data_id, data_type) holds exactly stHash; a different
     * hash or no row gives false. The stored hash is not null by schema, so a null stHash gives
     * false.
     */
    public boolean isDataBackedUp(int nId, int nDataType, String stHash) {
        Cursor c = db.query(BAK_DATABASE_TABLE, new String[] {
            BAK_KEY_DATA_HASH
        }, BAK_KEY_DATA_ID + "=" + nId + " AND " + BAK_KEY_DATA_TYPE + "=" + nDataType, null,
                            null, null, null);

        if (c.getCount() == 0) {
            c.close();
            return false;
        } else {
            if (c.moveToFirst()) {
                String stRetHash = c.getString(0);

                if (stRetHash.equals(stHash)) {
                    c.close();

                    return true;
                }
                c.close();

                return false;
            }

            c.close();
            return false;
        }
    }

    /**
     * True only when the first eula_data row has isValid 1; no row, a missing table or any query
     * error gives false.
     */
    public boolean isEulaValid() {

        Cursor c = null;
        int isValid = 0;
        try {
            c = db.query(EULA_TABLE,
                    new String[] {
                            EULA_KEY_ROWID, EULA_KEY_ISVALID
                    }, null, null, null, null, null);

            if (c != null && c.moveToFirst()) {

                isValid = c.getInt(1);
            }
        } catch (Exception e) {
            isValid = 0;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return (isValid == 1);
    }

    /**
     * Any row with this exact BSSID counts; empty input, no row or a query error give false.
     */
    public boolean isIgnoredARPIssueList(String stBssid) {
        Cursor cursor = null;
        boolean bInBlackList = false;
        if (TextUtils.isEmpty(stBssid)) {
            Logger.error(TAG, "bssid is empty.");
            return false;
        }
        try {
            cursor = db.query(IGNORED_ARP_DATABASE_TABLE, new String[] {
                ARP_KEY_BSSID
            }, ARP_KEY_BSSID + "=?", new String[] {
                stBssid
            }, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                bInBlackList = true;
            }
        } catch (Exception e) {
            bInBlackList = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bInBlackList;
    }

    /**
     * Matches the BSSID, bound as an argument, together with flag 1.
     */
    public boolean isInBlackList(String stBssid) {
        Cursor cursor = null;
        boolean bInBlackList = false;
        if (TextUtils.isEmpty(stBssid)) {
            Logger.error(TAG, "bssid is empty.");
            return false;
        }
        try {
            cursor = db.query(WIFI_DATABASE_TABLE, new String[] {
                WIFI_KEY_BSSID
            }, WIFI_KEY_BSSID + "=?" + " AND " + WIFI_KEY_ISBLACKLIST
                              + "=1", new String[] {
                stBssid
            }, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                bInBlackList = true;
            }
        } catch (Exception e) {
            bInBlackList = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bInBlackList;
    }

    /**
     * Flag-0 counterpart of isInBlackList.
     */
    public boolean isInWhiteList(String stBssid) {
        Cursor cursor = null;
        boolean bInWhiteList = false;
        if (TextUtils.isEmpty(stBssid)) {
            Logger.error(TAG, "bssid is empty.");
            return false;
        }
        try {
            cursor = db.query(WIFI_DATABASE_TABLE, new String[] {
                WIFI_KEY_BSSID
            }, WIFI_KEY_BSSID + "=?" + " AND " + WIFI_KEY_ISBLACKLIST
                              + "=0", new String[] {
                stBssid
            }, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                bInWhiteList = true;
            }
        } catch (Exception e) {
            bInWhiteList = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bInWhiteList;
    }

    /**
     * Encrypts the IMSI before matching, as getSimBootCount does; true when any row has that
     * stored text and isSafe 1.
     */
    public boolean isSafeSimIMSI(String stImsi) {
        String stEncImsi = stImsi;

        if (strEncKey != null && strEncKey.length() > 0) {

            try {
                stEncImsi = AESEncryption.CBCEncryptAndBase64EncodeString(stEncImsi, strEncKey);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting imsi " + stImsi, e);
                }
            }
        }

        Cursor c = db.query(ST_DATABASE_TABLE, new String[] {
            ST_KEY_IMSI
        }, ST_KEY_IMSI + "=?" + " AND " + ST_KEY_ISSAFE + "=1", new String[] {
            String.valueOf(stEncImsi)
        }, null, null, null);
        boolean bSafe = false;
        if (c != null) {
            int nRow = c.getCount();
            if (nRow > 0) {
                bSafe = true;
            }
            c.close();
        }
        return bSafe;
    }

    /**
     * Matches by hash and type, ignoring data_id: true when some row of that type already holds
     * stHash. The equals test on the first row compares against the same value the query bound.
     */
    public boolean isSimDataBackedUp(int nDataType, String stHash) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "String Hash = " + stHash);
        }
        Cursor c = db.query(BAK_DATABASE_TABLE, new String[] {
            BAK_KEY_DATA_HASH
        }, BAK_KEY_DATA_HASH + "=?" + " AND " + BAK_KEY_DATA_TYPE + "="
                              + nDataType, new String[] {
            String.valueOf(stHash)
        }, null, null, null);
        int nRow = c.getCount();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {

            Logger.debug(TAG, "nRow = " + nRow);
        }
        if (nRow == 0) {
            c.close();
            return false;
        } else {
            if (c.moveToFirst()) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "String hash in DB = " + c.getString(0));
                }

                if (c.getString(0).equals(stHash)) {
                    c.close();

                    return true;
                }
            }

            c.close();

            return false;
        }
    }

    /**
     * Side effect: replaces the shared db handle with one from getReadableDatabase(). If the
     * current handle is writable and no open() is outstanding, it is closed first. Later calls on this adapter use whatever
     * handle that call returned. The table name is matched exactly against sqlite_master.
     */
    public boolean isTableExists(String tableName) {
        // Works before open(): it fetches a handle itself, and getReadableDatabase runs onCreate
        // or onUpgrade through the helper if needed.
        if ((db == null || !db.isOpen())) {
            db = DBHelper.getReadableDatabase();
        }

        if (!db.isReadOnly() && mnCount == 0) {
            db.close();
            db = DBHelper.getReadableDatabase();
        }

        Cursor cursor = db.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[] {
                    String.valueOf(tableName)
                });
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Loads the key if the constructor got none, counts this open and takes the writable handle;
     * the first call may run DatabaseHelper.onCreate or onUpgrade. Each call must be matched by a
     * close().
     */
    public synchronized DBAdapter open() {
        if (strEncKey == null || strEncKey.length() == 0) {
            strEncKey = StateManager.getInstance(context).getKey();
        }
        mnCount++;
        db = DBHelper.getWritableDatabase();
        return this;
    }

    /**
     * Replaces the key with StateManager's current one. getConfig then decrypts rows written under
     * an earlier key with this one, and returns the stored text if that throws.
     */
    public void refreshKey() {
        strEncKey = StateManager.getInstanceOnly(context).getKey();

    }

    /**
     * Deletes rows but keeps the table.
     */
    public void removeAllLocationData() {
        db.delete(LOC_DATABASE_TABLE, null, null);
    }

    /**
     * Drops all eleven tables and recreates them empty at the current schema, with acc already in
     * the location table. No table references another, so the order of the create statements has
     * no effect.
     */
    public void resetDatabases() {
        db.execSQL("DROP TABLE IF EXISTS " + BT_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ST_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + NV_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + LOC_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + BAK_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MO_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + BID_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CMD_QUEUE_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + EULA_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + WIFI_DATABASE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + IGNORED_ARP_DATABASE_TABLE);
        db.execSQL(BT_DATABASE_CREATE);
        db.execSQL(ST_DATABASE_CREATE);
        db.execSQL(NV_DATABASE_CREATE);
        db.execSQL(LOC_DATABASE_CREATE);
        db.execSQL(BAK_DATABASE_CREATE);
        db.execSQL(MO_DATABASE_CREATE);
        db.execSQL(BID_DATABASE_CREATE);
        db.execSQL(CMD_QUEUE_DATABASE_CREATE);
        db.execSQL(EULA_DATABASE_CREATE);

        db.execSQL(WIFI_DATABASE_CREATE);
        db.execSQL(ARP_IGNORE_DATABASE_CREATE);
    }

    /**
     * Marks the current transaction for commit, so the next endTransaction commits instead of
     * rolling back.
     */
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Changes only the branding ID of rows with this (mcc, mnc); true when at least one row
     * changed, which addBrandingEntryRow uses to decide whether to insert.
     */
    public boolean updateBrandingEntryRow(String mcc, String mnc, String brandingId) {

        ContentValues args = new ContentValues();
        args.put(BID_KEY_BRANDINGID, brandingId);

        return db.update(BID_DATABASE_TABLE, args, BID_KEY_MCC + "=?" + " AND "
                + BID_KEY_MNC + "=?", new String[] {
                String.valueOf(mcc), String.valueOf(mnc)
        }) > 0;
    }

    /**
     * Changes only the notified flag, leaving the stored number and name untouched.
     */
    public boolean updateBuddyNotified(long rowId, boolean bNotified) {

        ContentValues args = new ContentValues();
        args.put(BT_KEY_BUDDYNOTIFIED, bNotified ? 1 : 0);

        return db.update(BT_DATABASE_TABLE, args, BT_KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Encrypts as insertBuddyNum does and overwrites all three columns of the row; false when no
     * row has that id.
     */
    public boolean updateBuddyNum(long rowId, String buddyNum, String buddyName,
            boolean buddyNotified) {
        String stEncBuddyNum = buddyNum;
        String stEncBuddyName = buddyName;

        if (strEncKey != null && strEncKey.length() > 0) {

            try {

                if (buddyNum != null) {
                    if (buddyNum.length() > 0) {
                        stEncBuddyNum = AESEncryption.CBCEncryptAndBase64EncodeString(stEncBuddyNum,
                        					strEncKey);
                    }
                }

                if (buddyName != null) {
                    if (buddyName.length() > 0) {
                        stEncBuddyName = AESEncryption
                        		.CBCEncryptAndBase64EncodeString(stEncBuddyName, strEncKey);
                    }
                }

            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting buddies " + buddyNum + " and " + buddyName,
                            e);
                }
            }

        }

        ContentValues args = new ContentValues();
        args.put(BT_KEY_BUDDYNUM, stEncBuddyNum);
        args.put(BT_KEY_BUDDYNAME, stEncBuddyName);
        args.put(BT_KEY_BUDDYNOTIFIED, buddyNotified ? 1 : 0);
        return db.update(BT_DATABASE_TABLE, args, BT_KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Encrypts a non-empty value when a key is set, then overwrites the value of every row with
     * this name, leaving the type alone. Returns false when no row matched, which insertConfig
     * uses to decide whether to insert.
     */
    public boolean updateConfig(String strName, String strValue) {

        String stEncValue = strValue;

        if (strEncKey != null && strEncKey.length() > 0) {

            try {
                if (strValue != null) {
                    if (strValue.length() > 0) {
                        stEncValue = AESEncryption.CBCEncryptAndBase64EncodeString(stEncValue,
                        						strEncKey);
                    }
                }
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting config val " + strValue, e);
                }
            }

        }

        ContentValues args = new ContentValues();
        args.put(NV_KEY_VALUE, stEncValue);

        return db.update(NV_DATABASE_TABLE, args, NV_KEY_NAME + "=?", new String[] {
            strName
        }) > 0;
    }

    /**
     * Overwrites the hash for the (data_id, data_type) pair; false means no such row.
     */
    public boolean updateDataHash(int nDataId, int nType, String stHash) {

        ContentValues args = new ContentValues();
        args.put(BAK_KEY_DATA_HASH, stHash);

        return db.update(BAK_DATABASE_TABLE, args, BAK_KEY_DATA_ID + "=" + nDataId + " AND "
                + BAK_KEY_DATA_TYPE + "=" + nType, null) > 0;
    }

    /**
     * Updates every eula_data row, normally the single one insertEula wrote, and marks it valid.
     * Returns false when the table is empty, so insertEula must come first.
     */
    public boolean updateEula(long startDate, long endDate) {
        ContentValues args = new ContentValues();
        args.put(EULA_KEY_STARTDATE, startDate);
        args.put(EULA_KEY_ENDDATE, endDate);
        args.put(EULA_KEY_ISVALID, 1); // Update EULA to valid

        return db.update(EULA_TABLE, args, null, null) > 0;
    }

    /**
     * Overwrites the MSISDN for the pair; false when no row matched.
     */
    public boolean updateMORoutingRow(String mcc, String mnc, String msisdn) {

        ContentValues args = new ContentValues();
        args.put(MO_KEY_MSISDN, msisdn);

        return db.update(MO_DATABASE_TABLE, args, MO_KEY_MCC + "=?" + " AND "
                + MO_KEY_MNC + "=?", new String[] {
                String.valueOf(mcc), String.valueOf(mnc)
        }) > 0;
    }

    /**
     * Upsert keyed on the encrypted IMSI: updates every row with that stored text, or else inserts
     * through addSimIMSI. The return mixes kinds: 1 when one row was updated, but a new row id or
     * -1 when it inserted. stImsi is passed rather than stEncImsi because addSimIMSI encrypts
     * again itself.
     */
    public long updateSimIMSI(String stImsi, int nBoot, boolean bIsSafe) {
        String stEncImsi = stImsi;

        if (strEncKey != null && strEncKey.length() > 0) {

            try {
                stEncImsi = AESEncryption.CBCEncryptAndBase64EncodeString(stEncImsi, strEncKey);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting imsi " + stImsi, e);
                }
            }
        }

        ContentValues args = new ContentValues();
        args.put(ST_KEY_IMSI, stEncImsi);
        args.put(ST_KEY_ISSAFE, bIsSafe ? 1 : 0);
        args.put(ST_KEY_BOOT_CNT, nBoot);
        long isUpdated = db.update(ST_DATABASE_TABLE, args, ST_KEY_IMSI + "=?", new String[] {
            String.valueOf(stEncImsi)
        });
        if (isUpdated == 0) {
            // The row is not present, so add a new entry
            return addSimIMSI(stImsi, nBoot, bIsSafe);
        }
        return isUpdated;
    }

    /**
     * Updates by row id, re-encrypting the IMSI. When the id no longer exists a new row is added,
     * so the result is either 1 for the updated row or the new row id.
     */
    public long updateSimIMSIRow(long rowId, String stImsi, int nBoot, boolean bIsSafe) {
        String stEncImsi = stImsi;

        if (strEncKey != null && strEncKey.length() > 0) {

            try {
                stEncImsi = AESEncryption.CBCEncryptAndBase64EncodeString(stEncImsi, strEncKey);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Error in encrypting imsi " + stImsi, e);
                }
            }
        }

        ContentValues args = new ContentValues();
        args.put(ST_KEY_IMSI, stEncImsi);

        args.put(ST_KEY_ISSAFE, bIsSafe ? 1 : 0);

        args.put(ST_KEY_BOOT_CNT, nBoot);

        long isUpdated = db.update(ST_DATABASE_TABLE, args, ST_KEY_ROWID + "=" + rowId, null);
        if (isUpdated == 0) {
            // The row is not present, so add a new entry
            return addSimIMSI(stImsi, nBoot, bIsSafe);
        }

        return isUpdated;
    }

    /**
     * Opens or creates the QuaveVex database at DATABASE_VERSION. onUpgrade() runs when the
     * stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The name and version passed here decide whether onCreate or onUpgrade runs when a handle
         * is first requested.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.info(TAG, "Creating databases");
            db.execSQL(BT_DATABASE_CREATE);
            db.execSQL(ST_DATABASE_CREATE);
            db.execSQL(NV_DATABASE_CREATE);
            db.execSQL(LOC_DATABASE_CREATE);
            db.execSQL(BAK_DATABASE_CREATE);
            db.execSQL(MO_DATABASE_CREATE);
            db.execSQL(CMD_QUEUE_DATABASE_CREATE);
            db.execSQL(EULA_DATABASE_CREATE);
            db.execSQL(BID_DATABASE_CREATE);
            db.execSQL(WIFI_DATABASE_CREATE);
            db.execSQL(ARP_IGNORE_DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            try {
                if (oldVersion < 2) {
                    db.execSQL(MO_DATABASE_CREATE);
                    db.execSQL(BID_DATABASE_CREATE);
                }

                if (oldVersion < 3) {
                    // Command queue table need to be added.
                    db.execSQL(CMD_QUEUE_DATABASE_CREATE);
                }

                // Relies on if not exists in EULA_DATABASE_CREATE, since this also runs when the
                // table already exists.
                if (newVersion > 3) {
                    db.execSQL(EULA_DATABASE_CREATE);  
                }
                
                // WIFI_DATABASE_CREATE has no if not exists, so it runs only for databases from
                // before version 5.
                if (oldVersion < 5) {
                	db.execSQL(WIFI_DATABASE_CREATE);
                }
                
                if (newVersion >= 6) {
                	// Created first, so a failing buddy table copy does not leave it missing.
                	db.execSQL(ARP_IGNORE_DATABASE_CREATE);
                	// split(";") drops the trailing empty piece, leaving exactly four statements:
                	// create temp, copy, drop, rename. If one throws, the later ones are skipped.
                	for (String stmt : BT_DATABASE_UPGRADE_ALTER_BUDY_NUM_COLUMN.split(";")) {
                		db.execSQL(stmt);
                	}
                }

            } catch (Exception e) {
                Logger.error(TAG, "Error thrown in creating MO table on upgrade", e);
            }
        }
    }
}
