/*
 * Stores event records in a SQLite table named log and reads them back as localized text. logWrite
 * serializes its Object parameters one after another into a single BLOB stored with a
 * string-resource id, a millisecond timestamp and the parameter count, and setLimit removes the
 * oldest rows beyond a cap. LogIterator walks the rows with a cursor, resolves each id through
 * Resources, optionally for another locale, formats the deserialized parameters into that text and
 * wraps it in a LogRecord. The write-side methods open and close a database handle per call, while
 * an iterator holds its handle until it is exhausted or closed.
 */
package com.zenrivio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.plugin.PluginManager;
import com.ixsarix.utils.DateUtils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class LogHelper {
    public static final String LOG_TABLE_NAME = "log";
    public static final String TABLE_COLUMN_COUNTOFPARAM = "count";
    public static final String TABLE_COLUMN_DATETIME = "datetime";
    public static final String TABLE_COLUMN_DESC = "description";
    public static final String TABLE_COLUMN_ID = "id";
    public static final String TABLE_COLUMN_LEVEL = "level";
    public static final String TABLE_COLUMN_PARAMS = "parameters";
    private static String TAG = "LogHelper";
    private LogDBHelper m_dbHelper = null;
    private Context m_context = null;

    public LogHelper(Context context, String dbName) {
        this.m_dbHelper = new LogDBHelper(context, dbName);
        this.m_context = context.getApplicationContext();
    }

    /**
     * Returns 0 when insert yields a positive row id and -1 otherwise; level is always 0, and
     * parameters stays NULL when params is null.
     */
    private int InsertRecord(SQLiteDatabase database, int description, int count, byte[] params) {
        ContentValues values = new ContentValues();
        // The millisecond timestamp is both the ordering key and the delete key used by
        // checkSizeLimit.
        values.put("datetime", System.currentTimeMillis());
        values.put("description", description);
        values.put("level", 0);
        values.put("count", count);
        if (params != null) {
            values.put("parameters", params);
        }

        boolean failed;
        if (database.insert("log", (String) null, values) <= 0L) {
            failed = true;
        } else {
            failed = false;
        }

        int result;
        if (failed) {
            result = -1;
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Walks rows oldest first by datetime and issues one delete per excess row, keyed on that
     * row's timestamp, so rows sharing a datetime fall to the same delete. Any exception during
     * the walk is swallowed and the cursor is still closed.
     */
    private void checkSizeLimit(SQLiteDatabase database, int limit) {
        Cursor cursor = database.rawQuery("SELECT * FROM log ORDER BY datetime", (String[]) null);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                cursor.moveToFirst();

                // Delete the oldest records until the count is within the limit
                for (; count > limit; --count) {
                    StringBuilder whereClause = new StringBuilder();
                    whereClause.append("datetime = ");
                    long datetime = cursor.getLong(cursor.getColumnIndex("datetime"));
                    whereClause.append(Long.toString(datetime));
                    database.delete("log", whereClause.toString(), (String[]) null);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            } catch (Exception e) {
            } finally {
                cursor.close();
            }
        }
    }

    public void clear(Context context) {
        SQLiteDatabase writableDatabase = this.m_dbHelper.getWritableDatabase();
        writableDatabase.execSQL("DELETE from log");
        writableDatabase.close();
    }

    @Override
    public void finalize() {
        this.m_dbHelper.close();
    }

    public LogHelper.LogIterator getIterator() {
        return new LogHelper.LogIterator(this.m_context);
    }

    public LogHelper.LogIterator getIterator(Locale locale) {
        return new LogHelper.LogIterator(this.m_context, locale);
    }

    /**
     * Every parameter goes through one ObjectOutputStream in call order, and count tells
     * ExpandString how many objects to read back. If any parameter cannot be serialized, for
     * example a non-Serializable object, the method logs and returns without inserting a row; with
     * no parameters the row gets count 0 and no BLOB.
     */
    public void logWrite(Context context, int description, Object... params) {
        SQLiteDatabase writableDatabase = this.m_dbHelper.getWritableDatabase();
        if (writableDatabase == null) {
            return;
        }

        int count = 0;
        byte[] bytes = null;
        if (params.length > 0) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
                int length = params.length;

                for (int i = 0; i < length; ++i) {
                    objectStream.writeObject(params[i]);
                    ++count;
                }

                objectStream.flush();
                objectStream.close();
                bytes = byteStream.toByteArray();
            } catch (Exception e) {
                Logger.debug("LogHelper", "logWrite()", e);
                return;
            }

        }

        this.InsertRecord(writableDatabase, description, count, bytes);
        writableDatabase.close();
    }

    public void setLimit(int limit) {
        SQLiteDatabase writableDatabase = this.m_dbHelper.getWritableDatabase();
        if (writableDatabase == null) {
            return;
        }

        this.checkSizeLimit(writableDatabase, limit);
        writableDatabase.close();
    }

    /**
     * m_time holds the text from DateUtils2.formatDateTime for the timestamp; the String
     * constructor leaves m_timelong at 0.
     */
    public static class LogRecord {
        public String m_time;
        public String m_contents;
        public long m_timelong;

        public LogRecord(Context context, long timelong, String contents) {
            this.m_time = DateUtils2.formatDateTime(context, timelong);
            this.m_contents = contents;
            this.m_timelong = timelong;
        }

        public LogRecord(String time, String contents) {
            this.m_time = time;
            this.m_contents = contents;
            this.m_timelong = 0L;
        }
    }

    private static class LogDBHelper extends SQLiteOpenHelper {
        private static final int DATABASE_VERSION = 4;
        private static final String LOG_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY, datetime INTEGER, level INTEGER, description INTEGER, count INTEGER, parameters BLOB);";
        private static final String LOG_TABLE_DELETE = "drop table if exists log";

        public LogDBHelper(Context context, String dbName) {
            super(context, dbName, (SQLiteDatabase.CursorFactory) null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY, datetime INTEGER, level INTEGER, description INTEGER, count INTEGER, parameters BLOB);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // An upgrade drops the table before recreating it, so existing records are discarded
            // rather than migrated.
            if (newVersion > oldVersion) {
                database.execSQL("drop table if exists log");
                database.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY, datetime INTEGER, level INTEGER, description INTEGER, count INTEGER, parameters BLOB);");
            }
        }
    }

    /**
     * Inner class: it opens its cursor through the enclosing LogHelper's database helper. Rows are
     * read in the order SELECT * FROM log returns them, with no ORDER BY.
     */
    public class LogIterator {
        private SQLiteDatabase m_db = null;
        private Cursor m_cursor = null;
        private Context m_context = null;
        private Resources m_res = null;

        protected LogIterator(Context context) {
            this.m_context = context.getApplicationContext();
            Context appContext = this.m_context;
            if (appContext != null) {
                this.m_res = appContext.getResources();
            }

            this.m_db = LogHelper.this.m_dbHelper.getReadableDatabase();
            // On an empty table moveToFirst fails and isAfterLast is true, so the first next()
            // returns null and closes the iterator.
            this.m_cursor = this.m_db.rawQuery("SELECT * FROM log", (String[]) null);
            this.m_cursor.moveToFirst();
        }

        /**
         * Unlike the one-argument constructor, the given context is stored as is, and if building
         * locale-specific resources throws, that context's default Resources are used instead.
         */
        protected LogIterator(Context context, Locale locale) {
            this.m_context = context;
            Context currentContext = this.m_context;
            if (currentContext != null) {
                try {
                    this.m_res = this.getResources(currentContext, locale);
                } catch (Exception e) {
                    this.m_res = this.m_context.getResources();
                }
            }

            this.m_db = LogHelper.this.m_dbHelper.getReadableDatabase();
            this.m_cursor = this.m_db.rawQuery("SELECT * FROM log", (String[]) null);
            this.m_cursor.moveToFirst();
        }

        /**
         * Reads count objects back from the BLOB, casts each to String and passes them to
         * String.format as the arguments of the resource text. A read or cast failure is logged
         * and leaves the remaining slots null, which format prints as "null". With count 0 the
         * text is returned unformatted, so a literal % only matters for records that have
         * parameters.
         */
        private String ExpandString(String description, byte[] params, int count) {
            if (count > 0) {
                String[] paramArray = new String[count];
                if (Logger.isLoggable(LogHelper.TAG, Log.DEBUG)) {
                    StringBuilder message = new StringBuilder();
                    message.append("ExpandString: description: ");
                    message.append(description);
                    Logger.debug(LogHelper.TAG, message.toString());
                }

                try {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(params);
                    ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                    for (int i = 0; i < count; i++) {
                        paramArray[i] = (String) objectStream.readObject();
                        if (Logger.isLoggable(LogHelper.TAG, Log.DEBUG)) {
                            StringBuilder message = new StringBuilder();
                            message.append("ExpandString: paramArray[");
                            message.append(i);
                            message.append("]: ");
                            message.append(paramArray[i]);
                            Logger.debug(LogHelper.TAG, message.toString());
                        }
                    }
                    objectStream.close();
                } catch (Exception e) {
                    Logger.error(LogHelper.TAG, "Read Error", e);
                }

                // The cast spreads the array as separate format arguments: text "%1$s removed from
                // %2$s" with {"a.apk", "sdcard"} becomes "a.apk removed from sdcard".
                description = String.format(description, (Object[]) paramArray);
            }

            return description;
        }

        /**
         * Returns null when the description id cannot be resolved, including when m_res is null,
         * because getString's exception is swallowed and contents stays null.
         */
        private LogRecord doLogRead() {
            String contents = null;
            int description = this.m_cursor.getInt(this.m_cursor.getColumnIndex("description"));
            Long datetime = Long.valueOf(this.m_cursor.getLong(this.m_cursor.getColumnIndex("datetime")));
            int count = this.m_cursor.getInt(this.m_cursor.getColumnIndex("count"));

            try {
                String text = this.m_res.getString(description);
                contents = text;
            } catch (Exception e) {
            }

            if (contents == null) {
                return null;
            } else {
                if (count > 0) {
                    byte[] params = this.m_cursor.getBlob(this.m_cursor.getColumnIndex("parameters"));
                    contents = this.ExpandString(contents, params, count);
                }

                return new LogRecord(this.m_context, datetime.longValue(), contents);
            }
        }

        /**
         * Nulling m_cursor makes any later next() return null; m_context is dropped too.
         */
        public void close() {
            Cursor cursor = this.m_cursor;
            if (cursor != null) {
                cursor.close();
                this.m_cursor = null;
            }

            SQLiteDatabase db = this.m_db;
            if (db != null) {
                db.close();
            }

            this.m_context = null;
        }

        @Override
        public void finalize() throws Throwable {
            this.close();
            super.finalize();
        }

        /**
         * Copies the current Configuration so that setting its locale leaves the context's own
         * configuration untouched, then asks PluginManager for resources matching the copy.
         */
        public Resources getResources(Context context, Locale locale) {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.locale = locale;
            return PluginManager.getInstance(context).getConfigurationResources(configuration);
        }

        /**
         * Reads the current row, then advances. A null result, whether from reaching the end or
         * from a row whose text cannot be resolved, closes the iterator, so one unresolvable row
         * ends the walk even if later rows remain; callers loop until null.
         */
        public LogHelper.LogRecord next() {
            LogHelper.LogRecord record = null;
            Cursor cursor = this.m_cursor;
            if (cursor != null && !cursor.isAfterLast()) {
                record = this.doLogRead();
                this.m_cursor.moveToNext();
            }

            if (record == null) {
                this.close();
            }

            return record;
        }
    }

    /**
     * Compares the formatted m_time strings, not m_timelong, and negates the result so the greater
     * string sorts first; if either record is null they compare as equal.
     */
    public static class LogRecordComparatorByTimeDesc implements Serializable, Comparator<LogRecord> {
        private static final long serialVersionUID = 7521551525462438967L;

        private void readObject(ObjectInputStream stream) {
        }

        private void writeObject(ObjectOutputStream stream) {
        }

        @Override
        public int compare(LogHelper.LogRecord record, LogHelper.LogRecord other) {
            int result = 0;
            if (record != null && other != null) {
                result = record.m_time.compareTo(other.m_time);
            }

            return result * -1;
        }
    }
}
