/*
 * Opens the data_manager SQLite database at schema version 1 and creates the data_used table on
 * its first open; BeanUtil reads and writes that table's columns.
 */
package com.zenrivio.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.log.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "data_manager";
	private static final int DB_VERSION = 1;
	private static final String TAG = "DataBaseHelper";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// BeanUtil neither reads nor writes the reserved_* columns.
			db.execSQL("CREATE TABLE IF NOT EXISTS 'data_used' ("
					+ "_id INTEGER  PRIMARY KEY AUTOINCREMENT,"
					+ "pkg_name STRING,"
					+ "use_date STRING,"
					+ "mobi_tx LONG,"
					+ "mobi_rx LONG,"
					+ "mobi_fg LONG,"
					+ "mobi_bg LONG,"
					+ "reserved_int INTEGER,"
					+ "reserved_long LONG,"
					+ "reserved_bool BOOL,"
					+ "reserved_str STRING" + ")");
		} catch (Exception e) {
			Logger.e(TAG, "Create database exception: " + e);
			// Wrapping the error in IllegalStateException makes the open fail for whoever called
			// getWritableDatabase or getReadableDatabase.
			throw new IllegalStateException(e);
		}

	}

	/**
	 * Does nothing, so raising DB_VERSION would leave existing databases on the old schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
