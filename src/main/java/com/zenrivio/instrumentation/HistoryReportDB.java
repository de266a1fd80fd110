/*
 * Stores instrumentation records in a local SQLite table as serialized blobs and reads them back.
 * Each InstrumentationInfo is turned into bytes by getSerializedData and inserted as one row. The
 * row's rowid is given back to the record through setid, so delete can find the row later, and
 * getAll decodes every row back into a record. Each method that touches the database locks on
 * mOpenHelper, opens the database, does its work and closes the helper before releasing the lock.
 * A size limit set through setLimit trims the rows with the smallest rowids.
 */
package com.zenrivio.instrumentation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.LinkedList;
import java.util.List;

public final class HistoryReportDB {
    protected static final String HISTORY_TABLE_NAME = "HistoryCDW";
    /**
     * The table declares only the data column; rowid is SQLite's implicit row key, which this
     * class uses as the record id.
     */
    protected static final String HISTORY_COLUMN_ROWID = "rowid";
    protected static final String HISTORY_COLUMN_DATA = "data";
    private static final String TAG = "HistoryReportDB";
    protected static final Byte FIELD_SEPARATOR_BYTE = ' ';
    protected static final String FIELD_SEPARATOR_STR = " ";
    private static final String SQL_CREATE_HISTORYCDW = "CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE_NAME + " (" + HISTORY_COLUMN_DATA + " BLOB);";
    private static final String SQL_QUERY_HISTORY = "SELECT " + HISTORY_COLUMN_ROWID + ", " + HISTORY_COLUMN_DATA + " FROM " + HISTORY_TABLE_NAME;
    private static final String SQL_QUERY_HISTORY_ID = "SELECT " + HISTORY_COLUMN_ROWID + " FROM " + HISTORY_TABLE_NAME + " ORDER BY " + HISTORY_COLUMN_ROWID;
    private static final String SQL_WHERE_BY_ID = "rowid = ?";

    /**
     * Used by trimHistorySize to delete every row at or below a cutoff rowid.
     */
    private static final String SQL_WHERE_LQ_ID = "rowid <= ?";

    protected static final int DATABASE_VERSION = 3;
    /**
     * The shared helper is also the lock for all database access and for mHistorySizeLimit;
     * callers open a database from it and close it again inside the same synchronized block.
     */
    protected final SQLiteOpenHelper mOpenHelper;
    /**
     * Negative means no limit; the value stays -1 until setLimit is called.
     */
    protected int mHistorySizeLimit = -1;


    public HistoryReportDB(Context context) {
        super();
        mOpenHelper = new HistorySQLiteOpenHelper(context, "instrumenthistory");
    }


