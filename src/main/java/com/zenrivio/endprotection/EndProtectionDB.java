package com.zenrivio.endprotection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class impements the DB operations of End Protection.
 */
public class EndProtectionDB {
	/** Table name */
	private static final String TABLE_NAME = "trust_app_table";
	/** Name of the app package name column */
	public static final String COLUMN_PKG_NAME = "pkgName";
	/** SQL statement of creating table */
	private static final String SQL_CREATE_TABLE =
		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
		COLUMN_PKG_NAME + " TEXT NOT NULL, " +			// Pkg name  
		" PRIMARY KEY (" + COLUMN_PKG_NAME + "))";		// Primary Key
	/** Query all trusted apps from the table */
	private static final String SQL_QUERY_ALL = "SELECT * FROM " + TABLE_NAME;
	/** The unique instance of this class */
	private static EndProtectionDB sInstance;

	/**
	 * The inner data base open hepler
	 */
	protected static class EPSQLiteOpenHelper extends SQLiteOpenHelper {
		/**
		 * Constructs an helper instance
		 * @param context
		 */
		public EPSQLiteOpenHelper(Context context) {
			// The singleton helper keeps only the application context.
			super(context.getApplicationContext(), DB_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_TABLE);
		}
		
		/**
		 * There is only version 1, so upgrades do nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		/**
		 * Closes the data base.
		 * @param db the datbase to be closed.
		 * @param cur the cursor to be closed.
		 */
		void close(SQLiteDatabase db, Cursor cur) {
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}

		/**
		 * Determines if the specified package name is trust
		 * @param pkg the name of package
		 * @return true means this app is marked trust if fond the row, otherwise return false.
		 * Or database executed failed.
		 */
		boolean isTrust(String pkg) {
			// Every path replaces this value. A matching row gives true, while a null cursor or an
			// SQLite error gives false.
			boolean result = true;
			SQLiteDatabase db = null;
			Cursor cur = null;
			// Locking the helper serializes the open, use and close of a database handle across
			// these methods.
			synchronized(this) {
				try {
					db = getReadableDatabase();
					cur = db.rawQuery(SQL_QUERY_ALL + " WHERE " +
							COLUMN_PKG_NAME + " = ?", new String[]{pkg});
					if (cur != null) {
						result = cur.moveToFirst();
					} else {
						result = false;
					}
				} catch (SQLiteException e) {
					result = false;
				} finally {
					close(db, cur);
				}
			}
			return result;
		}

		/**
		 * Gets a list of the trustee apps.
		 */
		Set<String> getAllApps() {
			Set<String> apps = new HashSet<String>();
			SQLiteDatabase db = null;
			Cursor cur = null;
			synchronized(this) {
				try {
					db = getReadableDatabase();
					cur = db.rawQuery(SQL_QUERY_ALL, null);
					// If this fails, the SQLiteException is caught and an empty set is returned.
					int columnIndex = cur.getColumnIndex(COLUMN_PKG_NAME);
					while (cur.moveToNext()) {
						apps.add(cur.getString(columnIndex));
					}
				} catch (SQLiteException e) {
					// Return the apps read so far
				} finally {
					close(db, cur);
				}
			}
			return apps;
		}

