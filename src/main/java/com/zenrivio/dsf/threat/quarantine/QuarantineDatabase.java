/*
 * Stores the set of quarantined package names in a one-table SQLite database on disk. Each public
 * method opens the database through the helper, runs one operation and closes it again, so no
 * connection is held between calls. The package name is the table's primary key, so each name is
 * stored at most once.
 */
package com.zenrivio.dsf.threat.quarantine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.Collection;

final class QuarantineDatabase {
	private static final String DATABSE_NAME = "vsm.qrt";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_QUARANTINED = "tbl_quarantined";
	private static final String COLUMN_OBJECT = "obj";
	private static final String[] COLUMNS_QUERY_ALL = { COLUMN_OBJECT };

	/**
	 * A single TEXT column that is also the primary key; IF NOT EXISTS makes the statement
	 * harmless when the table already exists.
	 */
	private static final String SQL_CREATE_QUARANTINED_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_QUARANTINED + " (" + COLUMN_OBJECT + " TEXT NOT NULL PRIMARY KEY);";

	private static final String WHERE_BY_OBJECT = COLUMN_OBJECT + " = ?";

	private static final String TAG = "QuarantinedDatabase";
	
	private final DBOpenHelper mDbHelper;
	
	public QuarantineDatabase(Context context){
		mDbHelper = new DBOpenHelper(context);
	}
	
	public void addRecord(String packageName){
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		
		try{
			ContentValues values = new ContentValues();
			values.put(COLUMN_OBJECT, packageName);
			// CONFLICT_IGNORE turns a repeat insert of the same name into a no-op instead of an
			// error; other failures are only logged at debug level.
			database.insertWithOnConflict(TABLE_QUARANTINED, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		} catch(Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.d(TAG, "addRecord(" + packageName + ")", e);
		}
		// Closing here means the next call's getWritableDatabase reopens it.
		database.close();
	}
	
	public void clearDB() {
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		// Unlike the other methods, a failure here is not caught and reaches the caller.
		database.execSQL("DELETE from " + TABLE_QUARANTINED);
		database.close();
	}
	
	public void deleteRecord(String packageName){
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		
		try{
			// Deleting a name that is not stored affects no rows and is not an error.
			database.delete(TABLE_QUARANTINED, WHERE_BY_OBJECT, new String[]{packageName});
		} catch(Exception e) {
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.d(TAG, "deleteRecord(" + packageName + ")", e);
		}
		database.close();
	}
	
	/**
	 * Get all records in collection.
	 * 
	 * @return
	 */
	public Collection<String> getRecords() {
		Collection<String> records = new ArrayList<String>();

		SQLiteDatabase database = mDbHelper.getReadableDatabase();

		Cursor cursor = null;

		try {
			cursor = database.query(TABLE_QUARANTINED, COLUMNS_QUERY_ALL, null, null, null, null, null);

			// A row that fails to read is logged and skipped, so one bad row does not discard the
			// rest; a failing query returns whatever was collected, possibly an empty list.
			while (cursor.moveToNext()) {
				try {
					String record = cursor.getString(0);
					records.add(record);
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.DEBUG))
						Logger.d(TAG, "getRecords(), parser: " + cursor.toString(), e);
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "getRecords()", e);
		}

		// The cursor stays null if the query threw, hence the check.
		if (null != cursor)
			cursor.close();

		database.close();

		return records;
	}
	
	/**
	 * SQL open helper for quarantined database.
	 */
	private final class DBOpenHelper extends SQLiteOpenHelper {

		/**
		 * Constructor
		 * 
		 * @param context
		 *            Application context
		 */
		public DBOpenHelper(Context context) {
			super(context, DATABSE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_QUARANTINED_TABLE);
		}

		/**
		 * Empty, so raising DATABASE_VERSION would run no migration and leave the existing table
		 * as is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}// onUpgrade
	}
}
