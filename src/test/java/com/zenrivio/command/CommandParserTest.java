package com.zenrivio.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.mss.registration.commands.ResetPINCommand;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A server reply body as MMSServerInterface hands it to CommandParser: the build tag, the
 * sequence number and the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandParserTest {

	@Test
	public void parsesTheCommandsOfAServerReply() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		CommandManager.getInstance(context).addItem(new CommandFactory() {
			@Override
			public Command createCommand(String token) {
				return "resetpassword".equals(token) ? ResetPINCommand.CREATOR.newInstance(context, token) : null;
			}
		});
		// The build sets no tag of its own (build_config); the tag is stored as a value the
		// server or the branding sends.
		ConfigManager config = ConfigManager.getInstance(context);
		config.setConfig(ConfigManager.Configuration.BUILD_TAG, "$WS");
		String tag = config.getStringConfig(ConfigManager.Configuration.BUILD_TAG);
		StringBuilder seq = new StringBuilder();
		for (int i = 0; i < config.getIntegerConfig(ConfigManager.Configuration.SERVER_SEQ_NUM_LEN); i++) {
			seq.append('0');
		}
		String reply = tag + seq + "resetpassword -ae user@example.com -ph 555~1234\nxyz -a 1"
				+ tag + seq + "resetpassword -ae other@example.com";

		assertTrue(CommandParser.containsBuildTag(context, reply));
		Command[] commands = CommandParser.parseCommands(context, reply, "", false);

		assertEquals(2, commands.length);
		assertTrue(commands[0] instanceof ResetPINCommand);
		assertEquals("resetpassword", commands[0].getToken());
		assertEquals("user@example.com", commands[0].getField("ae"));
		assertEquals("555~1234", commands[0].getField("ph"));
		assertEquals(Command.Direction.INCOMING_FROM_SERVER, commands[0].getDirection());
		assertEquals("other@example.com", commands[1].getField("ae"));
		assertNull(commands[1].getField("ph"));
	}
}
