/*
 * Stores battery samples in one SQLite table through a process-wide singleton and derives average
 * durations from them. Rows get an autoincrement id that fixes their order; the two averaging
 * methods first call rotate to trim old rows, then walk matching rows newest first and average the
 * time gaps between adjacent ids. The data methods share one lazily opened writable handle, and
 * query failures are logged and turned into empty results.
 */
package com.zenrivio.remaintimelib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.log.Logger;

public class DBhelper extends SQLiteOpenHelper {
    /**
     * Column positions follow the CREATE TABLE order, so SELECT * cursors are read by index: _id
     * 0, real_time 1, battery_level 2, battery_status 3, plugged 4, scale 5.
     */
    public static final int COLUMN_BATTERY_LEVEL = 2;
    public static final int COLUMN_BATTERY_STATUS = 3;
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_LEVEL_SCALE = 5;
    public static final int COLUMN_PLUGGED = 4;
    public static final int COLUMN_RECORD_TIME = 1;
    private static final String CREATE_TABLE_BATTERY_RECORD = "CREATE TABLE BatteryRecord (_id integer primary key autoincrement, real_time long, battery_level int, battery_status int, plugged int, scale int );";
    protected static final String DATABASE_NAME = "BatteryRecord.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_HISTORY = "HistoryRecord";
    public static final String TABLE_RECORD = "BatteryRecord";
    private static final String TAG = "DBhelper";
    private static DBhelper mInstance = null;
    /**
     * rotate trims the table once it reaches 30000 rows by deleting the oldest 20000.
     */
    private static int RECORDS_LIMITATION = 30000;
    private static int RECORDS_TO_CLEAN = 20000;
    /**
     * Gap bounds in milliseconds: discharge gaps must be under 3600000 (one hour) and charge gaps
     * over 15000 (fifteen seconds) to be averaged.
     */
    private static int MAX_DURATION = 3600000;
    private static int ABNORMAL_DURATION = 15000;
    private SQLiteDatabase mDatabase = null;

    public interface BatteryRecordColumns {
        public static final String BATTERY_LEVEL = "battery_level";
        public static final String BATTERY_STATUS = "battery_status";
        public static final String ID = "_id";
        public static final String LEVEL_SCALE = "scale";
        public static final String PLUGGED = "plugged";
        public static final String RECORDD_TIME = "real_time";
    }

    private DBhelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Opens the writable database on first use and reuses that one handle for every later call.
     */
    private SQLiteDatabase getDatabase() {
        if (this.mDatabase == null) {
            this.mDatabase = getWritableDatabase();
        }
        return this.mDatabase;
    }

