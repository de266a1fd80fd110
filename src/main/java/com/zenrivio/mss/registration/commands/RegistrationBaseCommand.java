/*
 * Base for registration commands. The constructor fills in subclass defaults and a footer id, and
 * executeCommand wraps the subclass's internalCommandExecution with a static in-flight counter.
 * Typed getField and addField overloads convert between numbers and the string field values, keyed
 * by each key object's toString. send hands the command to the CommandManager for the stored
 * context.
 */
package com.zenrivio.mss.registration.commands;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.utils.PINUtils;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.Map;

public abstract class RegistrationBaseCommand extends Command {

	private static final String TAG = "RegistrationBaseCommand";

	/**
	 * Count shared by every instance and changed only under COUNTER_LOCK. Because ++ and -- on an
	 * Integer replace the boxed object, a separate fixed lock object is needed to synchronize on.
	 */
	public static Integer commandCounter = new Integer(0);

	private static final Object COUNTER_LOCK = new Object();

	public RegistrationBaseCommand(Context context, String commandStr) {
		super(commandStr);
		mContext = context;
		// Runs the subclass's populateKeysWithDefaultValues from this constructor, before the
		// subclass constructor body, so overrides must not depend on subclass fields. The footer
		// id is put after the defaults.
		populateKeysWithDefaultValuesBase();
		putField(Command.FooterKeys.i.name(), CommonPhoneUtils.getFooterId(mContext));
	}

	private void populateKeysWithDefaultValuesBase() {
		populateKeysWithDefaultValues();

	}

	public void addAckField(boolean isAck) {
		// set the ack flag and the field z to 2
		String ack = "0";
		if (isAck == true) {
			ack = "1";
		}
		putField("y", ack);
		putField("z", "2");

	}

	public void addField(Object key, int value) {
		putField(key.toString(), String.valueOf(value));
	}

	public void addField(Object key, long value) {
		putField(key.toString(), String.valueOf(value));
	}

	public void addField(Object key, String value) {
		putField(key.toString(), value);
	}

	public void decreaseCmdCounter() {
		synchronized (COUNTER_LOCK) {
			commandCounter--;
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "Decrease CMD counter, cmd = "
						+ PINUtils.maskInformation(this.toString()));
				Logger.debug(TAG, "Command counter = " + commandCounter);
			}
			// Clamps at zero, so an extra decrease cannot leave the count negative: 0 becomes -1
			// and is reset to 0.
			if (commandCounter < 0) {
				commandCounter = 0;
			}
		}

	}

	public void executeCommand() {
		increaseCmdCounter();
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Cmd = " + PINUtils.maskInformation(this.toString()));
		}
		internalCommandExecution();

		// For OUTGOING_SERVER_ACK the counter stays incremented when this method returns. Every
		// other direction undoes the increase once the subclass work finishes.
		if (mDirection != Command.Direction.OUTGOING_SERVER_ACK) {
			decreaseCmdCounter();
		}

	}

	public Context getApplicationContext() {
		return mContext;
	}

	public int getField(Object key, int default_value) {
		return getField(key.toString(), default_value);
	}

	/**
	 * The default applies only when the key is absent. A present value is parsed, so "12" yields
	 * 12, and a non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	public int getField(String key, int default_value) {
		String value = getField(key);
		if (value != null) {
			return Integer.valueOf(value);
		}

		return default_value;
	}

	public long getField(Object key, long default_value) {
		return getField(key.toString(), default_value);
	}

	/**
	 * Same rule as the int version, with Long.valueOf doing the parsing.
	 */
	public long getField(String key, long default_value) {
		String value = getField(key);
		if (value != null) {
			return Long.valueOf(value);
		}

		return default_value;
	}

	public String getField(Object key, String default_value) {
		String value = getField(key.toString());
		if (value != null) {
			return value;
		}
		return default_value;
	}

	public void increaseCmdCounter() {
		synchronized (COUNTER_LOCK) {
			commandCounter++;
		}
	}

	protected abstract void internalCommandExecution();

	/**
	 * Copies every field of fromCommand into this command, key for key.
	 */
	public void populateKeysFromCommand(Command fromCommand) {
		for (Map.Entry<String, String> entry : fromCommand.getAllFields()) {
			putField(entry.getKey(), entry.getValue());
		}
	}

	public abstract void populateKeysWithDefaultValues();

	/**
	 * Sends this command through the CommandManager.
	 */
	public void send(CommandResponseListener commandResponseListener) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "send Command via new componet "
					+ commandResponseListener);
		}
		// Delivery goes through the CommandManager instance obtained with this command's context,
		// and the listener is passed along with the command.
		CommandManager.getInstance(mContext).
			sendCommand(this, commandResponseListener);

	}

}
