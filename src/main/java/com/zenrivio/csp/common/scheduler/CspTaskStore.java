/*
 * Persists each scheduled task's last execution time in the tb_tasks table and reads all rows back
 * as a name-to-time map. The scheduler manager calls get when it sets up its last execution times
 * and store after each finished run. Both methods open and close their own database connection.
 */
package com.zenrivio.csp.common.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

import java.util.HashMap;

public class CspTaskStore {
	private static final String TAG = "CspTaskStore";
	private static final String TABLE_TASKS = "tb_tasks";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_LAST_EXECUTION = "lastExecution";	
	private static final String szTaskQuery = "SELECT " + COLUMN_NAME + ","+COLUMN_LAST_EXECUTION + " from " + TABLE_TASKS;

	private Context mContext = null;

	public CspTaskStore(Context appCtx) {
		mContext = appCtx;		
	}

	public HashMap<String, Long> get() {
		Cursor cursor = null;
		CspDatabase database = new CspDatabase(); 
		HashMap<String, Long> taskMap = new HashMap<String, Long>();

		try {
			if (!database.openDB(this.mContext)) {
				Tracer.e(TAG, "Failed to open database for retrieving task");
				// On open failure an empty map comes back, and the manager then treats every task
				// as having no stored time.
				return taskMap;
			}

			cursor = database.getCursor(szTaskQuery, null);
			if(cursor.moveToFirst()) {
				do {
					// Times are saved as text and parsed back here; a non-numeric value throws, is
					// logged below, and the map keeps only rows read before it.
					taskMap.put(cursor.getString(0), Long.valueOf(cursor.getString(1)));
				}
				while (cursor.moveToNext());
			}
		} catch (Exception e) {

			Tracer.e(TAG, "Exception in get : "+ e.getMessage());

		} finally {

			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}

			database.closeDB();
		}
		return taskMap;
	}

	public boolean store (String taskName, long lastExcTime) {
		long rowId = 0;

		String strLastExecTime = String.valueOf(lastExcTime);

		CspDatabase database = new CspDatabase();

		try {
			if (!database.openDB(this.mContext)) {
				Tracer.e(TAG, "Failed to open database while storing tasks");
				return false;
			}

			if (taskName == null || taskName.isEmpty()) {
				Tracer.e(TAG, "taskname passed to task store is empty");
				return false;
			}

			ContentValues cv = new ContentValues();
			cv.put(COLUMN_NAME, taskName);
			cv.put(COLUMN_LAST_EXECUTION, strLastExecTime);

			// Update first; a result of zero or less is taken to mean no row matched the name, so
			// the row is inserted instead.
			rowId = database.updateRecord(TABLE_TASKS, cv, COLUMN_NAME + "=?", new String[] { taskName });

			if(rowId <= 0l) {
				// Record was not in the database. Insert it.
				rowId = database.insertRecord(TABLE_TASKS, cv);
			}

		} catch (Exception e) {
			Tracer.e(TAG, "Exception in Store : "+ e.getMessage());

		} finally {
			database.closeDB();
		}

		// An exception leaves rowId at its last value, so the result is false unless the update or
		// insert had already reported a positive result.
		return (rowId > 0) ? true : false;
	}
}
