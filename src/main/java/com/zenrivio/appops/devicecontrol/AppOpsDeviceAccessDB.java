/*
 * Stores per-package permission state in an SQLite table whose rows hold a package name and a
 * Java-serialized HashMap blob. Writes convert a Record's SparseIntArray to a map with arrayToMap
 * and serialize it. Reads go through the inner Iterator, which deserializes and converts back with
 * mapToArray. get reads one package; beginIteration, hasNext/next and endIteration walk all rows
 * through the shared mIterator. Each write opens and closes the database itself.
 */
package com.zenrivio.appops.devicecontrol;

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
import java.util.Map.Entry;
import java.util.Set;

public class AppOpsDeviceAccessDB {

	private static final String DB_NAME = "APPOPS_DEVICE_ACCESS_DB";
	private static final int DB_VERSION = 1;
    private static final String ACCESS_TBL_NAME = "appops_access";
    // Columns
    private static final String ACCESS_TBL_COL_ID = "rowid";
    private static final String ACCESS_TBL_PKG_NAME = "pkg_name";
    private static final String ACCESS_TBL_PERM_STATE = "perm_state";

    private final DbHelper mDbHelper;
    /**
     * The one whole-table pass used by the public hasNext/next; it is null before beginIteration
     * and after endIteration.
     */
    private Iterator mIterator = null;

    private static final String PKG_EQL_WHERE_CLAUSE = ACCESS_TBL_PKG_NAME + "=?";

    private static final String SQL_STMT_SEL_PKG = "SELECT * FROM " + ACCESS_TBL_NAME + " WHERE " + PKG_EQL_WHERE_CLAUSE;


	/**
	 * A HashMap is used because it is Serializable and can go through ObjectOutputStream; null or
	 * empty input gives an empty map.
	 */
	@SuppressLint("UseSparseArrays")
	public static Map<Integer, Integer> arrayToMap(SparseIntArray array) {

        Map<Integer, Integer> map = new HashMap<Integer, Integer>();

        if (null != array && array.size() > 0) {
            int size = array.size();

            for (int i = 0; i < size; i++) {
                map.put(array.keyAt(i), array.valueAt(i));
            }
        }
        return map;
    }
	
	private static class DbHelper extends SQLiteOpenHelper {

