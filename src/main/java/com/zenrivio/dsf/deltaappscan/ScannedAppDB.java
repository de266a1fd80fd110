/*
 * Keeps one SQLite row per package with the file size, modification time and engine version seen
 * at scan time, plus a sub-item count and a serialized infection array. getScannedAppInfo fills
 * the caller's object only when all four key values match. add inserts a row or replaces the one
 * for the same package, and remove and clearAppInfoRecords delete rows. Each public operation
 * locks the helper, opens the database and closes it before releasing the lock.
 */
package com.zenrivio.dsf.deltaappscan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.log.Logger;
import com.intel.android.io.ObjectSerializer;
import com.zenrivio.engine.Infection;

import java.io.Serializable;

public class ScannedAppDB
{
	private static final String TAG = "ScannedAppDBHelper";

	/* Table name */
	protected static final String TABLE_NAME = "AppInfo";
	
	/* Column names */
	protected static final String COLUMN_PKG = "pkg";
	
	protected static final String COLUMN_ENGINE_VERSION = "engine_ver";
	protected static final String COLUMN_FILE_SIZE = "file_size";
	protected static final String COLUMN_LAST_MODIFIED = "last_modified";
	protected static final String COLUMN_SUB_ITEMS = "subitems";

	protected static final String COLUMN_INFECTION = "infection";
	
	private static final String DB_NAME = "VSM_ScannedApps";
	/**
	 * pkg is the primary key, so there is at most one row per package, and addRecord's
	 * replace-on-conflict depends on it; a row saved without infections reads back a NULL blob.
	 */
	private static final String SQL_CREATE_APPINFO = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ COLUMN_PKG + " TEXT PRIMARY KEY, "
					+ COLUMN_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
					+ COLUMN_LAST_MODIFIED + " INTEGER NOT NULL DEFAULT 0, "
					+ COLUMN_ENGINE_VERSION + " INTEGER NOT NULL DEFAULT 0, "
					+ COLUMN_SUB_ITEMS + " INTEGER NOT NULL DEFAULT 0, "
					+ COLUMN_INFECTION + " BLOB DEFAULT NULL ); ";
					
	private ScannedAppDBHelper mDBHelper = null;
	private static ScannedAppDB sInstance = null;
	private Context mContext = null;

	private ScannedAppDB(Context context)
	{
		mContext = context.getApplicationContext();
		mDBHelper = new ScannedAppDBHelper(mContext, DB_NAME);
	}

	/**
	 * A null context on the first call returns null; after that, the argument is ignored.
	 */
	public static synchronized ScannedAppDB getInstance(Context context)
	{
		if(sInstance == null && context != null)
		{
			sInstance = new ScannedAppDB(context);
		}

		return sInstance;
	}

	/*********************************************************************************************
	 * InfectionInfo
	 ********************************************************************************************/
	static class InfectionInfo implements Serializable {
		/**
		 * Existing blobs are read back through this class, so changing its fields or this value
		 * can make deserialization fail; getScannedAppInfo catches that and reports no match.
		 */
		private static final long serialVersionUID = 7944115919854186747L;

		private String path;
	    private String name;
	    private String variant;
	    private int action;
	    private int type;
	    private int purpose;

		/**
		 * Copies Infection's six fields into plain values for the blob; getInfection passes them
		 * back to a new Infection in the same order.
		 */
		InfectionInfo(Infection infection) {
			this.path = infection.getPath();
			this.name = infection.getName();
			this.variant = infection.getVariant();
			this.action = infection.getAction();
			this.type = infection.getType();
			this.purpose = infection.getPurpose();
	    }

		Infection getInfection() {
	    	return new Infection(path, name, variant, action, type, purpose);
	    }
	}

	/**
	 * Returns null for null or zero-length input and keeps each index, so null entries stay null;
	 * for example, [a, null] becomes [Infection from a, null].
	 */
	Infection[] ConstructInfectionArray(InfectionInfo[] infectionInfo) {
		Infection[] infection = null;
		if (infectionInfo != null && infectionInfo.length > 0) {
			infection = new Infection[infectionInfo.length];
			for (int i = infectionInfo.length-1; i >= 0; --i) {
				if (infectionInfo[i] != null)
					infection[i] = infectionInfo[i].getInfection();
			}
		}
		return infection;
	}

	/**
	 * Expects a non-null array; addRecord calls it only with a non-empty one.
	 */
	InfectionInfo[] ConstructInfectionInfoArray(Infection[] infection) {
		InfectionInfo[] infectionInfo = new InfectionInfo[infection.length];
		for (int i = infection.length-1; i >= 0; --i) {
			if (infection[i] != null)
				infectionInfo[i] = new InfectionInfo(infection[i]);
		}
		return infectionInfo;
	}

