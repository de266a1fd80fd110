/*
 * Keeps one record per package in a local SQLite table, holding two flag bits (trusted and OAS
 * pending) and an optional infection string, and answers lookups on them. Callers use the single
 * shared instance from getInstance. Every public method locks on the open helper, opens the
 * database, runs its work and closes the database again, so calls from different threads run one
 * at a time. Writes to either flag go through writeTrustedAppData or writePending: each reads the
 * current bits, then inserts, updates or deletes the row, so clearing one flag removes the row
 * only when the other flag is not set. The nested helper creates the table and, on a version
 * upgrade, copies rows from an older table into it as trusted entries before dropping that table.
 */
package com.zenrivio.vsm.core.threat.trusted;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.log.Logger;
import com.zenrivio.vsm.sdk.TrustedThreatMgr.TrustedObject;

import java.util.ArrayList;
import java.util.List;

public class TrustedDB {

    public static final String TAG = "TrustedDB";

    /**
     * Shared instance, created lazily by getInstance; no method here ever clears it.
     */
    private static TrustedDB sInstance = null;

    /**
     * File name the open helper uses for the database.
     */
    private static final String DB_NAME = "trustedPUPDB";
    protected static final int DATABASE_VERSION = 2;  // current database version

    /**
     * Holds the application context rather than the caller's, since the singleton outlives any one
     * component that calls getInstance.
     */
    private Context mContext;
    /**
     * Besides opening the database, the helper is the lock object that every public method
     * synchronizes on.
     */
    private AppTrustReputationDBHelper mDBHelper;

    private static final String APP_INFO_TABLE_NAME = "AppTrustInfoBrief";
    private static final String COLUMN_PKG = "pkg";
    private static final String COLUMN_INFECTION = "infection";
    private static final String COLUMN_TYPE = "type";

    /**
     * Bits of the type column; a row may carry either bit or both, e.g. 3 means trusted and OAS
     * pending.
     */
    private static int TYPE_OAS_PENDING = 1;  // 0b0001
    /**
     * The clearing masks cover only the low four bits; ANDing with 14 clears the pending bit, e.g.
     * 3 & 14 = 2.
     */
    private static int TYPE_OAS_PENDING_NO_MASK = 0xf - TYPE_OAS_PENDING;   // 0b1110
    private static int TYPE_TRUSTED = 2;  // 0b0010
    /**
     * ANDing with 13 clears the trusted bit, e.g. 3 & 13 = 1 leaves only pending.
     */
    private static int TYPE_TRUSTED_NO_MASK = 0xf - TYPE_TRUSTED;   // 0b1101

    /**
     * pkg is the primary key, so there is at most one row per package; type defaults to 0 and
     * infection to NULL. IF NOT EXISTS lets onCreate, onUpgrade and resetDB run this statement on
     * a database that already has the table.
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                                APP_INFO_TABLE_NAME +
                                " (pkg TEXT PRIMARY KEY, " +
                                "type INTEGER NOT NULL DEFAULT 0, " +
                                "infection TEXT DEFAULT NULL)";

    //
    //old version
    //
    private static final String OLD_TABLE_NAME = "trustedPUPTable";
    /**
     * Column names of the older table, read only while upgrading.
     */
    private static final String OLD_COLUMN_FAMILY_NAME = "familyName";
    private static final String OLD_COLUMN_PKG_NAME = "pkgName";

    /**
     * Gets the singleton of TrustedDB.
     */
    public synchronized static TrustedDB getInstance(Context ctx) {
        // Returns null when no instance exists yet and ctx is null; once an instance exists, later
        // ctx arguments are ignored.
        if (sInstance == null && ctx != null) {
            sInstance = new TrustedDB(ctx);
        }
        return sInstance;
    }

    private TrustedDB(Context ctx) {
        mContext = ctx.getApplicationContext();
        // Constructing the helper does not open the file; each public method opens it through
        // getReadableDatabase or getWritableDatabase.
        mDBHelper = new AppTrustReputationDBHelper (mContext, DB_NAME);
    }

    /**
     * Reads pkg and infection from the cursor's current row, so callers must select both columns
     * and position the cursor first.
     */
    private TrustedObject getTrustedAppData(Cursor cursor) {
        String pkgName = cursor.getString(cursor.getColumnIndex(COLUMN_PKG));
        String infection = cursor.getString(cursor.getColumnIndex(COLUMN_INFECTION));
        return new TrustedObject(pkgName, infection);
    }

