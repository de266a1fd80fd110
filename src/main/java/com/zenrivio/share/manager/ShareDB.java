/*
 * Stores named trigger counters in a SQLite table, where each row holds a name, a running count
 * and a threshold, so callers can tell when a counter reaches its threshold. Every public method
 * locks on the shared helper, opens the database, does its work and closes it again, so calls from
 * different threads run one at a time. Rows are created on demand: increaseTriggerCount inserts a
 * missing name with count 0 and the column default threshold of 1, while setThreshold inserts or
 * updates the threshold. On an exception a method logs it and returns its default result instead
 * of throwing.
 */
package com.zenrivio.share.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intel.android.log.Logger;

class ShareDB
{

	private static final String			TAG					= "ShareDB";

	protected static final int			DATABASE_VERSION	= 1;
	private static final String			DB_NAME				= "ShareDB";
	private static final String			TRIGGER_TABLE    	= "trigger";
	private static final String			COLUMN_VALUE       	= "count";
	private static final String			COLUMN_THRESHOLD    = "threshold";
	private static final String			COLUMN_NAME    		= "name";
	/**
	 * Adds the given amount to an existing row only, so increaseTriggerCount runs the
	 * insert-or-ignore first to make sure the row exists.
	 */
	private static final String			SQL_INCREASE_COUNT  = "update trigger SET count= count+ ? where name = ?";
	private static final String			SQL_CLEAR_COUNT     = "update trigger SET count= 0";
	/**
	 * The COUNT(*) result is aliased to "count", so isExist can read it with the same column
	 * constant as the counter column.
	 */
	private static final String			SQL_QUERY_EXIST     = "SELECT COUNT(*) count  FROM trigger where name=?";
	private static final String			SQL_QUERY_NAME      = COLUMN_NAME + "=?";
	/**
	 * Leaves an existing row untouched, keeping its count and threshold; a new row gets threshold
	 * 1 from the column default.
	 */
	private static final String			SQL_INSERT_OR_IGNORE= "insert or ignore into trigger (name, count) values(?, 0)";
	private static final String			SQL_CREATE_TRIGGERTABLE= "CREATE TABLE IF NOT EXISTS "  + TRIGGER_TABLE +  " " 
																+ "(" + COLUMN_NAME + " TEXT PRIMARY KEY, " 
																+ COLUMN_VALUE + " INTEGER DEFAULT 0,"
																+ COLUMN_THRESHOLD + " INTEGER DEFAULT 1" + "); "  
																+ "CREATE INDEX IF NOT EXISTS " + COLUMN_NAME + " ON " + TRIGGER_TABLE + "(" + COLUMN_NAME + ");";
	private static final String			SQL_CLEAR_SHRESHOLD = "update trigger SET threshold= 1";
	private ShareDBHelper mDBHelper;

	public ShareDB(Context context)
	{
		Context appContext = context.getApplicationContext();
		mDBHelper = new ShareDBHelper(appContext, DB_NAME);
	}
	
