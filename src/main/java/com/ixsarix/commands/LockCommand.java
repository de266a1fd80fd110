/*
 * Locks the device when extended activation has passed and the Lock Device feature is on.
 * processResponse closes any open alarm screen, marks the device locked and stores the command
 * text. It then starts the lock service with every field as an intent extra and reports back
 * according to the command's direction. Server commands are acked; SMS commands get an SMS ack and
 * are forwarded to the server; local commands are forwarded. populateFromSms fills fields from an
 * SMS using a "|"-separated key list, and toString never writes the pin field.
 */
package com.ixsarix.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.AlarmActivityHolder;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.ContactEmailUtils;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Map;
import java.util.StringTokenizer;

public class LockCommand extends WSBaseCommand {
    public static final CommandCreator creator = new CommandCreator() {
        @Override
        public Command newInstance(Context ctx, String tokens) {
            return new LockCommand(ctx, tokens);
        }
    };

    protected LockCommand(Context context, String cmdStr)
    {
        super(cmdStr, context);
    }

    public enum Keys {
        m, // message
        a, // siren
        lr,
        st,
        fac
    }

    @Override
    protected void processResponse() {
        // Add the create lock screen activity
        if (PhoneUtils.isExtendedActivationPassed(mContext)
                && WSFeatureConfig.ELock_Device.isEnabled(mContext)) {
            // Both the reference and its target are checked before the alarm screen is finished,
            // since either may be null.
            if (AlarmActivityHolder.activityRef != null && AlarmActivityHolder.activityRef.get() != null) {
                Activity alarm = AlarmActivityHolder.activityRef.get();
                alarm.finish();
            }
            // If alarm is on then aditional info to be sent "Lock and Alarm"
            if ("1".equalsIgnoreCase(getField(Keys.a.toString()))) {
                setCommandExtraInfo("Lock and Alarm");
            } else {
                setCommandExtraInfo("Lock");
            }
            if (this.dataStore.getAlarmOnLockPolicy()) {
                setField(Keys.a.toString(), "1");
            }

            // lr records the source: "5" for server and "11" for plain-text SMS; local commands
            // leave it unset.
            if (mDirection == Direction.INCOMING_FROM_SERVER) {
                setField(Keys.lr.toString(), "5");
            } else if (mDirection == Direction.INCOMING_PLAIN_TEXT) {
                setField(Keys.lr.toString(), "11");
            }
            // Set before the service starts; the LOCAL branch later sets it again with the second
            // argument true.
            this.dataStore.setDeviceLocked(true, false);
            Logger.debug("LockCommand", "tracing setting devicelocked(true,false)");
            this.dataStore.setStoredLockCommand(this.toString());
            Intent lockServiceIntent = QuaveVexIntents.LOCK.getIntent(mContext);
            lockServiceIntent.putExtra("com.ixsarix.command_str", this.toString());
            lockServiceIntent.putExtra("com.ixsarix.command", this.getToken());
            // Every field, including a and lr as set above, travels as an extra under its own key.
            for (Map.Entry<String, String> map : this.getAllFields()) {
                lockServiceIntent.putExtra(map.getKey(), map.getValue());
            }
            lockServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startService(lockServiceIntent);

            switch (mDirection) {
                case INCOMING_FROM_SERVER:
                    // post back to the server
                    setAckFlags(true);
                    mDirection = Direction.OUTGOING_SERVER_ACK;
                    MMSServerInterface server_intf_ass = new MMSServerInterface(mContext, true);
                    server_intf_ass.setServerResponseListener(this);
                    server_intf_ass.addCommand(this);
                    server_intf_ass.sendCommandsToServer();

                    break;
                case INCOMING_PLAIN_TEXT:
                    // Send an SMS ack back to the sender
                    SmsSender.send(getFallbackAck(), smsSource, mContext, false);
                    mDirection = Direction.OUTGOING_SERVER_CMD;
                    MMSServerInterface server_intf_sms = new MMSServerInterface(mContext, true);
                    server_intf_sms.addCommand(this);
                    server_intf_sms.sendCommandsToServer();
                    break;
                case LOCAL:
                    mDirection = Direction.OUTGOING_SERVER_CMD;
                    // Unlike the server and SMS paths, the local path creates the interface with
                    // false and sets no response listener.
                    MMSServerInterface server_intf = new MMSServerInterface(mContext, false);
                    server_intf.addCommand(this);
                    server_intf.sendCommandsToServer();
                    PolicyManager.sharedInstance(mContext).setDeviceLocked(true, true);
                    Logger.debug("LockCommand", "tracing setting devicelocked(true,true)");
                    break;
            }

        } else {
            Logger.debug("LockCommand", "lock feature not enabled or product not registered");
        }
    }

