package com.zenrivio.wifiprotection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * WiFi protection component. It follows license changes and starts or stops the
 * open WiFi identification service depending on whether the feature is enabled.
 */
public class WiFiComponent implements Component, LicenseObserver {
	protected final Context mContext;
	public static final String WIFI_FEATURE_URI = "wp";
	/**
	 * Shared by all instances. It is set only after the service was started with connectivity, and
	 * it decides whether disabling the feature sends a "noConnectivity" intent.
	 */
	public static boolean mFeatureWasEnable = false;

	/**
	 * Keeps only the application context.
	 * @param context the context of application
	 * @param attrs the attributes populated from manifest parameters.
	 */
	public WiFiComponent(Context context, AttributeSet attrs) {
		// The application context is kept because it outlives whichever activity or service
		// created the component.
		mContext = context.getApplicationContext();
	}

	@Override
	public void clearUserData() {
		// Runs before the storage reset, so the share threshold it applies is still read from the
		// stored values.
		onLicenseChanged();
		WiFiStorage.reset(mContext);
	}
	
	@Override
	public void initialize() {
		// Register for license changes first, then apply the current license state.
		new LicenseManagerDelegate(mContext).registerLicenseObserver(this);
		onLicenseChanged();
	}
	
	// Check whether wificonnection is available.
	
	public boolean isWiFiConnected(){

		boolean retVal = false;
		    
		if (mContext != null)
		{
		   ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		   if (connMgr != null)			
		   {
			   NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			   if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			   { 
				  NetworkInfo.State ns = (networkInfo == null) ? NetworkInfo.State.DISCONNECTED : networkInfo.getState();
		          retVal = (ns == null) ? false : (ns == NetworkInfo.State.CONNECTED);   
			   }
		   }
		}

		return retVal;
	}
	
	@Override
	/** Any license change will get reported here. This function is also called once from initialize regardless of the feature 
			state being enabled or disabled.
	*/
	public void onLicenseChanged() {
		LicenseManagerDelegate s = new LicenseManagerDelegate(mContext);
		// The service is started only when the feature is licensed, the user setting is on and
		// Wi-Fi is connected. Otherwise nothing is sent.
		if(s.isFeatureEnabled(WIFI_FEATURE_URI)){
			if(StateManager.getInstance(mContext).getWiFiProtectionOn()){
				if (isWiFiConnected()) {
					mContext.startService(QuaveVexIntents.CONNECTIVITY_CHANGE.getIntent(mContext)
							.setClass(mContext, OpenWiFiIdentifier.class)
							.putExtra("noConnectivity", false));

					mFeatureWasEnable = true;
					
					// Falls back to DEFAULT_SHARE_THRESHOLD (1) when no threshold is stored.
					ShareManager.getInstance(mContext)
					.setThreshold(WiFiConstants.SHARE_KEY,
							WiFiStorage.getInt(mContext, WiFiStorage.SHARE_THRESHOLD, WiFiStorage.DEFAULT_SHARE_THRESHOLD));
				}
			}
		}
		else {
			// Feature was turned off after having been active: tell the service there is no connectivity.
			if(mFeatureWasEnable)
				mContext.startService(QuaveVexIntents.CONNECTIVITY_CHANGE.getIntent(mContext)
						.setClass(mContext, OpenWiFiIdentifier.class)
						.putExtra("noConnectivity", true));
			
		}
	}
}
