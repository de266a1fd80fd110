/*
 * Persists log entries in an SQLite table, with a one-row config table holding the maximum number
 * of entries kept. add packs the arguments into one length-prefixed string, inserts the row and
 * trims the oldest rows above the limit; getLogs reads rows newest first and unpacks the arguments
 * again. Each public method that touches the database locks on mOpenHelper and closes the helper
 * before returning, so no connection stays open between calls. The limit is cached in
 * mLogSizeLimit, loaded at construction and rewritten by setLimit.
 */
package com.zenrivio.utils.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.LinkedList;
import java.util.List;

public class LogDB implements LogStorage {
	private static final String TAG = "LogDB";
	
	protected static final String LOG_TABLE_NAME = "log";
	protected static final String LOG_COLUMN_ROWID = "rowid";
	protected static final String LOG_COLUMN_DATETIME = "datetime";
	protected static final String LOG_COLUMN_CATALOG = "catalog";
	protected static final String LOG_COLUMN_LEVEL = "level";
	protected static final String LOG_COLUMN_DESC = "description";
	protected static final String LOG_COLUMN_COUNTOFPARAM = "count";
	protected static final String LOG_COLUMN_PARAMS = "parameters";
	protected static final String FIELD_SEPARATOR_STR = " ";
	/**
	 * The space as a byte; unpackageArguments passes it to String.indexOf, where it widens to the
	 * space character code.
	 */
	protected static final Byte FIELD_SEPARATOR_BYTE = FIELD_SEPARATOR_STR.getBytes()[0];

	protected static final String CFG_TABLE_NAME = "cfg";
	protected static final String CFG_COLUMN_LIMIT = "lmt";
	/**
	 * Written into a fresh cfg table, and used when the cfg table has no row.
	 */
	protected static final int CFG_DEF_LOG_LIMIT = 100;

	private static final String SQL_CREATE_CFG   = "CREATE TABLE IF NOT EXISTS " + CFG_TABLE_NAME + " (" + CFG_COLUMN_LIMIT + " INTEGER NOT NULL);";
	/**
	 * The description column stores the integer format id passed to add, not text.
	 */
	private static final String SQL_CREATE_LOG   = "CREATE TABLE IF NOT EXISTS " + LOG_TABLE_NAME + " (" +
																					LOG_COLUMN_DATETIME + " INTEGER NOT NULL, " +
																					LOG_COLUMN_CATALOG + " INTEGER, " +
																					LOG_COLUMN_LEVEL + " INTEGER, " +
																					LOG_COLUMN_DESC + " INTEGER NOT NULL, " +
																					LOG_COLUMN_COUNTOFPARAM + " INTEGER, " +
																					LOG_COLUMN_PARAMS + " TEXT);";
	private static final String SQL_DROP_LOG     = "DROP TABLE " + LOG_TABLE_NAME;
	private static final String SQL_ALTER_LOG    = "ALTER TABLE " + LOG_TABLE_NAME +
																		" ADD COLUMN " + LOG_COLUMN_CATALOG + " INTEGER";
	private static final String SQL_QUERY_LIMIT  = "SELECT " + CFG_COLUMN_LIMIT + " FROM " + CFG_TABLE_NAME;
	/**
	 * Ascending rowid order puts the oldest entries first, which trimLogSize relies on to pick the
	 * rows to delete.
	 */
	private static final String SQL_QUERY_LOG_ID = "SELECT " + LOG_COLUMN_ROWID + " FROM " + LOG_TABLE_NAME + " ORDER BY " + LOG_COLUMN_ROWID;
	/**
	 * Descending rowid order makes getLogs return the newest entry first.
	 */
	private static final String SQL_QUERY_LOG    = "SELECT " + LOG_COLUMN_ROWID + ", " +
																						LOG_COLUMN_DATETIME + ", " +
																						LOG_COLUMN_CATALOG + ", " +
																						LOG_COLUMN_LEVEL + ", " +
																						LOG_COLUMN_DESC + ", " +
																						LOG_COLUMN_COUNTOFPARAM + ", " +
																						LOG_COLUMN_PARAMS + " FROM " + LOG_TABLE_NAME + " ORDER BY " + LOG_COLUMN_ROWID + " DESC";

	protected static final int DATABASE_VERSION = 3;

	/**
	 * A database Open Helper.
	 */
	protected static class LogSQLiteOpenHelper extends SQLiteOpenHelper {
		public LogSQLiteOpenHelper(Context context, String dbName) {
			// The application context is passed so the helper does not hold the caller's context.
			super(context.getApplicationContext(), dbName, null, DATABASE_VERSION);
		}