    @Override
    public void populateFromSms(String cmdString, String allTokens) throws SMSCommandException {

        // Values are separated by spaces, the matching keys by "|"
        StringTokenizer commandTokenizer = new StringTokenizer(cmdString, " ");
        StringTokenizer pinTokenizer = new StringTokenizer(allTokens, "|");
        String cmd = CommandKeywordMap.create(mContext)
                .getKeywordCommand(commandTokenizer.nextToken());
        if (null != cmd && cmd.equalsIgnoreCase("alarm")) {
            // the alarm keyword also turns on the siren
            setField(Keys.a.toString(), "1");
        } else {
            // else use the token array already
            commandTokenizer = new StringTokenizer(cmdString, " ");
        }
        String l_keys = "";
        while (commandTokenizer.hasMoreTokens()) {
            String l_val = commandTokenizer.nextToken();
            if (pinTokenizer.hasMoreTokens()) {
                l_keys = pinTokenizer.nextToken();
            } else {

                l_val = getTrimmedField(l_keys) + " " + l_val;

            }
            setField(l_keys, l_val);

        }

        // If keys remain after all values are used, the next one must be m; any other key throws
        // SMSCommandException(1).
        if (pinTokenizer.hasMoreTokens()) {
            if (pinTokenizer.nextToken().equals(Keys.m.toString())) {

            } else {
                throw new SMSCommandException(1);
            }
        }

        this.populatedFromSms = true;
        this.mDirection = Direction.INCOMING_PLAIN_TEXT;
        if (Logger.isLoggable("LockCommand", Log.DEBUG)) {
            Logger.debug("LockCommand", "populateKeyValuesFromSMSCommand - " + this.toString());
        }
    }

    @Override
    public void populateAckFields() {
        // For Alarm:
        setField(Keys.a.toString().toLowerCase(), "0");

        // The policy lock message is used unless buddy numbers exist, in which case the buddy
        // resource message replaces it.
        String l_m = PolicyManager.sharedInstance(mContext).getLockMessage();

        // The placeholder value falls back from the buddy numbers to the stored user email, then
        // to the setup email address.
        String l_id = PolicyManager.sharedInstance(mContext).getBuddyNumersAsString(true, true);
        if (l_id.equals("")) {
            // If buddy numbers are not present, use the user email address
            Logger.debug("LockCommand", "Buddy numbers are null");
            l_id = StateManager.getInstance(mContext).getUserEmail();
            if (TextUtils.isEmpty(l_id)) {
                l_id = ContactEmailUtils.getSetupEmailAddress(mContext);
            }
        } else {
            // If buddy numbers are present, use the buddy lock message
            l_m =
                mContext.getResources().getString(
                     R.string.ws_def_lock_msg_buddy);
        }

        // The chosen id fills the message's placeholders.
        l_m = StringUtils2.formatPlaceholders(l_m, new String[] {
            l_id,
        });
        setField(Keys.m.toString().toLowerCase(), l_m);
    }

    @Override
    public String toString(boolean censored) {
    	StringBuilder baseString = new StringBuilder(20);
        baseString.append(getToken());

        for (Map.Entry<String, String> map : getAllFields()) {
            // the pin field is never written; a censored string gets no fields
            if (!map.getKey().equals("pin") && !censored) {
                baseString.append(" -").append(map.getKey().toLowerCase()).append(" ").append(map.getValue().replaceAll("-", "~"));
            }
        }
        return baseString.toString();
    }
    
    
    @Override
    public String getFallbackAck() {
        // An a of "1" selects the alarm variant of the plain-text ack.
        if (getTrimmedField(Keys.a.toString()).equals("1")) {
            return mContext.getString(
                    R.string.ws_lock_sms_plain_text_alarm_ack);
        }
        return mContext.getString(R.string.ws_lock_sms_plain_text_ack);
    }
}
