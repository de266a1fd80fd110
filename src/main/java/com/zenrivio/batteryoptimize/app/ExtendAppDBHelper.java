/*
 * Opens the SQLite file that holds one table of package names and extend times. The helper is a
 * single shared instance, and ExtendAppsTable also uses it as its lock.
 */
package com.zenrivio.batteryoptimize.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExtendAppDBHelper extends SQLiteOpenHelper{
	 private static final String DATABASE_NAME   = "ExtendAppTmp.db";
     private static final int    DATABASE_VERSION = 1;
     
     private static ExtendAppDBHelper mInstance = null;
     
	private ExtendAppDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one helper, which holds the
	 * application context rather than the caller's.
	 */
	public static synchronized ExtendAppDBHelper getInstance(Context context) {
        if(mInstance == null) {
        	mInstance = new ExtendAppDBHelper(context.getApplicationContext());
        }
        
        return mInstance;
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The integer primary key id gets its value from SQLite when an insert leaves it out.
		db.execSQL("CREATE table " + ExtendAppsTable.TABLE_NAME + "(" + 
						ExtendAppsTable.Columns.COLUMN_ID + " integer PRIMARY KEY, " +
						ExtendAppsTable.Columns.COLUMN_PACKAGENAME + " text, " + 
						ExtendAppsTable.Columns.COLUMN_EXTEND_TIME + " integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored row and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + ExtendAppsTable.TABLE_NAME);
		onCreate(db);

	}

}
