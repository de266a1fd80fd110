/*
 * Reads and writes the extend-time table through the shared helper. Each method locks the helper,
 * reopens the database if an earlier call closed it, runs its statement and closes the database in
 * finally. Errors are logged and swallowed, so callers get an empty list, null or false instead of
 * an exception.
 */
package com.zenrivio.batteryoptimize.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ExtendAppsTable {
	private ExtendAppDBHelper helper = null;
	public static final String TABLE_NAME = "ExtendAppsTable";
	private SQLiteDatabase db;
	private final static String TAG = "ExtendAppsTable";

	public ExtendAppsTable(Context context) {
		// The helper is one shared instance, so every ExtendAppsTable object locks the same
		// monitor, and calls from different objects and threads run one at a time.
		helper = ExtendAppDBHelper.getInstance(context);
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {

		}
	}

	public static final class Columns implements BaseColumns {

		public final static String COLUMN_ID = "id";
		public final static String COLUMN_PACKAGENAME = "packagename";
		public static final String COLUMN_EXTEND_TIME = "exTime";
	}

	/**
	 * Replaces the whole table with the given list inside one transaction. If any step throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back, so the old rows remain.
	 */
	public void clearAndSet(List<ExtendTime> extendTimes) {
		synchronized (helper) {
			try {
				// Each method closes the database when it finishes, so this reopen is what lets
				// the next call work.
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				db.beginTransaction();

				db.execSQL("DELETE from " + ExtendAppsTable.TABLE_NAME);

				for (int i = 0; i < extendTimes.size(); i++) {
					ContentValues values = new ContentValues();
					values.put(ExtendAppsTable.Columns.COLUMN_PACKAGENAME, extendTimes.get(i).getPackagename());
					values.put(ExtendAppsTable.Columns.COLUMN_EXTEND_TIME, extendTimes.get(i).getExtendTime());
					db.insert(ExtendAppsTable.TABLE_NAME, null, values);
				}
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				Logger.debug(TAG, "update", ex);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * A single DELETE with no transaction, which removes every row.
	 */
	public void clearTable() {
		synchronized (helper) {
			if (!db.isOpen()) {
				db = helper.getWritableDatabase();
			}
			try {
				db.execSQL("DELETE from " + ExtendAppsTable.TABLE_NAME);
			} catch (SQLException ex) {
				Logger.debug(TAG, "clearTable", ex);
			} finally {
				db.close();
			}
		}
	}

	public void delete(final String packagename) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				db.delete(ExtendAppsTable.TABLE_NAME, Columns.COLUMN_PACKAGENAME + " = ?",
						new String[] { packagename });
			} catch (Exception ex) {
				Logger.debug(TAG, "delete", ex);
			} finally {
				db.close();
			}
		}
	}

	public void insert(ExtendTime extendTime) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}

				ContentValues values = new ContentValues();
				values.put(ExtendAppsTable.Columns.COLUMN_PACKAGENAME, extendTime.getPackagename());
				values.put(ExtendAppsTable.Columns.COLUMN_EXTEND_TIME, extendTime.getExtendTime());
				db.insert(ExtendAppsTable.TABLE_NAME, null, values);
			} catch (Exception ex) {
				Logger.debug(TAG, "update", ex);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Returns true when at least one row has this package name. Errors also lead to false.
	 */
	public boolean isExist(final String packagename) {
		Cursor cursor = null;
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				cursor = db.rawQuery("select * from " + ExtendAppsTable.TABLE_NAME + " where "
						+ Columns.COLUMN_PACKAGENAME + " = ?", new String[] { packagename });
				int recordsFound =  cursor.getCount();
				if(recordsFound > 0) {
					return true;
				}
			} catch (Exception ex) {
				Logger.debug(TAG, "query", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}

			}
			return false;
		}
	}

	/**
	 * On an empty table moveToFirst fails and isAfterLast is already true, so the loop is skipped
	 * and an empty list is returned.
	 */
	public List<ExtendTime> query() {
		Cursor cursor = null;
		List<ExtendTime> timesList = new ArrayList<ExtendTime>();
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				cursor = db.rawQuery("select * from " + ExtendAppsTable.TABLE_NAME, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ExtendTime extendTime = new ExtendTime();
					extendTime.setPackagename(cursor.getString(cursor.getColumnIndex(ExtendAppsTable.Columns.COLUMN_PACKAGENAME)));
					extendTime.setExtendTime(cursor.getInt(cursor.getColumnIndex(ExtendAppsTable.Columns.COLUMN_EXTEND_TIME)));
					timesList.add(extendTime);
					cursor.moveToNext();
				}
			} catch (Exception ex) {
				Logger.debug(TAG, "query", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}

			}
			return timesList;
		}
	}

	/**
	 * Collects every row whose package name matches, so duplicate rows give a list with more than
	 * one entry.
	 */
	public List<ExtendTime> query(final String packagename) {
		List<ExtendTime> timesList = new ArrayList<ExtendTime>();
		Cursor cursor = null;
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				cursor = db.rawQuery("select * from " + ExtendAppsTable.TABLE_NAME + " where "
						+ Columns.COLUMN_PACKAGENAME + " = ?", new String[] { packagename });
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ExtendTime extendTime = new ExtendTime();
					extendTime.setPackagename(cursor.getString(cursor.getColumnIndex(ExtendAppsTable.Columns.COLUMN_PACKAGENAME)));
					extendTime.setExtendTime(cursor.getInt(cursor.getColumnIndex(ExtendAppsTable.Columns.COLUMN_EXTEND_TIME)));
					timesList.add(extendTime);
					cursor.moveToNext();
				}

			} catch (Exception ex) {
				Logger.debug(TAG, "query", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}

			}
			return timesList;
		}
	}

	/**
	 * If several rows match, the loop overwrites extendTime on each pass and the last row is
	 * returned. If none match, the early return gives null.
	 */
	public ExtendTime queryByPackageName(final String packagename) {
		Cursor cursor = null;
		ExtendTime extendTime = null;
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				cursor = db.rawQuery("select * from " + ExtendAppsTable.TABLE_NAME + " where "
						+ Columns.COLUMN_PACKAGENAME + " = ?", new String[] { packagename });
				if (!cursor.moveToFirst()) {
					return extendTime;
				}

				do {
					extendTime = new ExtendTime();
					extendTime.setPackagename(cursor.getString(cursor.getColumnIndex(ExtendAppsTable.Columns.COLUMN_PACKAGENAME)));
					extendTime.setExtendTime(cursor.getInt(cursor.getColumnIndex(ExtendAppsTable.Columns.COLUMN_EXTEND_TIME)));

				} while (cursor.moveToNext());
				return extendTime;
			} catch (Exception ex) {
				Logger.debug(TAG, "queryByPackageName", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				db.close();
			}
			return extendTime;
		}
	}

	/**
	 * Inserts each item whose package has no row yet and updates it otherwise. Each query, insert
	 * and update opens and closes the database on its own, so the list is not applied atomically,
	 * and a null list does nothing.
	 */
	public void synchronous(List<ExtendTime> extendTimes) {
		if (extendTimes != null) {
			for (ExtendTime extendTime : extendTimes) {
				if (query(extendTime.getPackagename()).isEmpty()) {
					insert(extendTime);
				} else {
					update(extendTime);
				}
			}
		}
	}

	/**
	 * Matches on package name, so every row with that name gets the new time. If no row matches,
	 * nothing is written.
	 */
	public void update(ExtendTime extendTime) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				ContentValues values = new ContentValues();
				values.put(ExtendAppsTable.Columns.COLUMN_PACKAGENAME, extendTime.getPackagename());
				values.put(ExtendAppsTable.Columns.COLUMN_EXTEND_TIME, extendTime.getExtendTime());
				db.update(ExtendAppsTable.TABLE_NAME, values, Columns.COLUMN_PACKAGENAME + " = ?",
						new String[] { extendTime.getPackagename() });
			} catch (Exception ex) {
				Logger.debug(TAG, "update", ex);
			} finally {
				db.close();
			}
		}

	}

	/**
	 * Applies all updates in one transaction, which rolls back if any of them throws. Packages
	 * that have no row are not added.
	 */
	public void update(List<ExtendTime> extendTimes) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				db.beginTransaction();
				for (int i = 0; i < extendTimes.size(); i++) {
					ContentValues values = new ContentValues();
					values.put(ExtendAppsTable.Columns.COLUMN_PACKAGENAME, extendTimes.get(i).getPackagename());
					values.put(ExtendAppsTable.Columns.COLUMN_EXTEND_TIME, extendTimes.get(i).getExtendTime());
					db.update(ExtendAppsTable.TABLE_NAME, values, Columns.COLUMN_PACKAGENAME + " = ?",
							new String[] { extendTimes.get(i).getPackagename() });
				}
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				Logger.debug(TAG, "update", ex);
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

}
