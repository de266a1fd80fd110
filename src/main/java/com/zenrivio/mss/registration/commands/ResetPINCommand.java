/*
 * Defines the reset-PIN registration command. Its creator builds it for the factory, the
 * constructor keeps it out of the command queue, and the only default it sets is the locale field
 * lo. Its execution step only logs the four known keys at debug level, and removeAllKeys clears
 * exactly those keys.
 */
package com.zenrivio.mss.registration.commands;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;

import java.util.Locale;

public class ResetPINCommand extends RegistrationBaseCommand {

	private static final String TAG = "ResetPINCommand";
	
	public static final CommandCreator CREATOR = new CommandCreator() {
		@Override
        public Command newInstance(Context context, String intent) {
            // The creator takes (context, name) while the constructor takes (name, context), so
            // the arguments are swapped here.
            return new ResetPINCommand(intent,context);
        }
    };	
	
	
	public ResetPINCommand(String commandStr,Context context) {
		super(context, commandStr);
		setAddToCommandQueue(false);
	}
	
	// constant names are used as the field keys
	public enum Keys {
		i, ae, lo, ph
	}

	@Override
	protected void internalCommandExecution() {
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Key i = " + getField(Keys.i.toString()));
			Logger.debug(TAG, "Key ae = " + getField(Keys.ae.toString()));
			Logger.debug(TAG, "Key lo = " + getField(Keys.lo.toString()));
			Logger.debug(TAG, "Key ph = " + getField(Keys.ph.toString()));
		}
	}

	@Override
	public void populateKeysWithDefaultValues() {
		// Builds a language tag from the default locale: language "en" with country "US" gives
		// "en-US", and an empty country gives just "en". The variable named country holds the
		// language, and variant holds the country code.
		String country = Locale.getDefault().getLanguage();
		String variant = Locale.getDefault().getCountry();
		String loc = null;

		if (variant.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(country);
			sb.append("-");
			sb.append(variant);
			loc = sb.toString();
		} else {
			loc = country;
		}
		// The enum name is already lowercase, so the key stays "lo".
		putField(Keys.lo.toString().toLowerCase(), loc);

	}

	

	protected String smsCommandAck() {

		return null;
	}
	@Override
	public void execute() {

	}

	/**
	 * Removes only the i, ae, lo and ph fields; other fields, such as y and z from addAckField,
	 * stay in place.
	 */
	public void removeAllKeys() {
		Keys[] keyList = Keys.values();
		for (Keys key : keyList) {

			removeField(key.toString());
		}
	}
}
