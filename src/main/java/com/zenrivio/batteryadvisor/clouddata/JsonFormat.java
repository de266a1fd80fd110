/*
 * Builds the JSON request body for the cloud lookup and parses its response into CloudAppsData.
 * getPayLoadJSONObj sends one "pack"/"ver" entry per PayLoadObj under "apps", plus the device's
 * ANDROID_ID as "deviceid" and this app's package name as "cname". jsonToObj reads the response's
 * "apps" array and stamps every parsed entry with one shared capture time. JSON errors are logged,
 * and whatever was built before the error is returned.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.provider.Settings;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormat {
	private static final String TAG = "JsonFormat";

	public static JSONObject getPayLoadJSONObj(Context context,
			List<PayLoadObj> listPayLoad) {
		Iterator<PayLoadObj> iterChg = listPayLoad.iterator();
		JSONObject jobj = new JSONObject();
		JSONArray appsarr = new JSONArray();
		int i = 0;

		try {
			while (iterChg.hasNext()) {
				PayLoadObj payLoadObj = iterChg.next();
				JSONObject appsJObj = null;
				appsJObj = new JSONObject();
				appsJObj.put("pack", payLoadObj.getPackagename());// $NON-NLS-1$
				appsJObj.put("ver", payLoadObj.getVersion());// $NON-NLS-1$
				if (appsJObj != null) {
					// The counter i makes each entry's index its position in the input list, so
					// the array stays contiguous.
					appsarr.put(i++, appsJObj);
				}
			}
			jobj.put("apps", appsarr);
			// The device identifier comes from Settings.Secure.ANDROID_ID through the context's
			// content resolver.
			jobj.put(
					"deviceid",// $NON-NLS-1$
					Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID));// $NON-NLS-1$
			jobj.put("cname", context.getPackageName());// $NON-NLS-1$
		} catch (JSONException e) {
			Logger.log(TAG, "getJSON", e);
		}
		// The full body is written to the log only when the logger allows it for this tag.
		if (Logger.isLoggable(TAG, 0)) {
			Logger.log(TAG, jobj.toString());
		}
		return jobj;
	}

	public static List<CloudAppsData> jsonToObj(Context context, String res) {
		JSONObject app_data;
		List<CloudAppsData> listCloudAppsData = new ArrayList<CloudAppsData>();
		JSONArray json_array;
		// Read once, before the loop, so all entries from one response share the same timestamp.
		long time = System.currentTimeMillis();
		CloudAppsData cloudAppsData;
		try {
			JSONObject json_obj = new JSONObject(res);
			json_array = json_obj.getJSONArray("apps");// $NON-NLS-1$
			for (int i = 0; i < json_array.length(); i++) {
				app_data = json_array.getJSONObject(i);
				cloudAppsData = new CloudAppsData();
				// Entries with respCode 204 are skipped. A missing field throws JSONException and
				// aborts the loop: if entry 2 of 5 fails, entries 0 and 1 are returned. The extend
				// time is not set here.
				if (app_data.getInt("respCode") != 204) {// $NON-NLS-1$

					cloudAppsData.setMeanDelta(app_data.getDouble("mean"));// $NON-NLS-1$
					cloudAppsData.setDeltaStdDev(app_data.getDouble("stdDev"));// $NON-NLS-1$
					cloudAppsData.setPackagename(app_data.getString("pack"));// $NON-NLS-1$
					cloudAppsData.setVersion(app_data.getInt("ver"));// $NON-NLS-1$
					cloudAppsData.setRating(app_data.getDouble("rating"));
					cloudAppsData.setTime(time);
					listCloudAppsData.add(cloudAppsData);

				}
			}
		} catch (JSONException e) {
			Logger.log(TAG, "jsonToObj", e);
		}
		return listCloudAppsData;

	}

}
