/*
 * Keeps rejected-call records and a set of numbers marked not to remind in a SQLite database,
 * reached through one process-wide instance from getInstance. Each public method locks the helper,
 * opens the database, runs one operation and closes it again, so no open handle is shared between
 * calls. Every successful insert into either table is followed by trimming the oldest rows by
 * rowid, which holds each table to at most 3000 rows. setRemind adds or removes a number in the
 * no-remind table, and needRemind reports true unless the number is there. Failures are logged,
 * not thrown, and show up as the default result: -1, true, or the list read so far.
 */
package com.zenrivio.reminder.reject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class RejectCallDB {
	
	/**
	 * onUpgrade is empty, so raising this version leaves existing tables as they are.
	 */
	protected static final int DATABASE_VERSION = 1;
	
	protected static final String NOREMIND_TABLE_NAME = "NoRemind";
	protected static final String NOREMIND_COLUMN_NUMBER = "num";
	
	protected static final String CALL_LOG_TABLE_NAME = "calllog";
	protected static final String CALL_LOG_COLUMN_NUMBER = "num";
	protected static final String CALL_LOG_COLUMN_REJECT_TIME = "rtime";
	protected static final String CALL_LOG_COLUMN_DURATION = "duration";
	protected static final String CALL_LOG_INDEX_NUMBER = "num_index";
	
	/**
	 * Row cap per table, applied after each successful insert by checkRecordCountLimitation.
	 */
	private static final int MAX_RECORD_LIMITATION = 3000;
	private static final String DB_NAME = "CSFRejectCallDB";

	private Context mContext;
	private RejectCallDBHelper mDBHelper;
	/**
	 * Volatile so the unlocked first check in getInstance sees a fully constructed instance.
	 */
	private static volatile RejectCallDB sInstance;
	
	/**
	 * The number is the primary key, so the table holds each number at most once.
	 */
	private static final String SQL_CREATE_NO_REMIND = 
			"CREATE TABLE IF NOT EXISTS " + NOREMIND_TABLE_NAME
			+ " (" + NOREMIND_COLUMN_NUMBER + " TEXT PRIMARY KEY); ";
	/**
	 * There is no key, so one number can have many rows; rowid order is insertion order, which
	 * both trimming and getCallLog rely on.
	 */
	private static final String SQL_CREATE_CALL_LOG = 
			"CREATE TABLE IF NOT EXISTS " + CALL_LOG_TABLE_NAME
			+ " (" + CALL_LOG_COLUMN_NUMBER + " TEXT DEFAULT NULL, "
			+ CALL_LOG_COLUMN_REJECT_TIME + " INTEGER DEFAULT 0, "
			+ CALL_LOG_COLUMN_DURATION + " INTEGER DEFAULT 0 ); ";
			
	/**
	 * Serves the number lookups in getCallLog and the deletes in removeLog.
	 */
	private static final String SQL_CREATE_CALL_LOG_INDEX =
			"CREATE INDEX IF NOT EXISTS " + CALL_LOG_INDEX_NUMBER
			+ " ON " + CALL_LOG_TABLE_NAME + "(" + CALL_LOG_COLUMN_NUMBER
			+ "); ";

	private static final String TAG = "RejectCallDB";
	
	protected class RejectCallDBHelper extends SQLiteOpenHelper {

		private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";
		
		public RejectCallDBHelper(Context context, String dbName) {
			// Uses the application context so the helper, held by the singleton, keeps no
			// shorter-lived context alive.
			super(context.getApplicationContext(), dbName, null,
					DATABASE_VERSION);
		}
		
		/**
		 * IF NOT EXISTS lets this run both from onCreate and from resetDB right after the drops.
		 */
		public void createAllTables(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_NO_REMIND);
			db.execSQL(SQL_CREATE_CALL_LOG);
			db.execSQL(SQL_CREATE_CALL_LOG_INDEX);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createAllTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		/**
		 * Dropping a table in SQLite also drops its index, so createAllTables must follow to
		 * restore all three objects.
		 */
		public void removeAllTables(SQLiteDatabase db) {
			db.execSQL(SQL_DROP_TABLE + RejectCallDB.NOREMIND_TABLE_NAME);
			db.execSQL(SQL_DROP_TABLE + RejectCallDB.CALL_LOG_TABLE_NAME);
		}
	}
	
	/**
	 * Deletes the oldest rows beyond limitCount. For example, 3002 rows with a limit of 3000 gives
	 * 2, and the two lowest rowids are removed. If counting fails it returns -1, the excess is
	 * negative and nothing is deleted.
	 */
	private void checkRecordCountLimitation(SQLiteDatabase db, String tableName, long limitCount) {
		long overLimitationCount = getRecordCount(db, tableName) - limitCount;

		if( overLimitationCount > 0 ) {
			try {
				db.execSQL(" DELETE FROM " + tableName	+ " WHERE rowid IN (SELECT rowid FROM " + tableName
						+ " ORDER BY rowid ASC LIMIT ?)", new String[] { Long.toString(overLimitationCount) });
			} catch (Exception ex) {
				Logger.error(TAG, "checkRecordCountLimitation ERROR", ex);
			}
		}
		
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "checkRecordCountLimitation(): overLimitationCount = " + overLimitationCount );
		}
	}

	
	public static RejectCallDB getInstance(Context context) {
		if (sInstance == null) {
			synchronized (RejectCallDB.class) {
				if (sInstance == null) {
					sInstance = new RejectCallDB(context);
				}
			}
		}
		return sInstance;
	}
	
	private RejectCallDB(Context context) {
		mContext = context.getApplicationContext();
		mDBHelper = new RejectCallDBHelper(mContext, DB_NAME);
	}
	

    /**
     * Get the count of all records in the specified table
     */
    private long getRecordCount(SQLiteDatabase db, String tableName) {
        // -1 stays as the result when the query throws or returns no row.
        long recordCount = -1;
        Cursor cursor = null;

        String sql = "SELECT COUNT(*) count "
                + " FROM " + tableName;

        try {
            cursor = db.rawQuery(sql, null);

            if (null != cursor && cursor.moveToFirst()) {
                // "count" is the column alias given in the SQL above.
                int columnIndex = cursor.getColumnIndex("count");
                recordCount = cursor.getInt(columnIndex);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "get record count failed", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return recordCount;
    }
	
	
	/**
	 * Returns the new rowid, or -1 for a null log, an empty number or a failed insert.
	 */
	public long addCallLog(RejectedCallLog log) {
		SQLiteDatabase db = null;
		long ret = -1L;
		
		if(null == log || TextUtils.isEmpty(log.number)) {
			return ret;
		}
		
		// Locking on the helper serializes all methods, because each one closes the database that
		// another might still be using.
		synchronized (mDBHelper) {
			try {
				db = mDBHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();

				cv.put(CALL_LOG_COLUMN_NUMBER, log.number);
				cv.put(CALL_LOG_COLUMN_REJECT_TIME, log.rejectTime);
				cv.put(CALL_LOG_COLUMN_DURATION, log.duration);
				ret = db.insert(CALL_LOG_TABLE_NAME, null, cv);
				
				// Trimming runs only after an insert has succeeded.
				if (ret >= 0) {
					checkRecordCountLimitation(db, CALL_LOG_TABLE_NAME, MAX_RECORD_LIMITATION);
				}
			} catch (Exception ex) {
				Logger.error(TAG, "addCallLog failed", ex);
			} finally {
				if (null != db) {
					db.close();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns the number of deleted rows, which is 0 when the number has no log, or -1 for empty
	 * input or a failure.
	 */
	public long removeLog(String number) {
		SQLiteDatabase db = null;
		long ret = -1L;
		
		if(null == number || TextUtils.isEmpty(number)) {
			return ret;
		}
		synchronized (mDBHelper) {
			try {
				db = mDBHelper.getWritableDatabase();
				String whreClause = CALL_LOG_COLUMN_NUMBER + " = ?";
				String[] whereArgs = new String[] { number };
				ret = db.delete(CALL_LOG_TABLE_NAME, whreClause, whereArgs);
			} catch (Exception ex) {
				Logger.error(TAG, "removeLog failed", ex);
			} finally {
				if (null != db) {
					db.close();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Drop and re-create run in one transaction. If either step throws, setTransactionSuccessful
	 * is skipped and endTransaction rolls both back.
	 */
	public void resetDB() {
		SQLiteDatabase db = null;
		synchronized (mDBHelper) {
			try {
				db = mDBHelper.getWritableDatabase();
				db.beginTransaction();
				mDBHelper.removeAllTables(db);
				mDBHelper.createAllTables(db);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				Logger.error(TAG, "reset db failed", ex);
			} finally {
				if (null != db) {
					// The transaction is ended before the connection is closed.
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	/**
	 * Returns up to maxCount logs for the number, newest first. maxCount is appended as text to
	 * the ORDER BY clause, so 5 yields "rowid DESC LIMIT 5".
	 */
	public List<RejectedCallLog> getCallLog(String num, int maxCount) {
		ArrayList<RejectedCallLog> logs = new ArrayList<RejectedCallLog>();
		if(TextUtils.isEmpty(num)) {
			return logs;
		}
		SQLiteDatabase db = null;
		Cursor c = null;
		
		synchronized (mDBHelper) {
			try {
				db = mDBHelper.getReadableDatabase();
				String selection = CALL_LOG_COLUMN_NUMBER + " = ?";
				String[] selectionArgs = new String[]{num};
				String orderBy = " rowid " + "DESC LIMIT " + maxCount;
				c = db.query(CALL_LOG_TABLE_NAME, new String[]{" * "}, selection, selectionArgs, null, null, orderBy);
				// If reading throws partway, the logs collected so far are still returned.
				while (c.moveToNext()) {
					logs.add(new RejectedCallLog(
							c.getString(c.getColumnIndex(CALL_LOG_COLUMN_NUMBER)), 
							c.getLong(c.getColumnIndex(CALL_LOG_COLUMN_REJECT_TIME)), 
							c.getLong(c.getColumnIndex(CALL_LOG_COLUMN_DURATION))));
				}
			} catch (Exception ex) {
				Logger.error(TAG, "getCallLog failed", ex);
			} finally {
				if (null != c) {
					c.close();
				}
				if (null != db) {
					db.close();
				}
			}
		}
		return logs;
	}
	
	/**
	 * True deletes the number from the no-remind table and returns the rows deleted. False inserts
	 * it and returns the rowid, or -1 on empty input or a failure.
	 */
	public long setRemind(String num, boolean needRemind) {
		SQLiteDatabase db = null;
		long ret = -1L;
		
		if(TextUtils.isEmpty(num)) {
			return ret;
		}

		synchronized (mDBHelper) {
			try {
				db = mDBHelper.getWritableDatabase();
				if (needRemind) {
					String whereClause = NOREMIND_COLUMN_NUMBER + " = ?";
					String[] whereArgs = new String[] { num };
					ret = db.delete(NOREMIND_TABLE_NAME, whereClause,
							whereArgs);
				} else {
					ContentValues cv = new ContentValues();
					cv.put(NOREMIND_COLUMN_NUMBER, num);
					// REPLACE turns a repeat of an existing number into a replacement rather than
					// a primary-key failure.
					ret = db.insertWithOnConflict(NOREMIND_TABLE_NAME, null,
							cv, SQLiteDatabase.CONFLICT_REPLACE);
					
	                if (ret >= 0) {
	                    checkRecordCountLimitation(db, NOREMIND_TABLE_NAME, MAX_RECORD_LIMITATION);
	                }
				}
			} catch (Exception ex) {
				Logger.error(TAG, "setNoRemind failed", ex);
			} finally {
				if (null != db) {
					db.close();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Defaults to true, which is also the answer for an empty number or a query error.
	 */
	public boolean needRemind(String num) {
		boolean ret = true;

		if (TextUtils.isEmpty(num))
			return ret;

		SQLiteDatabase db = null;
		Cursor c = null;
		synchronized (mDBHelper) {
			try {
				db = mDBHelper.getReadableDatabase();
				String selection = NOREMIND_COLUMN_NUMBER + " = ?";
				String[] selectionArgs = new String[] { num };
				c = db.query(NOREMIND_TABLE_NAME, null, selection,
						selectionArgs, null, null, null);
				// A row exists only if the number was marked not to remind.
				ret = !c.moveToFirst();
			} catch (Exception ex) {
				Logger.error(TAG, "needRemind failed", ex);
			} finally {
				if (null != c) {
					c.close();
				}
				if (null != db) {
					db.close();
				}
			}
		}
		return ret;
	}

	

}
