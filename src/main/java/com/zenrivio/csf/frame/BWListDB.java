/*
 * Stores phone-number entries (type, number, second number, mask, note) in one SQLite table and
 * implements BWListStorage over it. Each database method takes the mOpenHelper lock, opens the
 * database, and closes it (and any cursor) in a finally block, so no connection outlives a call.
 * Adds reject a number already stored as the exact same string, and cap rows holding '*' or '?' at
 * MAX_WILDCARD_RECORD_NUM. Lookups standardize numbers through PhoneNumberStandardizerInvoker and
 * then compare them exactly or by suffix.
 */
package com.zenrivio.csf.frame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Database storage of black list and white list.
 */
public class BWListDB implements BWListStorage {

	/**
	 * Column names used in queries and ContentValues; rowid is SQLite's implicit row id and is not
	 * declared in the table schema.
	 */
	private static final String TABLE_NAME = "list";
	private static final String COLUMN_ROWID = "rowid";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_NUMBER = "number";
	private static final String COLUMN_NUMBER2 = "number2";
	private static final String COLUMN_MASK = "mask";
	private static final String COLUMN_NOTE = "note";
	private static final String EMPTY_STRING = "";
	/**
	 * Only number, type and mask are NOT NULL, and there is no UNIQUE constraint, so keeping one
	 * row per number depends on the checks in the add methods.
	 */
	private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " ("
			+ COLUMN_TYPE
			+ " INTEGER NOT NULL, "
			+ COLUMN_NUMBER
			+ " TEXT NOT NULL, "
			+ COLUMN_NUMBER2
			+ " TEXT, "
			+ COLUMN_MASK
			+ " INTEGER NOT NULL, "
			+ COLUMN_NOTE + " TEXT" + ");";
	/**
	 * getNote walks this result in number order and returns the note of the first row that
	 * matches.
	 */
	private static final String SQL_QUERY_NOTE = "SELECT note, number FROM "
			+ TABLE_NAME + " ORDER BY " + COLUMN_NUMBER;

	/**
	 * Rows come back ordered by note, then number, so getItem and getItems(List) pick the first
	 * match in that order.
	 */
	private static final String SQL_QUERY_TABLE = "SELECT rowid, "
			+ COLUMN_TYPE + ", " + COLUMN_NUMBER + ", " + COLUMN_NUMBER2 + ", "
			+ COLUMN_MASK + ", " + COLUMN_NOTE + " FROM " + TABLE_NAME
			+ " ORDER BY " + COLUMN_NOTE + ", " + COLUMN_NUMBER;
	/**
	 * In LIKE only % and _ are wildcards, so '*' and '?' here match those literal characters; the
	 * row count is the current number of wildcard entries.
	 */
	private static final String SQL_QUERY_WILDCARDS_RECORD = "SELECT "
			+ COLUMN_NUMBER + " FROM " + TABLE_NAME + " WHERE "
			+ COLUMN_NUMBER + " like '%*%' OR " + COLUMN_NUMBER
			+ " like '%?%'";
	/**
	 * A wildcard add is refused once this many wildcard rows exist; for example, four rows allow
	 * one more and five refuse it.
	 */
	private static final int MAX_WILDCARD_RECORD_NUM = 5;
	/**
	 * Also the monitor every database method synchronizes on, so reads and writes from different
	 * threads never overlap.
	 */
	protected final SQLiteOpenHelper mOpenHelper;
	protected static final int DATABASE_VERSION = 1;
	/**
	 * Used by matchNumber and getNote to normalize numbers before they are compared.
	 */
	protected PhoneNumberStandardizerInvoker mStandardizerInvoker;

	public BWListDB(Context context, String dbName) {
		mOpenHelper = new ListSQLiteOpenHelper(context, dbName);
		mStandardizerInvoker = new PhoneNumberStandardizerInvoker(context);
	}

	/**
	 * Schema is at version 1 and onUpgrade does nothing, so raising DATABASE_VERSION would leave
	 * an existing table unchanged.
	 */
	protected static class ListSQLiteOpenHelper extends SQLiteOpenHelper {

