/*
 * A command that reports licence and subscription details. It is not queued, and its
 * acknowledgement goes over SMS. processResponse ignores replies, there is no fallback
 * acknowledgement text, and populateAckFields fills in the vendor, release, licence type and
 * days-left fields.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.wsstorage.ConfigManager;

public class SubscriptionCommand extends WSBaseCommand {

	/**
	 * These field keys are public, mutable statics and are lower-cased each time they are used, so
	 * reassigning one changes the key written to the acknowledgement.
	 */
	public static String keyLicenseType = "lt";
	public static String keySubscriptionLeft = "sl";
	public static String keyVendorId = "vid";
	public static String keyReleaseId = "rid";
	
	public static final CommandCreator CREATOR = new CommandCreator() {
		@Override
		public Command newInstance(Context context, String commandData) {
			return new SubscriptionCommand(commandData, context);
		}
	};

	protected SubscriptionCommand(String commandData, Context context) {
		super(commandData, context);
		setAddToCommandQueue(false);
		setAckOverSms(true);
	}

	@Override
	protected void processResponse() {
		//doing nothing in this function
	}

	@Override
	protected String getFallbackAck() {
		return null;
	}

	@Override
	public void populateAckFields() {
		try{
			// If any config lookup throws UseConfigSpecificMethod, the fields after it are skipped
			// and only those already set remain; the exception is logged.
			ConfigManager config = ConfigManager.getInstance(mContext);
			
			//add keys
			setField(keyVendorId.toLowerCase(), config.getConfig(ConfigManager.Configuration.VENDOR_ID).getValue());
			setField(keyReleaseId.toLowerCase(), config.getConfig(ConfigManager.Configuration.RELEASE_ID).getValue());
			setField(keyLicenseType.toLowerCase(), config.getConfig(ConfigManager.Configuration.LICENSE_TYPE).getValue());
			// Days left are written as a decimal string, so 30 becomes "30".
			setField(keySubscriptionLeft.toLowerCase(), Integer.toString(dataStore
					.getSubscriptionDaysLeft()));
	
		}catch (UseConfigSpecificMethod use_ex) {
			Logger.error("SubscriptionCommand", "populateKeysWithDefaultValues()",
					use_ex);
		}
	}
}
