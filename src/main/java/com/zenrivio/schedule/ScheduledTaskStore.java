/*
 * Stores scheduled tasks in a local SQLite table with one row per task, keyed by the task uri. The
 * trigger and reminder objects are kept as serialized blobs, and the timing and counter fields as
 * plain columns. Each public method gets a database from the shared helper, runs one operation and
 * closes the database in a finally block. Errors inside an operation are logged at debug level and
 * swallowed, so callers get no result or error back. Only a failure to open the database reaches
 * the caller, because each open call sits before its try.
 */
package com.zenrivio.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.intel.android.io.ObjectSerializer;
import com.intel.android.log.Logger;

import java.util.Map;

final class ScheduledTaskStore {
    private static final String COLUMN_FIRE_COUNT = "fire_count";
    private static final String COLUMN_NEXT_TIME = "next_time";
    private static final String COLUMN_POSTPONED_COUNT = "postponed_count";
    private static final String COLUMN_PREVIOUS_TIME = "previous_time";
    private static final String COLUMN_REMINDER = "reminder";
    private static final String COLUMN_TRIGGER = "trigger";
    private static final String COLUMN_URI = "uri";
    private static final String SCHEDULE_DB_NAME = "schedule.db";
    private static final int SCHEDULE_DB_VERSION = 1;
    private static final String SCHEDULE_TABLE = "tbl_schedule";
    /**
     * The uri column is the primary key, so there is at most one row per task, and save depends on
     * this to overwrite an existing row.
     */
    private static final String SQL_CREATE_SCHEDULE_TABLE = ((("CREATE TABLE tbl_schedule (uri TEXT NOT NULL PRIMARY KEY, trigger BLOB NOT NULL" + ", reminder BLOB NOT NULL") + ", previous_time BIGINT NOT NULL, next_time BIGINT NOT NULL") + ", fire_count INTEGER NOT NULL, postponed_count INTEGER NOT NULL") + ");";
    private static final String TAG = "ScheduledTaskStore";
    private static final String WHERE_BY_URI = "uri = ?";
    /**
     * The order matters because load reads the cursor by position, from index 0 for uri to index 6
     * for postponed_count.
     */
    private static final String[] COLUMNS_QUERY_ALL = new String[]{"uri", "trigger", "reminder", "previous_time", "next_time", "fire_count", "postponed_count"};
    private final SQLiteOpenHelper mDbHelper;

    /**
     * The table is created only on the first open, and onUpgrade is empty, so raising the version
     * leaves the existing table as it is.
     */
    private static final class AgendaSQLiteHelper extends SQLiteOpenHelper {
        public AgendaSQLiteHelper(Context context) {
            super(context, ScheduledTaskStore.SCHEDULE_DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ScheduledTaskStore.SQL_CREATE_SCHEDULE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public ScheduledTaskStore(Context ctx) {
        this.mDbHelper = new AgendaSQLiteHelper(ctx);
    }

    /**
     * Removes every row but keeps the table.
     */
    public void clear() {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        try {
            db.delete(SCHEDULE_TABLE, null, null);
        } catch (Exception e) {
            Logger.debug(TAG, "clear()", e);
        } finally {
            db.close();
        }
    }

    /**
     * Removes the row for this uri; an unknown uri deletes nothing and raises no error.
     */
    public void delete(String uri) {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        try {
            db.delete(SCHEDULE_TABLE, WHERE_BY_URI, new String[]{uri});
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "set(" + uri + ")", e);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Adds each stored task to the caller's map under its uri, replacing any entry with the same
     * key. The map is never cleared here, so its other entries stay.
     */
    public void load(Map<String, ScheduledTask> targetMap) {
        SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(SCHEDULE_TABLE, COLUMNS_QUERY_ALL, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // Each row has its own try, so a row whose blob fails to deserialize or cast is
                // logged and skipped while the remaining rows still load.
                try {
                    ScheduledTask st = new ScheduledTask(cursor.getString(0), (ScheduleTrigger) ObjectSerializer.deserialize(cursor.getBlob(1)), (ScheduleReminder) ObjectSerializer.deserialize(cursor.getBlob(2)), cursor.getLong(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6));
                    targetMap.put(st.uri, st);
                } catch (Exception e) {
                    Logger.debug(TAG, "load() - cursor", e);
                }
            }
        } catch (Exception e2) {
            Logger.debug(TAG, "load()", e2);
        } finally {
            // The cursor can still be null here if the query itself threw.
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Writes the whole task and replaces any row that has the same uri.
     */
    public void save(ScheduledTask task) {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_URI, task.uri);
            values.put("trigger", ObjectSerializer.serialize(task.trigger));
            values.put(COLUMN_REMINDER, ObjectSerializer.serialize(task.reminder));
            values.put(COLUMN_PREVIOUS_TIME, Long.valueOf(task.previousFireTime));
            values.put(COLUMN_NEXT_TIME, Long.valueOf(task.nextTriggerTime));
            values.put(COLUMN_FIRE_COUNT, Integer.valueOf(task.fireCount));
            values.put(COLUMN_POSTPONED_COUNT, Integer.valueOf(task.postponedCount));
            // The value 5 is SQLiteDatabase.CONFLICT_REPLACE, so a primary-key clash replaces the
            // old row. The older-API path gets the same result by deleting that uri's row and then
            // inserting.
            if (Build.VERSION.SDK_INT >= 8) {
                db.insertWithOnConflict(SCHEDULE_TABLE, null, values, 5);
            } else {
                db.delete(SCHEDULE_TABLE, WHERE_BY_URI, new String[]{task.uri});
                db.insert(SCHEDULE_TABLE, null, values);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "set(" + task + ")", e);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Rewrites only the four timing and counter columns for the task's uri and leaves the
     * serialized trigger and reminder as they are. If no row has that uri, nothing is written, so
     * a task must be saved before its state can be updated.
     */
    public void updateStates(ScheduledTask task) {
        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PREVIOUS_TIME, Long.valueOf(task.previousFireTime));
            values.put(COLUMN_NEXT_TIME, Long.valueOf(task.nextTriggerTime));
            values.put(COLUMN_FIRE_COUNT, Integer.valueOf(task.fireCount));
            values.put(COLUMN_POSTPONED_COUNT, Integer.valueOf(task.postponedCount));
            db.update(SCHEDULE_TABLE, values, WHERE_BY_URI, new String[]{task.uri});
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "updateTime(" + task + ")", e);
            }
        } finally {
            db.close();
        }
    }
}