    /**
     * Sets or clears the trusted bit for pkg on a database the caller has already opened, with no
     * locking or transaction of its own; callers supply both. Returns 0 on success and -1 when a
     * query, insert or update fails or throws. Exceptions are logged here and not passed on.
     */
    private long writeTrustedAppData(SQLiteDatabase sqlite, 
            String pkg, String infection, boolean trusted) {
        long ret = -1;
        Cursor cursor = null;
        ContentValues args = new ContentValues();
        // With a null infection the column is left out of args, so an update keeps the stored
        // value.
        if (infection != null) {
            args.put(COLUMN_INFECTION, infection);
        }
        try {
            cursor = sqlite.rawQuery("select type from " + APP_INFO_TABLE_NAME + " where " + COLUMN_PKG + "=?", new String[]{ pkg });
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int oldType = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
                    // Clearing trusted on a row whose pending bit is off would leave type 0, so
                    // the row is deleted instead. For example, old type 2 is deleted, while old
                    // type 3 becomes 1 below.
                    if ((!trusted) && ((oldType & TYPE_OAS_PENDING) != TYPE_OAS_PENDING)) {
                        //remove this record
                        ret = sqlite.delete(APP_INFO_TABLE_NAME, COLUMN_PKG + "=?", new String[]{ pkg });
                    } else {
                        // The other bits are kept, so old type 1 becomes 3.
                        if (trusted) {
                            args.put(COLUMN_TYPE, (oldType | TYPE_TRUSTED));
                        } else {
                            args.put(COLUMN_TYPE, (oldType & TYPE_TRUSTED_NO_MASK));
                        }
                        ret = sqlite.update(APP_INFO_TABLE_NAME, args, COLUMN_PKG + "=?", new String[]{ pkg });
                    }
                } else if (trusted){
                    // A new row gets only the trusted bit, type 2, plus the infection if one was
                    // given.
                    args.put(COLUMN_PKG, pkg);
                    args.put(COLUMN_TYPE, TYPE_TRUSTED);
                    ret = sqlite.insert(APP_INFO_TABLE_NAME, null, args);
                } else {
                    ret = 0;  //if un-trusted, but not exist, just return success
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "writeKept", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // Delete and update return row counts and insert returns a row id, all non-negative on
        // success, so every such value maps to 0. Zero rows affected also counts as success; only
        // a negative value, such as insert's -1, is a failure.
        return ((ret < 0) ? -1 : 0);
    }

    /**
     * Works like writeTrustedAppData but for the pending bit. Here infection is always put into
     * args, so a null infection clears the stored value on update. There is no catch, so
     * exceptions reach setOasPending, which logs them and returns -1.
     */
    private long writePending(SQLiteDatabase sqlite,
            String pkg, String infection, boolean writePending) {
        long ret = -1;
        ContentValues args = new ContentValues();
        Cursor cursor = null;

        try {
            cursor = sqlite.rawQuery("select type from " + APP_INFO_TABLE_NAME + " where " + COLUMN_PKG + "=?", new String[]{ pkg });
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int oldType = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
                    // Clearing pending on a row without the trusted bit deletes it. For example,
                    // old type 1 is deleted, while old type 3 becomes 2.
                    if (!writePending && ((oldType & TYPE_TRUSTED) != TYPE_TRUSTED)) {
                        //remove this record
                        ret = sqlite.delete(APP_INFO_TABLE_NAME, COLUMN_PKG + "=?", new String[]{ pkg });
                    } else {
                        args.put(COLUMN_INFECTION, infection);
                        if (writePending) {
                            args.put(COLUMN_TYPE, (oldType | TYPE_OAS_PENDING));
                        } else {
                            args.put(COLUMN_TYPE, (oldType & TYPE_OAS_PENDING_NO_MASK));
                        }
                        ret = sqlite.update(APP_INFO_TABLE_NAME, args, COLUMN_PKG + "=?", new String[]{ pkg });
                    }
                } else if (writePending) {
                    args.put(COLUMN_PKG, pkg);
                    // Inserted rows start with only the pending bit, type 1.
                    args.put(COLUMN_TYPE, TYPE_OAS_PENDING);
                    args.put(COLUMN_INFECTION, infection);
                    ret = sqlite.insert(APP_INFO_TABLE_NAME, null, args);
                } else {
                    ret = 0;  //if un-pending, but not exist, just return success
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return ((ret < 0) ? -1 : 0);
    }

    /**
     * Returns the package and infection of pkg's row, whether the row is trusted, pending or both.
     * Returns null when there is no row or the read fails.
     */
    public TrustedObject getApp(String pkg) {
        TrustedObject object = null;
        Cursor cursor = null;
        // The helper lock stops this open, query and close sequence from overlapping another
        // method's, since each method closes the shared database when it is done.
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getReadableDatabase();
                if (null != db) {
                    cursor = db.rawQuery("select " + COLUMN_PKG + ", " +  COLUMN_INFECTION
                            + " from " + APP_INFO_TABLE_NAME
                            + " where " + COLUMN_PKG + "=?", new String[]{ pkg });
                    if (cursor != null && cursor.moveToFirst()) {
                        object = getTrustedAppData(cursor);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "get record failed", e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }
        return object;
    }

    /**
     * Lists rows whose type is exactly 2 or 3, that is, trusted alone or trusted and pending; a
     * type 1 row is left out. Returns an empty list when nothing matches or the read fails.
     */
    public List<TrustedObject> getTrustedApp() {
        List<TrustedObject> keptApps = new ArrayList<TrustedObject>();
        Cursor cursor = null;
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getReadableDatabase();
                if (null != db) {
                    cursor = db.rawQuery("select " + COLUMN_PKG + ", " +  COLUMN_INFECTION
                            + " from " + APP_INFO_TABLE_NAME
                            + " where " + (COLUMN_TYPE + "=" + TYPE_TRUSTED)
                            + " or " + (COLUMN_TYPE + "=" + (TYPE_TRUSTED | TYPE_OAS_PENDING)), 
                            null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            keptApps.add(getTrustedAppData(cursor));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "get record failed", e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }
        return keptApps;
    }

    /**
     * Counts the same rows that getTrustedApp lists, type 3 or 2. Returns -1 if the database
     * cannot be opened or the query throws.
     */
    public long getTrustedAppCount() {
        long record_count = -1;
        Cursor cursor = null;
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getReadableDatabase();
                if (null != db) {
                    cursor = db.rawQuery("select count(*) record_count" 
                            + " from " + APP_INFO_TABLE_NAME
                            + " where " + (COLUMN_TYPE + "=" + (TYPE_TRUSTED | TYPE_OAS_PENDING))
                            + " or " + (COLUMN_TYPE + "=" + TYPE_TRUSTED), 
                            null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // count(*) is aliased record_count so the column can be looked up by name.
                        record_count = cursor.getInt(cursor.getColumnIndex("record_count"));
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "get record failed", e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }
        return record_count;
    }

    /**
     * Tests the pending bit of pkg's row. Returns false for a null or empty name, a missing row or
     * a failed read.
     */
    public boolean isOasPending(String pkg) {
        boolean isPending = false;
        if (pkg == null || pkg.length() <= 0) {
            return isPending;
        }
        Cursor cursor = null;
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getReadableDatabase();
                if (null != db) {
                    cursor = db.rawQuery("select " + COLUMN_TYPE
                            + " from " + APP_INFO_TABLE_NAME
                            + " where " + COLUMN_PKG + "=?", new String[]{ pkg });
                    if (cursor != null && cursor.moveToFirst()) {
                        int type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
                        // Masking makes both type 1 and type 3 count as pending.
                        if ((type & TYPE_OAS_PENDING) == TYPE_OAS_PENDING) {
                            isPending = true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "get record failed", e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }
        return isPending;
    }

    /**
     * Tests the trusted bit of pkg's row; type 2 and type 3 both give true. pkg goes to the query
     * unchecked, and any exception there is logged and false returned.
     */
    public boolean isTrusted(String pkg) {
        boolean isTrusted = false;
        Cursor cursor = null;
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getReadableDatabase();
                if (null != db) {
                    cursor = db.rawQuery("select " + COLUMN_TYPE 
                            + " from " + APP_INFO_TABLE_NAME 
                            + " where " + COLUMN_PKG + "=?", new String[]{ pkg });
                    if (cursor != null && cursor.moveToFirst()) {
                        int type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
                        if ((type & TYPE_TRUSTED) == TYPE_TRUSTED) {
                            isTrusted = true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "get record failed", e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != db) {
                    db.close();
                }
            }
        }
        return isTrusted;
    }

    /**
     * Deletes pkg's row whatever its bits. Returns the number of rows deleted, which is 0 or 1
     * given the primary key, or -1 on failure.
     */
    public long remove(String pkg) {
        long result = -1;
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getWritableDatabase();
                if (null != db) {
                    result = db.delete(APP_INFO_TABLE_NAME, COLUMN_PKG + "=?", new String[]{ pkg });
                }
            } catch (Exception ex) {
                Logger.error(TAG, "remove record failed", ex);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Deletes every row but keeps the table; returns how many rows were removed, or -1 on failure.
     */
    public long emptyAppData() {
        long result = -1;
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getWritableDatabase();
                if (null != db) {
                    result = db.delete(APP_INFO_TABLE_NAME, null, null);
                }
            } catch (Exception ex) {
                Logger.error(TAG, "Empty table failed", ex);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Sets the trusted bit for one package and keeps any pending bit. Returns 0 on success, or -1
     * for a null or empty name or a failed write.
     */
    public long trustApp(String pkg, String infection) {
        long result = -1;
        if (pkg == null || pkg.length() <= 0) {
            return result;
        }
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getWritableDatabase();
                if (null != db) {
                    result = writeTrustedAppData(db, pkg, infection, true);
                }
            } catch (Exception ex) {
                Logger.error(TAG, "add record failed", ex);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Marks each listed package trusted inside one transaction. The loop stops at the first write
     * that returns -1, and the result is that of the last write run. The transaction is still
     * marked successful at that point, so writes made before the stop are kept.
     */
    public long trustApp(List<TrustedObject> pkg_infection_list) {
        long result = -1;
        if (pkg_infection_list == null || pkg_infection_list.size() <= 0) {
            return result;
        }
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getWritableDatabase();
                if (null != db) {
                    db.beginTransaction();
                    for (TrustedObject trusted_obj : pkg_infection_list) {
                        result = writeTrustedAppData(db, trusted_obj.pkg, trusted_obj.infection, true);
                        if (result < 0) {
                            break;
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception ex) {
                Logger.error(TAG, "add record failed", ex);
            } finally {
                if (null != db) {
                    // endTransaction commits only when setTransactionSuccessful was reached; an
                    // exception before that rolls back the whole batch.
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Sets or clears the pending bit through writePending. Clearing it on a row without the
     * trusted bit deletes the row. Returns 0 on success, or -1 for a null or empty name or a
     * failure.
     */
    public long setOasPending(String pkg, String infection, boolean bpending) {
        long result = -1;
        if (pkg == null || pkg.length() <= 0) {
            return result;
        }
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getWritableDatabase();
                if (null != db) {
                    result = writePending(db, pkg, infection, bpending);
                }
            } catch (Exception ex) {
                Logger.error(TAG, "add record failed", ex);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Clears the trusted bit. The row is deleted unless its pending bit is set, and a missing row
     * still counts as success.
     */
    public long untrustApp(String pkg) {
        long result = -1;
        if (pkg == null || pkg.length() <= 0) {
            return result;
        }
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getWritableDatabase();
                if (null != db) {
                    // A null infection keeps the stored infection when the row is only updated.
                    result = writeTrustedAppData(db, pkg, null, false);
                }
            } catch (Exception ex) {
                Logger.error(TAG, "set untrust app failed", ex);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Clears the trusted bit for each listed package in one transaction, with the same
     * stop-at-first-failure and commit behaviour as the list form of trustApp.
     */
    public long untrustApp(List<String> pkg_infection_list) {
        long result = -1;
        if (pkg_infection_list == null || pkg_infection_list.size() <= 0) {
            return result;
        }
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getWritableDatabase();
                if (null != db) {
                    db.beginTransaction();
                    for (String pkg : pkg_infection_list) {
                        result = writeTrustedAppData(db, pkg, null, false);
                        if (result < 0) {
                            break;
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception ex) {
                Logger.error(TAG, "add untrusted records failed", ex);
            } finally {
                if (null != db) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Drops and recreates the table in one transaction, leaving it empty. If either step throws,
     * endTransaction rolls back and the old table with its rows remains.
     */
    public void resetDB() {
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getWritableDatabase();
                if (null != db) {
                    db.beginTransaction();
                    mDBHelper.removeTable(db);
                    db.execSQL(SQL_CREATE_TABLE);
                    db.setTransactionSuccessful();
                }
            } catch (Exception ex) {
                Logger.error(TAG, "Reset DB failed", ex);
            } finally {
                if (null != db) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }



    //
    //old version
    //
    protected class OldTrustApp {
        /**
         * One row read from the older table; when converted, familyName is stored as the infection
         * value.
         */
        public String pkgName;
        public String familyName; 

        public OldTrustApp(String pkgName, String familyName) {
            this.pkgName = pkgName;
            this.familyName = familyName;
        }
    }

    /**
     * Creates the table on first open and converts older data on a version upgrade; the outer
     * class also uses this object as its lock.
     */
    protected class AppTrustReputationDBHelper extends SQLiteOpenHelper {

        private static final String SQL_DROP_TABLE = 
                        "DROP TABLE IF EXISTS ";

        public AppTrustReputationDBHelper(Context context, String name) {
            // Passing DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade when the file holds a
            // lower stored version.
            super(context, name, null, DATABASE_VERSION);
        }

        /**
         * Errors are logged and swallowed, so onCreate and onUpgrade go on even if the statement
         * throws.
         */
        public void createTable(SQLiteDatabase sqlite) {
            try {
                sqlite.execSQL(SQL_CREATE_TABLE);
            } catch (Exception ex) {
                Logger.error(TAG, "createTable exception", ex);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        /**
         * Makes sure the new table exists, copies each old row into it as trusted with familyName
         * as the infection, then drops the old table. The drop sits in the finally block, so it
         * runs after endTransaction even when the copy threw.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // convert old version records
            if (newV > oldV && db != null) {
                try {
                    //create new table usually
                    createTable(db);

                    try {
                        // The copy runs in one transaction, so the converted rows commit together
                        // or not at all.
                        db.beginTransaction();
                        //
                        //get records from old table
                        //
                        if (isTrustedPUPTableExist(db)) {
                            List<OldTrustApp> oldTrustApp = getOldPupList(db);
                            if (oldTrustApp.size() > 0) {
                                for (OldTrustApp oldApp : oldTrustApp) {
                                    // Calls the enclosing TrustedDB's writer on this same open
                                    // database; the loop continues whatever each write returns.
                                    writeTrustedAppData(db, oldApp.pkgName, oldApp.familyName, true);
                                }
                            }
                        }
                        db.setTransactionSuccessful();

                    } catch (Exception ex) {
                        Logger.error(TAG, "convert old records failed", ex);
                    } finally {
                        db.endTransaction();
                        //
                        //delete old table
                        //
                        db.execSQL("DROP TABLE IF EXISTS " + OLD_TABLE_NAME);
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, "upgrade db failed", ex);
                }
            }
        }

        public void removeTable(SQLiteDatabase db) {
            // Used by resetDB, which recreates the table right after within the same transaction.
            db.execSQL(SQL_DROP_TABLE + APP_INFO_TABLE_NAME);
        }

        /*
         * those following functions are only for old version DB
         */
        private boolean isTrustedPUPTableExist(SQLiteDatabase db) {
            // Counts sqlite_master entries of type table with the old name; a count above 0 means
            // the old table exists.
            boolean bExist = false;
            Cursor cur = null;

            cur = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", 
                    new String[]{"table", OLD_TABLE_NAME });
            if (null != cur) {
                try {
                    if ((cur.moveToFirst()) && (cur.getInt(0) > 0)) {
                        bExist = true;
                    }
                } finally {
                    cur.close();
                }
            }

            return bExist;
        }

        /**
         * Reads every pkgName and familyName pair from the old table. A row that fails to read is
         * logged and skipped, so the list can be shorter than the table.
         */
        private List<OldTrustApp> getOldPupList(SQLiteDatabase db) {
            Cursor cur = null;
            List<OldTrustApp> ret = new ArrayList<OldTrustApp>();

            // onUpgrade calls isTrustedPUPTableExist before this, since a query on an absent table
            // throws.
            cur = db.rawQuery("SELECT " + OLD_COLUMN_PKG_NAME + ", " +  OLD_COLUMN_FAMILY_NAME 
                    + " FROM " + OLD_TABLE_NAME, 
                    null);


            if (cur != null) {
                try {
                    while (cur.moveToNext()) {
                        try {
                            String pkgName = cur.getString(cur.getColumnIndex(OLD_COLUMN_PKG_NAME));
                            String familyName = cur.getString(cur.getColumnIndex(OLD_COLUMN_FAMILY_NAME));
                            ret.add(new OldTrustApp(pkgName, familyName));
                        } catch (Exception e) {
                            Logger.error(TAG, "read old records failed", e);
                        }
                    }
                } finally {
                    cur.close();
                }
            }
            return ret;
        }
    }
}