    /**
     * Builds the single instance from the application context, so the helper does not hold a
     * shorter-lived context; later calls ignore their argument.
     */
    public static synchronized DBhelper getInstance(Context context) {
        DBhelper dBhelper;
        synchronized (DBhelper.class) {
            if (mInstance == null) {
                mInstance = new DBhelper(context.getApplicationContext());
            }
            dBhelper = mInstance;
        }
        return dBhelper;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    /**
     * Averages gaps between consecutive rows with status 2 and the given plugged value, newest
     * first, skipping gaps of 15000 ms or less; returns 0 unless at least minCount gaps were
     * counted. Example: ids 12, 11, 9, 8 at 90000, 60000, 40000, 20000 give 30000 for 12 to 11, a
     * restart at 9, then 20000 for 9 to 8, so the average is 25000 when minCount is at most 2.
     */
    public long getAverageChargingTime(int minCount, int maxCount, int plugged) {
        rotate();
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        int lastId = 0;
        long lastTime = 0;
        int count = 0;
        long durations = 0;
        try {
            cursor = database.rawQuery("SELECT * FROM BatteryRecord WHERE battery_status = 2 AND plugged = " + plugged + " ORDER BY _id DESC", null);
            while (cursor != null && cursor.moveToNext()) {
                Logger.debug(TAG, "ChargingTime - id: " + cursor.getInt(0) + "   time: " + cursor.getLong(1) + "ms - " + ((cursor.getLong(1) / 1000) / 60) + "min   level: " + cursor.getInt(2));
                // The first row only seeds the previous id and time and yields no gap.
                if (lastId == 0) {
                    lastId = cursor.getInt(0);
                    lastTime = cursor.getLong(1);
                    cursor.getInt(2);
                    continue;
                }
                int id = cursor.getInt(0);
                long time = cursor.getLong(1);
                cursor.getInt(2);
                // only consecutive records form a charging interval
                if (id != lastId - 1) {
                    // A break in ids starts a new run from this row instead of measuring across
                    // the missing records.
                    lastTime = time;
                    lastId = id;
                    continue;
                }
                long duration = lastTime - time;
                if (duration > ABNORMAL_DURATION) {
                    durations += duration;
                    count++;
                }
                // Stops once maxCount gaps are summed, so only the newest samples count; with
                // maxCount 0 or less it stops at the first consecutive pair.
                if (count >= maxCount) {
                    break;
                }
                lastTime = time;
                lastId = id;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Integer division truncates the average; a zero total gives 0, which also keeps a zero
        // count from being divided by.
        return count >= minCount && durations != 0 ? durations / count : 0L;
    }

    /**
     * Same walk as getAverageChargingTime over rows with status 3 or 4, regardless of plugged,
     * keeping only gaps above 0 and below 3600000 ms. For ids 5, 4, 3 at 7300000, 7240000 and
     * 3000000, the gap of 60000 counts and the gap of 4240000 is dropped, so with minCount 1 the
     * result is 60000.
     */
    public long getAverageRemainingTime(int minCount, int maxCount) {
        rotate();
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        int lastId = 0;
        long lastTime = 0;
        int count = 0;
        long durations = 0;
        try {
            cursor = database.rawQuery("SELECT * FROM BatteryRecord WHERE battery_status = 3 OR battery_status = 4 ORDER BY _id DESC", null);
            while (cursor != null && cursor.moveToNext()) {
                Logger.debug(TAG, "RemainingTime - id: " + cursor.getInt(0) + "   time: " + cursor.getLong(1) + "ms - " + ((cursor.getLong(1) / 1000) / 60) + "min   level: " + cursor.getInt(2));
                if (lastId == 0) {
                    lastId = cursor.getInt(0);
                    lastTime = cursor.getLong(1);
                    cursor.getInt(2);
                    continue;
                }
                int id = cursor.getInt(0);
                long time = cursor.getLong(1);
                cursor.getInt(2);
                // only consecutive records form a discharging interval
                if (id != lastId - 1) {
                    lastTime = time;
                    lastId = id;
                    continue;
                }
                long duration = lastTime - time;
                // Zero or negative gaps, from equal or out-of-order timestamps, are skipped along
                // with gaps of an hour or more.
                if (duration > 0 && duration < MAX_DURATION) {
                    durations += duration;
                    count++;
                }
                if (count >= maxCount) {
                    break;
                }
                lastTime = time;
                lastId = id;
            }
        } catch (Exception e) {
            Logger.debug(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count >= minCount && durations != 0 ? durations / count : 0L;
    }

    /**
     * Reads the row with the highest id; returns null when the table is empty or the query fails.
     * Only the five stored columns are filled, leaving mode, average current and validity at their
     * defaults.
     */
    public BatteryRecord getLastRecord() {
        Cursor cursor = null;
        SQLiteDatabase database = getDatabase();
        BatteryRecord batteryRecord = null;
        try {
            cursor = database.rawQuery("SELECT * FROM BatteryRecord ORDER BY _id ASC", null);
            if (cursor != null && cursor.moveToLast()) {
                batteryRecord = new BatteryRecord();
                batteryRecord.setLevel(cursor.getInt(2));
                batteryRecord.setPlugged(cursor.getInt(4));
                batteryRecord.setStatus(cursor.getInt(3));
                batteryRecord.setRecordTime(cursor.getLong(1));
                batteryRecord.setScale(cursor.getInt(5));
            }
        } catch (Exception e) {
            Logger.debug(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return batteryRecord;
    }

    /**
     * Returns -1 without touching the database when no values are given; otherwise returns what
     * SQLiteDatabase.insert returns, the new row id or -1 on failure.
     */
    public long insert(String table, ContentValues contentValues) {
        if (contentValues.size() <= 0) {
            return -1L;
        }
        return getDatabase().insert(table, null, contentValues);
    }

    /**
     * Writes the five stored fields; errors are logged and dropped, so the caller gets no sign of
     * a failed insert.
     */
    public void insertRecord(BatteryRecord batteryRecord) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(BatteryRecordColumns.RECORDD_TIME, Long.valueOf(batteryRecord.getRecordTime()));
            contentValues.put(BatteryRecordColumns.BATTERY_LEVEL, Integer.valueOf(batteryRecord.getLevel()));
            contentValues.put(BatteryRecordColumns.BATTERY_STATUS, Integer.valueOf(batteryRecord.getStatus()));
            contentValues.put(BatteryRecordColumns.PLUGGED, Integer.valueOf(batteryRecord.getPlugged()));
            contentValues.put(BatteryRecordColumns.LEVEL_SCALE, Integer.valueOf(batteryRecord.getScale()));
            insert("BatteryRecord", contentValues);
        } catch (Exception e) {
            Logger.debug(TAG, "", e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; onUpgrade does nothing while the
        // version stays 1.
        db.execSQL(CREATE_TABLE_BATTERY_RECORD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return getDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Called before each average so the table stays bounded. With at least 30000 rows it walks
     * them in id order to the 20000th and deletes every id up to that one, leaving the remaining
     * newer rows; below the limit nothing is deleted.
     */
    public void rotate() {
        Cursor cursor = null;
        SQLiteDatabase database = getDatabase();
        try {
            try {
                cursor = database.rawQuery("SELECT * FROM BatteryRecord ORDER BY _id ASC", null);
                if (RECORDS_LIMITATION <= cursor.getCount()) {
                    int count = 0;
                    int lastId = 0;
                    while (cursor != null && cursor.moveToNext()) {
                        count++;
                        lastId = cursor.getInt(0);
                        if (count >= RECORDS_TO_CLEAN) {
                            break;
                        }
                    }
                    database.delete("BatteryRecord", "_id <= ?", new String[]{String.valueOf(lastId)});
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Logger.debug(TAG, "", e);
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            if (cursor != null) {
                cursor.close();
            }
            throw e;
        }
    }

    public int update(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
        return getDatabase().update(table, contentValues, whereClause, whereArgs);
    }
}