    public void add(InstrumentationInfo thisInfo) {
        byte[] serializeData = thisInfo.getSerializedData();
        if (serializeData != null && Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "The data size is: " + serializeData.length);
        }
        // getSerializedData returns null when writing fails; in that case no row is inserted and
        // the record's id is left unchanged.
        if (serializeData != null) {
            ContentValues cv = new ContentValues();
            cv.put(HISTORY_COLUMN_DATA, serializeData);

            synchronized (mOpenHelper) {
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                try {
                    // insert returns the new rowid, or -1 if the insert fails, and that value
                    // becomes the record's id.
                    long id = db.insert(HISTORY_TABLE_NAME, null, cv);
                    thisInfo.setid(id);
                } finally {
                    mOpenHelper.close();
                }
            }
        }
    }


    public void clear() {
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            try {
                // A null where clause deletes every row.
                db.delete(HISTORY_TABLE_NAME, null, null);
            } finally {
                mOpenHelper.close();
            }
        }
    }


    public void delete(InstrumentationInfo thisInfo) {
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            try {
                // Matches on the id set by add or getAll; nothing is removed if no row has that
                // id.
                db.delete(HISTORY_TABLE_NAME, SQL_WHERE_BY_ID, new String[]{String.valueOf(thisInfo
                        .getid())});
            } finally {
                mOpenHelper.close();
            }
        }
    }


    public List<InstrumentationInfo> getAll() {
        List<InstrumentationInfo> allHistory = new LinkedList<InstrumentationInfo>();
        Cursor cursor = null;
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            try {
                cursor = db.rawQuery(SQL_QUERY_HISTORY, null);
                // Column indexes are looked up once, before the loop, because they are the same
                // for every row.
                int columnIndexId = cursor.getColumnIndex(HISTORY_COLUMN_ROWID);
                int columnIndexData = cursor.getColumnIndex(HISTORY_COLUMN_DATA);
                while (cursor.moveToNext()) {
                    try {
                        byte[] data = cursor.getBlob(columnIndexData);
                        long id = cursor.getLong(columnIndexId);
                        final InstrumentationInfo thisInfo = new InstrumentationInfo();
                        // loadSerializedData logs and swallows its own decoding errors, so a row
                        // whose blob fails to decode is still added with the fields read before
                        // the failure; only errors outside it reach the catch below.
                        thisInfo.loadSerializedData(data);
                        thisInfo.setid(id);
                        allHistory.add(thisInfo);
                    } catch (Exception e) {
                        // Skip entries that cannot be read
                        Logger.debug(TAG, "getHistroyReports error", e);
                    }
                }
            } finally {
                // cursor is still null if rawQuery throws, so this check keeps cleanup from
                // throwing a second exception.
                if (cursor != null) {
                    cursor.close();
                }
                mOpenHelper.close();
            }
        }
        return allHistory;
    }

    public int getCount() {
        Cursor cursor = null;
        synchronized (mOpenHelper) {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            try {
                cursor = db.rawQuery(SQL_QUERY_HISTORY, null);
                // The count is taken before the finally block closes the cursor and the helper.
                return cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                mOpenHelper.close();
            }
        }
    }


    public int getLimit() {
        synchronized (mOpenHelper) {
            // Read under the same lock as setLimit, so a reader sees the value most recently set.
            return mHistorySizeLimit;
        }
    }


    public void setLimit(int limit) {
        synchronized (mOpenHelper) {
            // An unchanged limit skips both opening the database and trimming.
            if (limit != mHistorySizeLimit) {
                mHistorySizeLimit = limit;
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                try {
                    // trimHistorySize does not lock on its own, so it relies on the lock already
                    // held here.
                    trimHistorySize(db, mHistorySizeLimit);
                } finally {
                    mOpenHelper.close();
                }
            }
        }
    }

    /**
     * Deletes from the smallest rowids up until limit rows remain: the row at position
     * count - limit - 1 in rowid order and every lower rowid are removed. With rowids 1..10 and
     * limit 3, position 6 holds rowid 7, so rows 1..7 are deleted and 8..10 remain.
     */
    protected void trimHistorySize(SQLiteDatabase db, int limit) {
        // A negative limit, including the initial -1, means there is no cap.
        if (limit < 0) {
            return;
        }

        long lowerId = -1;
        Cursor cursor = db.rawQuery(SQL_QUERY_HISTORY_ID, null);
        try {
            // With 5 rows and limit 5 this test fails, lowerId stays -1 and the delete below is
            // skipped.
            if (cursor.getCount() > limit) {
                cursor.moveToPosition(cursor.getCount() - limit - 1);
                lowerId = cursor.getLong(cursor.getColumnIndex(HISTORY_COLUMN_ROWID));
            }
        } finally {
            cursor.close();
        }

        if (lowerId >= 0) {
            db.delete(HISTORY_TABLE_NAME, SQL_WHERE_LQ_ID, new String[] {String.valueOf(lowerId)});
        }

    }

    protected static class HistorySQLiteOpenHelper extends SQLiteOpenHelper {
        public HistorySQLiteOpenHelper(Context context, String name) {
            // The application context is passed so that the helper does not keep a shorter-lived
            // context, such as an Activity.
            super(context.getApplicationContext(), name, null, DATABASE_VERSION);
        }

        protected void createHistoryCDWTable(SQLiteDatabase db) {
            // IF NOT EXISTS lets the statement run without error when the table already exists.
            db.execSQL(SQL_CREATE_HISTORYCDW);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createHistoryCDWTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
