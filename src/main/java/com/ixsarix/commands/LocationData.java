/*
 * Holds one location report as strings. The constructor stores the values, and each getter returns
 * "" in place of null, so callers can join fields without null checks.
 */
package com.ixsarix.commands;

import android.util.Log;
import com.intel.android.log.Logger;

public class LocationData {
	String fixTime = null;
	String source = null;
	String network = null;
	String status = null;
	String longitude = null;
	String latitude = null;
	String accuracy = null;

	public String getFixTime() {
		return (fixTime == null) ? "" : fixTime;
	}

	public String getSource() {
		return (source == null) ? "" : source;
	}

	public String getNetwork() {
		return (network == null) ? "" : network;
	}

	public String getStatus() {
		return (status == null) ? "" : status;
	}

	public String getLongitude() {
		return (longitude == null) ? "" : longitude;
	}

	public String getLatitude() {
		return (latitude == null) ? "" : latitude;
	}

	public String getAccuracy() {
		return (accuracy == null) ? "" : accuracy;
	}

	public LocationData(String status, String network, String fixTime,
			String source, String latitude, String longitude, String accuracy) {

		// Status, network, fix time, source and accuracy may be null and are kept as given; the
		// getters turn null into "".
		this.fixTime = fixTime;
		this.source = source;
		this.network = network;
		this.status = status;
		// Minus signs in the coordinates are replaced with "~", so "-33.5" is stored and returned
		// as "~33.5". Longitude and latitude must be non-null here, or replace throws a
		// NullPointerException.
		this.longitude = longitude.replace("-", "~");
		this.latitude = latitude.replace("-", "~");
		this.accuracy = accuracy;

		// Only longitude and accuracy are logged, and only after the substitution.
		if (Logger.isLoggable("LocationData", Log.DEBUG)) {
            Logger.debug("Location Data constructor", "mstrLon = "
				+ this.longitude);

    		Logger.debug("Location Data constructor", "mstrAccuracy = "
				+ this.accuracy);
		}
	}
}