	/**
	 * The caller must hold the helper lock and pass an open database; this method closes only its
	 * own cursor.
	 */
	private boolean isExist(SQLiteDatabase db, String name) {
		boolean bResult = false;
		Cursor cursor = null;

		try {
			cursor = db.rawQuery(SQL_QUERY_EXIST, new String[] { name });
			if(cursor != null && cursor.moveToFirst()) {
				int nCount = cursor.getInt(cursor.getColumnIndex(COLUMN_VALUE));
				bResult = (nCount > 0);
			}
		} catch (Exception e) {
			Logger.debug(TAG, "isExist failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bResult;
	}
	
	/**
	 * Resets every row's threshold to 1, so a counter at count 0 triggers after one increment.
	 */
	public void clearThreshold() {
		synchronized (mDBHelper) {  
			SQLiteDatabase db = null;  
			try {  
				db = mDBHelper.getWritableDatabase();  
				if (db != null) {
					db.execSQL(SQL_CLEAR_SHRESHOLD);
				}
			} catch (Exception e) {  
				Logger.debug(TAG, "clearThreshold failed", e);  
			} finally {  
				if (db != null) {  
					db.close();  
				}  
			}  
		} 
	}
	
	/**
	 * Sets every row's count to 0 but keeps the rows and their thresholds.
	 */
	public void clearTriggerCount() {
		synchronized (mDBHelper) {  
			SQLiteDatabase db = null;  
			try {  
				db = mDBHelper.getWritableDatabase();  
				if (db != null) {
					db.execSQL(SQL_CLEAR_COUNT);
				}
			} catch (Exception e) {  
				Logger.debug(TAG, "clearTriggerCount failed", e);  
			} finally {  
				if (db != null) {  
					db.close();  
				}  
			}  
		} 
	}
	
	/**
	 * Returns 0 both for a missing name and on failure, so those cases look the same as a real
	 * zero count.
	 */
	public long getTriggerCount(String name) {
		long totalCount = 0L;  
		synchronized (mDBHelper) {  
			SQLiteDatabase db = null;  
			Cursor cursor = null;  
			try {  
				db = mDBHelper.getReadableDatabase();  
				if (db != null) {  
					cursor = db.query(TRIGGER_TABLE, null, "name = ?", new String[] { name }, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {  
						totalCount = cursor.getLong(cursor.getColumnIndex(COLUMN_VALUE));
					}
				}
			} catch (Exception e) {  
				Logger.debug(TAG, "isTriggered failed", e);  
			} finally {  
				if (cursor != null) {  
					cursor.close();  
				}  
				if (db != null) {  
					db.close();  
				}  
			} 
		}
		return totalCount;
	}
	
	/**
	 * Returns 0 for a missing name or on failure, which differs from the threshold of 1 that a
	 * newly inserted row gets.
	 */
	public long getTriggerThreshold(String name) {
		long triggerThreshold = 0L;  
		synchronized (mDBHelper) {  
			SQLiteDatabase db = null;  
			Cursor cursor = null;  
			try {  
				db = mDBHelper.getReadableDatabase();  
				if (db != null) {  
					cursor = db.query(TRIGGER_TABLE, null, "name = ?", new String[] { name }, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {  
						triggerThreshold = cursor.getLong(cursor.getColumnIndex(COLUMN_THRESHOLD));
					}
				}
			} catch (Exception e) {  
				Logger.debug(TAG, "isTriggered failed", e);  
			} finally {  
				if (cursor != null) {  
					cursor.close();  
				}  
				if (db != null) {  
					db.close();  
				}  
			} 
		}
		return triggerThreshold;
	}
	
	/**
	 * Returns 1 when the updated count reaches the threshold, 0 when it does not, and -1 if the
	 * database could not be opened or a statement failed. Example: with threshold 3 and count 2,
	 * increasing by 1 gives 3 >= 3, so 1 is returned. A new name increased by 1 reaches the
	 * default threshold of 1 and also returns 1.
	 */
	public long increaseTriggerCount(String name, long count) {  
		long nRowId = -1;  
		synchronized (mDBHelper) {  
			SQLiteDatabase db = null;  
			Cursor cursor = null;  
			try {  
				db = mDBHelper.getWritableDatabase();  
				if (db != null) {  
					db.execSQL(SQL_INSERT_OR_IGNORE, new Object[] { name });
					db.execSQL(SQL_INCREASE_COUNT, new Object[] { count, name });
					//Determine whether the trigger threshold is reached
					cursor = db.query(TRIGGER_TABLE, null, "name = ?", new String[] { name }, null, null, null);
					if (cursor != null) {
						 if (cursor.moveToFirst()) {
							long l1 = cursor.getLong(cursor.getColumnIndex(COLUMN_VALUE));
							long l2 = cursor.getLong(cursor.getColumnIndex(COLUMN_THRESHOLD));
							nRowId = (l1 >= l2) ? 1 : 0;
							
							if (Logger.isLoggable(TAG, Log.DEBUG)) {
								Logger.debug(TAG, "Threshold(" + name + ") = " + cursor.getLong(cursor.getColumnIndex(COLUMN_THRESHOLD)));
							}
						}
					}
				}
			} catch (Exception e) {  
				Logger.debug(TAG, "increaseTriggerCount failed", e);  
			} finally {  
				if (cursor != null) {  
					cursor.close();  
				}  
				if (db != null) {  
					db.close();  
				}  
			}  
		}
		return nRowId;
	}

	/**
	 * True once count is greater than or equal to threshold; a missing name or a failure gives
	 * false.
	 */
	public boolean isTriggered(String name) {
		boolean lResult = false;  
		synchronized (mDBHelper) {  
			SQLiteDatabase db = null;  
			Cursor cursor = null;  
			try {  
				db = mDBHelper.getReadableDatabase();  
				if (db != null) {
					cursor = db.query(TRIGGER_TABLE, null, "name = ?", new String[] { name }, null, null, null);
					if (cursor != null) {
						 if (cursor.moveToFirst()) {
							long l1 = cursor.getLong(cursor.getColumnIndex(COLUMN_VALUE));
							long l2 = cursor.getLong(cursor.getColumnIndex(COLUMN_THRESHOLD));
							lResult = (l1 >= l2);
						}
					}
				}
			} catch (Exception e) {  
				Logger.debug(TAG, "isTriggered failed", e);  
			} finally {  
				if (cursor != null) {  
					cursor.close();  
				}  
				if (db != null) {  
					db.close();  
				}  
			}  
		}
		return lResult;
	}
	
	/**
	 * Drops and recreates the table inside one transaction, so all counters and thresholds are
	 * lost. If either step throws, endTransaction runs without success and rolls back, so the old
	 * table stays.
	 */
	public void reset() {
		synchronized (mDBHelper) {
			SQLiteDatabase db = null;
			try {
				db = mDBHelper.getWritableDatabase();
				if (db != null) {
					db.beginTransaction();
					mDBHelper.reset(db);
					mDBHelper.createAllTables(db);

					db.setTransactionSuccessful();
				}
			} catch (Exception e) {
				Logger.debug(TAG, "reset failed", e);
			} finally {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}
		}
	}
	
	/**
	 * Returns the number of rows updated when the name exists, otherwise the new row id from
	 * insert, or -1 on failure. A newly inserted row starts with count 0.
	 */
	public long setThreshold(String name, long count) { 
		long nRowId = -1;  
		SQLiteDatabase db = null;
		
		synchronized (mDBHelper) {
			try {  
				db = mDBHelper.getWritableDatabase();  
				if (db != null) {  
					ContentValues values = new ContentValues();
					values.put(COLUMN_NAME, name);
					values.put(COLUMN_THRESHOLD, count);
					if (isExist(db, name)) {
						nRowId = db.update(TRIGGER_TABLE, values, SQL_QUERY_NAME, new String[] { name });
					} else {
						nRowId = db.insert(TRIGGER_TABLE, null, values);
					}
				}
			} catch (Exception e) {  
				Logger.debug(TAG, "setThreshold failed", e);  
			} finally {  
				if (db != null) {  
					db.close();  
				}  
			}
		}
		return nRowId;
	}

	
	/**
	 * Opens the ShareDB file at schema version 1. onCreate builds the table the first time the
	 * file is created, and onUpgrade does nothing.
	 */
	protected class ShareDBHelper extends SQLiteOpenHelper
	{
		private static final String	SQL_DROP_TABLE	= "DROP TABLE IF EXISTS ";

		public ShareDBHelper(Context context, String name)
		{
			super(context.getApplicationContext(), name, null, DATABASE_VERSION);
		}

		public void createAllTables(SQLiteDatabase db)
		{
			db.execSQL(SQL_CREATE_TRIGGERTABLE);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{

		}

		public void removeAllTables(SQLiteDatabase db)
		{
			db.execSQL(SQL_DROP_TABLE + TRIGGER_TABLE);
		}

		public void reset(SQLiteDatabase db)
		{
			removeAllTables(db);
		}
	}

}
