/*
 * Stores per-package cloud statistics (time, package, version, mean delta, delta deviation,
 * rating, extend time) in one SQLite table reached through a DbHelper, and maps rows back into
 * CloudAppsData. Every public method locks on the helper, reopens the writable database if an
 * earlier call closed it, does its work, and closes the database in its finally block, so no call
 * order is required between methods. Writes come from a full replace (clearAndSet), single insert,
 * update or delete, a batch update, and synchronous, which queries a package first to choose
 * insert or update. Failures are logged rather than thrown, so readers get an empty list, null or
 * true instead of an exception.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class DataFromCloudTable {
	/**
	 * Shared helper whose monitor serialises database work across all instances built on the same
	 * helper object.
	 */
	private DbHelper helper;
	/**
	 * Opened in the constructor, closed at the end of every method call, and reopened at the start
	 * of the next one.
	 */
	private SQLiteDatabase db;
	private static final String TAG = "DataFromCloudTable";
	public static final String TABLE_NAME = "DataFromCloudTable";

	/**
	 * These names are used as ContentValues keys on write and as getColumnIndex lookups on read,
	 * so they must match the table's real column names on both paths.
	 */
	public static final class Columns implements BaseColumns {
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_TIME_STAMP = "time";
		public static final String COLUMN_PACK = "pack";
		public static final String COLUMN_VER = "ver";
		public static final String COLUMN_MEAN_DELTA = "mean_delta";
		public static final String COLUMN_DELTA_STD_DEV = "delta_std_dev";
		public static final String COLUME_RATING = "rating";
		public static final String COLUME_EXTEND_TIME = "ex_time";
	}

	/**
	 * Opens the database eagerly; if this fails, the methods below still call getWritableDatabase
	 * once db reports it is not open.
	 */
	public DataFromCloudTable(Context context) {
		helper = DbHelper.getInstance(context);

		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {

		}
	}

	/**
	 * Uses To clear and set data in database
	 * 
	 * @param list
	 */
	public void clearAndSet(List<CloudAppsData> list) {
		// Locking on the helper rather than on this makes separate DataFromCloudTable objects that
		// share a helper take turns.
		synchronized (helper) {
			try {

				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				// The delete and all inserts commit together: if an exception escapes before
				// setTransactionSuccessful, endTransaction rolls back and the old rows stay. For
				// example, a list of three items leaves exactly those three rows after commit.
				db.beginTransaction();
				db.execSQL("DELETE from " + TABLE_NAME);
				for (int i = 0; i < list.size(); i++) {
					ContentValues cv = new ContentValues();
					cv.put(Columns.COLUMN_TIME_STAMP,
							list.get(i).getTime());
					cv.put(Columns.COLUMN_PACK,
							list.get(i).getPackagename());
					cv.put(Columns.COLUMN_VER,
							list.get(i).getVersion());
					cv.put(Columns.COLUMN_MEAN_DELTA,
							list.get(i).getMeanDelta());
					cv.put(Columns.COLUMN_DELTA_STD_DEV,
							list.get(i).getDeltaStdDev());
					cv.put(Columns.COLUME_RATING,
							list.get(i).getRating());
					cv.put(Columns.COLUME_EXTEND_TIME,
							list.get(i).getExtendtime());
					db.insert(TABLE_NAME, null, cv);
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.log(TAG, "update", e);
			} finally {
				// The transaction must end before close, because close on a database with an open
				// transaction cannot finish it.
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Used to Clear the table
	 */
	public void clearTable() {
		synchronized (helper) {
			if (!db.isOpen()) {
				db = helper.getWritableDatabase();
			}
			try {
				String clearString = "DELETE from " + TABLE_NAME;
				db.execSQL(clearString);
				// Resets the table's counter in sqlite_sequence so that new autoincrement ids
				// start again from 1. This runs outside any transaction, so the delete above can
				// succeed even if this reset fails.
				clearString = "update sqlite_sequence set seq=0 where name= '"
						+ TABLE_NAME + "';";
				db.execSQL(clearString);
			} catch (SQLException e) {
				// Only SQLException is caught here; any other exception propagates, but the
				// finally block still closes the database.
				Logger.log(TAG, "clearTable", e);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Used to delete the data from table
	 * 
	 * @param packagename
	 */
	public void delete(String packagename) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				// The package name is bound as an argument, so every row with that pack value is
				// removed, including duplicates.
				db.delete(TABLE_NAME, Columns.COLUMN_PACK + " = ?",
						new String[] { packagename });
			} catch (Exception e) {
				Logger.log(TAG, "delete", e);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Adds one row with no duplicate check; synchronous is the caller that decides between this
	 * and update.
	 */
	public void insert(CloudAppsData data) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}

				ContentValues cv = new ContentValues();
				cv.put(Columns.COLUMN_TIME_STAMP, data.getTime());
				cv.put(Columns.COLUMN_PACK, data.getPackagename());
				cv.put(Columns.COLUMN_VER, data.getVersion());
				cv.put(Columns.COLUMN_MEAN_DELTA, data.getMeanDelta());
				cv.put(Columns.COLUMN_DELTA_STD_DEV, data.getDeltaStdDev());
				cv.put(Columns.COLUME_RATING, data.getRating());
				cv.put(Columns.COLUME_EXTEND_TIME, data.getExtendtime());
				db.insert(TABLE_NAME, null, cv);
			} catch (Exception e) {
				Logger.log(TAG, "update", e);
			} finally {
				db.close();
			}

		}

	}

	public boolean isEmpty() {
		Cursor c = null;
		synchronized (helper) {

			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				// Fetches every row only to read the count. An exception returns true, so an error
				// looks the same as an empty table.
				c = db.rawQuery("select * from " + TABLE_NAME, null);

				if (c.getCount() > 0) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				Logger.log(TAG, "query", e);
				return true;
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}

		}
	}

	/**
	 * Returns all rows in cursor order. The return sits after the finally block, so cursor and
	 * database are closed first.
	 */
	public List<CloudAppsData> query() {
		List<CloudAppsData> result = new ArrayList<CloudAppsData>();
		Cursor c = null;
		synchronized (helper) {

			try {
				CloudAppsData data;
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				c = db.rawQuery("select * from " + TABLE_NAME, null);
				// moveToFirst is false on an empty table, which leaves result as an empty list
				// rather than null.
				if (c.moveToFirst()) {
					do {
						data = new CloudAppsData();
						data.setTime(c.getLong(c
								.getColumnIndex(Columns.COLUMN_TIME_STAMP)));
						data.setPackagename(c.getString(c
								.getColumnIndex(Columns.COLUMN_PACK)));
						data.setVersion(c.getInt((c
								.getColumnIndex(Columns.COLUMN_VER))));
						data.setMeanDelta(c.getFloat((c
								.getColumnIndex(Columns.COLUMN_MEAN_DELTA))));
						data.setDeltaStdDev(c.getFloat((c
								.getColumnIndex(Columns.COLUMN_DELTA_STD_DEV))));
						data.setRating(c.getInt((c
								.getColumnIndex(Columns.COLUME_RATING))));
						data.setExtendtime(c.getDouble((c
								.getColumnIndex(Columns.COLUME_EXTEND_TIME))));
						result.add(data);
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				Logger.log(TAG, "query", e);
			} finally {
				if (c != null) {
					c.close();
				}

				if (db != null) {
					db.close();
				}

			}
			return result;
		}

	}

	/**
	 * The argument is a package name bound to "pack = ?", not a SQL selection clause.
	 */
	public List<CloudAppsData> query(String selection) {
		List<CloudAppsData> result = new ArrayList<CloudAppsData>();
		CloudAppsData data;
		Cursor c = null;

		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				c = db.rawQuery("select * from " + TABLE_NAME
						+ " where pack = ?", new String[] { selection });
				if (c.moveToFirst()) {
					do {
						data = new CloudAppsData();
						data.setTime(c.getLong(c
								.getColumnIndex(Columns.COLUMN_TIME_STAMP)));
						data.setPackagename(c.getString(c
								.getColumnIndex(Columns.COLUMN_PACK)));
						data.setVersion(c.getInt((c
								.getColumnIndex(Columns.COLUMN_VER))));
						data.setMeanDelta(c.getFloat((c
								.getColumnIndex(Columns.COLUMN_MEAN_DELTA))));
						data.setDeltaStdDev(c.getFloat((c
								.getColumnIndex(Columns.COLUMN_DELTA_STD_DEV))));
						data.setRating(c.getInt((c
								.getColumnIndex(Columns.COLUME_RATING))));
						data.setExtendtime(c.getDouble((c
								.getColumnIndex(Columns.COLUME_EXTEND_TIME))));
						result.add(data);
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				Logger.log(TAG, "query", e);
			} finally {
				if (c != null) {
					c.close();
				}

				if (db != null) {
					db.close();
				}

			}
			return result;
		}

	}

	/**
	 * @param packageName
	 * @return cloud data
	 */

	public CloudAppsData queryByPackageName(String packageName) {
		CloudAppsData data = null;
		Cursor c = null;
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				c = db.rawQuery("select * from " + TABLE_NAME
						+ " where pack = ?", new String[] { packageName });
				// Each matching row overwrites data, so the last row returned wins. No match, or
				// an exception before the first row, returns null.
				if (c.moveToFirst()) {
					do {
						data = new CloudAppsData();
						data.setTime(c.getLong(c
								.getColumnIndex(Columns.COLUMN_TIME_STAMP)));
						data.setPackagename(c.getString(c
								.getColumnIndex(Columns.COLUMN_PACK)));
						data.setVersion(c.getInt((c
								.getColumnIndex(Columns.COLUMN_VER))));
						data.setMeanDelta(c.getFloat((c
								.getColumnIndex(Columns.COLUMN_MEAN_DELTA))));
						data.setDeltaStdDev(c.getFloat((c
								.getColumnIndex(Columns.COLUMN_DELTA_STD_DEV))));
						data.setRating(c.getInt((c
								.getColumnIndex(Columns.COLUME_RATING))));
						data.setExtendtime(c.getDouble((c
								.getColumnIndex(Columns.COLUME_EXTEND_TIME))));
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				Logger.log(TAG, "queryByPackageName", e);
			} finally {
				if (c != null) {
					c.close();
				}
				db.close();
			}
			return data;

		}
	}

	/**
	 * A null list does nothing. Each item takes the lock and closes the database separately in
	 * query and then in insert or update. The check and the write are therefore two critical
	 * sections. Example: a package already stored goes to update; a new package goes to insert.
	 */
	public void synchronous(List<CloudAppsData> listAppsData) {
		if (listAppsData != null) {
			for (CloudAppsData appsData : listAppsData) {
				if (query(appsData.getPackagename()).isEmpty()) {
					insert(appsData);
				} else {
					update(appsData);
				}
			}
		}

	}

	public void update(CloudAppsData data) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}

				ContentValues cv = new ContentValues();
				cv.put(Columns.COLUMN_TIME_STAMP, data.getTime());
				cv.put(Columns.COLUMN_PACK, data.getPackagename());
				cv.put(Columns.COLUMN_VER, data.getVersion());
				cv.put(Columns.COLUMN_MEAN_DELTA, data.getMeanDelta());
				cv.put(Columns.COLUMN_DELTA_STD_DEV, data.getDeltaStdDev());
				cv.put(Columns.COLUME_RATING, data.getRating());
				cv.put(Columns.COLUME_EXTEND_TIME, data.getExtendtime());
				// Rewrites every row whose pack matches. If none match, nothing is inserted and
				// the call changes nothing.
				db.update(TABLE_NAME, cv, Columns.COLUMN_PACK + " = ?",
						new String[] { data.getPackagename() });
			} catch (Exception e) {
				Logger.log(TAG, "update", e);
			} finally {
				db.close();
			}
		}
	}

	public void update(List<CloudAppsData> datas) {
		synchronized (helper) {
			try {
				if (!db.isOpen()) {
					db = helper.getWritableDatabase();
				}
				// All updates commit as one unit. Packages that have no row are left absent rather
				// than added.
				db.beginTransaction();

				for (int i = 0; i < datas.size(); i++) {
					ContentValues cv = new ContentValues();
					cv.put(Columns.COLUMN_TIME_STAMP, datas.get(i).getTime());
					cv.put(Columns.COLUMN_PACK, datas.get(i).getPackagename());
					cv.put(Columns.COLUMN_VER, datas.get(i).getVersion());
					cv.put(Columns.COLUMN_MEAN_DELTA,
							datas.get(i).getMeanDelta());
					cv.put(Columns.COLUMN_DELTA_STD_DEV,
							datas.get(i).getDeltaStdDev());
					cv.put(Columns.COLUME_RATING, datas.get(i).getRating());
					cv.put(Columns.COLUME_EXTEND_TIME,
							datas.get(i).getExtendtime());
					db.update(TABLE_NAME, cv, Columns.COLUMN_PACK + " = ?",
							new String[] { datas.get(i).getPackagename() });
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.log(TAG, "update", e);
			} finally {
				db.endTransaction();
				db.close();
			}
		}

	}

}
