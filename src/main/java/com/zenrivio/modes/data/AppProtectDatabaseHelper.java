/*
 * Creates and seeds the single-table modes database. Each row pairs a mode with one allowed
 * package, and a mode with no package list gets one placeholder row with an empty package name. On
 * first creation, modes are read from the modes_details.txt asset. If the asset is empty, the
 * Kids, Office and Guest modes are seeded instead, with localized display names. onUpgrade does
 * nothing.
 */
package com.zenrivio.modes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.modes.AppInfo;
import com.zenrivio.modes.managers.AccessManager;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppProtectDatabaseHelper extends SQLiteOpenHelper 
{

	Context cxt;
	public static final String TABLE_NAME = "AppProData";
	public static final String COLUMN_PROFILENAME = "profilename";
	public static final String COLUMN_APPNAME = "appname";
	public static final String COLUMN_PACKAGENAME = "packagename";
	public static final String COLUMN_UID = "uid";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CUSTOMPROFILENAME = "customprofilename";
	public static final String COLUMN_MODESTATUS = "modestatus";
	public static final String COLUMN_ICON = "icon";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_APPRATING = "apprating";
	public static final String COLUMN_CONTENTRATING = "contentrating";




	public static final String DATABASE_NAME = "AppManagerdata.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * profilename holds the fixed identifier that deletes and renames match on. customprofilename
	 * holds the renamable name that reads and existence checks match on. modestatus carries the
	 * mode's lock flag.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "( " + COLUMN_PROFILENAME + " text," + COLUMN_APPNAME + " text,"
			+ COLUMN_PACKAGENAME + " text," + COLUMN_UID + " INTEGER,"
			+ COLUMN_STATUS + " INTEGER," + COLUMN_CUSTOMPROFILENAME + " text null," 
			+ COLUMN_MODESTATUS + " INTEGER null," + COLUMN_CATEGORY + " text null,"
			+ COLUMN_APPRATING + " text null," + COLUMN_CONTENTRATING + " text null"+ ");";

	/**
	 * These lists are static, so they are shared by every helper instance and overwritten each
	 * time a mode is seeded.
	 */
	private static List<AppInfo> mListeLoc;
	private static List<AppInfo> mListeLocGrid;
	private String LOG_TAG = "DBHelper";
	private static ArrayList<String> allowedList = new ArrayList<String>();
	/**
	 * Set only in onCreate, so the seeding methods work only after onCreate has run.
	 */
	AccessManager aMgr;

	public AppProtectDatabaseHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		cxt = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL(DATABASE_CREATE);
		// This must come before loadModeDetails, because seeding reads the asset and the app list
		// through aMgr.
		aMgr = new AccessManager(cxt);
		loadModeDetails(db);
	}

	private void LoadModesInDB(SQLiteDatabase db,
			String profileName,
			String customProfileName,
			ArrayList<String> allowedList,
			int mode_status)
	{			
		// The full app list is passed along and stored, but the rows actually written come only
		// from allowedList.
		mListeLoc = aMgr.getBuiltListGrid(aMgr.buildAllList(), null);
		/*We inject our default data into the database*/
		setPredefinedModesInDB(db,mListeLoc, profileName,customProfileName, allowedList,mode_status);
	}

	private void loadModeDetails(SQLiteDatabase db)
	{		
		ArrayList<String> allowedList = new ArrayList<String>();

		/*Retrieve the predefined modes details from the modes_details.txt file located in assets*/
		String somePackage = aMgr.ReadFromAssets("modes_details.txt", 1024, true);
		// The three default modes get a null allowed list, so each gets a single placeholder row.
		// Kids gets modestatus 0, Office and Guest get 1.
		if(TextUtils.isEmpty(somePackage))
		{
			LoadModesInDB(db, "Kids",
					cxt.getResources().getString(R.string.mode_kid),
					null,
					0);

			LoadModesInDB(db, "Office",
					cxt.getResources().getString(R.string.mode_office),
					null,
					1);

			LoadModesInDB(db, "Guest",
					cxt.getResources().getString(R.string.mode_guest),
					null,
					1);
		}
		else
		{
			try 
			{
				// The asset holds consecutive objects such as
				// {"mode1":{"id":"A","packages":["p"],"isLocked":0}}{"mode2":{...}}. The first '}'
				// closes the inner object and the next '}' closes the outer one. That span is
				// parsed, then cut off, and the loop repeats while any '}' remains.
				somePackage = somePackage.trim();
				int countId = 0;
				while(somePackage.contains("}"))
				{					
					// Keys must run mode1, mode2 and so on in file order, because the key looked
					// up is built from this counter.
					countId++;
					// One list is reused for every mode, so it is cleared before the next mode's
					// packages are added.
					allowedList.clear();

					int j = somePackage.indexOf("}");
					int k = somePackage.indexOf("}", j+1);

					String partialPackage = somePackage.substring(somePackage.indexOf("{"), k+1);
					String appsText = partialPackage;

					JSONObject jsonObjectApps = new JSONObject(appsText);                   				

					JSONObject jPackage = jsonObjectApps.getJSONObject("mode"+countId);

					String modeName = jPackage.getString("id");
					JSONArray allowedApps = jPackage.getJSONArray("packages");
					for(int i=0; i<allowedApps.length(); i++)
					{

						allowedList.add(allowedApps.getString(i));

					}	
					int lockStatus = jPackage.getInt("isLocked");
					somePackage = somePackage.substring(k+1);
					// The asset's id becomes both profilename and customprofilename, and isLocked
					// becomes modestatus.
					LoadModesInDB(db, modeName,
							modeName, 
							allowedList, 
							lockStatus);
				}
			}
			catch(Exception e)
			{
				Logger.error("Apps_JSON", e.toString());
			}
		}
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}

	/**
	 * Writes through the database handed to onCreate, not through a separate open. Each allowed
	 * package becomes one row with an empty app name and uid 0. A null list gives one row with an
	 * empty package name. An empty, non-null list gives no rows at all, so that mode will not
	 * appear in later queries.
	 */
	public void setPredefinedModesInDB(SQLiteDatabase db,
			List<AppInfo> mListeLoc, String profileName,
			String customProfileName, ArrayList<String> allowedList,
			int mode_status) 
	{
		AppProtectDatabaseHelper.allowedList = allowedList;
		AppProtectDatabaseHelper.mListeLocGrid = mListeLoc;
		if(AppProtectDatabaseHelper.allowedList != null)
		{
			for(int i=0;i<AppProtectDatabaseHelper.allowedList.size(); i++)
			{
				if (Logger.isLoggable(LOG_TAG, Log.WARN))
					Logger.debug(LOG_TAG,
							"AppMgrDatasource: InsertProfileData: Inserting data in AppProData");

				ContentValues initialValues = new ContentValues();
				initialValues.put(AppProtectDatabaseHelper.COLUMN_PROFILENAME,profileName);
				initialValues.put(AppProtectDatabaseHelper.COLUMN_APPNAME, "");
				initialValues.put(AppProtectDatabaseHelper.COLUMN_PACKAGENAME, AppProtectDatabaseHelper.allowedList.get(i));
				initialValues.put(AppProtectDatabaseHelper.COLUMN_UID,0);
				initialValues.put(AppProtectDatabaseHelper.COLUMN_STATUS,"");
				initialValues.put(AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME, customProfileName);
				initialValues.put(AppProtectDatabaseHelper.COLUMN_MODESTATUS, mode_status);

				db.insert(AppProtectDatabaseHelper.TABLE_NAME, null,
						initialValues);
			}
		}
		else
		{
			if (Logger.isLoggable(LOG_TAG, Log.WARN))
				Logger.debug(LOG_TAG,
						"AppMgrDatasource: InsertProfileData: Inserting data in AppProData");

			ContentValues initialValues = new ContentValues();
			initialValues.put(AppProtectDatabaseHelper.COLUMN_PROFILENAME,profileName);
			initialValues.put(AppProtectDatabaseHelper.COLUMN_APPNAME, "");
			initialValues.put(AppProtectDatabaseHelper.COLUMN_PACKAGENAME, "");
			initialValues.put(AppProtectDatabaseHelper.COLUMN_UID,0);
			initialValues.put(AppProtectDatabaseHelper.COLUMN_STATUS,"");
			initialValues.put(AppProtectDatabaseHelper.COLUMN_CUSTOMPROFILENAME, customProfileName);
			initialValues.put(AppProtectDatabaseHelper.COLUMN_MODESTATUS, mode_status);

			db.insert(AppProtectDatabaseHelper.TABLE_NAME, null,
					initialValues);
		}

	}
}
