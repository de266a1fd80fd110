/*
 * Persists Threat objects in one SQLite table and reads them back as ThreatRecords carrying their
 * row id. insert, update, delete and clearDB each open the writable database for one statement and
 * close it again. Reading is cursor-based: beginIteration opens a query over every row, hasNext
 * and next walk it through the single shared Iterator, and endIteration closes the cursor and
 * database. With no iteration open, next returns null and hasNext returns false.
 */
package com.zenrivio.dsf.threat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zenrivio.dsf.scan.core.Threat;

class ThreatDB
{
	/**
	 * A stored threat paired with the row id that update and delete expect.
	 */
	public static class ThreatRecord
	{
		public final long id;
		public final Threat threat;
		
		ThreatRecord(final long id, final Threat threat)
		{
			this.id = id;
			this.threat = threat;
		}
	}
	
	/**
	 * Opens DSF_THREAT_DB at version 1 and builds the threat table when the database is first
	 * created; the id column is declared INTEGER PRIMARY KEY, so it holds the row id that inserts
	 * return.
	 */
	private static class DbHelper extends SQLiteOpenHelper
	{
		// DB Related Params
		private static final int DB_VERSION = 1;
		
		// Table Related Params
		private static final String THREAT_TABLE_CREATE =
				"CREATE TABLE " + 
						THREAT_TBL_NAME +
						" (" +
						THREAT_TBL_COL_ID + " INTEGER PRIMARY KEY, " +
						THREAT_TBL_COL_CONTENT_TYPE + " TEXT NOT NULL, " +
						THREAT_TBL_COL_CONTENT_ID + " TEXT NOT NULL, " +
						THREAT_TBL_COL_THREAT_TYPE + " TEXT NOT NULL, " +
						THREAT_TBL_COL_THREAT_NAME + " TEXT, " +
						THREAT_TBL_COL_THREAT_VARIANT + " TEXT, " +
						THREAT_TBL_COL_THREAT_PATH + " TEXT, " +
						THREAT_TBL_COL_THREAT_WEIGHT + " INTEGER, " +
	                    THREAT_TBL_COL_THREAT_HOSTOBJNAME + " TEXT, " +
	                    THREAT_TBL_COL_META + " BLOB" +
						");";
		
		private static final String THREAT_TABLE_DROP =
				"DROP TABLE IF EXISTS " + THREAT_TBL_NAME + ";";
	
		public DbHelper(final Context context)
		{
			super(context, THREAT_DB_NAME, null, DB_VERSION);
		}
		
		/**
		 * Dropping first keeps CREATE TABLE from failing if a table of that name already exists.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(THREAT_TABLE_DROP);
			db.execSQL(THREAT_TABLE_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Nothing to do for now
		}
	}
	
	/**
	 * Wraps one read-only cursor over the whole table. Column positions are looked up once so next
	 * can read each row by index.
	 */
	private class Iterator
	{
		private final SQLiteDatabase mDB;
		private final Cursor mCursor;
		private final int THREAT_TBL_COL_ID_IDX;
		private final int THREAT_TBL_COL_CONTENT_TYPE_IDX;
		private final int THREAT_TBL_COL_CONTENT_ID_IDX;
		private final int THREAT_TBL_COL_THREAT_TYPE_IDX;
		private final int THREAT_TBL_COL_THREAT_NAME_IDX;
		private final int THREAT_TBL_COL_THREAT_VARIANT_IDX;
		private final int THREAT_TBL_COL_THREAT_PATH_IDX;
		private final int THREAT_TBL_COL_THREAT_WEIGHT_IDX;
		private final int THREAT_TBL_COL_THREAT_HOSTOBJNAME_IDX;
		private final int THREAT_TBL_COL_META_IDX;
		
