/*
 * Maps command names to the creators that build registration commands. A static table links three
 * names, stored lowercased, to their CommandCreator. createCommand looks up an incoming name
 * case-insensitively and builds the command with the application context.
 */
package com.zenrivio.mss.registration.commands;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.commands.Commands;
import com.ixsarix.commands.PostDataCommand;
import com.ixsarix.commands.QueuelessDataPostCommand;

import java.util.HashMap;
import java.util.Locale;

public class RegistrationCommandFactory implements CommandFactory {

	private static final String TAG = "RegistrationCommandFactory";
	
	
	/**
	 * Keys are lowercased with Locale.US both here and in createCommand, so the lookup does not
	 * depend on the device locale; Turkish rules, for example, lowercase "I" differently.
	 */
	protected static final HashMap<String, CommandCreator> COMMAND_MAP = 
			new HashMap<String, CommandCreator>();
	Context mContext = null;
	static {
		COMMAND_MAP.put(Commands.RESETPASSWORD.toString()
				.toLowerCase(Locale.US), ResetPINCommand.CREATOR);
		COMMAND_MAP.put(Commands.IDATAPOST.toString()
        		.toLowerCase(Locale.US), QueuelessDataPostCommand.creator);
        COMMAND_MAP.put(Commands.XDATAPOST.toString()
        		.toLowerCase(Locale.US), PostDataCommand.CREATOR);
	}

	public RegistrationCommandFactory(Context context, AttributeSet attrs) {
			// Keeps the application context rather than the one passed in, and that context is
			// what each created command receives.
			mContext = context.getApplicationContext();
	}

	@Override
	public Command createCommand(String command) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Token " + command);
		}
		// An unknown name gives a null command rather than an exception. The name passed on to the
		// creator is the lowercased form, so mixed-case input yields a command whose string is all
		// lowercase.
		CommandCreator creator = COMMAND_MAP.get(command.toLowerCase(Locale.US));

		Command commandStr = null;
		if (creator != null) {
			Logger.debug(TAG, "creator !null ");

			commandStr = creator.newInstance(mContext, command.toLowerCase(Locale.US));
		}
		return commandStr;

	}

}
