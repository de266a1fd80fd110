/*
 * Command that carries purchase or subscription details to the server and applies the subscription
 * data in its response. The two setters fill the outgoing fields. processResponse reads the reply
 * and, only with a zero error code and both lt and sl present, passes lt and the scaled se expiry
 * with the server time to ConfigManager. It then signals a completed purchase when the stored
 * license type config is 3 or 4. It builds no ack fields and has no fallback ack.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.ODTUtils;

public class BuySubscriptionCommand extends WSBaseCommand {

	protected BuySubscriptionCommand(String msg, Context ctx) {
		super(msg, ctx);
	}
	
	public static final CommandCreator CREATOR = new CommandCreator() {
		public Command newInstance(Context context, String token) {
			return new com.ixsarix.commands.BuySubscriptionCommand(token, context);
		}
	};
	
	public enum Keys {
		asp,
		order,
		time,
		type,
		pm,

        er,
        lt,
        sl,
        se,
        ptk,
        arf,
        pkn,
        prodid,
        pid,
        subcan
	};

	@Override
	public void populateAckFields() {
		
	}

	@Override
	protected String getFallbackAck() {
		return null;
	}
	
	@Override
	protected void processResponse() {
		String strParsedErrorCode = getTrimmedField(Keys.er.toString());
		// Without a zero 'er' (error code), lt, sl and se are not applied.
		if(strParsedErrorCode == null) {
			return;
		}
		// A non-numeric value makes Integer.valueOf throw NumberFormatException. Any non-zero
		// code, such as 5, ends processing here.
		int parsedErrorCode = Integer.valueOf(strParsedErrorCode);
		if (parsedErrorCode != 0) {
			return;
		}
		
		String license_Type = getTrimmedField(Keys.lt.toString());
		if (license_Type != null) {
			String lFlags = getTrimmedField(Keys.sl.toString());
			// Parsed before sl is checked, so se must hold a number whenever lt is present.
			// Example: se "1000" gives 1000000.
			Long lExpiry = Long.parseLong(getField(Keys.se.toString())) * 1000;
			
			if (lFlags != null) {
				PolicyManager mgr = PolicyManager.sharedInstance(mContext);
				long serverTime = mgr.getCurrentTimeFromServer();
				
				ConfigManager.getInstance(mContext).handleServerSubscriptionInformation(license_Type, lExpiry, serverTime, true);
				
				// Read back after the update, so the check uses the stored license type rather
				// than the raw lt text.
				int i_lt = ConfigManager.getInstance(mContext).getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);
				switch (i_lt) {
				case 3:
				case 4:
					ODTUtils.purchaseSucceeded(mContext);
					break;
				}
			}
		}
	}
	
	public void setSubscriptionInfo(String asp, String order, long time, int type, int pm) {
		setField(Keys.asp.toString(), asp);
		setField(Keys.order.toString(), order);
		setField(Keys.time.toString(), String.valueOf(time));
		setField(Keys.type.toString(), String.valueOf(type));
		setField(Keys.pm.toString(), String.valueOf(pm));
	}
	
	public void setPurchaseDetails (String asp, String order, long time, int type, int pm,
            boolean arf, boolean unenroll, String pkn, String prodid, String pid, String ptk  ) {
		
		setField(Keys.asp.toString(), asp);
		// order and ptk are set only when non-empty; the other fields are set unconditionally.
		if(!TextUtils.isEmpty(order)) {
			setField(Keys.order.toString(), order);
		}
		setField(Keys.time.toString(), String.valueOf(time));
		setField(Keys.type.toString(), String.valueOf(type));
		setField(Keys.pm.toString(), String.valueOf(pm));
		if(!TextUtils.isEmpty(ptk)) {
			setField(Keys.ptk.toString(), ptk);
		}
		// true is sent as "1" and false as "0".
		setField(Keys.arf.toString(), String.valueOf((arf == true) ? 1 : 0));
        setField(Keys.pkn.toString(), pkn);
		setField(Keys.prodid.toString(), prodid);
        setField(Keys.pid.toString(), pid);
		// unenroll true sends subcan "0", and false sends "1".
		if(unenroll){
			setField(Keys.subcan.toString(), String.valueOf(0));
		} else {
			setField(Keys.subcan.toString(), String.valueOf(1));
		}
				
	}
}
