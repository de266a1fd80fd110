/*
 * Turns incoming command text into Command objects and decides which SMS texts belong to this
 * module. parseWsCommands is the entry point: text carrying the build tag goes to CommandParser,
 * other SMS text goes through parseSmsCommand, and non-SMS text without the tag is rejected. The
 * plain-text path requires a leading keyword that maps to SECURE, checks activation and feature
 * switches, and resolves the next word to an SMSCommands entry. It then verifies the PIN through
 * PINUtils and PinAttemptLimiter and builds one command. Each rejection surfaces as an
 * SMSCommandException with a numeric code.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commands.Commands;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.StringUtils2;

import java.util.Locale;
import java.util.StringTokenizer;

public class WSCommandParser {

    /**
     * SMS List of commands allowed.
     */
    private enum SMSCommands {
        /**
         * Each constant name must equal the text the keyword map returns, because lookups use
         * valueOf. The token string is passed to populateFromSms. WIPE and RESET both build a WIPE
         * command and differ only in the frt field set later.
         */
        LOCK(Commands.LK, "pin|m"),
        LOCATE(Commands.L, "pin"),
        WIPE(Commands.WIPE, "pin"),
        UNLOCK(Commands.ULK, "pin"),
        RESET(Commands.WIPE, "pin"),
        ALARM(Commands.AL, "pin"),
        MESSAGE(Commands.SK, "pin|m");

        // CHECKSTYLE:OFF
        public final String m_strTokens;

        public final Commands m_cmd;

        // CHECKSTYLE:ON

        SMSCommands(Commands parseCmd, String tokens) {
            m_strTokens = tokens;
            m_cmd = parseCmd;
        }
    }

    private static Command[] parseSmsCommand(Context context, String from,
            String command) throws SMSCommandException {

        CommandKeywordMap map = CommandKeywordMap.create(context);
        String keyword = StringUtils2.firstWord(command);
        String keywordCommand = map.getKeywordCommand(keyword);
        String strTokens = null;
        SMSCommands parseCmd = null;
        Command[] cmds = null;
        String cmdTokens = null;

        boolean mssbOn = ConfigManager.getInstance(context).isMSSBOn();
        // The keyword must map to exactly "SECURE" here, a case-sensitive match, unlike
        // isWsCommand. The cut skips the keyword plus one separator, so a six-letter keyword
        // leaves the text from index 7 on.
        if (keywordCommand != null && keywordCommand.equals("SECURE")) {
            // these are the commands after the keyword command like "lock ", "wipe ", etc
            cmdTokens = command.substring(keyword.length() + 1);
        } else {
            // Not a manageable command
            throw new SMSCommandException(4);
        }

        // The checks run in this order, and the first failure picks the code: not activated gives
        // 0, component hidden 6, component disabled 5. Plain-text commands off gives 7 when the
        // state marks them disabled and 5 otherwise.
        if (!StateManager.getInstance(context).isActivated()) {
            throw new SMSCommandException(0);
        } else if (!MSSComponentConfig.EWS.isDisplayed(context)) {
            throw new SMSCommandException(6);
        } else if (!MSSComponentConfig.EWS.isEnabled(context)) {
            throw new SMSCommandException(5);
        } else if (!WSFeatureConfig.ESystem_PlainTextCommands.isEnabled(context)) {
            if (StateManager.getInstance(context).arePTCommandsDisabled()) {
                throw new SMSCommandException(7);
            }
            throw new SMSCommandException(5);
        }

        String mainCommand = StringUtils2.firstWord(cmdTokens);
        // The same one-character cut leaves the arguments that follow the command word.
        String commandTokens = cmdTokens.substring(mainCommand.length() + 1);

        try {
            // The command word is mapped again and must name an SMSCommands constant. A null
            // mapping is turned into the same IllegalArgumentException that valueOf throws.
            keywordCommand = map.getKeywordCommand(mainCommand);
            if (keywordCommand == null) {
                throw new IllegalArgumentException();
            }
            parseCmd = SMSCommands.valueOf(keywordCommand);
            strTokens = parseCmd.m_strTokens;
        } catch (final IllegalArgumentException e) {
            // An unknown command word gives code 4 when more than two tokens follow it and 1
            // otherwise. For example, "foo a b c" leaves three tokens and gets 4, while "foo 1234"
            // leaves one and gets 1.
            StringTokenizer tok = new StringTokenizer(commandTokens);
            if (tok.countTokens() > 2) {
                throw new SMSCommandException(4);
            } else {
                throw new SMSCommandException(1);
            }

        }

        // These per-command feature checks attach the feature's flag to the code 5 exception.
        if (parseCmd == SMSCommands.LOCK || parseCmd == SMSCommands.UNLOCK) {
            if (!WSFeatureConfig.ELock_Device.isEnabled(context))
                throw new SMSCommandException(5,
                        SMSCommandException.Feature.FEATURE_LOCK.getFlag());
        }
        if (parseCmd == SMSCommands.WIPE || parseCmd == SMSCommands.RESET) {
            if (!WSFeatureConfig.EMainMenu_SecurePhone.isEnabled(context))
                throw new SMSCommandException(5,
                        SMSCommandException.Feature.FEATURE_WIPE.getFlag());
        }
        if (parseCmd == SMSCommands.LOCATE) {
            if (!WSFeatureConfig.ETrack_Location.isEnabled(context))
                throw new SMSCommandException(5,
                        SMSCommandException.Feature.FEATURE_LOCATE.getFlag());
        }

        // A MESSAGE with the mugshot feature off is rejected unless MSSB is on, in which case the
        // method returns null instead of a command. With mugshot on, MESSAGE takes the normal path
        // below.
        if (parseCmd == SMSCommands.MESSAGE && !WSFeatureConfig.EMugshot.isEnabled(context)) { // mugshot
            if (!mssbOn) {
                throw new SMSCommandException(5,
                        SMSCommandException.Feature.FEATURE_MUGSHOT.getFlag());
            }
            cmds = null;
        } else {


            // A sender blocked by the attempt limiter is refused with code 7 before any command is
            // built or any PIN is read.
            if (PinAttemptLimiter.getInstance(context).isBlocked(from, context)) {
                throw new SMSCommandException(7);
            }

            // Commands are created under the lower-case name of their Commands constant, so LK
            // becomes "lk".
            WSBaseCommand cmd = (WSBaseCommand) CommandManager.getInstance(context).createCommand(
                    parseCmd.m_cmd.name().toLowerCase());

            cmd.setSmsSource(from);
            cmd.setDirection(Command.Direction.INCOMING_PLAIN_TEXT);

            cmd.populateFromSms(commandTokens, strTokens);

            String pin = cmd.getField("pin");

            // A missing pin field gets code 2 but is not recorded as a failed attempt.
            if (pin == null) {
                throw new SMSCommandException(2);
            }
            PINUtils.PIN_CHECK verifyPIN = PINUtils.verifyPIN(pin);

            // CORRECT_SMS_PIN is accepted for every command except UNLOCK, where it is recorded as
            // a failure and refused with code 3. Any result other than CORRECT_PIN or
            // TEMP_PIN_CORRECT is recorded and refused with code 2.
            if (verifyPIN == PINUtils.PIN_CHECK.CORRECT_SMS_PIN) {
                if (parseCmd == SMSCommands.UNLOCK) {
                    PinAttemptLimiter.getInstance(context).recordFailedAttempt();
                    throw new SMSCommandException(3);
                } else {
                    PinAttemptLimiter.getInstance(context).resetFailedAttempts();
                }
            } else if (verifyPIN != PINUtils.PIN_CHECK.CORRECT_PIN
                    && verifyPIN != PINUtils.PIN_CHECK.TEMP_PIN_CORRECT) {
                PinAttemptLimiter.getInstance(context).recordFailedAttempt();
                throw new SMSCommandException(2);
            }
            // Only an accepted PIN gets here, so the failure count is cleared.
            PinAttemptLimiter.getInstance(context).resetFailedAttempts();
            // do the wipe management

            if (parseCmd.m_cmd.name().equalsIgnoreCase(Commands.WIPE.name())) {
                // Both WIPE and RESET set bu to "0" and wbf to "1". keywordCommand still holds the
                // mapped command word, so frt is "1" only for RESET.
                cmd.putField("bu", "0");
                cmd.putField("wbf", "1");
                if (SMSCommands.RESET.name().equalsIgnoreCase(keywordCommand)) {
                    cmd.putField("frt", "1");
                } else {
                    cmd.putField("frt", "0");
                }
            }
            cmds = new Command[]{cmd};
        }
        return cmds;
    }

    public static boolean isWsCommand(Context context, String s) {
        // Text with the build tag is claimed even when the component is disabled or hidden. Other
        // text is claimed only while the component is enabled and displayed, and only when its
        // first word maps to "secure" (in any case) with more text following.
        if (CommandParser.containsBuildTag(context, s)) {
            Logger.debug("WSCommandParser","WS Command. Cancel Broadcast");
            return true;
        } else if (!MSSComponentConfig.EWS.isEnabled(context)
                || !MSSComponentConfig.EWS.isDisplayed(context)) {
            return false;
        } else {
            CommandKeywordMap map = CommandKeywordMap.create(context);

            // first take the 'secure' keyword out
            String keyword = StringUtils2.firstWord(s);
            String keywordCommand = map.getKeywordCommand(keyword);

            if (keywordCommand != null
                    && keywordCommand.toLowerCase(Locale.US).equals("secure")
                    && s.length() > keyword.length()) {
                String newS = s.substring(keyword.length() + 1);
                String firstWord = StringUtils2.firstWord(newS);
                String firstWordActualCommand = map.getKeywordCommand(firstWord);

                // next check against the list of commands
                try {
                    if (firstWordActualCommand != null) {
                        // This lookup only affects the debug log: a mapped word that is not an
                        // SMSCommands constant skips the log line.
                        SMSCommands.valueOf(firstWordActualCommand);
                    }
                    Logger.debug("WSCommandParser","WS Command. Cancel Broadcast");
                } catch (IllegalArgumentException e) {
                    // an unknown command after the keyword is still reported as a WS command
                }
                return true;
            } else {
                return false;
            }
        }
    }

    public static Command[] parseWsCommands(Context context, String commandString, String srcPhone,
                                            boolean isSms) throws SMSCommandException {

        try {
            Command[] cmds = null;
            if (CommandParser.containsBuildTag(context, commandString)) {
                cmds = CommandParser.parseCommands(context, commandString, srcPhone, isSms);
            } else {
                // we can assume that this is an SMS commmand.
                if (isSms) {
                    cmds = parseSmsCommand(context, srcPhone, commandString);
                } else {
                    // Text without the build tag that did not arrive by SMS is rejected with code
                    // 4.
                    throw new SMSCommandException(4);
                }
            }
            return cmds;
        } catch (final Exception e) {
            // SMSCommandException passes through unchanged; any other exception is logged and
            // reported as code 4.
            if (e instanceof SMSCommandException) {
                throw (SMSCommandException) e;
            }
            Logger.error("WSCommandParser", "parseCommands()", e);
            throw new SMSCommandException(4);
        }

    }

}
