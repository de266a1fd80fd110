/*
 * Keeps one enrollment data string per application id in a local table, and stamps each write with
 * the current time. Each public method opens its own CspDatabase, runs a single insert, delete or
 * query, and closes the cursor and then the database in finally, so no connection outlives a call.
 * Exceptions are caught and logged instead of being thrown. getLastUpdateTime feeds the upload
 * task's check for changes made since the last enrollment.
 */
package com.zenrivio.csp.core.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CspEnrollmentDataStore {
	
	private static final String TAG = "CspEnrollmentDataStore";
	
	private Context mContext = null;
	
	public CspEnrollmentDataStore(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns true when at least one row matched appId, and every matching row is removed. It
	 * returns false when the database cannot be opened, when nothing matched, or when an exception
	 * was logged.
	 */
	public boolean delete(String appId) {
		
		boolean status = false;
	
		CspDatabase cspDb = new CspDatabase();

		try {

			if (!cspDb.openDB(mContext)) {
				return false;
			}

			// The id is passed as a bound argument, so it is never spliced into the SQL text.
			long rowsAffected = cspDb.deleteRecord(TABLE_APP_DATA, COLUMN_APP_ID + " =?",
					new String[] { appId });

			if (rowsAffected > 0) {
				status = true;
			}

		} catch (Exception e) {
			Tracer.e(TAG, "Exception in delete : " + e.getMessage());
		} finally {
			cspDb.closeDB();
		}

		return status;
	}
	
	/**
	 * Always inserts a new row and never updates one. Success means insertRecord returned a
	 * positive value.
	 */
	public boolean store(String appId, String data) {

		boolean status = false;

		CspDatabase cspDb = new CspDatabase();

		try {

			if (!cspDb.openDB(mContext)) {
				return false;
			}

			ContentValues values = new ContentValues();
			values.put(COLUMN_APP_ID, appId);
			values.put(COLUMN_DATA, data);
			// The time is stored as text, and getLastUpdateTime turns it back into a number with
			// Long.valueOf.
			values.put(COLUMN_LAST_UPDATE_TIME, String.valueOf(DeviceUtils.getCurrentTime()));

			long res = cspDb.insertRecord(TABLE_APP_DATA, values);

			if (res > 0) {
				status = true;
			}

		} catch (Exception e) {
			Tracer.e(TAG, "Exception in Store : " + e.getMessage());
		} finally {
			cspDb.closeDB();
		}

		return status;
	}
	
	/**
	 * Returns the data column of the first matching row only. It returns null when no row matches,
	 * the database cannot be opened, or the query fails.
	 */
	public String get(String appId) {
		
		String sData = null;
		
		CspDatabase cspDb = new CspDatabase();
		
		Cursor cursor = null;
		
		try {

			if (!cspDb.openDB(mContext)) {
				return null;
			}
			
			cursor = cspDb.getCursor(szEnrollmentDataGet, new String[] {appId});

			if (cursor.moveToFirst()) {
				sData = cursor.getString(0);
			}
		} catch (Exception e) {
			Tracer.e(TAG, "Exception in CspEnrollmentDataStore get : " + e.getMessage());
		} finally {
			// The cursor is released before the database is closed, and this runs on both the
			// success and the exception paths.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			cspDb.closeDB();
		}

		return sData;	
	}
	
	/**
	 * Returns one entry per row in query order. An empty table gives an empty list, while an open
	 * failure or any exception gives null. The upload task treats null as a database error and an
	 * empty list as nothing to send.
	 */
	public ArrayList<Long> getLastUpdateTime() {

		ArrayList<Long> lastUpdateTime;

		CspDatabase cspDb = new CspDatabase();

		Cursor cursor = null;

		try {

			if (!cspDb.openDB(mContext)) {
				return null;
			}

			cursor = cspDb.getCursor(szEnrollmentlastUpdateTimeQuery, null);

			lastUpdateTime = new ArrayList<Long>();
			
			if (cursor.moveToFirst()) {

				do {
					lastUpdateTime.add(Long.valueOf(cursor.getString(0)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Tracer.e(TAG, "Exception in CspEnrollmentDataStore GetLastUpdateTime : " + e.getMessage());
			// A stored time that is not numeric throws NumberFormatException here. Any partial
			// list is discarded so the caller sees the failure.
			lastUpdateTime = null;
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			cspDb.closeDB();
		}

		return lastUpdateTime;
	}
	
	/**
	 * Maps each app id to its data. If two rows share an id, the later row read overwrites the
	 * earlier one. Null comes back only when the database cannot be opened; after a mid-loop
	 * exception, the rows read so far are returned.
	 */
	public HashMap<String, String> get() {

		HashMap<String, String> data = null;

		data = new HashMap<String, String>();

		CspDatabase cspDb = new CspDatabase();

		Cursor cursor = null;

		try {

			if (!cspDb.openDB(mContext)) {
				return null;
			}

			cursor = cspDb.getCursor(szEnrollmentEntireDataGet, null);

			if (cursor.moveToFirst()) {
				do {
					data.put(cursor.getString(0), cursor.getString(1));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Tracer.e(TAG, "Exception in CspEnrollmentDataStore get : " + e.getMessage());
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			cspDb.closeDB();
		}

		return data;
	}
		
	// Database table name
	private static final String TABLE_APP_DATA = "tb_appData";
	
	// Database column keys
	private static final String COLUMN_APP_ID = "appid";
	private static final String COLUMN_DATA = "data";
	private static final String COLUMN_LAST_UPDATE_TIME = "lastUpdateTime";
	
	/**
	 * Selects by app id for get(String), and its single column is read at index 0.
	 */
	private static final String szEnrollmentDataGet = "SELECT " + COLUMN_DATA
			+ " from " + TABLE_APP_DATA + " WHERE " + COLUMN_APP_ID + "=?";
	
	private static final String szEnrollmentlastUpdateTimeQuery = "SELECT " + COLUMN_LAST_UPDATE_TIME
			+ " FROM " + TABLE_APP_DATA;

	/**
	 * The column order here fixes the indexes 0 and 1 used by get().
	 */
	private static final String szEnrollmentEntireDataGet = "SELECT " + COLUMN_APP_ID + ", " + COLUMN_DATA
			+ " from " + TABLE_APP_DATA;

}
