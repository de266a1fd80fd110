/*
 * Wraps the helper's database handle for the modes table. Callers must call openAppDBforRead or
 * openAppDBforWrite before any query or write method, because those methods use the handle stored
 * by the last open, and closeAppDB closes it through the helper. Deletes, renames and app updates
 * match on profilename, while reads and the existence check match on customprofilename. Inserts
 * put the first profile name into profilename and the unique name into customprofilename.
 */
package com.zenrivio.modes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.modes.AppInfo;

import java.util.List;

public class AppProtectDatasource 
{
	private String LOG_TAG = "AppProtectDataSource";
	// Database fields.
	private SQLiteDatabase AppProDatabase;
	private AppProtectDatabaseHelper AppProDBHelper;

	public AppProtectDatasource(Context context) 
	{
		AppProDBHelper = new AppProtectDatabaseHelper(context);
	}

	/**
	 * Removes every row but keeps the table.
	 */
	public void ClearDatabase()
	{
		String sql2= "DELETE FROM "+ AppProtectDatabaseHelper.TABLE_NAME;
		AppProDatabase.execSQL(sql2);
		Logger.info(LOG_TAG, "Entire data DELETED");

	}

	/**
	 * This matches profilename, not customprofilename. String.valueOf turns a null name into the
	 * text "null", so the argument is never an SQL NULL.
	 */
	public void DeleteProfile(String customProfileName)
	{	
		AppProDatabase.delete(AppProtectDatabaseHelper.TABLE_NAME,
				AppProtectDatabaseHelper.COLUMN_PROFILENAME + " = ?",
				new String[] { String.valueOf(customProfileName) });
		Logger.info(LOG_TAG, "Profile info Deleted");
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure; that value is logged and passed back to the
	 * caller.
	 */
	public long InsertProfileData(String customProfileName, String appName,
			String packageName, int uid, int status, String uniqueCustomProfileName, int mode_status)
	{ 
		if (Logger.isLoggable(LOG_TAG, Log.WARN))
			Logger.debug(LOG_TAG,
					"AppMgrDatasource: InsertProfileData: Inserting data in AppProData");

		ContentValues initialValues = new ContentValues();
		initialValues.put(AppProtectDatabaseHelper.COLUMN_PROFILENAME,customProfileName);
		initialValues.put(AppProtectDatabaseHelper.COLUMN_APPNAME, appName);
		initialValues.put(AppProtectDatabaseHelper.COLUMN_PACKAGENAME, packageName);
		initialValues.put(AppProtectDatabaseHelper.COLUMN_UID,uid);
		initialValues.put(AppProtectDatabaseHelper.COLUMN_STATUS,status);
		initialValues.put(AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME, uniqueCustomProfileName);
		initialValues.put(AppProtectDatabaseHelper.COLUMN_MODESTATUS, mode_status);
		long rv = AppProDatabase.insert(AppProtectDatabaseHelper.TABLE_NAME, null,
				initialValues);

		if(rv < 0)
			Logger.error(LOG_TAG,"Did Not Insert");

		return rv;
	}

	/**
	 * Renames the display name on every row of the mode whose profilename equals oldmodeName.
	 */
	public void UpdateModeName(String oldmodeName, String newModeName)
	{
		if (Logger.isLoggable(LOG_TAG, Log.WARN))
			Logger.debug(LOG_TAG,"update Mode Name : Updating DB for : "+oldmodeName+" New mode Name is: "+ newModeName);

		int result = 0;

		ContentValues args = new ContentValues();

		args.put(AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME, newModeName);
		result = AppProDatabase.update(
				AppProtectDatabaseHelper.TABLE_NAME, args,
				AppProtectDatabaseHelper.COLUMN_PROFILENAME + " = ?",
				new String[] { String.valueOf(oldmodeName) });

		if (Logger.isLoggable(LOG_TAG, Log.INFO)) 
			Logger.info(LOG_TAG, result+ " Rows Updated");
	}

	public void closeAppDB()
	{
		AppProDBHelper.close();
	}

	/**
	 * Returns app name, package, uid and status for the rows whose customprofilename equals the
	 * argument.
	 */
	public Cursor getProfileData(String profileName) 
	{
		Logger.info(LOG_TAG, "get profile data: Fetching profile data for : "+profileName);

		String[] columns = new String[] { 
				AppProtectDatabaseHelper.COLUMN_APPNAME,
				AppProtectDatabaseHelper.COLUMN_PACKAGENAME,
				AppProtectDatabaseHelper.COLUMN_UID,
				AppProtectDatabaseHelper.COLUMN_STATUS };

		return AppProDatabase.query(AppProtectDatabaseHelper.TABLE_NAME,
				columns, AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME + " = ?",
				new String[] { String.valueOf(profileName) }, null,
				null, null);
	}

	/**
	 * Grouping by customprofilename gives one row per mode. SQLite takes profilename and
	 * modestatus from one row of each group, and those values are the same across a mode's rows
	 * when they are written together.
	 */
	public Cursor getProfileNamesAndLockStatus()
	{
		Logger.info(LOG_TAG, "get profileName & Lock Info");

		String[] columns = {AppProtectDatabaseHelper.COLUMN_PROFILENAME,
				AppProtectDatabaseHelper.COLUMN_MODESTATUS, 
				AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME};
		return AppProDatabase.query(AppProtectDatabaseHelper.TABLE_NAME,columns,  
				null, null, AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME, null, AppProtectDatabaseHelper.COLUMN_PROFILENAME);
	}

	/**
	 * Column indexes are looked up once. Each AppInfo is then bound and executed inside a single
	 * transaction, which setTransactionSuccessful followed by endTransaction commits. An empty
	 * list commits an empty transaction. uid and status are not bound here.
	 */
	public void insertProfileData(List<AppInfo> AppInfoInserted, String customProfileName, String uniqueCustomProfileName, int mode_status)
	{
		if (Logger.isLoggable(LOG_TAG, Log.WARN))
			Logger.debug(LOG_TAG,
					"AppMgrDatasource: InsertProfileData: Inserting data in AppProData");

		DatabaseUtils.InsertHelper iHelper = new DatabaseUtils.InsertHelper(AppProDatabase, AppProtectDatabaseHelper.TABLE_NAME);
		final int profileName = iHelper.getColumnIndex(AppProtectDatabaseHelper.COLUMN_PROFILENAME);
		final int appName = iHelper.getColumnIndex(AppProtectDatabaseHelper.COLUMN_APPNAME);
		final int packageName = iHelper.getColumnIndex(AppProtectDatabaseHelper.COLUMN_PACKAGENAME);
		final int modeStatus = iHelper.getColumnIndex(AppProtectDatabaseHelper.COLUMN_MODESTATUS);
		final int customProfileNAme = iHelper.getColumnIndex(AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME);

		AppProDatabase.beginTransaction();

		for(AppInfo appObject: AppInfoInserted)
		{
			iHelper.prepareForInsert();

			iHelper.bind(profileName, customProfileName);

			iHelper.bind(appName, appObject.getAppName());

			iHelper.bind(packageName, appObject.getpackageName());

			iHelper.bind(modeStatus, mode_status);

			iHelper.bind(customProfileNAme, uniqueCustomProfileName);


			iHelper.execute();

		}

		AppProDatabase.setTransactionSuccessful();
		AppProDatabase.endTransaction();
		iHelper.close();
	}

	public boolean isAppProDatabaseOpen()
	{
		return AppProDatabase.isOpen();

	}

	/**
	 * Any exception during the query is logged and reported as false.
	 */
	public boolean isProfilePresent(String profileName) 
	{
		Logger.info(LOG_TAG, "isProfilePresent: called");
		boolean isProfileExisting = false;
		Cursor pCursor = null;

		try
		{
			String[] columns = new String[] 
					{AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME };

			pCursor = AppProDatabase.query(AppProtectDatabaseHelper.TABLE_NAME,columns,
					AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME + " = ?",
					new String[] { String.valueOf(profileName) }, null, null, null);

			if (pCursor.getCount() > 0) {
				Logger.info(LOG_TAG,"AppProDATASOURSE: isProfilePresent: returning true");
				isProfileExisting = true;
				pCursor.close();
			} 

			else {
				Logger.info(LOG_TAG,"AppProDATASOURSE: isProfilePresent: returning false");
				isProfileExisting = false;
				pCursor.close();
			}
		}


		catch(Exception e) {
			Logger.warn(LOG_TAG, "isProfilePresent()", e);
			if (pCursor != null)
				pCursor.close();
			isProfileExisting = false;
		}

		return isProfileExisting;
	}

	public void openAppDBforRead()
	{
		AppProDatabase = AppProDBHelper.getReadableDatabase();
	}

	public void openAppDBforWrite()
	{
		AppProDatabase = AppProDBHelper.getWritableDatabase();
	}

	/**
	 * Writes the same app name, package, uid and status onto every row whose profilename matches.
	 */
	public void updateProfileData(String customProfileName, String appName,
			String packageName, int uid, int status) 
	{
		if (Logger.isLoggable(LOG_TAG, Log.WARN))
			Logger.debug(LOG_TAG,"update Profile : Updating DB for : "+customProfileName);


		int result = 0;
		ContentValues args = new ContentValues();

		args.put(AppProtectDatabaseHelper.COLUMN_APPNAME, appName);
		args.put(AppProtectDatabaseHelper.COLUMN_PACKAGENAME, packageName);
		args.put(AppProtectDatabaseHelper.COLUMN_UID, uid);
		args.put(AppProtectDatabaseHelper.COLUMN_STATUS, status);

		result = AppProDatabase.update(
				AppProtectDatabaseHelper.TABLE_NAME, args,
				AppProtectDatabaseHelper.COLUMN_PROFILENAME + " = ?",
				new String[] { String.valueOf(customProfileName) });
		if (Logger.isLoggable(LOG_TAG, Log.INFO)) 
			Logger.info(LOG_TAG, result+ " Rows Updated");
	}	

}