	    /**
	     * An INTEGER PRIMARY KEY column aliases SQLite's rowid; pkg_name carries no UNIQUE
	     * constraint.
	     */
	    private static final String ACCESS_TABLE_CREATE = "CREATE TABLE " + ACCESS_TBL_NAME + " (" + ACCESS_TBL_COL_ID + " INTEGER PRIMARY KEY, " + ACCESS_TBL_PKG_NAME + " TEXT NOT NULL, " + ACCESS_TBL_PERM_STATE + " BLOB);";
	    private static final String ACCESS_TABLE_DROP = "DROP TABLE IF EXISTS " + ACCESS_TBL_NAME + ";";
	    public DbHelper(Context context) {
	        super(context, DB_NAME, null, DB_VERSION);
	    }
	    
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        // Dropping first means onCreate leaves a fresh empty table.
	        db.execSQL(ACCESS_TABLE_DROP);
	        db.execSQL(ACCESS_TABLE_CREATE);
	    }
	    
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    }
	}
	
	public static class Record {
	    public final String pkgName;
	    public final SparseIntArray permissions = new SparseIntArray();
	    public Record(String pkg) {
	        pkgName = pkg;
	    }
	}

	
	/**
	 * Wraps a cursor and its own database handle; end must be called to close both, and finalize
	 * calls it too.
	 */
	private class Iterator {
        private final SQLiteDatabase mDB;
        private final Cursor mCursor;
        private final int ACCESS_TBL_PKG_NAME_IDX;
        private final int ACCESS_TBL_PERM_STATE_IDX;

        public Iterator(String pkg) {
            mDB = mDbHelper.getReadableDatabase();
            if (pkg == null) {
                mCursor = mDB.rawQuery("SELECT * FROM " + ACCESS_TBL_NAME, null);
            } else {
                mCursor = mDB.rawQuery(SQL_STMT_SEL_PKG, new String [] {pkg});
            }
            // On an empty result the cursor stays after the last row, so hasNext reports false
            // from the start.
            mCursor.moveToFirst();

            ACCESS_TBL_PKG_NAME_IDX = mCursor.getColumnIndex(ACCESS_TBL_PKG_NAME);
            ACCESS_TBL_PERM_STATE_IDX = mCursor.getColumnIndex(ACCESS_TBL_PERM_STATE);
        }

        public Iterator () {
            this (null);
        }

        public void end() {
            // Each close is guarded, so calling end twice, for example once directly and once
            // through finalize, is harmless.
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
            if (mDB.isOpen()) {
                mDB.close();
            }
        }

        protected void finalize() {
            end();
        }

        public boolean hasNext() {
            return !mCursor.isAfterLast();
        }


        /**
         * Returns null past the last row, otherwise builds a Record from the current row and then
         * advances, so each call consumes one row.
         */
        public Record next() {
            if (mCursor.isAfterLast()) {
                return null;
            }

            final String pkgName = mCursor.getString(ACCESS_TBL_PKG_NAME_IDX);
            final Record ret = new Record(pkgName);

            final byte [] blob = mCursor.getBlob(ACCESS_TBL_PERM_STATE_IDX);

            // A NULL or empty blob, which getContentValues writes when serialization fails, yields
            // a Record with no permissions.
            if (blob != null && blob.length > 0) {
                ObjectInputStream ois;
                try {
                    ois = new ObjectInputStream(new ByteArrayInputStream(blob));

                    Map<Integer, Integer> permissions = ((HashMap <Integer, Integer>)ois.readObject());

                    SparseIntArray permState = mapToArray(permissions);
                    int size = permState.size();

                    for (int idx = 0; idx < size; ++idx) {
                        // Any exception while reading leaves the permissions read so far, possibly
                        // none.
                        ret.permissions.put(permState.keyAt(idx), permState.valueAt(idx));
                    }
                    ois.close();
                } catch (Exception ex) {
                }
            }
            mCursor.moveToNext();
            return ret;
        }
    }

	
	public AppOpsDeviceAccessDB(Context c) {
        mDbHelper = new DbHelper(c.getApplicationContext());
    }


	/**
	 * The reverse of arrayToMap; null or empty input gives an empty array.
	 */
	public static SparseIntArray mapToArray(Map<Integer, Integer> map) {
        SparseIntArray array = new SparseIntArray();

        if (null != map && map.size() > 0) {
            Set<Entry<Integer, Integer>> entries = map.entrySet();

            for (Entry<Integer, Integer> entry : entries) {
                array.put(entry.getKey(), entry.getValue());
            }
        }
        return array;
    }

    private ContentValues getContentValues(Record rec) {
        ContentValues values = new ContentValues();
        byte[] permState = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(arrayToMap(rec.permissions));
            permState = bos.toByteArray();
            oos.close();
        } catch (Exception ex) {
            // On failure permState stays null and the row stores a NULL blob.
            Logger.debug("DeviceAccessDB", "Exception", ex);
        }

        values.put(ACCESS_TBL_PKG_NAME, rec.pkgName);
        values.put(ACCESS_TBL_PERM_STATE, permState);
        return values;
    }
    
    public boolean delete(String pkgName) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final int deleted = db.delete(ACCESS_TBL_NAME, PKG_EQL_WHERE_CLAUSE, new String [] {pkgName});
        db.close();
        // True only when exactly one row was removed; zero or several rows give false.
        return deleted == 1;
    }

    /**
     * Only the first row matching the package is read, and the cursor and database are closed
     * before returning.
     */
    public Record get(String pkgName) {
        final Iterator itr = new Iterator(pkgName);
        final Record ret = itr.hasNext() ? itr.next() : null;
        itr.end();
        return ret;
    }

    public boolean update(Record rec) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final ContentValues values = getContentValues(rec);

        // Updating first and inserting when the count is not 1 gives a write-or-create: a new
        // package updates 0 rows and is then inserted.
        boolean updated = 1 == db.update(ACCESS_TBL_NAME, values, PKG_EQL_WHERE_CLAUSE, new String [] {rec.pkgName});

        boolean ret = updated;

        if (!updated) {
            // insert returns -1 on error, which becomes false.
            ret = -1 != db.insert(ACCESS_TBL_NAME, null, values);
        }
        db.close();
        return ret;
    }
    
    
    /**
     * Without beginIteration this reports false and next returns null.
     */
    public boolean hasNext() {
        return (mIterator == null) ? false : mIterator.hasNext();
    }

    public Record next() {
        return (mIterator == null) ? null : mIterator.next() ;
    }
    
    /**
     * Opens a cursor over all rows; endIteration must follow to close it and its database.
     */
    public void beginIteration() {
        mIterator = new Iterator();
    }

    public void endIteration() {
        if (mIterator != null) {
            mIterator.end();
            mIterator = null;
        }
    }
    
    public void clearDB() {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Removes every row but keeps the table.
        db.execSQL("DELETE from " + ACCESS_TBL_NAME);
        db.close();
    }
}
