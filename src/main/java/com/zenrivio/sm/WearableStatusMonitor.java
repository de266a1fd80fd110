/*
 * Combines wearable status updates with a device location into a WearableStatusCommand.
 * onStatusChange checks registration and whether the wearable component is displayed and enabled.
 * It then saves the status array and its state code and requests a location. onLocationFound
 * writes the location into that saved array, records it in the policy, and sends the command with
 * the current feature status codes. It also starts GeoResolverService with the location. The
 * static latestWrsate is the state the two callbacks share.
 */
package com.zenrivio.sm;

import android.content.Context;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.zenrivio.provider.User;
import com.zenrivio.sm.commands.WearableStatusCommand;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.managers.LocationUtil;
import com.lorberia.location.LocationClient;
import com.lorberia.location.GeoResolverService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearableStatusMonitor {
	private static final String TAG = WearableStatusMonitor.class
			.getSimpleName();
	/**
	 * Set by onStatusChange and then stamped with "loc" by onLocationFound before the command is
	 * sent.
	 */
	private static JSONArray latestWrsate;

	/**
	 * Only the first element is changed. "loc" is set to the given location whether or not it is
	 * already present; the same array is returned.
	 */
	private static JSONArray addLocationToStatus(JSONArray statusArray,
			String location) {
		try {
			JSONObject jScanStatus = statusArray.getJSONObject(0);
			if (jScanStatus != null) {
				jScanStatus.put("loc", location);
			}
		} catch (JSONException e) {
			Logger.error(TAG, " ----- JSONException" + " -- " + e.getMessage());
		}
		return statusArray;
	}

	/**
	 * Returns the "st" value of the first element, or "2" when it is missing, null or the JSON
	 * cannot be read.
	 */
	private static String getStateFromJSON(JSONArray wrStatusArray) {
		String ret = "2";
		try {
			JSONObject scanStatus = wrStatusArray.getJSONObject(0);
			if (scanStatus != null && (!scanStatus.isNull("st"))) {
				ret = scanStatus.getString("st");
			}
		} catch (JSONException e) {
			Logger.warn(TAG, "getStateFromJSON: ", e);
		}
				
		return ret;
	}

	public static void initwearableService(final Context context,
			final VsmConfig mVsmConfig) {
		LocationClient locationClient = LocationClient
				.getInstance(context);
		// Location and state are blanked before the listener is attached, so any earlier values
		// are discarded.
		PolicyManager.sharedInstance(context).setWrLocation("");
		PolicyManager.sharedInstance(context).setWrState("");
		locationClient.setListener(new LocationClient.LocationListener() {
			@Override
			public void onLocationFound(String locationResponse) {
				Logger.debug(
						TAG,
						"------------------- location api returned loc is !"
								+ locationResponse);
				PolicyManager.sharedInstance(context).setWrLocation(
						locationResponse);
				latestWrsate = WearableStatusMonitor.addLocationToStatus(
						WearableStatusMonitor.latestWrsate,
						locationResponse);
				WearableStatusCommand wsCommand = new WearableStatusCommand(
						context, latestWrsate,
						StatusUtils.getSaStatus(context),
						StatusUtils.getOasStatus(context, mVsmConfig),
						StatusUtils.getApStatus(context));
				wsCommand.send(null);
				Intent intent = new Intent(context, GeoResolverService.class)
						.putExtra("loc", locationResponse);
				context.startService(intent);
				Logger.debug(TAG,
						"wr -----------------------------  for wearable Command Completed!");
			}

			public void onStatusChange(JSONArray wrsate) {
				boolean isDeviceValid = MSSComponentConfig.EWear
						.isDisplayed(context)
						&& MSSComponentConfig.EWear.isEnabled(context);
				// Without a registered user and a displayed, enabled wearable component, nothing
				// is stored and no location is requested.
				if (true == User.getBoolean(context, "user_registered")
						&& isDeviceValid) {
					PolicyManager.sharedInstance(context).setWrState(
							WearableStatusMonitor.getStateFromJSON(wrsate));
					latestWrsate = wrsate;
					LocationUtil li = new LocationUtil(context);
					// No command is sent from this callback; sending happens only in
					// onLocationFound.
					li.requestLocation();
				} else {
					Logger.debug(TAG,
							"User ---------------  is not registered. Do not send wr wearable Command!");
				}
			}
		});
	}

}
