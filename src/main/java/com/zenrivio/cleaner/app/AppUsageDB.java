/*
 * Stores one last-launch time per package in a SQLite table and caps the table at a fixed number
 * of rows. A write replaces any existing row for the package, and in the same transaction it
 * deletes the lowest-rowid rows beyond the cap. Lookups for many packages are split into batches,
 * each an IN query built from escaped package names. Every public method locks on the helper and
 * opens and closes its own database handle, so calls from different threads run one at a time.
 */
package com.zenrivio.cleaner.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

class AppUsageDB {

    // DB
    protected static final int DATABASE_VERSION = 1;
    private static final String DB_NAME = "AppUsageDB";
    private AppUsageDBHelper mDBHelper;

    private static final String LAST_LAUNCH_TABLE = "LastLaunchTable";
    private static final String COLUMN_PKG = "pkg";
    private static final String COLUMN_LAUNCH_TIME = "Launch";

    private static final String INDEX_PKG = "pkg";

    /**
     * The package name is the primary key, so each package has at most one row and a new report
     * replaces the old one.
     */
    private static final String SQL_CREATE_LASTLAUNCH =
            "CREATE TABLE IF NOT EXISTS "
                    + LAST_LAUNCH_TABLE + " (" + COLUMN_PKG + " TEXT PRIMARY KEY, "
                    + COLUMN_LAUNCH_TIME + " INTEGER NOT NULL DEFAULT 0 );"

                    + " CREATE INDEX IF NOT EXISTS " + INDEX_PKG + " ON " + LAST_LAUNCH_TABLE
                    + "(" + COLUMN_PKG + ");";

    // Max application quantity
    private static int MAX_APP_COUNT = 1000;

    // Max app quantity per query
    private static int MAX_QUERY_COUNT = 100;

    private static final String TAG = "AppUsageDB";

    // Query
    private static String LAUNCH_QUERY_HEAD = "select " + COLUMN_PKG
        + ", " + COLUMN_LAUNCH_TIME + " from " + LAST_LAUNCH_TABLE
        + " where " + COLUMN_PKG + " IN (";

    // Alias of the record count column
    private static final String COLUMN_COUNT = "recordCount";

    AppUsageDB(Context context) {
        Context appContext = context.getApplicationContext();
        mDBHelper = new AppUsageDBHelper(appContext,
                DB_NAME);
    }