		public Iterator()
		{
			mDB = mDbHelper.getReadableDatabase();
			mCursor = mDB.rawQuery("SELECT * FROM " + THREAT_TBL_NAME, null);
			// Leaves the cursor on the first row, or after the last when the table is empty, so
			// hasNext is false at once.
			mCursor.moveToFirst();
			THREAT_TBL_COL_ID_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_ID);
			THREAT_TBL_COL_CONTENT_TYPE_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_CONTENT_TYPE);
			THREAT_TBL_COL_CONTENT_ID_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_CONTENT_ID);
			THREAT_TBL_COL_THREAT_TYPE_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_THREAT_TYPE);
			THREAT_TBL_COL_THREAT_NAME_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_THREAT_NAME);
			THREAT_TBL_COL_THREAT_VARIANT_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_THREAT_VARIANT);
			THREAT_TBL_COL_THREAT_PATH_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_THREAT_PATH);
			THREAT_TBL_COL_THREAT_WEIGHT_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_THREAT_WEIGHT);
			THREAT_TBL_COL_THREAT_HOSTOBJNAME_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_THREAT_HOSTOBJNAME);
			THREAT_TBL_COL_META_IDX = mCursor.getColumnIndex(THREAT_TBL_COL_META);
		}
		
		/**
		 * Closes the cursor, then the database, each only if it is still open, so a second call
		 * does nothing.
		 */
		public void end()
		{
			if(!mCursor.isClosed())
			{
				mCursor.close();
			}
			if(mDB.isOpen())
			{
				mDB.close();
			}
		}
		
		/**
		 * Releases the cursor and database if the owner never called endIteration.
		 */
		@Override
		protected void finalize()
		{
			end();
		}
		
		public boolean hasNext()
		{
			return !mCursor.isAfterLast();
		}
		
		/**
		 * Builds a Threat from the current row, then advances the cursor; returns null once past
		 * the last row.
		 */
		public ThreatRecord next()
		{
			ThreatRecord record = null;
			if(!mCursor.isAfterLast())
			{
				final long id = mCursor.getLong(THREAT_TBL_COL_ID_IDX);
				final String contentType = mCursor.getString(THREAT_TBL_COL_CONTENT_TYPE_IDX);
				final String contentID = mCursor.getString(THREAT_TBL_COL_CONTENT_ID_IDX);
				final String threatType = mCursor.getString(THREAT_TBL_COL_THREAT_TYPE_IDX);
				final String threatName = mCursor.getString(THREAT_TBL_COL_THREAT_NAME_IDX);
				final String threatVariant = mCursor.getString(THREAT_TBL_COL_THREAT_VARIANT_IDX);
				final String threatPath = mCursor.getString(THREAT_TBL_COL_THREAT_PATH_IDX);
				final int threatWeight = mCursor.getInt(THREAT_TBL_COL_THREAT_WEIGHT_IDX);
				final String hostObjName = mCursor.getString(THREAT_TBL_COL_THREAT_HOSTOBJNAME_IDX);
				// The type was stored as getTypeString and is mapped back through Type.getType.
				final Threat threat = Threat.create(contentType, contentID, Threat.Type.getType(threatType), threatName, threatVariant, threatPath, threatWeight,hostObjName);
				final byte[] data = mCursor.getBlob(THREAT_TBL_COL_META_IDX);
				// A null or empty meta blob leaves the threat's meta map as Threat.create built
				// it.
				if(data!= null && data.length > 0) {
				    threat.putMetaMapBytes(data);
				}
				mCursor.moveToNext();
				record = new ThreatRecord(id, threat);
			}
			return record;
		}
	}
	
	// DB Related Constants
	private static final String THREAT_DB_NAME = "DSF_THREAT_DB";
	
	// Table Related Constants
	private static final String THREAT_TBL_NAME = "threat";
	/**
	 * The same name as SQLite's built-in row key; as an INTEGER PRIMARY KEY column, it is that
	 * key.
	 */
	private static final String THREAT_TBL_COL_ID = "rowid";
	private static final String THREAT_TBL_COL_CONTENT_TYPE = "content_type";
	private static final String THREAT_TBL_COL_CONTENT_ID = "content_id";
	private static final String THREAT_TBL_COL_THREAT_TYPE = "threat_type";
	private static final String THREAT_TBL_COL_THREAT_NAME = "threat_name";
	private static final String THREAT_TBL_COL_THREAT_VARIANT = "threat_variant";
	private static final String THREAT_TBL_COL_THREAT_PATH = "threat_path";
	private static final String THREAT_TBL_COL_THREAT_WEIGHT = "threat_weight";
	private static final String THREAT_TBL_COL_THREAT_HOSTOBJNAME = "threat_host_obj_name";
	private static final String THREAT_TBL_COL_META = "meta";
	
	// Member Variables
	private final DbHelper mDbHelper;
	/**
	 * Only one iteration at a time: set by beginIteration and cleared by endIteration.
	 */
	private Iterator mIterator = null;
	
	public ThreatDB(final Context context)
	{
		mDbHelper = new DbHelper(context.getApplicationContext());
	}
	
	public void beginIteration()
	{
		mIterator = new Iterator();
	}
	
	/**
	 * Removes every row but keeps the table.
	 */
	public void clearDB()
	{
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL("DELETE from "  + THREAT_TBL_NAME);
		db.close();
	}
	
	/**
	 * True only if exactly one row had that id.
	 */
	public boolean delete(final long id)
	{
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final int count = db.delete(THREAT_TBL_NAME, THREAT_TBL_COL_ID + "=" + id, null);
		db.close();
		return (count == 1);
	}
	
	public void endIteration()
	{
		if(mIterator != null)
		{
			mIterator.end();
			mIterator = null;
		}
	}
	
	
	/**
	 * Maps each Threat getter onto its column; insert, update and insertEx all use this mapping.
	 */
	private ContentValues getContentValues(final Threat threat) {
		final ContentValues values = new ContentValues();
		values.put(THREAT_TBL_COL_CONTENT_TYPE, threat.getInfectedObjType());
		values.put(THREAT_TBL_COL_CONTENT_ID, threat.getInfectedObjID());
		values.put(THREAT_TBL_COL_THREAT_TYPE, threat.getType().getTypeString());
		values.put(THREAT_TBL_COL_THREAT_NAME, threat.getName());
		values.put(THREAT_TBL_COL_THREAT_VARIANT, threat.getVariant());
		values.put(THREAT_TBL_COL_THREAT_PATH, threat.getPath());
		values.put(THREAT_TBL_COL_THREAT_WEIGHT, threat.getWeight());
		values.put(THREAT_TBL_COL_THREAT_HOSTOBJNAME,threat.getInfectedObjName());
		values.put(THREAT_TBL_COL_META, threat.getMetaMapBytes());
		return values;
	}
	
	/**
	 * Inserts through a compiled statement whose nine placeholders are bound in the listed column
	 * order, and returns the new row id. Unlike insert, it leaves the database open.
	 */
	private long insertEx(final Threat threat) {
	    final SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    final String SQL_INSERT = "INSERT INTO " + THREAT_TBL_NAME + " (" + 
                                            THREAT_TBL_COL_CONTENT_TYPE + "," +
                                            THREAT_TBL_COL_CONTENT_ID + "," + 
                                            THREAT_TBL_COL_THREAT_TYPE + "," +
                                            THREAT_TBL_COL_THREAT_NAME + "," +
                                            THREAT_TBL_COL_THREAT_VARIANT + "," +
                                            THREAT_TBL_COL_THREAT_PATH + "," +
                                            THREAT_TBL_COL_THREAT_WEIGHT + "," +
                                            THREAT_TBL_COL_THREAT_HOSTOBJNAME + "," +
                                            THREAT_TBL_COL_META +
                                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
	    final SQLiteStatement stmt = db.compileStatement(SQL_INSERT);
	    final ContentValues values = getContentValues(threat);
	    stmt.bindString(1, values.getAsString(THREAT_TBL_COL_CONTENT_TYPE));
	    stmt.bindString(2, values.getAsString(THREAT_TBL_COL_CONTENT_ID));
	    stmt.bindString(3, values.getAsString(THREAT_TBL_COL_THREAT_TYPE));
	    stmt.bindString(4, values.getAsString(THREAT_TBL_COL_THREAT_NAME));
	    stmt.bindString(5, values.getAsString(THREAT_TBL_COL_THREAT_VARIANT));
	    stmt.bindString(6, values.getAsString(THREAT_TBL_COL_THREAT_PATH));
	    stmt.bindLong(7, values.getAsInteger(THREAT_TBL_COL_THREAT_WEIGHT));
	    stmt.bindString(8, values.getAsString(THREAT_TBL_COL_THREAT_HOSTOBJNAME));
	    stmt.bindBlob(9, values.getAsByteArray(THREAT_TBL_COL_META));
	    final long id = stmt.executeInsert();
	    stmt.clearBindings();
	    return id;
	}
	
	/**
	 * Returns the new row id, or -1 if SQLite rejects the row, for example when a NOT NULL column
	 * receives null.
	 */
	public long insert(final Threat threat)
	{
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		long id = db.insert(THREAT_TBL_NAME, null, getContentValues(threat));
		db.close();
		return id;
	}
	
	public boolean hasNext()
	{
		// False when beginIteration has not been called or endIteration already ran.
		return (mIterator == null ? false : mIterator.hasNext());
	}
	
	public ThreatRecord next()
	{
		return (mIterator == null ? null : mIterator.next());
	}
	
	/**
	 * Overwrites every column of the row with that id from the threat; true only if exactly one
	 * row changed.
	 */
	public boolean update(final long id, final Threat threat)
	{
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final String where = THREAT_TBL_COL_ID + "=" + id;
		final int count = db.update(THREAT_TBL_NAME, getContentValues(threat), where, null);
		db.close();
		return (count == 1);
	}
}
