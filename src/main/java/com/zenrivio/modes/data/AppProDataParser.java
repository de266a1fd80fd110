/*
 * Gives static entry points to the modes database through one AppProtectDatasource created on the
 * first call and shared afterwards. Only the first caller's context is used to build it. Each
 * method opens the database for read or write, does one operation and closes it. The two methods
 * that return a Cursor leave the database open while that cursor is in use.
 */
package com.zenrivio.modes.data;

import android.content.Context;
import android.database.Cursor;

import com.intel.android.log.Logger;
import com.zenrivio.modes.AppInfo;

import java.util.List;

public class AppProDataParser 
{
	public final static String LOG_TAG = "AppProDataParser:";
	private static AppProtectDatasource appProDataSource;

	/**
	 * Deletes the rows whose profilename matches the argument and returns true in every case.
	 */
	public static boolean DeleteAppData(Context context, String customProfileName)
	{
		Logger.info(LOG_TAG, "RetrieveAppData called");

		if(appProDataSource == null)
			appProDataSource = new AppProtectDatasource(context);

		appProDataSource.openAppDBforWrite();
		appProDataSource.DeleteProfile(customProfileName);
		appProDataSource.closeAppDB();

		appProDataSource.closeAppDB();

		return true;
	}

	/**
	 * Adds one row per AppInfo, all sharing the same two profile names and mode status. The
	 * datasource writes the whole batch in one transaction.
	 */
	public static void InsertAppData(Context context, String customProfileName, 
			List<AppInfo> AppInfoInserted, String uniqueProfileName, int mode_Status)
	{
		Logger.info(LOG_TAG, "InsertAppData called");
		
		if(appProDataSource == null)
			appProDataSource = new AppProtectDatasource(context);

		appProDataSource.openAppDBforWrite();

		appProDataSource.insertProfileData(AppInfoInserted, customProfileName, uniqueProfileName, mode_Status);
		appProDataSource.closeAppDB();
	}
	
	public static void InsertAppData(Context context, String customProfileName, String AppName,String packageName,
			int uid, int status, String uniqueProfileName, int mode_Status)
	{
		Logger.info(LOG_TAG, "InsertAppData called");

		if(appProDataSource == null)
			appProDataSource = new AppProtectDatasource(context);

		appProDataSource.openAppDBforWrite();

		appProDataSource.InsertProfileData(customProfileName, AppName, packageName, 
				uid, status, uniqueProfileName, mode_Status);

		appProDataSource.closeAppDB();
	}


	/**
	 * Returns null when no row has this customprofilename (the database is then closed) or when
	 * any exception occurs. Otherwise it returns a live cursor over the mode's apps.
	 */
	public static Cursor RetrieveAppData(Context context, String customProfileName)
	{
		Cursor returnCursor = null;
		try
		{

			Logger.info(LOG_TAG, "RetrieveAppData called");

			if(appProDataSource == null)
				appProDataSource = new AppProtectDatasource(context);

			appProDataSource.openAppDBforRead();

			if(appProDataSource.isProfilePresent(customProfileName))			
				returnCursor = appProDataSource.getProfileData(customProfileName);
			else
				appProDataSource.closeAppDB();
		}

		catch (Exception e)
		{
			Logger.warn(LOG_TAG, "RetrieveAppData()",e);
			appProDataSource.closeAppDB();
		}

		return returnCursor;
	}

	/**
	 * Returns one row per distinct customprofilename, ordered by profilename, or null on any
	 * exception.
	 */
	public static Cursor RetrieveModeData(Context context)
	{
		Cursor returnCursor = null;
		try
		{

			Logger.info(LOG_TAG, "RetrieveAppData called");

			if(appProDataSource == null)
				appProDataSource = new AppProtectDatasource(context);

			appProDataSource.openAppDBforRead();
			returnCursor = appProDataSource.getProfileNamesAndLockStatus();
		}

		catch (Exception e)
		{
			Logger.warn(LOG_TAG, "RetrieveModeData()",e);
			appProDataSource.closeAppDB();
		}

		return returnCursor;
	}

	/**
	 * The new name is refused if it matches any existing customprofilename, ignoring case. For
	 * example, if "Office" exists, renaming anything to "office" returns false and changes
	 * nothing, and that includes renaming "Office" itself to "office".
	 */
	public static boolean UpdateModeName(Context context, String oldModeName, String newModeName)
	{
		boolean rv = true;

		Logger.info(LOG_TAG, "UpdateModeName called");

		if(appProDataSource == null)
			appProDataSource = new AppProtectDatasource(context);

		// Opened for write because the same handle is used first to check the name and then to run
		// the update.
		appProDataSource.openAppDBforWrite();
		Cursor retCursor = appProDataSource.getProfileNamesAndLockStatus();

		while (retCursor.moveToNext()) 
		{
			String currentModeName = retCursor.getString(retCursor
					.getColumnIndex(AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME));

			if (currentModeName != null
					&& currentModeName.equalsIgnoreCase(newModeName)) 
			{
				retCursor.close();
				appProDataSource.closeAppDB();
				return false;
			}
		}

		retCursor.close();

		// Rewrites customprofilename on every row whose profilename equals oldModeName.
		appProDataSource.UpdateModeName(oldModeName, newModeName);

		appProDataSource.closeAppDB();

		return rv;
	}

}