    /**
     * Null and empty names are skipped, and each remaining name is quoted and escaped by
     * sqlEscapeString. For example, a, an empty string and b give "... IN ('a', 'b')".
     */
    private String CreateQueryString(List<String> pkgList) {
        String queryString = LAUNCH_QUERY_HEAD;
        boolean isFirst = true;
        for (String item : pkgList) {
            if (!TextUtils.isEmpty(item)) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    queryString += ", ";
                }
                queryString += DatabaseUtils.sqlEscapeString(item);
            }
        }
        queryString += ")";
        return queryString;
    }

    /**
     * This method add or update an entry in database if already exists.
     */
    private long addLaunchReportRecord(SQLiteDatabase db, AppUsageInfo info) {
        Logger.d(TAG, "addLaunchReportRecord()");
        ContentValues values = new ContentValues();
        values.put(COLUMN_PKG, info.pkg);
        values.put(COLUMN_LAUNCH_TIME, info.lastLaunchTime);

        // With REPLACE, the old row for the same package is deleted and a new row is inserted, so
        // a re-reported package normally moves to the highest rowid. Trimming by lowest rowid
        // therefore tends to drop the packages reported longest ago. Returns the new row id, or -1
        // on failure.
        return db.insertWithOnConflict(LAST_LAUNCH_TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A row that fails to convert is logged and skipped rather than ending the read; the cursor is
     * closed even if the query throws.
     */
    private ArrayList<AppUsageInfo> getAppLaunchReport(SQLiteDatabase db, String queryString) {
        Cursor cursor = null;
        ArrayList<AppUsageInfo> retData = new ArrayList<>();
        try {
            cursor = db.rawQuery(queryString, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        retData.add(getAppUsageInfo(cursor));
                    } catch (Exception e) {
                        Logger.d(TAG, "get app usage data failed", e);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retData;
    }

    /**
     * Columns are looked up by name, so their order in the select list does not matter.
     */
    private AppUsageInfo getAppUsageInfo(Cursor cursor) {
        AppUsageInfo usageInfo = new AppUsageInfo();
        usageInfo.pkg = cursor.getString(cursor.getColumnIndex(COLUMN_PKG));
        usageInfo.lastLaunchTime =
                cursor.getLong(cursor.getColumnIndex(COLUMN_LAUNCH_TIME));
        return usageInfo;
    }

    /**
     * Returns -1 if the count query fails. That makes the overflow in
     * handleOverLimitationUsageReport negative, so nothing is deleted.
     */
    private long getUsageReportCount(SQLiteDatabase db) {
        long count = -1;
        String query = " SELECT COUNT(*) AS " + COLUMN_COUNT
                + " FROM " + LAST_LAUNCH_TABLE;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT));
            }
        } catch (Exception e) {
            Logger.e(TAG, "getUsageReportCount ERROR");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "getUsageReportCount: count = " + count);
        }
        return count;
    }

    private void handleOverLimitationUsageReport(SQLiteDatabase db) {
        // For example, 1003 rows give an overflow of 3, and the three rows with the lowest rowids
        // are deleted.
        long overflowCount = getUsageReportCount(db) - MAX_APP_COUNT;
        if (overflowCount > 0) {
            String query = " DELETE FROM " + LAST_LAUNCH_TABLE
                    + " WHERE rowid IN (SELECT rowid FROM "
                    + LAST_LAUNCH_TABLE + " ORDER BY rowid ASC LIMIT " + overflowCount + ")";
            try {
                db.execSQL(query);
            } catch (Exception e) {
                Logger.e(TAG, "handleOverLimitationUsageReport ERROR", e);
            }
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "handleOverLimitationUsageReport(): overLimitationCount = " + overflowCount);
        }
    }

    /**
     * Returns the number of rows deleted, or -1 for an empty name or a failure.
     */
    public int RemoveAppUsageRecord(String pkg) {
        int ret = -1;
        if (!TextUtils.isEmpty(pkg)) {
            synchronized (mDBHelper) {
                SQLiteDatabase db = null;
                try {
                    db = mDBHelper.getWritableDatabase();
                    if (db != null) {
                        String selection = COLUMN_PKG + " = ?";
                        String[] selectionArgs = {pkg};
                        ret = db.delete(LAST_LAUNCH_TABLE, selection, selectionArgs);
                    }
                } catch (Exception e) {
                    Logger.d(TAG, "delete app usage report Record failed", e);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }
        return ret;
    }

    public long addAppLaunchReport(AppUsageInfo info) {
        long ret = -1;
        Logger.d(TAG, "addAppLaunchReport");
        if (info != null) {
            synchronized (mDBHelper) {
                SQLiteDatabase db = null;
                try {
                    db = mDBHelper.getWritableDatabase();
                    if (db != null) {
                        // The insert and the trim form one transaction. If an exception escapes,
                        // endTransaction runs without setTransactionSuccessful and both are rolled
                        // back.
                        db.beginTransaction();
                        ret = addLaunchReportRecord(db, info);
                        handleOverLimitationUsageReport(db);
                        db.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    Logger.d(TAG, "add app usage report Record failed", e);
                } finally {
                    if (db != null) {
                        db.endTransaction();
                        db.close();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Queries in batches of MAX_QUERY_COUNT names. With 250 names the batches are [0,100),
     * [100,200) and [200,250), as size falls from 250 to 150, 50 and -50. Rows come back in the
     * database's order, not the order of pkgs, and names with no row are simply absent.
     */
    public List<AppUsageInfo> getInstalledAppLaunchReport(List<String> pkgs) {
        ArrayList<AppUsageInfo> retList = new ArrayList<>();
        if (pkgs != null) {
            int size = pkgs.size();
            if (size > 0) {
                synchronized (mDBHelper) {
                    SQLiteDatabase db = null;
                    try {
                        db = mDBHelper.getReadableDatabase();
                        if (db != null) {
                            int start = 0;
                            while (size > 0) {
                                // The end index is capped by the remaining size, so the last
                                // sublist never runs past the end of pkgs.
                                int to = start + ((size > MAX_QUERY_COUNT) ? MAX_QUERY_COUNT : size);
                                ArrayList<AppUsageInfo> resultList = getAppLaunchReport(db,
                                    CreateQueryString(pkgs.subList(start, to)));

                                start += MAX_QUERY_COUNT;
                                size -= MAX_QUERY_COUNT;
                                // When the last batch has run and nothing has been collected yet,
                                // its list is used directly instead of being copied.
                                if (size <= 0 && retList.size() <= 0) {
                                    retList = resultList;
                                } else if (resultList != null && resultList.size() > 0) {
                                    retList.addAll(resultList);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.d(TAG, "getInstalledAppLaunchReport failed", e);
                    } finally {
                        if (db != null) {
                            db.close();
                        }
                    }
                }
            }
        }
        return retList;
    }

    /**
     * Returns 0 if the database cannot be opened, but -1 if the count query itself fails.
     */
    public long getUsageReportCount() {
        long count = 0;
        synchronized (mDBHelper) {
            SQLiteDatabase db = null;
            try {
                db = mDBHelper.getReadableDatabase();
                count = getUsageReportCount(db);
            } catch (Exception e) {
                Logger.d(TAG, "get count of app usage report Record failed", e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return count;
    }


    /**
     * Creates the launch table when SQLiteOpenHelper first creates the database file.
     */
    protected class AppUsageDBHelper extends SQLiteOpenHelper {
        private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";

        public AppUsageDBHelper(Context context, String dbName) {
            super(context.getApplicationContext(), dbName, null, DATABASE_VERSION);
        }

        public void createAllTables(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_LASTLAUNCH);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d(TAG, "onCreate called...");
            createAllTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

        public void removeAllTables(SQLiteDatabase db) {
            final String SQL_DROP_LASTAUNCH = SQL_DROP_TABLE + LAST_LAUNCH_TABLE;
            db.execSQL(SQL_DROP_LASTAUNCH);
        }
    }
}