		/**
		 * Drops all rows from the database
		 * @return returns true if the data is deleted from table, nothing for other
		 */
		boolean clear() {
			boolean result = true;
			synchronized(this) {
				SQLiteDatabase db = null;
				try {
					db = getWritableDatabase();
					// A null where-clause deletes every row.
					db.delete(TABLE_NAME, null, null);
				} catch (SQLiteException e) {
					result = false;
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
			return result;
		}

		/**
		 * Adds a package to the database
		 * @param pkg the name of package need to add
		 * @return true if the row is inserted successfully.
		 */
		boolean add(String pkg) {
				final ContentValues cv = new ContentValues();
				cv.put(COLUMN_PKG_NAME, pkg);
				long id = -1L;
				synchronized(this) {
					SQLiteDatabase db = null;
					try {
						db = getWritableDatabase();
						// insert returns -1 on failure, including a duplicate primary key, so a
						// repeated package yields false.
						id = db.insert(TABLE_NAME, null, cv);
					} catch (SQLiteException e) {
					} finally {
						if (db != null) {
							db.close();
						}
					}
				}
				return -1L != id ;
		}

		/**
		 * Deletes the specified package from the list
		 * @param pkg the name of package to be deleted
		 * @return false if the database operation failed, otherwise true.
		 */
		boolean delete(String pkg) {
			synchronized(this) {
				SQLiteDatabase db = null;
				try {
					db = getWritableDatabase();
					// This succeeds even when no row matched. Only an SQLiteException gives false.
					db.delete(TABLE_NAME, COLUMN_PKG_NAME + "=?", new String[] { pkg });
				} catch (SQLiteException e) {
					return false;
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
			return true;
		}

		/**
		 * Batch-delete more than one package from the list
		 * @param pkgs the list of packages that is needed to be deleted
		 * @return true if data is deleted from the table, otherwise the table
		 * is not changed / no action executed.
		 */
		public boolean delete(List<String> pkgs) {
			synchronized(this) {
				SQLiteDatabase db = null;
				try {
					db = getWritableDatabase();
					// Either all deletes apply or none do. Ending without setTransactionSuccessful
					// rolls the batch back.
					db.beginTransaction();
					for (String pkg:pkgs) {
						db.delete(TABLE_NAME, COLUMN_PKG_NAME + "=?", new String[] { pkg });
					}
					db.setTransactionSuccessful();
				} catch (SQLiteException e) {
					return false;
				} finally {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				}
			}
			return true;
		}
	};
	
	/**
	 * The first caller's context builds the singleton, and later contexts are ignored. A null
	 * context is rejected only before the instance exists.
	 */
	public static synchronized EndProtectionDB getInstance(Context context) {
		if (sInstance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context should not be null!");
			}
			sInstance = new EndProtectionDB(context);
		}
		return sInstance;
	}

	/** Base information of table */
	private static final String DB_NAME = "EndProtectionDB";
	/**
	 * Raising this calls onUpgrade, which changes nothing.
	 */
	protected static final int DATABASE_VERSION = 1;

	/** Instance of the underlying data base */
	protected final EPSQLiteOpenHelper mDB;
	/** Client-side cache of trusted app list */
	private DBCache mCache;
	/** Constructors */
	private EndProtectionDB(Context context) {
		mDB = new EPSQLiteOpenHelper(context);
		// The cache loads every row here, so the first getInstance reads the database.
		mCache = new DBCache();
	}

	/**
	 * Clears all set of trustee apps
	 */
	public void clear() {
		mCache.clear();
	}

	/**
	 * Adds newly specified trust app package to the database
	 * @param pkg the name of package to be added
	 */
	public void add(String pkg) {
		mCache.add(pkg);
	}

	/**
	 * Deletes a package from the database
	 * @param pkg the name of package to be deleted
	 */
	public void delete(String pkg) {
		mCache.delete(pkg);
	}
	

	/**
	 * Batch-delete more than one package from the list
	 * @param pkgs the list of packages that is needed to be deleted
	 */
	public void delete(List<String> pkgs) {
		mCache.delete(pkgs);
	}

	/**
	 * Determines if the specified package name is trust
	 * @param pkg the name of package
	 * @return true if this app is in the trusted app list, otherwise false.
	 */
	public boolean isTrusted(String pkg) {
		return mCache.isTrusted(pkg);
	}
	
	/**
	 * Gets a list of the trustee apps.
	 */
	public Set<String> getAllTrustedApps() {
		return mCache.getAll();
	}

    /**
     * A client-side cache of trusted app list for better query performance.
     */
    private class DBCache {
    	/**
    	 * Each write goes to the database first. The in-memory set changes only when that write
    	 * succeeds, keeping the two in step.
    	 */
    	private Set<String> mTrustedApps;
    	DBCache() {
    		init();
    	}
    	private synchronized void init() {
			mTrustedApps = mDB.getAllApps();
		}
    	
    	synchronized void add(String app) {
    		// Known apps are skipped without touching the database.
    		if (!mTrustedApps.contains(app)) {
    			if (mDB.add(app)) {
    				mTrustedApps.add(app);
    			}
    		}
    	}
    	
    	synchronized void clear() {
    		if (mDB.clear()) {
    			mTrustedApps.clear();
    		}
    	}

    	synchronized void delete(String app) {
    		if (mTrustedApps.contains(app)) {
    			if (mDB.delete(app)) {
    				mTrustedApps.remove(app);
    			}
    		}
    	}
    	
    	synchronized void delete(List<String> apps) {
    		// Apps missing from the cache are still deleted from the database. The set changes
    		// only if the whole transaction succeeded.
    		if (mDB.delete(apps)) {
        		for (String app : apps) {
        			mTrustedApps.remove(app);
        		}
    		}
    	}
    	
    	synchronized Set<String> getAll() {
    		// A copy is returned, so callers such as needMonitor can remove entries without
    		// changing the cache. The cast holds because getAllApps builds a HashSet.
    		return (Set<String>)((HashSet<String>)mTrustedApps).clone();
    	}

    	synchronized boolean isTrusted(String app) {
    		return mTrustedApps.contains(app);
    	}
    }
}
