package com.zenrivio.csp.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.utils.FileUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class provides wrapper methods to access SQLite db.<br/>
 * A single shared connection is used and reference-counted across callers.
 *
 */
public class CspDatabase {

	/** Database object */
	private static SQLiteDatabase db = null;
	/** Counter to keep track of number of times DB is opened */
	private static AtomicInteger dbOpenCounter = new AtomicInteger();
	/** TAG to be used for logging */
	private static final String TAG = "CspDatabase";
	
	/**
	 * Closes DB connection only when the current counter value is less than or equal to zero
	 *
	 * @return true, if successful
	 */
	private static synchronized boolean closeDBConnection() {
		boolean bStatus;

		bStatus = false;
		try {
			// Closes DB connection only when the current counter value is less than or equal to zero
			if (dbOpenCounter.decrementAndGet() <= 0) {
				if (db != null && db.isOpen() ) {
					db.close();
				}
				// Extra closeDB calls beyond the number of opens push the count below zero.
				// Resetting it to 0 means the next openDB starts a fresh connection instead of
				// waiting for several more opens.
				dbOpenCounter.set(0);
			}
			bStatus = true;

		} catch (Exception exp) {
			Tracer.e(TAG, "Exception at closeDBConnection : " + exp.getMessage());
		}
		return bStatus;
	}

	/**
	 * Opens DB connection only when db connection value is not present. Otherwise, increments the counter.
	 * If the database fails the integrity check, the file is deleted and the database is recreated.
	 *
	 * @param context the context
	 * @return the opened database, or null if it could not be opened
	 */
	private static synchronized SQLiteDatabase openDBConnection(Context context) {
		
		try {
			// Opens DB connection only when db connection value is not present
			// otherwise increments the counter
			if((dbOpenCounter.incrementAndGet()) == 1) {
				// Only the caller that raises the count from 0 to 1 gets here. Later callers share
				// this static handle until the matching closes bring the count back down.
				db = CspDbOpenHelper.getInstance(context).getWritableDatabase();
				// isDatabaseIntegrityOk exists only from API level 11, so older devices skip the
				// check.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					if(!db.isDatabaseIntegrityOk()) {
						// The file is deleted before the open handle is closed. If deletion fails,
						// the handle that failed the check is kept and returned.
						if (FileUtils.deleteFile(context.getDatabasePath("csp.db").getAbsolutePath())) {
							if(db != null && db.isOpen()) {
								db.close();
							}
							db = CspDbOpenHelper.getInstance(context).getWritableDatabase();
						}
					}
				}
			}

		} catch (Exception exp) {
			Tracer.e(TAG, "Exception at openDBConnection : " + exp.getMessage());
			db = null;
		}
		// A failed open leaves the count at 0, so the next openDB tries again.
		if (db == null) {
			dbOpenCounter.set(0);
		}
		return db;
	}

	/**
	 * Closes the open DB connection
	 *
	 * @return true, if successful
	 */
	public boolean closeDB() {
		return closeDBConnection();
	}

	/**
	 * Deletes a record in given table which satisfies whereClause predicate
	 *
	 * @param tableName tableName
	 * @param whereClause whereClause
	 * @param whereClauseArgs whereClauseArgs
	 * @return long value
	 */
	public long deleteRecord(String tableName, String whereClause, String[] whereClauseArgs) {
		// This and the other record methods use the shared handle directly and need a successful
		// openDB first.
		return db.delete(tableName, whereClause, whereClauseArgs);
	}

	/**
	 * Executes the SQL statement specified
	 *
	 * @param sql sql
	 * @param args args
	 */
	public void executeSQL(String sql, String[] args) {
		// Android's execSQL with bind arguments rejects a null array, so the overload without
		// arguments is used.
		if (null == args) {
			db.execSQL(sql);
		} else {
			db.execSQL(sql, args);
		}
	}
	
	/**
	 * This function can be used for select queries
	 *
	 * @param strSQL strSQL
	 * @param args args
	 * @return Cursor object
	 */
	public Cursor getCursor(String strSQL, String[] args) {
		return db.rawQuery(strSQL, args);
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Inserts a value in a specified table
	 *
	 * @param tableName tableName
	 * @param values values
	 * @return long value
	 */
	public long insertRecord(String tableName, ContentValues values) {
		return db.insert(tableName, null, values);
	}

	/**
	 * Returns true whenever a shared handle exists, even if another caller opened it. Each
	 * successful call should be matched by one closeDB.
	 */
	public boolean openDB(Context c) {
		boolean bStatus;

		bStatus = false;
		openDBConnection(c);

		if (db == null) {
			Tracer.i(TAG, "openDB Failed");

		} else {

			bStatus = true;
		}
		return bStatus;
	}

	/**
	 * Replaces a existing value in a specified table with new value.
	 * If same value does not exists, adds value to table.
	 *
	 * @param tableName tableName
	 * @param values values
	 * @return long
	 */
	public long replaceRecord(String tableName, ContentValues values) {
		return db.replace(tableName, null, values);
	}

	/**
	 * Closes DB connection and reset the counter.
	 *
	 * @param context the context
	 */
	public void resetDBConnection(Context context) {
		// The helper is dropped first, so the next open builds a new one. Callers still holding
		// the old handle will find it closed.
		synchronized (CspDatabase.class) {
			try {
				CspDbOpenHelper.getInstance(context).reset();
				dbOpenCounter.set(0);
				if(db != null && db.isOpen()) {
					db.close();
				}

				db = null;

			} catch (Exception exp) {
				Tracer.e(TAG, "Exception at resetDBConnection : " + exp.getMessage());
			}
		}
	}

	/**
	 * Replaces a existing value in a specified table with new value.
	 *
	 * @param tableName tableName
	 * @param values values
	 * @param strWhere strWhere
	 * @param strArgs the arguments
	 * @return number of rows affected
	 */
	public long updateRecord(String tableName, ContentValues values, String strWhere, String[] strArgs) {
		return db.update(tableName, values, strWhere, strArgs);
	}
}
