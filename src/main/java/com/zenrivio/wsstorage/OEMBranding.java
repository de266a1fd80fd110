/*
 * Resolves a branding id by trying sources in a fixed order and returning the first non-empty one.
 * The order is the config manager's branding id, the configured MMS branding id, a shared
 * preference, then a branding file in the filesystem root, in /system/etc and in external storage.
 * After those come a hard-coded id for listed device models and finally a stored referrer id.
 * isOEM treats any non-empty result as OEM unless a forcing config flag is set.
 */
package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class OEMBranding {

	private static final String TAG = "OEMBranding";
	
	private static final String OEM_BRANDING_ID_FILE = "MMSBrandingID";
	private static final String ACER_BRANDING_ID_FILE = "MMSBrandingID.TXT";
	private static final String PROPERTY_BRANDING_ID = "branding_id";
	private static final ArrayList<String> sAcerModels = new ArrayList<String>();

	static {
		sAcerModels.add("a1-810");
		sAcerModels.add("a1-811");
		sAcerModels.add("a1-812");
		sAcerModels.add("b1-710");
		sAcerModels.add("b1-711");
	}

	/**
	 * Also accepts the file name with a .TXT suffix. The first matching regular file in listing
	 * order wins, and a read failure returns null without trying later matches.
	 */
	private static final String fetchBrandingIdForAcer(File file) {

		String returnVal = null;

		if (file.isDirectory() && file.listFiles() != null) {
			for (File aFile : file.listFiles()) {
				if (aFile.isFile() && (OEM_BRANDING_ID_FILE.equalsIgnoreCase(aFile.getName()) || ACER_BRANDING_ID_FILE.equalsIgnoreCase(aFile.getName()))) {
					try {
						returnVal = readLineFromFile(aFile);
					} catch (Exception ex) {
						Logger.debug(TAG, "fetchBrandingIdFrom()", ex);
					}
					break;
				}
			}
		}

		return returnVal;
	}
	
	/**
	 * Returns the first line of the first regular file directly inside the directory whose name
	 * matches in any letter case. Returns null when the path is not a listable directory or the
	 * read fails.
	 */
	private static final String fetchBrandingIdFrom(File file)
	{
		String returnVal = null;
		
		
		if(file.isDirectory() && file.listFiles() != null) {
			for(File aFile : file.listFiles()) {
				if(aFile.isFile() && OEM_BRANDING_ID_FILE.equalsIgnoreCase(aFile.getName())) {
					try {
						returnVal = readLineFromFile(aFile);
					} catch (Exception ex) {
						Logger.debug(TAG, "fetchBrandingIdFrom()", ex);
					}
					break;
				}
			}
		}
		
		return returnVal;
	}
	
	public static String getOEMBrandingId(Context context)
	{
		ConfigManager configManager = ConfigManager.getInstance(context);
		String brandingId = configManager.getBrandingID();

		// A source is consulted only when every earlier one gave null or an empty string.
		if(TextUtils.isEmpty(brandingId)) {
			
			brandingId = configManager.getStringConfig(ConfigManager.Configuration.MMS_BRANDING_ID);

			if (TextUtils.isEmpty(brandingId)) {
				// branding ID stored in shared pref
				SharedPreferences sharedPref = context.getSharedPreferences(OEM_BRANDING_ID_FILE, 0);
				brandingId = sharedPref.getString(PROPERTY_BRANDING_ID, null);

				if (TextUtils.isEmpty(brandingId)) {
					// Read the /MMSBrandingID file
					brandingId = fetchBrandingIdFrom(new File("/"));
					if (TextUtils.isEmpty(brandingId)) {
						// Read the MMSBrandingID or MMSBrandingID.TXT file in /system/etc
						brandingId = fetchBrandingIdForAcer(new File("/system/etc"));

						if (TextUtils.isEmpty(brandingId)) {
							// Read the external storage/MMSBrandingID file
							brandingId = fetchBrandingIdFrom(Environment.getExternalStorageDirectory());

							if (TextUtils.isEmpty(brandingId)) {

								try {
									String oemModel = Build.MODEL.toLowerCase(Locale.US);
									String oemManufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);

									if(Logger.isLoggable(TAG, Log.DEBUG)) {
										Logger.debug(TAG, "model = " + oemModel);
										Logger.debug(TAG, "manufacturer = " + oemManufacturer);
									}

									// Both values are lower-cased with a fixed locale, so the
									// result does not depend on the device language. The
									// manufacturer only needs to contain the fragment, while the
									// model must match a list entry exactly.
									if (oemManufacturer.contains("acer") && sAcerModels.contains(oemModel))
										return "Acer_662_1";

								} catch (Exception ex) {

								}

								Storage branding_prefs = new StorageManager(context).getStorage("branding.referrer");
								// The stored bid is used only when the campaign_name key exists.
								// An empty bid falls through.
								if (branding_prefs.contains("campaign_name")) {
									
									brandingId = branding_prefs.getString("bid", null);
									if(!TextUtils.isEmpty(brandingId))
										return brandingId;
								}

								
								brandingId = null;			
								
							}
						}				
					}
				}				
			}
		}
		
		return brandingId;
		
	}
	
	public static boolean isOEM(Context context) {
		
		boolean isOEM = false;
		
		// When the flag is set, the branding lookup is skipped and false is returned.
		if(ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
			Logger.debug(TAG,"vodemea is not oem");
		} else {
			String oemID = getOEMBrandingId(context);
			isOEM = !TextUtils.isEmpty(oemID);
		}

		return isOEM;
	}
	
	/**
	 * Returns null for an empty file. Closing the reader also closes the wrapped stream, so the
	 * stream is closed directly only when the reader was never built.
	 */
	private static final String readLineFromFile(File file) throws IOException {
		String line = null;
		FileInputStream fis = new FileInputStream(file);
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			line = reader.readLine();
		} finally {
			if (reader != null)
				reader.close();
			else
				fis.close();
		}
		
		return line;
	}
}
