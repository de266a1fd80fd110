/*
 * Obtains one location through Google Play services' fused provider and passes it on according to
 * the Direction given at construction. The constructor builds a high-accuracy LocationRequest and
 * a GoogleApiClient and starts connecting. onConnected reads the last known location and stores
 * it, together with cell tower data, in LocationInfo's static fields. When either a fix or cell
 * data is present, processLocation notifies the command, callback or wearable listener chosen by
 * direction, and disconnects for INCOMING_PLAIN_TEXT, MUGSHOT and WEARABLES. Otherwise it requests
 * periodic updates once, and each delivered update runs processLocation again. A failed connection
 * hands the request to NativeLocationManager.
 */
package com.ixsarix.managers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.intel.android.log.Logger;
import com.zenrivio.command.Command.Direction;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.utils.CommonPhoneUtils;

import java.text.DecimalFormatSymbols;

/**
 * Battery strategy
 * - Get location from last location if exist
 * - Other wise start getting location when needed.
 *
 */
public class GooglePlayLocationManager implements ConnectionCallbacks,
		OnConnectionFailedListener, LocationListener {

	/**
	 * Selects who processLocation notifies. It is LOCAL unless startLocationClient sets another
	 * value.
	 */
	private Direction direction = Direction.LOCAL;
	private LocationRequest locationRequest;
	private GoogleApiClient apiClient;
	private LocationCommand locationCommand;
	Context context;
	ConfigManager configManager;
	/**
	 * Interval in minutes; requests use it times 60000, so the default 5 gives 300000 ms.
	 */
	private long updateInterval = 5L;
	/**
	 * processLocation retries only while this is 0 and then raises it, so at most one retry
	 * happens per instance. onLocationChanged also uses it to tell retry updates apart.
	 */
	private int retryCount = 0;
	boolean updatesRequested = false; // false initially and update when it
									  // send a location update request.
	private static final char decimalSeparator = new DecimalFormatSymbols()
			.getDecimalSeparator();
	private LocationCallback listener;

	/**
	 * The retryCount parameter here is the number of updates the request delivers before it
	 * expires, not the field of the same name. For example, setUpdateInterval(1, 1) gives a 60000
	 * ms interval and one update.
	 */
	public void setUpdateInterval(int updateInterval, int retryCount) {
		// interval is kept in minutes and converted to milliseconds for the request
		this.updateInterval = updateInterval;
		locationRequest.setInterval(this.updateInterval * 60L * 1000L);
		locationRequest.setNumUpdates(retryCount);
	}

	public GooglePlayLocationManager(Context context, Direction direction,
			LocationCommand locationCommand, LocationCallback listener) {

		// Builds the request and client before locationCommand and listener are set, so no callback
		// should reach processLocation before the constructor returns.
		startLocationClient(context, direction);
		this.locationCommand = locationCommand;
		this.listener = listener;

	}

	/**
	 * Can be called again to replace the client. It rebuilds the request with the current
	 * updateInterval, clears updatesRequested and connects a new GoogleApiClient that reports
	 * connection and location events to this object. Exceptions during setup are logged, not
	 * rethrown.
	 */
	public void startLocationClient(Context ctx, Direction direction) {

		this.context = ctx.getApplicationContext();
		configManager = ConfigManager.getInstance(context);
		this.direction = direction;

		try {
			// Create a new global location parameters object

			locationRequest = LocationRequest.create();
			locationRequest.setInterval(updateInterval * 60L * 1000L);

			// Use high accuracy
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			updatesRequested = false;

			Logger.debug("GooglePlayLocationManager", "Get new instance of Location Client ");
			// Create a new location client, using the enclosing class to handle
			// callbacks.
			this.apiClient = new GoogleApiClient.Builder(context, this, this).addApi(
					LocationServices.API).build();
			apiClient.connect();
		}

		catch (Exception e) {
			Logger.warn("GooglePlayLocationManager", "Exception", e);
		}
	}

	/**
	 * Connects the client built in the constructor a second time. GoogleApiClient ignores connect
	 * while it is already connecting or connected.
	 */
	public void connect() {
		if (Logger.isLoggable("GooglePlayLocationManager", Log.DEBUG))
			Logger.debug("GooglePlayLocationManager", "Connect new Location Client " +apiClient);
			connectClient();

	}

	@Override
	public void onConnected(Bundle bundle) {
		if (Logger.isLoggable("GooglePlayLocationManager", Log.DEBUG))
			Logger.debug("GooglePlayLocationManager", "Google Play Services is connected. Update requested: " + updatesRequested);
		// Updates are re-requested only if they were requested before; on a fresh client the flag
		// is false, so this is skipped.
		if (updatesRequested) {
			startPeriodicUpdates();
		}
		// Get currently last known location.
		processLocation();

	}

	@Override
	public void onConnectionSuspended(int cause) {
		Logger.debug("GooglePlayLocationManager", "Google Play Services is disconnected");
	}

	private void processLocation() {
		Logger.debug("GooglePlayLocationManager", "Processing location.");

		// May be null when no fix is known; that leads to the retry branch below unless cell data
		// is present.
		Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

		boolean hasCurrentLocation=false;

		if (Logger.isLoggable("GooglePlayLocationManager", Log.DEBUG)) {
				Logger.debug("GooglePlayLocationManager", "currentLocation " + currentLocation);
		}
		if(currentLocation!=null)
		{
			hasCurrentLocation=true;
			// Coordinates are stored as strings in LocationInfo's static fields, where
			// LocationUtil reads them. With no fix, the fields keep their earlier values.
			LocationInfo.latitude = "" + currentLocation.getLatitude();
			LocationInfo.longitude = "" + currentLocation.getLongitude();
			LocationInfo.accuracy = Float.toString(currentLocation.getAccuracy());
			Logger.debug("GooglePlayLocationManager", "getLocation called for GooglePlayLocationManager ");
			if (Logger.isLoggable("GooglePlayLocationManager", Log.DEBUG)) {
				Logger.debug("GooglePlayLocationManager", "Google Play Services location data: Latitude = "
						+ LocationInfo.latitude + ", Longitude = "
						+ LocationInfo.longitude + ", Accuracy = "
						+ LocationInfo.accuracy);
			}
		}

		// Cell data is refreshed on every pass, with or without a fix.
		LocationInfo.mcc = CommonPhoneUtils.getMcc(context);
		LocationInfo.mnc = CommonPhoneUtils.getMnc(context);
		LocationInfo.lac = CommonPhoneUtils.getLac(context);
		LocationInfo.cid = CommonPhoneUtils.getCid(context);
		if (Logger.isLoggable("GooglePlayLocationManager", Log.DEBUG)) {
			Logger.debug("GooglePlayLocationManager", "Cell tower location data: LAC = "
					+ (TextUtils.isEmpty(LocationInfo.lac) ? "(unknown)"
							: LocationInfo.lac)
					+ ", "
					+ "CID = "
					+ (TextUtils.isEmpty(LocationInfo.cid) ? "(unknown)"
							: LocationInfo.cid));
		}
		
		boolean isLocationReceived = false;
		// Location counts as received when there is a fix or any cell data
		isLocationReceived = (hasCurrentLocation ||
				!TextUtils.isEmpty(LocationInfo.lac) || 
				!TextUtils.isEmpty(LocationInfo.cid));
		
		
		if(isLocationReceived)
		{
			
			// Every case except default disconnects the client after notifying, so no further
			// updates arrive. The default case leaves the client connected.
			switch (direction) {
			case INCOMING_PLAIN_TEXT:
				if (locationCommand != null)
					locationCommand.sendLocationReply();
				stopClient();
				break;
			case MUGSHOT:
				if (listener != null)
					listener.onLocationAvailable();
				stopClient();
				break;
			case WEARABLES :
				if (LocationInfo.listener != null)
					LocationInfo.listener.reportLocation();
				stopClient();
				break;
			default:
				if (null != locationCommand) {
					locationCommand.onLocationReady(0);
				}			
				break;
			}
		}
		else
		{
			
			// Only the first empty result retries. It shortens the interval to 1 minute with one
			// update and a 30000 ms fastest interval, then requests updates. A later empty result
			// does nothing, so no caller is notified.
			if ( retryCount==0 ) {
				if (Logger.isLoggable("GooglePlayLocationManager", Log.DEBUG))
					Logger.debug("GooglePlayLocationManager","current Location came null, trying it one more time ");
				++ retryCount;
				setUpdateInterval(1, 1);
				locationRequest.setFastestInterval(30000L);
				startPeriodicUpdates(); // try to get location 
				
			}
			
		}
	}

		
	public void stopClient() {
		try {
			// Updates are only removed while the client reports true from isConnected(). Errors while
			// stopping are logged, not thrown.
			if (apiClient.isConnected()) {
				stopPeriodicUpdates();
			}

			apiClient.disconnect();
		} catch (Exception e) {
			Logger.warn("GooglePlayLocationManager", "Unable to stop location manager", e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.debug("GooglePlayLocationManager", "Location has changed.");
		processLocation();
		
		// retryCount is above 0 only after processLocation has started the retry, so only those
		// updates are removed here.
		if(retryCount>0)
		{
			if (Logger.isLoggable("GooglePlayLocationManager", Log.DEBUG))
				Logger.debug("GooglePlayLocationManager", "Location change called.");
			if ((apiClient!=null) &&  apiClient.isConnected()) {
				stopPeriodicUpdates();
			}
		}

	}

	/**
	 * updatesRequested is set before the call, so onConnected re-requests updates after a
	 * reconnect. A failure, such as calling while the client is not connected, is only logged.
	 */
	public void startPeriodicUpdates() {
		try {
			// Boolean flag to track periodic updates
			updatesRequested = true;
			
			// Request updates; they are delivered to onLocationChanged
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
					locationRequest,this);
		} catch (Exception e) {
			Logger.warn("GooglePlayLocationManager", "Unable to start period updates", e);
		}
	}

	private void stopPeriodicUpdates() {
		try {
			// Set flag for periodic updates.
			updatesRequested = false;
			// Discontinue location updates.
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		} catch (Exception e) {
			Logger.warn("GooglePlayLocationManager", "Unable to stop period updates", e);
		}
	}

	public void connectClient() {
		try {
			apiClient.connect();
		} catch (Exception e) {
			Logger.warn("GooglePlayLocationManager", "Unable to connect location client", e);
		}
	}

	/**
	 * A result that reports success still goes through processLocation. Any other result hands the
	 * request to NativeLocationManager with the same direction and command, but without the
	 * LocationCallback.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		if (connectionResult.isSuccess()) {
			processLocation();

		} else {
			if (Logger.isLoggable("GooglePlayLocationManager", Log.DEBUG)) {
				Logger.debug("GooglePlayLocationManager", "Google Play Services Connection failed: "
						+ connectionResult.getErrorCode());
			}

			// fall back to the native location services
			new NativeLocationManager(context, direction, locationCommand)
					.requestLocation();
		}

	}
	

}
