/*
 * Requests one location for wearables and passes it as a comma-separated string to every callback
 * registered with LocationNotifier. requestLocation starts a fresh LocationInfo and registers this
 * object as the static listener, so the Google Play manager can call reportLocation. It also arms
 * a 30 second timeout that reports whatever values are stored if no fix arrives first.
 */
package com.ixsarix.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.lorberia.location.LocationNotifier;

import java.util.ArrayList;

public class LocationUtil {

	private static final String TAG = LocationUtil.class.getSimpleName();
	private Context context;
	private LocationInfo locationInfo = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs LocationUtil, so
	 * that thread must have one. Message 1 is the timeout. Clearing the listener first keeps a
	 * late fix from reporting a second time.
	 */
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Logger.debug(TAG,
						" ----------- Dismissed Location from Location Managers"
								+ locationInfo);
				if (null != locationInfo) {
					locationInfo.setListener(null);
				}
				reportLocation();
			}
		}
	};

	public LocationUtil(Context context) {
		this.context = context;
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "LocationUtil constructor");
		}
	}

	private void notifyListeners(String loc) {
		LocationNotifier locationServiceManager = LocationNotifier.getInstance(context);
	 	ArrayList<LocationNotifier.LocationCallback> listeners = locationServiceManager.getListeners();
	 	if (!listeners.isEmpty()) {
	 		for (LocationNotifier.LocationCallback listener : listeners) {
	 			listener.onLocationFound(loc);
	 		}
	 	}
	}
	
	/**
	 * Detaches the previous request's listener before starting a new one. It always returns an
	 * empty string, and results arrive only through the listeners.
	 */
	public String requestLocation() {
		if (null != locationInfo) {
			locationInfo.setListener(null);
		}
		locationInfo = new LocationInfo(context);

		if (!locationInfo.isLocationEnabled()) {
			reportLocation();
		} else {
			locationInfo.setListener(this);
			locationInfo.requestLocation(Command.Direction.WEARABLES); 

			// 30secs timeout, callback
			timeoutHandler.sendEmptyMessageDelayed(1,
					30000L);
		}
		return "";
	}

	public void reportLocation() {
		// Removing a pending message 1 keeps the timeout from sending a second report.
		timeoutHandler.removeMessages(1);
		StringBuilder loc = new StringBuilder(100);
		String mcc, mnc, lac, cid, lat, lon, acc;
		mcc = LocationInfo.mcc;
		mnc = LocationInfo.mnc;
		lac = LocationInfo.lac;
		cid = LocationInfo.cid;
		lat = LocationInfo.latitude;
		lon = LocationInfo.longitude;
		acc = LocationInfo.accuracy;

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Mcc " + mcc + "||Mnc " + mnc + "||Lac " + lac
					+ "||Cid " + cid + "||Lat " + lat + "||Lon " + lon
					+ "||Accuracy " + acc);
		}

		// Field order is cid, lac, mcc, mnc, latitude, longitude, accuracy. For example, cid 1234,
		// lac 56, mcc 310, mnc 260, latitude 40.7, longitude -74.0 and accuracy 12.5 give
		// 1234,56,310,260,40.7,-74.0,12.5. A null field is appended as the text null.
		loc.append(cid).append(",");
		loc.append(lac).append(",");
		loc.append(mcc).append(",");
		loc.append(mnc).append(",");
		loc.append(lat).append(",");
		loc.append(lon).append(",");
		loc.append(acc);// No comma for the last one

		notifyListeners(loc.toString());
	}
}