	/**
	 * Inserts or replaces the record; returns 0 on success, -1 on failure.
	 */
	private long addRecord(SQLiteDatabase db, ScannedAppInfo info) {
		long result =  -1;
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		try {
			values.put(COLUMN_FILE_SIZE, info.fileSize);
			values.put(COLUMN_LAST_MODIFIED, info.lastModified);
			values.put(COLUMN_ENGINE_VERSION, info.engineVersion);
			values.put(COLUMN_SUB_ITEMS, info.subItems);
			// With no infections the column is left out, and because replace deletes the old row
			// before inserting, the column falls back to NULL instead of keeping an earlier blob.
			if (info.infection != null && info.infection.length > 0) {
				InfectionInfo infections[] = ConstructInfectionInfoArray(info.infection);
				values.put(COLUMN_INFECTION, ObjectSerializer.serialize(infections));
			}
			values.put(COLUMN_PKG, info.pkg);
			// insertWithOnConflict returns the new row id or -1; the return below maps any id,
			// such as 42, to 0, and caught errors such as a serialization failure give -1.
			result = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception e) {
			Logger.d(TAG, "addRecord()", e);
			result = -1;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return (result >= 0) ? 0 : -1;
	}

	public long add(ScannedAppInfo info) {
		long result = -1;
		Logger.d(TAG,"add app info");
		// A null info returns -1 without opening the database.
		if(info == null) return result;
		SQLiteDatabase db = null;
		// The lock is held until close, so no other call can use or close the shared database in
		// the middle of this operation.
		synchronized(mDBHelper)
		{
			try
			{
				db = mDBHelper.getWritableDatabase();
				result = addRecord(db, info);
			}
			catch (Exception e) {
				Logger.d(TAG,"add failed", e);
			}
			finally
			{
				if(db != null)	db.close();
			}
		}

		return result;
	}

	/**
	 * Removes all scanned app records
	 */
	public void clearAppInfoRecords() {
		SQLiteDatabase db = null;
		synchronized(mDBHelper) {
			try {
				db = mDBHelper.getWritableDatabase();

				// A null where clause deletes every row.
				db.delete(TABLE_NAME, null, null);
			} catch (Exception e) {
				Logger.d(TAG, "clear Record failed", e);
			} finally {
				if (db != null) db.close();
			}
		}
	}

	private final String wherePkg = COLUMN_PKG + "= ?";
	/**
	 * A row counts only when package, file size, modification time and engine version all match,
	 * so a change in any one of them, such as a new engine version, finds nothing.
	 */
	private final String queryScannedWhere = 
		" (" + COLUMN_PKG + "=?)" +  
		" and (" + COLUMN_FILE_SIZE + "=?)" + 
		" and (" + COLUMN_LAST_MODIFIED + "=?)" +
		" and (" + COLUMN_ENGINE_VERSION + "=?)";
			
	public boolean getScannedAppInfo(ScannedAppInfo info) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean result = false;

		if (info == null) return false;

		synchronized (mDBHelper) {
			try {
				db = mDBHelper.getReadableDatabase();
				// The numbers are bound as decimal text; a null pkg or engineVersion makes
				// Android's argument binding throw, which is caught below and returns false.
				cursor = db.query(TABLE_NAME, 
								new String[] {COLUMN_SUB_ITEMS, COLUMN_INFECTION}, 
								queryScannedWhere,
								new String [] {info.pkg, 
											Long.toString(info.fileSize),
											Long.toString(info.lastModified),
											info.engineVersion}, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					// Writes into the caller's object; if the blob is NULL, info.infection is left
					// as it was and the result is still true.
					info.subItems = cursor.getLong(cursor.getColumnIndex(COLUMN_SUB_ITEMS));
					byte[] data = cursor.getBlob(cursor.getColumnIndex(COLUMN_INFECTION));
					if (data != null) {
						info.infection = ConstructInfectionArray((InfectionInfo[])ObjectSerializer.deserialize(data));
					}
					result = true;
				}
			} catch (Exception e) {
				result = false;
				Logger.d(TAG, "getScannedAppInfo failed", e);
			} finally {
				if (cursor != null) cursor.close();
				if (db != null)	db.close();
			}
		} // end of synchronized

		return result;
	}

	public long remove(String pkg) {
		SQLiteDatabase db = null;
		long result = -1;
		
		if(pkg == null) return result;

		synchronized(mDBHelper)
		{
			try
			{
				db = mDBHelper.getWritableDatabase();

				// Returns the number of deleted rows, 0 when the package has no row, and -1 for a
				// null pkg or a failure.
				result = db.delete(TABLE_NAME, wherePkg, new String []{pkg});
			}
			catch (Exception e)
			{
				Logger.d(TAG, "remove Record failed", e);
			}
			finally
			{
				if(db != null)	db.close();
			}
		}
		return result;
	}

	/**
	 * onCreate runs when the database file is first created and makes the table.
	 */
	protected class ScannedAppDBHelper extends SQLiteOpenHelper 
	{
		/**
		 * DB version number
		 */
		protected static final int DATABASE_VERSION = 1;
		private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";
		
		public ScannedAppDBHelper(Context context, String dbName) 
		{
			super(context.getApplicationContext(), dbName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			Logger.d(TAG, "onCreate called...");
			createAllTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
		}
		
		public void createAllTable(SQLiteDatabase db)
		{
			//Create Scanned App Info table
			db.execSQL(SQL_CREATE_APPINFO);
		}
		
		public void removeTable(SQLiteDatabase db)
		{			
			db.execSQL(SQL_DROP_TABLE + TABLE_NAME);
		}
	} /* end of protected class ScannedAppDBHelper */
}
