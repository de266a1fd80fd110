/*
 * Maps BeanDataUsed objects to and from rows of the data_used table. mapValues supplies the column
 * values for inserts and updates but leaves out _id, so an insert gets an autoincremented id and
 * an update changes only the data columns. make reads back the row the cursor is positioned on.
 * deleteBean and updateBean match rows by _id through SelectionBuilder.
 */
package com.zenrivio.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BeanUtil {

	public static boolean createBean(BeanDataUsed bean, SQLiteDatabase db) {

		// insertOrThrow throws SQLException on a failed insert instead of returning -1, so callers
		// see a failure as an exception.
		long id = db.insertOrThrow("data_used", null, mapValues(bean));
		if (id == -1)
			return false;
		else {
			return true;
		}
	}

	public static boolean deleteBean(BeanDataUsed bean, SQLiteDatabase db) {
		SelectionBuilder w = new SelectionBuilder();
		w.table("data_used");
		w.where("_id=?", String.valueOf(bean.getId()));
		int ret = w.delete(db);
		// true only when exactly one row matched the id; an unknown id deletes nothing and gives
		// false.
		if (ret == 1)
			return true;

		return false;

	}

	/**
	 * The cursor must be on a row and include these columns; the reserved_* columns are not read.
	 */
	public static BeanDataUsed make(Cursor c) {
		BeanDataUsed b = new BeanDataUsed();
		b.setId(c.getInt(c.getColumnIndex("_id")));
		b.setPkgName(c.getString(c.getColumnIndex("pkg_name")));
		b.setUseDate(c.getString(c.getColumnIndex("use_date")));
		b.setMobiBg(c.getLong(c.getColumnIndex("mobi_bg")));
		b.setMobiFg(c.getLong(c.getColumnIndex("mobi_fg")));
		b.setMobiRx(c.getLong(c.getColumnIndex("mobi_rx")));
		b.setMobiTx(c.getLong(c.getColumnIndex("mobi_tx")));
		return b;
	}

	private static ContentValues mapValues(BeanDataUsed bean) {
		ContentValues cv = new ContentValues();
		cv.put("pkg_name", bean.getPkgName());
		cv.put("use_date", bean.getUseDate());
		cv.put("mobi_bg", bean.getMobiBg());
		cv.put("mobi_fg", bean.getMobiFg());
		cv.put("mobi_rx", bean.getMobiRx());
		cv.put("mobi_tx", bean.getMobiTx());
		return cv;
	}

	public static boolean updateBean(BeanDataUsed bean, SQLiteDatabase db) {

		ContentValues cv = mapValues(bean);
		SelectionBuilder w = new SelectionBuilder();
		w.table("data_used");
		w.where("_id=?", String.valueOf(bean.getId()));
		int ret = w.update(db, cv);
		// As with delete, success means exactly one row changed.
		if (ret == 1)
			return true;
		return false;

	}
}