		/**
		 * Creates cfg if absent and inserts a row holding the default limit;
		 * loadLogSizeLimitSetting reads the first row the query returns.
		 */
		protected void createCfgTable(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_CFG);

			ContentValues values = new ContentValues();
			values.put(CFG_COLUMN_LIMIT, CFG_DEF_LOG_LIMIT);
			db.insert(CFG_TABLE_NAME, null, values);
		}

		protected void createLogTable(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_LOG);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createCfgTable(db);
			createLogTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			createCfgTable(db);
			// A version 2 database keeps its entries and only gains the catalog column; from any
			// other old version the log table is dropped and recreated, losing stored entries.
			if (2 == oldVersion)
				db.execSQL(SQL_ALTER_LOG);
			else {
				db.execSQL(SQL_DROP_LOG);
				createLogTable(db);
			}
		}
	}

	protected final SQLiteOpenHelper mOpenHelper;
	protected int mLogSizeLimit;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param dbName
	 */
	public LogDB(Context context, String dbName) {
		mOpenHelper = new LogSQLiteOpenHelper(context, dbName);

		// Opens the database during construction to cache the stored limit.
		mLogSizeLimit = loadLogSizeLimitSetting();
	}

	/**
	 * Writes each argument as its length, a space, its text and a space, with null written as
	 * empty text. Example: {"ab", null} becomes "2 ab 0  ". The length prefix lets arguments
	 * contain spaces.
	 */
	protected static final String packageArguments(Object[] args) {
		StringBuffer buf = new StringBuffer();
		for (Object obj : args) {
			String arg = (obj != null) ? obj.toString() : "";

			buf.append(arg.length());
			buf.append(FIELD_SEPARATOR_STR);
			buf.append(arg);
			buf.append(FIELD_SEPARATOR_STR);
		}
		return buf.toString();
	}

	/**
	 * Reverses packageArguments: reads a decimal length up to the next space, takes that many
	 * characters and skips the trailing separator. Tracing "2 ab 0  " with n 2, the first field is
	 * "ab" and start moves to 5, the second is "" and start reaches 8, the string length. Fewer
	 * fields than n or leftover text throws IllegalArgumentException; a bad length can also throw
	 * from Integer.valueOf or substring.
	 */
	protected static final String[] unpackageArguments(int n, String s) {
		String[] args = new String[n];
		int start = 0, i = 0;
		for (; i < n; ++i) {
			int index = s.indexOf(FIELD_SEPARATOR_BYTE, start);
			if (-1 == index)
				break;

			int len = Integer.valueOf(s.substring(start, index));

			args[i] = s.substring(index + 1, index + 1 + len);

			start = index + 1 + len + 1;
		}
		if (i != n || start != s.length())
			throw new IllegalArgumentException();

		return args;
	}

	@Override
	public LogData add(long time, int catalog, int level, int fmtId, Object... args) {
		LogData log = null;

		ContentValues values = new ContentValues();
		values.put(LOG_COLUMN_DATETIME, time);
		values.put(LOG_COLUMN_CATALOG, catalog);
		values.put(LOG_COLUMN_LEVEL, level);
		values.put(LOG_COLUMN_DESC, fmtId);
		values.put(LOG_COLUMN_COUNTOFPARAM, args.length);
		values.put(LOG_COLUMN_PARAMS, packageArguments(args));

		long id = -1;
		synchronized (mOpenHelper) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();

			id = db.insert(LOG_TABLE_NAME, null /*nullColumnHack*/, values);
			
			// Trimming after the insert counts the new row, so the table holds at most the limit
			// afterwards.
			trimLogSize(db, mLogSizeLimit);
			
			mOpenHelper.close();
		}

		if (-1 != id) {
			log = new LogData(id, time, catalog, level, fmtId, null);

			if (args.length > 0) {
				log.mArgs = new String[args.length];
				for (int i = 0; i < args.length; ++i) {
					Object arg = args[i];
					log.mArgs[i] = (arg != null) ? arg.toString() : "";
				}
			}
		}

		return log;
	}

	@Override
	public void clear() {
		synchronized (mOpenHelper) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();

			db.delete(LOG_TABLE_NAME, null /*where clause*/, null /*whereArgs*/);
			
			mOpenHelper.close();
		}
	}

	@Override
	public void delete(long id) {
		synchronized (mOpenHelper) {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();

			db.delete(LOG_TABLE_NAME, LOG_COLUMN_ROWID + " = " + id, null /*whereArgs*/);
			
			mOpenHelper.close();
		}
	}

	@Override
	public int getCount() {
		synchronized (mOpenHelper) {
			int count = 0;
			Cursor cursor = null;
			try {
				SQLiteDatabase db = mOpenHelper.getReadableDatabase();

				cursor = db.rawQuery(SQL_QUERY_LOG, null /*selection args*/);

				// Counts by stepping through every row of the full log query.
				while (cursor.moveToNext())
					++count;
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
			
			mOpenHelper.close();

			return count;
		}
	}

	@Override
	public int getLimit() {
		synchronized (mOpenHelper) {
			// Returns the cached limit without reading the cfg table.
			return mLogSizeLimit;
		}
	}

	@Override
	public List<LogData> getLogs() {
		List<LogData> ret = new LinkedList<LogData>();

		synchronized (mOpenHelper) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = mOpenHelper.getReadableDatabase();

				cursor = db.rawQuery(SQL_QUERY_LOG, null /*selection args*/);

				int iId = cursor.getColumnIndex(LOG_COLUMN_ROWID);
				int iTime = cursor.getColumnIndex(LOG_COLUMN_DATETIME);
				int iCatalog = cursor.getColumnIndex(LOG_COLUMN_CATALOG);
				int iLevel = cursor.getColumnIndex(LOG_COLUMN_LEVEL);
				int iFormat = cursor.getColumnIndex(LOG_COLUMN_DESC);
				int iCount = cursor.getColumnIndex(LOG_COLUMN_COUNTOFPARAM);
				int iArgs = cursor.getColumnIndex(LOG_COLUMN_PARAMS);

				while (cursor.moveToNext()) {
					// A row whose parameters cannot be unpacked is logged at warning level and
					// skipped, so the remaining rows are still returned.
					try {
						int count = cursor.getInt(iCount);
						String argstr = cursor.getString(iArgs);
						LogData log = new LogData();
						log.mId = cursor.getLong(iId);
						log.mTime = cursor.getLong(iTime);
						log.mCatalog = cursor.getInt(iCatalog);
						log.mLevel = cursor.getInt(iLevel);
						log.mFormat = cursor.getInt(iFormat);
						log.mArgs = unpackageArguments(count, argstr);

						ret.add(log);
					} catch(Exception e) {
						if (Logger.isLoggable(TAG, Log.WARN))
							Logger.w(TAG, getClass().getName() + ".getLogs", e);
					}
				}

			}
			finally {
				if (cursor != null)
					cursor.close();
			}
			
			mOpenHelper.close();
		}

		return ret;
	}

	/**
	 * Falls back to the default of 100 when cfg has no row; called from the constructor.
	 */
	protected int loadLogSizeLimitSetting() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(SQL_QUERY_LIMIT, null);

		int limit = CFG_DEF_LOG_LIMIT;
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(CFG_COLUMN_LIMIT);
			limit = cursor.getInt(index);
		}
		cursor.close();
		
		mOpenHelper.close();

		return limit;
	}

	@Override
	public void setLimit(int limit) {
		synchronized (mOpenHelper) {
			// An unchanged limit returns without opening the database.
			if (limit != mLogSizeLimit) {
				mLogSizeLimit = limit;

				SQLiteDatabase db = mOpenHelper.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put(CFG_COLUMN_LIMIT, mLogSizeLimit);

				// No where clause, so every cfg row receives the new limit.
				db.update(CFG_TABLE_NAME, values, null /*where clause*/, null /*whereArgs*/);
				
				// Lowering the limit deletes the excess oldest entries at once.
				trimLogSize(db, mLogSizeLimit);

				mOpenHelper.close();
			}
		}
	}
	
	/**
	 * Collects the rowids of the oldest size minus limit rows and deletes them in one IN
	 * statement. Example: 103 rows with limit 100 gives the three smallest rowids; at or under the
	 * limit nothing is deleted.
	 */
	protected void trimLogSize(SQLiteDatabase db, int limit) {
		String[] ids = null;
		Cursor cursor = db.rawQuery(SQL_QUERY_LOG_ID, null /*selection args*/);
		try {
			int size = cursor.getCount();
			if (size > limit) {
				ids = new String [size - limit];
				int c = 0, iId = cursor.getColumnIndex(LOG_COLUMN_ROWID);
				
				cursor.moveToFirst();
				// Stops after size minus limit rows, leaving the newest limit rows untouched.
				while (c + limit < size) {
					ids[c] = String.valueOf(cursor.getInt(iId));
					cursor.moveToNext();
					++c;
				}
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		if (ids != null) {
			String where = "delete from " + LOG_TABLE_NAME + " where " + LOG_COLUMN_ROWID + " in (" + ids[0];
			int i = 1;
			for (; i < ids.length; ++i)
				where += ", " + ids[i];
			where += ")";
			
			db.execSQL(where);
		}
	}
}
