/*
 * Outgoing server command whose response gives update information and the update URL to store.
 * processResponse stops when sz does not parse or is 0. Otherwise it picks a URL from config,
 * falls back to the response url field, and saves the result in dataStore. If dataStore says the
 * app was updated, it clears that flag and notifies license listeners in a deferred background
 * task. populateAckFields sends the tablet or phone asp pair from config.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.CommonPhoneUtils;

public class CluCommand extends WSBaseCommand{

	public static final CommandCreator CREATOR = new CommandCreator() {
        public Command newInstance(Context context, String token) {
            return new com.ixsarix.commands.CluCommand(token, context);
        }
    };

	public enum Keys {
		ver,
		sz,
		sv,
		url,
		asp,
		m		
	}

	public CluCommand(String msg, Context ctx) {
		super(msg, ctx);
		mDirection = Command.Direction.OUTGOING_SERVER_CMD;
	}

	@Override
	protected void processResponse() {
		Logger.debug("CluCommand", "Dispaly updated verions message...");
		int packet_size = 0;
		try {
			// A missing or non-numeric sz lands in the catch and ends processing.
			packet_size=Integer.parseInt(getTrimmedField(Keys.sz.toString()));
		} catch(Exception e) {
			Logger.error("CluCommand", "Exception catched while parsing packet size integer", e);
			return;
		}

		if(packet_size==0) {
			Logger.debug("CluCommand", "No update. Quiting...");
			return;
		}
		ConfigManager mgr = ConfigManager.getInstance(mContext);
		String url = null;
		// Devices matched by either check use a separate config URL, and fall back to the response
		// url only when that URL is empty.
		if(Build.MANUFACTURER.equals("Amazon") || CommonPhoneUtils.isAmazonDevice(mContext))
		{
			url = mgr.getStringConfig(ConfigManager.Configuration.CLU_URL_AMAZON);
			if(url.equals("")) {
				url = getTrimmedField(Keys.url.toString());
			}
		}
		else
		{
			url = mgr.getStringConfig(ConfigManager.Configuration.CLU_URL);
			// Other devices also fall back when the config URL contains play or market but the
			// com.android.vending package is not installed.
			if(url.equals("")||((url.toLowerCase().contains("play") || url.toLowerCase().contains("market")) && (!CommonPhoneUtils.isPackageInstalled(mContext, "com.android.vending")))) {
    			url = getTrimmedField(Keys.url.toString());    			    			
    		}	
		}	
		if (Logger.isLoggable("CluCommand", Log.DEBUG)) {
			Logger.debug("CluCommand", "url " + url);
		}
		dataStore.setCLU_URL(url);		
		if(dataStore.isAppUpdated() == true)
		{
			// Cleared here so a later response does not notify again for the same update.
			dataStore.setUpdatedAppState(false);
			/*	Now inform others that update happened */
			AsyncExecutor.executeDeferred(new Runnable() {
				public void run() {
					Logger.debug("CluCommand", "Informing other components about App Update Needs to Happen: ");
					LicenseManagerDelegate lMgr = new LicenseManagerDelegate(mContext);
					lMgr.notifyLicenseChanged();
				}});
		}
	}

	@Override
	protected String getFallbackAck() {
		return null;
	}

	@Override
	public void populateAckFields() {
		boolean isTablet = dataStore.isTablet();
		ConfigManager mgr = ConfigManager.getInstance(mContext);
		// The tablet flag decides which config pair is sent as asp.
		if (isTablet == true) {
			String strAffIdPair = mgr.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_TAB);
			setField(Keys.asp.toString(), strAffIdPair);
		} else {
			String strAffIdPair = mgr.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR);
			setField(Keys.asp.toString(), strAffIdPair);
		}
	}
}
