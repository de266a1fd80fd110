/*
 * Stores each package's permission states in a local SQLite table, one row per package name with
 * the states as a serialized blob. Writes convert the Record's SparseIntArray to a HashMap and
 * serialize it with Java object streams; reads reverse this. Every public operation opens the
 * database and closes it before returning, except iteration. Callers iterate with beginIteration,
 * then hasNext and next, and finish with endIteration to close the cursor and database.
 */
package com.zenrivio.asf.devicecontrol;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;

import com.intel.android.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ASFDeviceAccessDB {

    private static final String DB_NAME = "ASF_DEVICE_ACCESS_DB";

    private static final int DB_VERSION = 1;

    private static final String ACCESS_TBL_NAME = "asf_access";

    private static final String ACCESS_TBL_COL_ID = "rowid";

    private static final String ACCESS_TBL_PKG_NAME = "pkg_name";

    private static final String ACCESS_TBL_PERM_STATE = "perm_state";

    private static final String PKG_EQL_WHERE_CLAUSE = ACCESS_TBL_PKG_NAME + "=?";

    private static final String SQL_STMT_SEL_PKG = "SELECT * FROM " + ACCESS_TBL_NAME + " WHERE "
            + ACCESS_TBL_PKG_NAME + "=?";

    /**
     * Schema version 1 with no upgrade steps; onCreate drops any existing table before creating
     * it.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        private static final String ACCESS_TABLE_CREATE = "CREATE TABLE "
                + ACCESS_TBL_NAME + " ("
                + ACCESS_TBL_COL_ID + " INTEGER PRIMARY KEY, "
                + ACCESS_TBL_PKG_NAME + " TEXT NOT NULL, "
                + ACCESS_TBL_PERM_STATE + " BLOB);";

        private static final String ACCESS_TABLE_DROP = "DROP TABLE IF EXISTS " + ACCESS_TBL_NAME + ";";

        public DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ACCESS_TABLE_DROP);
            db.execSQL(ACCESS_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //DO Nothing
        }
    }

    /**
     * HashMap is Serializable, unlike SparseIntArray, so it is the form written to the blob.
     * Example: keys 3 and 7 mapped to 1 and 0 give the map {3=1, 7=0}; a null or empty input gives
     * an empty map.
     */
    @SuppressLint("UseSparseArrays")
    public static Map<Integer, Integer> arrayToMap(SparseIntArray input) {
        Map<Integer, Integer> ret = new HashMap<Integer, Integer>();
        if (input != null && input.size() > 0) {
            final int sz = input.size();
            for (int i = 0; i < sz; ++i) {
                ret.put(input.keyAt(i), input.valueAt(i));
            }
        }
        return ret;
    }

    private ContentValues getContentValues(Record record) {
        // If serialization throws, this stays null and a null blob is stored; reading treats that
        // as no permissions.
        byte[] bPerms = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(arrayToMap(record.permissions));
            bPerms = baos.toByteArray();
            oos.close();
        } catch (Exception ex) {
            Logger.debug("DeviceAccessDB", "Exception", ex);
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACCESS_TBL_PKG_NAME, record.pkgName);
        contentValues.put(ACCESS_TBL_PERM_STATE, bPerms);
        return contentValues;
    }

    public static class Record {
        public final String pkgName;
        /**
         * The reference is final but the contents are mutable; it starts empty and is filled by
         * callers or by next().
         */
        public final SparseIntArray permissions = new SparseIntArray();

        public Record(String pkgName) {
            this.pkgName = pkgName;
        }
    }


    /**
     * Cursor wrapper over one package's rows or the whole table; it owns both the cursor and the
     * database handle and releases them in end().
     */
    private class Iterator {
        private final SQLiteDatabase mDB;
        private final Cursor mCursor;

        private final int ACCESS_TBL_PKG_NAME_IDX;
        private final int ACCESS_TBL_PERM_STATE_IDX;

        public Iterator() {
            this(null);
        }

        public Iterator(String pkgName) {
            mDB = mDbHelper.getReadableDatabase();
            if (pkgName == null) {
                mCursor = mDB.rawQuery("SELECT * FROM " + ACCESS_TBL_NAME, null);
            } else {
                mCursor = mDB.rawQuery(SQL_STMT_SEL_PKG, new String[]{pkgName});
            }
            // On an empty result isAfterLast() is true, so hasNext() returns false at once.
            mCursor.moveToFirst();
            ACCESS_TBL_PKG_NAME_IDX = mCursor.getColumnIndex(ACCESS_TBL_PKG_NAME);
            ACCESS_TBL_PERM_STATE_IDX = mCursor.getColumnIndex(ACCESS_TBL_PERM_STATE);
        }

        public void end() {
            if (!mCursor.isClosed()) mCursor.close();
            if (mDB.isOpen()) mDB.close();
        }

        @Override
        protected void finalize() {
            // Fallback release if a caller never ends the iteration; end() checks isClosed and
            // isOpen, so a second call does nothing.
            end();
        }

        public boolean hasNext() {
            return !mCursor.isAfterLast();
        }

        public Record next() {
            if (mCursor.isAfterLast()) {
                return null;
            }
            String pkgName = mCursor.getString(ACCESS_TBL_PKG_NAME_IDX);
            Record ret = new Record(pkgName);
            byte[] bPerms = mCursor.getBlob(ACCESS_TBL_PERM_STATE_IDX);
            // A missing, empty or unreadable blob yields a Record with no permission entries;
            // deserialization errors are ignored.
            if (bPerms != null && bPerms.length > 0) {
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bPerms);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    HashMap<Integer, Integer> hashMap = (HashMap<Integer, Integer>) ois.readObject();
                    SparseIntArray sparseArray = ASFDeviceAccessDB.mapToArray(hashMap);
                    final int sz = sparseArray.size();
                    for (int i = 0; i < sz; ++i) {
                        ret.permissions.put(sparseArray.keyAt(i), sparseArray.valueAt(i));
                    }
                    ois.close();
                } catch (Exception ex) {
                    // Do nothing
                }

            }
            // Advances after reading, so the next call returns the following row or null past the
            // end.
            mCursor.moveToNext();
            return ret;
        }
    }

    private final DbHelper mDbHelper;
    private Iterator mIterator = null;

    public ASFDeviceAccessDB(Context context) {
        mDbHelper = new DbHelper(context.getApplicationContext());
    }

    public void clearDB() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Removes all rows but keeps the table.
        db.execSQL("DELETE from " + ACCESS_TBL_NAME);
        db.close();
    }

    public static SparseIntArray mapToArray(Map<Integer, Integer> input) {
        SparseIntArray ret = new SparseIntArray();
        if (input != null && input.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : input.entrySet()) {
                ret.put(entry.getKey(), entry.getValue());
            }
        }
        return ret;
    }

    public boolean delete(String pkgName) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int numRows = db.delete(ACCESS_TBL_NAME, PKG_EQL_WHERE_CLAUSE, new String[]{pkgName});
        db.close();
        // True only when exactly one row matched; zero rows, or several rows for the same package,
        // give false.
        return (numRows == 1);
    }

    public void endIteration() {
        if (mIterator != null) {
            mIterator.end();
            mIterator = null;
        }
    }

    public Record get(String pkgName) {
        Record ret = null;
        if (pkgName != null) {
            Iterator it = new Iterator(pkgName);
            // Only the first matching row is returned; a null name returns null without touching
            // the database.
            if (it.hasNext()) ret = it.next();
            it.end();
        }
        return ret;
    }

    public boolean hasNext() {
        // Before beginIteration, or after endIteration, these return false and null.
        return (mIterator == null ? false : mIterator.hasNext());
    }

    public Record next() {
        return (mIterator == null ? null : mIterator.next());
    }

    public boolean update(Record record) {
        boolean success = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues contentValues = getContentValues(record);
        int numRows = db.update(ACCESS_TBL_NAME, contentValues, PKG_EQL_WHERE_CLAUSE, new String[]{record.pkgName});
        success = (numRows == 1);
        // Any changed-row count other than 1 falls through to an insert, so a package with no row
        // gets one.
        if (!success) {
            success = (-1L != db.insert(ACCESS_TBL_NAME, null, contentValues));
        }
        db.close();
        return success;
    }

    public void beginIteration() {
        // Scans the whole table; endIteration must follow to close the cursor and database.
        mIterator = new Iterator();
    }
}
