/*
 * Data access for per-package, per-date mobile usage rows in data_used, built on DatabaseHelper
 * and SelectionBuilder. Methods that open their own database through the helper close it in a
 * finally block. createIfNotExist and updateDataUsed instead take a caller-supplied database and
 * leave it open, so the caller obtains it from getWritableDatabase and must close it. Rows are
 * looked up by the pair pkg_name and use_date; updateDataUsed adds deltas to the matching row or
 * inserts a new one.
 */
package com.zenrivio.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.log.Logger;

import java.util.ArrayList;

public class BizDao {
	private static final String TAG = "BizDao";

	private SQLiteOpenHelper mDBHelper = null;

	public BizDao(Context ctx) {
		mDBHelper = new DatabaseHelper(ctx);
	}

	public void clearDataUsed() {
		SelectionBuilder w = new SelectionBuilder();
		w.table("data_used");
		// "1=1" matches every row, so this empties the table.
		w.where("1=1");
		SQLiteDatabase db = null;
		try {
			db = mDBHelper.getWritableDatabase();
			w.delete(db);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Inserts only when no row has the same package and date, and returns false when one already
	 * exists; closes its cursor but not db.
	 */
	public boolean createIfNotExist(SQLiteDatabase db, BeanDataUsed dataUsed) {
		boolean ret = false;
		Cursor c = null;

		SelectionBuilder w = new SelectionBuilder();
		w.table("data_used")
				.where("pkg_name=?", dataUsed.getPkgName())
				.where("use_date=?", dataUsed.getUseDate());
		try {
			c = w.query(db, null, null);
			// A SQLException from the insert is not caught here and reaches the caller.
			if (c == null || c.getCount() <= 0) {
				ret = BeanUtil.createBean(dataUsed, db);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Returns the first row for the package and date, or null when none exists.
	 */
	public BeanDataUsed getDataUsed(String pkgName, String date) {
		BeanDataUsed ret = null;
		SelectionBuilder w = new SelectionBuilder();
		w.table("data_used").where("pkg_name=?", pkgName)
				.where("use_date=?", date);
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDBHelper.getReadableDatabase();
			c = w.query(db, null, null);
			if(c.moveToFirst()) {
				ret = BeanUtil.make(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return ret;
	}

	/**
	 * The returned database is not tracked here; the caller must close it.
	 */
	public SQLiteDatabase getReadableDatabase() {
		return mDBHelper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		return mDBHelper.getWritableDatabase();
	}

	/**
	 * Both bounds are inclusive and compared as text, so the range and the ascending order follow
	 * calendar order only when use_date uses a fixed-width, most-significant-first format.
	 */
	public ArrayList<BeanDataUsed> queryDataUsedByDate(String begin, String end) {
		ArrayList<BeanDataUsed> result = new ArrayList<BeanDataUsed>();
		SelectionBuilder w = new SelectionBuilder();
		w.table("data_used")
				.where("use_date>=?", begin)
				.where("use_date<=?", end);
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = mDBHelper.getReadableDatabase();
			cur = w.query(db, null, "use_date ASC");
			while (cur.moveToNext()) {
				result.add(BeanUtil.make(cur));
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * Keeps rows whose use_date is fewer than days days before today in local time. With days 7,
	 * today and the six previous days match. A later date gives a negative difference and also
	 * matches, and a value SQLite cannot parse as a date is excluded. orderBy is passed straight
	 * to the query.
	 */
	public ArrayList<BeanDataUsed> queryDataUsedRecently(String pkgName,
			int days, String orderBy) {
		ArrayList<BeanDataUsed> result = new ArrayList<BeanDataUsed>();
		SelectionBuilder w = new SelectionBuilder();
		w.table("data_used")
				.where("pkg_name=?", pkgName)
				.where("julianday(date('now','localtime'))-julianday(use_date) < ?",
						String.valueOf(days));
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = mDBHelper.getReadableDatabase();
			cur = w.query(db, null, orderBy);
			while (cur.moveToNext()) {
				result.add(BeanUtil.make(cur));
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return result;
	}

	/**
	 * Adds the deltas to the row for this package and date, so tx 100 plus mobieTx 50 stores 150,
	 * or inserts a row with the deltas as its totals; insert or update errors are logged and
	 * return false.
	 */
	public boolean updateDataUsed(SQLiteDatabase db, String date,
			String pkgName, long mobieTx, long mobileRx, long mobileFg,
			long mobileBg) {

		SelectionBuilder w = new SelectionBuilder();
		w.table("data_used").where("pkg_name=?", pkgName)
				.where("use_date=?", date);
		Cursor c = null;
		boolean ret = false;
		try {
			c = w.query(db, null, null);

			if (c != null && c.getCount() > 0) {
				// update
				try {
					// If several rows share the package and date, only the first one returned is
					// updated.
					c.moveToFirst();
					BeanDataUsed b = BeanUtil.make(c);
					b.setMobiTx(b.getMobiTx() + mobieTx);
					b.setMobiRx(b.getMobiRx() + mobileRx);
					b.setMobiFg(b.getMobiFg() + mobileFg);
					b.setMobiBg(b.getMobiBg() + mobileBg);
					ret = BeanUtil.updateBean(b, db);
				} catch (Exception e) {
					Logger.d(TAG, "call BeanUtil.updateBean failed", e);
					ret = false;
				}
			} else {
				// create
				try {
					BeanDataUsed b = new BeanDataUsed();
					b.setPkgName(pkgName);
					b.setUseDate(date);
					b.setMobiTx(mobieTx);
					b.setMobiRx(mobileRx);
					b.setMobiFg(mobileFg);
					b.setMobiBg(mobileBg);
					ret = BeanUtil.createBean(b, db);
				} catch (Exception e) {
					Logger.d(TAG, "call BeanUtil.createBean failed", e);
					ret = false;
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

}