		public ListSQLiteOpenHelper(Context context, String dbName) {
			// Passing the application context means the helper keeps no reference to whatever
			// context the caller supplied.
			super(context.getApplicationContext(), dbName, null,
					DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {

			database.execSQL(SQL_CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
		}
	}

	/**
	 * Removes every row; an SQLiteException is swallowed, so the caller cannot tell whether
	 * anything was deleted.
	 */
	@Override
	public void clear() {
		SQLiteDatabase database = null;

		synchronized (mOpenHelper) {
			try {
				database = mOpenHelper.getWritableDatabase();
				database.delete(TABLE_NAME, null, null);
			} catch (SQLiteException e) {
				// Closing and nulling here means the finally block does not close the same
				// database a second time.
				if (database != null) {
					database.close();
					database = null;
				}
			} finally {
				if (database != null) {
					database.close();
				}
			}
		}
	}

	@Override
	public void delete(BWItem item) {
		SQLiteDatabase database = null;

		synchronized (mOpenHelper) {
			try {
				database = mOpenHelper.getWritableDatabase();
				// The id is a numeric field concatenated into the WHERE clause, so no selection
				// arguments are needed.
				database.delete(TABLE_NAME, COLUMN_ROWID + " = " + item.mId,
						null);
			} catch (SQLiteException e) {
				if (database != null) {
					database.close();
					database = null;
				}
			} finally {
				if (database != null) {
					database.close();
				}
			}
		}
	}

	/**
	 * Builds one "rowid in (...)" clause, so ids 3 and 7 give "rowid in (3, 7)". The array must be
	 * non-empty, because the last element is read as items[items.length - 1].
	 */
	@Override
	public void delete(BWItem[] items) {
		SQLiteDatabase database = null;

		synchronized (mOpenHelper) {
			StringBuffer where = new StringBuffer(COLUMN_ROWID);

			where.append(" in (");
			for (int i = 0; i < items.length - 1; i++) {
				where.append(items[i].mId);
				where.append(", ");
			}
			where.append(items[items.length - 1].mId).append(")");

			try {
				database = mOpenHelper.getWritableDatabase();
				database.delete(TABLE_NAME, where.toString(), null);
			} catch (SQLiteException e) {
				if (database != null) {
					database.close();
					database = null;
				}
			} finally {
				if (database != null) {
					database.close();
				}
			}
		}
	}

	/**
	 * Returns true only when a new row was inserted; item.mId receives the new rowid, or -1 if the
	 * insert fails, and is left untouched when the add is refused.
	 */
	@Override
	public boolean add(BWItem item) {

		boolean result = false;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		ContentValues initialValues = new ContentValues();

		initialValues.put(COLUMN_TYPE, item.mType);
		initialValues.put(COLUMN_NUMBER, item.mNumber);
		initialValues.put(COLUMN_NUMBER2, item.mNumber2);
		initialValues.put(COLUMN_MASK, item.mMask);
		initialValues.put(COLUMN_NOTE, item.mNote);

		synchronized (mOpenHelper) {

			try {
				database = mOpenHelper.getWritableDatabase();

				// Any '*' or '?' marks the number as a wildcard entry. The early return still runs
				// the finally block, which closes this cursor and the database.
				if (-1 != item.mNumber.indexOf('*')
						|| -1 != item.mNumber.indexOf("?")) {
					cursor = database.rawQuery(SQL_QUERY_WILDCARDS_RECORD,
							null);
					if (cursor.getCount() < MAX_WILDCARD_RECORD_NUM) {
						// The wildcard cursor is closed here because the variable is reused for
						// the duplicate query, and only that second cursor is closed in finally.
						cursor.close();
					} else {
						return false;
					}
				}
				// The duplicate check compares the raw stored string, so two spellings of the same
				// number that standardize alike can both be stored.
				cursor = database.query(TABLE_NAME, null, COLUMN_NUMBER + "=?",
						new String[] { item.mNumber }, null, null, null);

				if (cursor.getCount() == 0) {
					item.mId = database.insert(TABLE_NAME, null, initialValues);

					if (-1 != item.mId) {
						result = true;
					}
				}

			} catch (SQLiteException e) {
				result = false;
			} finally {
				close(cursor, database);
			}
		}

		return result;
	}

	/**
	 * The result has false for refused wildcards, true for inserted rows, and no entry for numbers
	 * already stored. If any insert fails or an SQLiteException occurs, every recorded entry is
	 * reset to false and the transaction is rolled back.
	 */
	@Override
	public Map<String, Boolean> add(Map<String, BWItem> list) {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		Cursor cursor = null;
		SQLiteDatabase database = null;
		boolean isTransSucc = true;
		int pendingWildcards = 0;

		synchronized (mOpenHelper) {

			try {
				database = mOpenHelper.getWritableDatabase();

				for (BWItem item : list.values()) {
					if (-1 != item.mNumber.indexOf('*')
							|| -1 != item.mNumber.indexOf("?")) {
						cursor = database.rawQuery(SQL_QUERY_WILDCARDS_RECORD,
								null);
						// pendingWildcards counts wildcard items accepted earlier in this batch
						// that are not inserted yet. With three stored wildcards, the first two
						// batch items pass (3+0, 3+1) and the third is refused (3+2=5).
						if (cursor.getCount() + pendingWildcards >= MAX_WILDCARD_RECORD_NUM) {
							// Refusals are recorded under item.mNumber, while the insert loop
							// looks entries up by map key.
							result.put(item.mNumber, false);
						} else {
							pendingWildcards++;
						}
						cursor.close();
					}
				}
				// Keys are only cursor positions; the map serves as a collection of every stored
				// number for the containsValue check below.
				Map<String, String> existingNumber = new HashMap<String, String>();
				cursor = database.query(TABLE_NAME, null, null, null, null,
						null, null);
				while (cursor.moveToNext()) {
					existingNumber.put(String.valueOf(cursor.getPosition()),
							cursor.getString(cursor
									.getColumnIndex(COLUMN_NUMBER)));
				}
				// The transaction covers only the inserts; the wildcard counts and the snapshot of
				// existing numbers are read before it begins.
				database.beginTransaction();

				for (String number : list.keySet()) {
					ContentValues initialValues = new ContentValues();
					if (result.get(number) != null) {
						continue;
					}
					BWItem item = list.get(number);
					// Only numbers stored before this call count as duplicates, because
					// existingNumber is not updated as rows are inserted.
					if (existingNumber.containsValue(item.mNumber)) {
						continue;
					}
					initialValues.put(COLUMN_TYPE, item.mType);
					initialValues.put(COLUMN_NUMBER, item.mNumber);
					initialValues.put(COLUMN_NUMBER2, item.mNumber2);
					initialValues.put(COLUMN_MASK, item.mMask);
					initialValues.put(COLUMN_NOTE, item.mNote);

					item.mId = database.insert(TABLE_NAME, null, initialValues);

					if (-1 != item.mId) {
						result.put(number, true);
					} else {
						// A failed insert leaves the transaction unmarked, so endTransaction rolls
						// back every insert made in this batch.
						isTransSucc = false;
					}
				}

				if (isTransSucc) {
					database.setTransactionSuccessful();
				}
			} catch (SQLiteException e) {
				isTransSucc = false;
			} finally {
				// The inTransaction check covers exceptions thrown before beginTransaction, when
				// no transaction is open.
				if (null != database && database.inTransaction()) {
					database.endTransaction();
				}
				close(cursor, database);
			}
			// After a rollback, entries that were true become false; numbers skipped as duplicates
			// still have no entry.
			if (!isTransSucc) {
				for (String key : result.keySet()) {
					result.put(key, false);
				}
			}
		}

		return result;
	}

	private void close(Cursor cursor, SQLiteDatabase database) {
		if (null != cursor) {
			cursor.close();
		}

		if (null != database) {
			database.close();
		}
	}

	/**
	 * Returns true only when exactly one row changed. If the number is unchanged, the row with
	 * that number is rewritten in place.
	 */
	@Override
	public boolean update(BWItem oldItem, BWItem item) {

		boolean result = false;
		Cursor cursor = null;
		SQLiteDatabase database = null;
		ContentValues initialValues = new ContentValues();

		initialValues.put(COLUMN_TYPE, item.mType);
		initialValues.put(COLUMN_NUMBER, item.mNumber);
		initialValues.put(COLUMN_NUMBER2, item.mNumber2);
		initialValues.put(COLUMN_MASK, item.mMask);
		initialValues.put(COLUMN_NOTE, item.mNote);

		synchronized (mOpenHelper) {
			try {
				database = mOpenHelper.getWritableDatabase();
				if (item.mNumber.equals(oldItem.mNumber)) {
					result = (1 == database.update(TABLE_NAME, initialValues,
							COLUMN_NUMBER + "=?", new String[] { item.mNumber }));
				} else {
					if (-1 != item.mNumber.indexOf('*')
							|| -1 != item.mNumber.indexOf("?")) {
						// Replacing one wildcard with another leaves the wildcard count unchanged,
						// so the cap is checked only when a plain number becomes a wildcard.
						if (-1 != oldItem.mNumber.indexOf('*')
								|| -1 != oldItem.mNumber.indexOf("?")) {

						} else {
							cursor = database.rawQuery(
									SQL_QUERY_WILDCARDS_RECORD, null);
							if (cursor.getCount() < MAX_WILDCARD_RECORD_NUM) {
								cursor.close();
							} else {
								return false;
							}
						}
					}
					cursor = database.query(TABLE_NAME, null, COLUMN_NUMBER
							+ "=?", new String[] { item.mNumber }, null, null, null);

					// If the new number is not stored, the old row is rewritten under the new
					// number. Otherwise the row already holding the new number is overwritten and
					// the old row stays as it was.
					if (cursor.getCount() == 0) {
						result = (1 == database.update(TABLE_NAME,
								initialValues, COLUMN_NUMBER + "=?",
								new String[] { oldItem.mNumber }));
					} else {
						result = (1 == database.update(TABLE_NAME,
								initialValues, COLUMN_NUMBER + "=?",
								new String[] { item.mNumber }));
					}

				}
			} catch (SQLiteException e) {
				result = false;
			} finally {
				close(cursor, database);
			}
		}

		return result;
	}

	/**
	 * Scans every row and returns the first one whose number matches through matchNumber, or null
	 * if none matches or an SQLiteException occurs. A null number2 or an empty note comes back as
	 * "".
	 */
	@Override
	public BWItem getItem(String number) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		BWItem result = null;
		synchronized (mOpenHelper) {

			try {
				database = mOpenHelper.getReadableDatabase();
				cursor = database.rawQuery(SQL_QUERY_TABLE, null);

				int ridIdx, typeIdx, numberIdx, number2Idx, maskIdx, noteIdx;

				if (null != cursor) {
					ridIdx = cursor.getColumnIndex(COLUMN_ROWID);
					typeIdx = cursor.getColumnIndex(COLUMN_TYPE);
					numberIdx = cursor.getColumnIndex(COLUMN_NUMBER);
					number2Idx = cursor.getColumnIndex(COLUMN_NUMBER2);
					maskIdx = cursor.getColumnIndex(COLUMN_MASK);
					noteIdx = cursor.getColumnIndex(COLUMN_NOTE);

					while (cursor.moveToNext()) {
						if (matchNumber(number,
								cursor.getString(numberIdx))) {
							result = new BWItem();
							result.mId = cursor.getLong(ridIdx);
							result.mType = cursor.getInt(typeIdx);
							result.mNumber = cursor.getString(numberIdx);
							result.mNumber2 = cursor.getString(number2Idx);

							if (null == result.mNumber2) {
								result.mNumber2 = EMPTY_STRING;
							}
							result.mMask = cursor.getInt(maskIdx);
							result.mNote = cursor.getString(noteIdx);

							if (null == result.mNote
									|| result.mNote.length() == 0) {
								result.mNote = EMPTY_STRING;
							}
							break;
						}
					}
				}
			} catch (SQLiteException e) {
			} finally {
				close(cursor, database);
			}
		}

		return result;
	}

	/**
	 * Returns every row in note-then-number order. An SQLiteException yields whatever rows were
	 * read before it, possibly none.
	 */
	@Override
	public List<BWItem> getItems() {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		List<BWItem> result = new LinkedList<BWItem>();

		synchronized (mOpenHelper) {
			try {
				database = mOpenHelper.getReadableDatabase();
				cursor = database.rawQuery(SQL_QUERY_TABLE, null);

				int ridIdx = cursor.getColumnIndex(COLUMN_ROWID), typeIdx = cursor
						.getColumnIndex(COLUMN_TYPE), numberIdx = cursor
						.getColumnIndex(COLUMN_NUMBER), number2Idx = cursor
						.getColumnIndex(COLUMN_NUMBER2), maskIdx = cursor
						.getColumnIndex(COLUMN_MASK), noteIdx = cursor
						.getColumnIndex(COLUMN_NOTE);

				while (cursor.moveToNext()) {
					BWItem item = new BWItem();
					item.mId = cursor.getLong(ridIdx);
					item.mType = cursor.getInt(typeIdx);
					item.mNumber = cursor.getString(numberIdx);
					item.mNumber2 = cursor.getString(number2Idx);

					if (null == item.mNumber2) {
						item.mNumber2 = EMPTY_STRING;
					}
					item.mMask = cursor.getInt(maskIdx);
					item.mNote = cursor.getString(noteIdx);

					if (null == item.mNote || item.mNote.length() == 0) {
						item.mNote = EMPTY_STRING;
					}
					result.add(item);
				}
			} catch (SQLiteException e) {
			} finally {
				close(cursor, database);
			}
		}

		return result;
	}

	/**
	 * The result has one entry per input item, in input order: the first stored row matching that
	 * item's number, or a new BWItem with a null mNumber when nothing matches.
	 */
	@Override
	public List<BWItem> getItems(List<BWItem> items) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		List<BWItem> result = new ArrayList<BWItem>();
		synchronized (mOpenHelper) {

			List<String> orders = new ArrayList<String>();
			List<BWItem> totalItems = new ArrayList<BWItem>();
			try {
				database = mOpenHelper.getReadableDatabase();
				cursor = database.rawQuery(SQL_QUERY_TABLE, null);
				int ridIdx, typeIdx, numberIdx, number2Idx, maskIdx, noteIdx;

				if (null != cursor) {
					ridIdx = cursor.getColumnIndex(COLUMN_ROWID);
					typeIdx = cursor.getColumnIndex(COLUMN_TYPE);
					numberIdx = cursor.getColumnIndex(COLUMN_NUMBER);
					number2Idx = cursor.getColumnIndex(COLUMN_NUMBER2);
					maskIdx = cursor.getColumnIndex(COLUMN_MASK);
					noteIdx = cursor.getColumnIndex(COLUMN_NOTE);

					while (cursor.moveToNext()) {
						// orders and totalItems are filled in step, so index i in one list refers
						// to the same row in the other.
						orders.add(cursor.getString(numberIdx));
						BWItem item = new BWItem();
						item.mId = cursor.getLong(ridIdx);
						item.mType = cursor.getInt(typeIdx);
						item.mNumber = cursor.getString(numberIdx);
						item.mNumber2 = cursor.getString(number2Idx);

						if (null == item.mNumber2) {
							item.mNumber2 = EMPTY_STRING;
						}
						item.mMask = cursor.getInt(maskIdx);
						item.mNote = cursor.getString(noteIdx);

						if (null == item.mNote || item.mNote.length() == 0) {
							item.mNote = EMPTY_STRING;
						}
						totalItems.add(item);
					}
				}
			} catch (SQLiteException e) {
			} finally {
				close(cursor, database);
			}

			// Matching runs after the database is closed but still under the lock. Each pair
			// compared standardizes both numbers again through matchNumber.
			for (BWItem item : items) {
				boolean isSuccess = false;
				for (int i = 0; i < orders.size(); i++) {
					if (matchNumber(item.mNumber,
							orders.get(i))) {
						result.add(totalItems.get(i));
						isSuccess = true;
						break;
					}
				}
				if (!isSuccess) {
					item = new BWItem();
					item.mNumber = null;
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Applies the same exact-or-suffix rule as matchNumber, but standardizes only the stored
	 * number; the number argument is compared as given and must not be null.
	 */
	@Override
	public String getNote(String number) {
		String result = null;
		SQLiteDatabase database = null;
		Cursor cursor = null;
		synchronized (mOpenHelper) {

			try {
				database = mOpenHelper.getReadableDatabase();
				cursor = database.rawQuery(SQL_QUERY_NOTE, null);
				int numberIdx, noteIdx;

				if (null != cursor) {
					noteIdx = cursor.getColumnIndex(COLUMN_NOTE);
					numberIdx = cursor.getColumnIndex(COLUMN_NUMBER);
					while (cursor.moveToNext()) {

						String parsedNumber = cursor.getString(numberIdx);
						String standardizedParsedNumber = mStandardizerInvoker
								.standardizePhoneNumber(parsedNumber);
						if (number.length() <= 6) {
							if (standardizedParsedNumber.equals(number)) {
								result = cursor.getString(noteIdx);
								break;
							}
						} else {
							if (standardizedParsedNumber.length() > 6
									&& number.endsWith(standardizedParsedNumber)) {
								result = cursor.getString(noteIdx);
								break;
							}
						}
					}
				}
			} catch (SQLiteException e) {
			} finally {
				close(cursor, database);
			}
			// A stored empty note is returned as null, so callers see null both for no match and
			// for a blank note.
			if (null == result || result.length() != 0) {
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Standardizes both numbers. A standardized input of at most six characters must equal the
	 * stored number exactly. A longer input matches when it ends with a stored number longer than
	 * six characters: taking the standardized forms as given, "4915123456789" matches
	 * "15123456789", but a stored "123456" never matches a long input.
	 */
	boolean matchNumber(String inNumber, String parsedNumber) {
		boolean matchResult = false;
		inNumber = mStandardizerInvoker.standardizePhoneNumber(inNumber);
		parsedNumber = mStandardizerInvoker
				.standardizePhoneNumber(parsedNumber);
		if (inNumber.length() <= 6) {
			matchResult = parsedNumber.equals(inNumber);
		} else {
			matchResult = parsedNumber.length() > 6
					&& inNumber.endsWith(parsedNumber);
		}
		return matchResult;
	}
}
