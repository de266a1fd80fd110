/*
 * Handles a server reply that carries subscription information. When the err field is "0" and
 * payments are enabled, it reads the licence type and the expiry and passes them, with the
 * server's current time, to ConfigManager. It sends no acknowledgement fields and has no fallback
 * acknowledgement.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.wsstorage.ConfigManager;

public class SubscriptionInfoCommand extends WSBaseCommand{ 
	
	public static final CommandCreator CREATOR = new CommandCreator() {
		@Override
		public Command newInstance(Context context, String commandData) {
			return new SubscriptionInfoCommand(commandData, context);
		}
	};
	
	/**
	 * Field names in the server reply; the code reads "lt", "sl", "se" and "err".
	 */
	public static String keyLicenseType = "lt";
	public static String keySubscriptionLeft = "sl";
	public static String keyExpiry = "se";
	public static String keySubscriptionKey = "suk";	
	public static String keyError = "err";
	
	protected SubscriptionInfoCommand(String commandData, Context context) {
		super(commandData, context);
	}

	@Override
	protected void processResponse() {
	    ConfigManager config = ConfigManager.getInstance(mContext);
	    // Nothing happens unless the trimmed error field is exactly "0" and the payment-enabled
	    // config is true.
	    if (getTrimmedField(keyError).equals("0") &&  config.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
	    	   String lt = this.getTrimmedField(keyLicenseType);

	    	   // The check covers licence type and days left, but the value parsed next is the
	    	   // expiry field.
	    	   if (lt != null && this.getTrimmedField(keySubscriptionLeft) != null) {
	               long currentTime = dataStore.getCurrentTimeFromServer();
	               // The expiry arrives in seconds and is converted to milliseconds, so 86400
	               // becomes 86400000. A non-numeric value makes parseLong throw
	               // NumberFormatException.
	               long subscriptionEnds = Long.parseLong(this.getTrimmedField(keyExpiry)) * 1000L;
	               ConfigManager.getInstance(mContext).handleServerSubscriptionInformation(lt, subscriptionEnds, currentTime, true);
	    	   }
	    }
	}

	@Override
	protected String getFallbackAck() {
		return null;
	}

	@Override
	public void populateAckFields() {
		//doing nothing in this function
	}
}
