/*
 * Collects the device's location into static string fields shared by the location managers and
 * LocationUtil, and chooses which provider fetches it. requestLocation checks the GPS and network
 * providers and tells the server when both are off for a server request. It then uses the Google
 * Play manager, cell data only, or the native manager. The command, callback and listener setters
 * must be called before requestLocation so the chosen manager has someone to report to.
 */
package com.ixsarix.managers;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.commandService.MMSServerInterface;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceCheckUtils;

public class LocationInfo {


	private LocationCommand locationCommand;
	private LocationCallback callback;
	private boolean gpsEnabled=true;
	private boolean networkEnabled=true;
	
	Context context;
	/**
	 * Static, so every instance and both location managers read and overwrite the same last known
	 * values.
	 */
	public static String mcc;
	public static String mnc;
	public static String lac;
	public static String cid;
	public static String longitude;
	public static String latitude;
	public static String accuracy;
	private GooglePlayLocationManager googleLocationManager;
	/**
	 * Static. The Google Play manager calls it for WEARABLES requests, and LocationUtil clears it
	 * on timeout.
	 */
	public static LocationUtil listener; 
	
	public LocationInfo(Context context) {
		this.context = context.getApplicationContext();
		// Latitude and longitude are reset to empty strings, while accuracy keeps its previous
		// value.
		updateCellInfo();
	}
	
	public void updateCellInfo(){
		mcc = CommonPhoneUtils.getMcc(context);
		mnc = CommonPhoneUtils.getMnc(context);
		lac = CommonPhoneUtils.getLac(context);
		cid = CommonPhoneUtils.getCid(context);
		longitude = "";
		latitude = "";
	}
	
	public void requestLocation(Command.Direction dir){
		// isLocationEnabled is always evaluated first, so gpsEnabled and networkEnabled are
		// current for the branches below. With both providers off and a server request, a reply
		// with set=0 is sent, so locationCommand must already be set.
		if (!isLocationEnabled() && (dir == Command.Direction.INCOMING_FROM_SERVER)) { 
			MMSServerInterface mmssi = new MMSServerInterface(context, false);			
			locationCommand.putField(LocationCommand.Keys.set.toString(),"0");
			mmssi.addCommand(locationCommand);
			mmssi.sendCommandsToServer();
		}

		// For example, SDK 23 with Play services and only GPS enabled fails this test because
		// networkEnabled is false, and it goes to the native manager.
		if ((Build.VERSION.SDK_INT > 8)
				&& DeviceCheckUtils.isGooglePlayServicesAvailable(context) && networkEnabled) {
			// access the new Google Play services API
			Logger.debug("LocationInfo", "Access the new Google Play services API");
			googleLocationManager = new GooglePlayLocationManager(context, dir, locationCommand, callback);
			googleLocationManager.connect();
		}
		else if(!gpsEnabled && !networkEnabled){	
			mcc = CommonPhoneUtils.getMcc(context);
			mnc = CommonPhoneUtils.getMnc(context);
			lac = CommonPhoneUtils.getLac(context);
			cid = CommonPhoneUtils.getCid(context);
		}
		else
		{
			// access the old native services API
			Logger.debug("LocationInfo", "access the old native services API");
			new NativeLocationManager(context, dir,locationCommand).requestLocation();
		}
	}

	public void setLocationCommand(LocationCommand locCmd) {
		locationCommand = locCmd;
	}
	
	public void setListener(LocationUtil loc) {
		listener = loc;
	}

	public void setCallback(LocationCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Requires an earlier requestLocation that took the Google Play branch; otherwise
	 * googleLocationManager is null.
	 */
	public void stopLocation()
	{
		googleLocationManager.stopClient();
	}
	
	public boolean isLocationEnabled(){
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gpsEnabled=true;
		networkEnabled=true;
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Logger.debug("LocationInfo",
					"GPS network provider is disabled. Please turn it on in Settings->Location Services.");
			gpsEnabled = false;
		}
		if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
		Logger.debug("LocationInfo",
				"WiFi & network location provider is disabled. Please turn it on in Settings->Location Services.");
			networkEnabled = false;
		}
		if (gpsEnabled || networkEnabled) {
			Logger.debug("LocationInfo", "Location Access Settings are ON.");
			return true;
		} else {
			Logger.debug("LocationInfo", "Location Access Settings are OFF.");
			return false;
		}
	}
}
