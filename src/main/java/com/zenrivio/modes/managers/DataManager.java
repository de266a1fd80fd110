/*
 * Reads and writes mode data through AppProDataParser: mode rows with custom name and status, a
 * map of modes by name, each mode's stored package list, renames, and a rewrite of a mode's app
 * rows from the grid held by CredentialManager. Instance methods use the static context set by the
 * constructor. setProtectedListGrid also uses that context for its batch insert, so a DataManager
 * must be constructed before it is called.
 */
package com.zenrivio.modes.managers;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.modes.AppInfo;
import com.zenrivio.modes.ModeDetails;
import com.zenrivio.modes.data.AppProDataParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager {
	private static List<AppInfo> mListeLocGrid;
	/**
	 * Shared list: getAllModeDetails clears and refills this same instance, so a list returned
	 * earlier changes on the next call.
	 */
	private static ArrayList<ModeDetails> allModeDetails = new ArrayList<ModeDetails>();
	/**
	 * Set by every constructor call, so the most recently constructed instance's context wins.
	 */
	static Context context;

	public DataManager(Context context) {
		DataManager.context = context;
	}

	public ArrayList<ModeDetails> getAllModeDetails() {
		Cursor c = AppProDataParser.RetrieveModeData(context);
		allModeDetails.clear();
		if (c != null) {
			try {
				while (c.moveToNext()) {
					ModeDetails modeObj = new ModeDetails(c.getString(c.getColumnIndex("profilename")),
							c.getString(c.getColumnIndex("customprofilename")),
							c.getInt(c.getColumnIndex("modestatus")));
					allModeDetails.add(modeObj);
				}
			} finally {
				c.close();
			}
		}
		return allModeDetails;
	}
	
	/**
	 * Keyed by profilename, so for duplicate names the last row read replaces earlier ones.
	 */
	public Map<String, ModeDetails> getProfileMap() {
		Cursor c = AppProDataParser.RetrieveModeData(context);
		Map<String, ModeDetails> profileMap = new HashMap<String, ModeDetails>();
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String profileName = c.getString(c.getColumnIndex("profilename"));
					ModeDetails modeObj = new ModeDetails(profileName,
							c.getString(c.getColumnIndex("customprofilename")),
							c.getInt(c.getColumnIndex("modestatus")));
					profileMap.put(profileName, modeObj);
				}
			} finally {
				c.close();
			}
		}
		return profileMap;
	}

	/**
	 * Inserts a row for each grid app whose package is not in protectedList, compared ignoring
	 * case, and keeps that app's own status. The mode name doubles as the custom name.
	 * protectedList must be non-null whenever the grid is.
	 */
	public void setPredefinedModesInDB(List<AppInfo> listeLocGrid, String modeName, ArrayList<String> protectedList, int modeStatus) {
		mListeLocGrid = listeLocGrid;
		if (mListeLocGrid != null) {

			for (int k = 0; k < mListeLocGrid.size(); k++) {

				boolean isProtected = false;
				for (int p = 0; p < protectedList.size(); p++) {

					if (mListeLocGrid.get(k).getpackageName().equalsIgnoreCase(protectedList.get(p))) {
						isProtected = true;
						break;
					}
				}

				if (!isProtected) {
					AppProDataParser.InsertAppData(context, modeName, mListeLocGrid.get(k).getAppName(),
							mListeLocGrid.get(k).getpackageName(), 0, mListeLocGrid.get(k).getStatus() , modeName, modeStatus);
				}

			}

		}
	}

	/**
	 * Returns the package names stored for the mode, or an empty list when the cursor is null.
	 */
	public static ArrayList<String> getProtectedList(Context context, String modeName) {
		Cursor c = AppProDataParser.RetrieveAppData(context, modeName);
		ArrayList<String> protectedList = new ArrayList<String>();
		if (c != null) {
			try {
				while (c.moveToNext()) {
					protectedList.add(c.getString(c.getColumnIndex("packagename")));
				}
			} finally {
				c.close();
			}
		}
		return protectedList;
	}
	
	/**
	 * True when every stored package is null or blank, so a mode holding only the empty
	 * placeholder row counts as empty.
	 */
	public static boolean isProfileEmpty(Context context, String modeName) {
		ArrayList<String> appList = getProtectedList(context, modeName);
		boolean retVal = true;
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i) != null && appList.get(i).trim().length() > 0) {
				retVal = false;
				break;
			}
		}
		return retVal;
	}
	
	public static boolean setModeNameInDB(Context context,String oldModeName, String newModeName) {
		return AppProDataParser.UpdateModeName(context, oldModeName, newModeName);
	}
	
	/**
	 * Replaces a mode's rows, and does nothing unless CredentialManager holds a grid. Old rows are
	 * deleted first. An empty selection leaves one placeholder row with empty app and package
	 * names. Otherwise there is one row per grid app matching a selection entry, ignoring case.
	 */
	public static void setProtectedListGrid(ArrayList<String> myArrayList, Context context, String modeName, String customModeName, int modeStatus) {

		mListeLocGrid = CredentialManager.getListGrid();

		if (mListeLocGrid != null) {
			AppProDataParser.DeleteAppData(context, modeName);

			if (myArrayList.size() == 0)
				AppProDataParser.InsertAppData(context, modeName, "", "", 0, 0, customModeName, modeStatus);
			else {
				List<AppInfo> DB_Object = new ArrayList<AppInfo>();

				for (int i = 0; i < mListeLocGrid.size(); i++) {

					for (int k = 0; k < myArrayList.size(); k++) {

						if (mListeLocGrid.get(i).getpackageName().equalsIgnoreCase(myArrayList.get(k))) {

							DB_Object.add(new AppInfo(null, mListeLocGrid.get(i).getAppName(), false,
									mListeLocGrid.get(i).getpackageName(), ""));
						}

					}

				}

				// Uses the static context from the constructor rather than the context parameter.
				AppProDataParser.InsertAppData(DataManager.context, modeName, DB_Object, customModeName, modeStatus);
			}

		}	
	}
}
