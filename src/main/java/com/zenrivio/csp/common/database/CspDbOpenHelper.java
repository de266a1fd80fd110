package com.zenrivio.csp.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csp.common.logging.Tracer;


/**
 * This  class opens, closes, and generates the string tables.<br>
 * A utility class to manage database creation and version management.
 *
 */
public class CspDbOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "CspDbOpenHelper"; //$NON-NLS-1$
	private static CspDbOpenHelper instance = null;

	/**
	 * Constructor to create class object.
	 *
	 * @param context the context
	 */
	private CspDbOpenHelper(Context context) {
		// The version stays 1 and onUpgrade is empty, so schema changes reach only new or
		// recreated files. The name must match the path CspDatabase deletes.
		super(context, "csp.db",
				null, 1);
	}

	/**
	 * Gets the single instance of CspDbOpenHelper.
	 *
	 * @param context the context
	 * @return single instance of CspDbOpenHelper
	 */
	public static CspDbOpenHelper getInstance(Context context) {
		// The first context passed is kept until reset() clears the instance.
		if (instance == null) {
			instance = new CspDbOpenHelper(context);
		}
		return instance;
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#
	 * onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// An exception stops the remaining statements. Those already run stay, and the file
			// still counts as created.
			if (CspSqlConstants.sql != null && CspSqlConstants.sql.length > 0) {
				for(String sql : CspSqlConstants.sql) {
					db.execSQL(sql);
				}
			}	
		} catch(Exception exp) {
			Tracer.e(TAG, "Exception in onCreate :" + exp.getMessage()); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#
	 * onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Reset the instance
	 */
	public void reset(){
		instance = null;
	}
}
