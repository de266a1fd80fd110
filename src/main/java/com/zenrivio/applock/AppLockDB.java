/*
 * Stores the locked package names in a one-table SQLite database, where each row holds one package
 * name and is identified by SQLite's implicit rowid. Each operation gets the database from the
 * shared helper, does its work and closes the helper again. All of this happens while holding a
 * lock on the helper, so one caller cannot close the database while another is using it. Inserts
 * write the new rowid back into the AppLockData, and deletes go by that id, so a record must come
 * from add or getAll before it can be removed.
 */
package com.zenrivio.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.log.Logger;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

final class AppLockDB {

    private static final String DATABASE_NAME = "lockedapplications";
    private static final int DATABASE_VERSION = 3;
    private static final String LOCCKEDAPPS_COLUMN_PACKAGE = "package";
    private static final String LOCCKEDAPPS_TABLE_NAME = "LockedApps";
    private static final String LOCCKEDAPPS_COLUMN_ROWID = "rowid";
    /**
     * The table declares only the package column; the rowid used for queries and deletes is
     * SQLite's implicit one, not a declared column.
     */
    private static final String SQL_CREATE_LOCKEDAPPS = "CREATE TABLE IF NOT EXISTS "
            + LOCCKEDAPPS_TABLE_NAME
            + " (" + LOCCKEDAPPS_COLUMN_PACKAGE + " TEXT" + ");";
    private static final String TAG = "AppLockDB";

    /**
     * rowid has to be named explicitly because it is not a declared column and would not otherwise
     * appear in the result.
     */
    private static final String SQL_QUERY_HISTORY = "SELECT " + LOCCKEDAPPS_COLUMN_ROWID
            + ", "
            + LOCCKEDAPPS_COLUMN_PACKAGE
            + " FROM " + LOCCKEDAPPS_TABLE_NAME;

    private static class LockedAppsSQLiteOpenHelper extends SQLiteOpenHelper {

        public LockedAppsSQLiteOpenHelper(Context context, String databaseName) {
            super(context.getApplicationContext(), databaseName, null, DATABASE_VERSION);
        }

        protected void createLockedAppsTable(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_LOCKEDAPPS);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createLockedAppsTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    private final SQLiteOpenHelper mOpenHelper;

    public AppLockDB(Context context) {
        mOpenHelper = new LockedAppsSQLiteOpenHelper(context, DATABASE_NAME);
    }

    public void add(AppLockData data) {
        synchronized (mOpenHelper) {
            final ContentValues values = new ContentValues();
            values.put(LOCCKEDAPPS_COLUMN_PACKAGE, data.packageName);
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            // insert returns the new rowid, or -1 on failure, so a failed insert leaves the record
            // in the same unsaved state that delete skips.
            data.id = db.insert(LOCCKEDAPPS_TABLE_NAME, null, values);
            mOpenHelper.close();
        }
    }

    public void clear() {
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            db.delete(LOCCKEDAPPS_TABLE_NAME, null, null);
            mOpenHelper.close();
        }
    }

    public void delete(AppLockData data) {
        // Records never stored have id -1, set by the one-argument AppLockData constructor or by a
        // failed insert, and have no row to delete.
        if (-1L != data.id) {
            synchronized (mOpenHelper) {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                db.delete(LOCCKEDAPPS_TABLE_NAME, LOCCKEDAPPS_COLUMN_ROWID + " = " + data.id, null);
                mOpenHelper.close();
            }
        }
    }

    public Collection<AppLockData> getAll() {
        List<AppLockData> datas = new LinkedList<AppLockData>();
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            try {
                Cursor cursor = db.rawQuery(SQL_QUERY_HISTORY, null);
                try {
                    int indexRowId = cursor.getColumnIndex(LOCCKEDAPPS_COLUMN_ROWID);
                    int indexPackage = cursor.getColumnIndex(LOCCKEDAPPS_COLUMN_PACKAGE);
                    while (cursor.moveToNext()) {
                        try {
                            String packageName = cursor.getString(indexPackage);
                            long id = cursor.getLong(indexRowId);
                            datas.add(new AppLockData(packageName, id));
                        } catch (Exception ex) {
                            Logger.logException(TAG, "Load Apps error", ex);
                        }
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            } catch (Exception ignored) {
                Logger.logException(TAG, "Query Apps error", ignored);
            }
            mOpenHelper.close();
            return datas;
        }
    }

}
