package com.ixsarix.commands;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.commands.Commands;

import java.util.HashMap;
import java.util.Locale;

/**
 * Creates commands by their token, which matches case-insensitively.
 */
public class WSCommandFactory implements CommandFactory {

    /**
     * Shared by all instances and filled once when the class loads. Keys are lowercase tokens, so
     * a new command needs its lowercase token added here.
     */
    protected static final HashMap<String, CommandCreator> creators = new HashMap<String, CommandCreator>();
    Context context = null;
    static {
        creators.put(Commands.AUTHSIM.toString().toLowerCase(Locale.US), AuthSimCommand.CREATOR);
        creators.put(Commands.BACKUP.toString().toLowerCase(Locale.US), BackupCommand.CREATOR);
        creators.put(Commands.BS.toString().toLowerCase(Locale.US), BuySubscriptionCommand.CREATOR);
        creators.put(Commands.CLU.toString().toLowerCase(Locale.US), CluCommand.CREATOR);
        creators.put(Commands.DATAPOST.toString().toLowerCase(Locale.US), DatapostCommand.CREATOR);
        creators.put(Commands.DC.toString().toLowerCase(Locale.US), DisconnectCommand.creator);
        creators.put(Commands.GP.toString().toLowerCase(Locale.US), GetPaymentCommand.creator);
        creators.put(Commands.HB.toString().toLowerCase(Locale.US), HeartBeatCommand.creator);
        creators.put(Commands.L.toString().toLowerCase(Locale.US), LocationCommand.CREATOR);
        creators.put(Commands.LK.toString().toLowerCase(Locale.US), LockCommand.creator);
        creators.put(Commands.RESTORE.toString().toLowerCase(Locale.US), RestoreCommand.CREATOR);
        creators.put(Commands.RESTORECOUNT.toString().toLowerCase(Locale.US), RestoreCountCommand.CREATOR);
        creators.put(Commands.RESTOREDATASENT.toString().toLowerCase(Locale.US), RestoreDataSent.CREATOR);
        creators.put(Commands.SQ.toString().toLowerCase(Locale.US), StateQueryCommand.CREATOR);
        creators.put(Commands.SUB.toString().toLowerCase(Locale.US), SubscriptionCommand.CREATOR);
        creators.put(Commands.ULK.toString().toLowerCase(Locale.US), UnlockCommand.CREATOR);
        creators.put(Commands.TUP.toString().toLowerCase(Locale.US), SubscriptionInfoCommand.CREATOR);
        creators.put(Commands.UU.toString().toLowerCase(Locale.US), UserUpdateCommand.FACTORY);
        creators.put(Commands.WIPE.toString().toLowerCase(Locale.US), WipeCommand.CREATOR);
        creators.put(Commands.UPGRADE.toString().toLowerCase(Locale.US), UpgradeCommand.CREATOR);
        creators.put(Commands.LWIPE.toString().toLowerCase(Locale.US), LightWipeCommand.creator);
        creators.put(Commands.FB.toString().toLowerCase(Locale.US), UserFeedbackCommand.CREATOR);
        creators.put(Commands.AL.toString().toLowerCase(Locale.US), AlarmCommand.CREATOR);
        creators.put(Commands.SK.toString().toLowerCase(Locale.US), MugshotCommand.CREATOR);
        creators.put(Commands.FD.toString().toLowerCase(Locale.US), FindDeviceCommand.creator);
    }

    /**
     * attrs is ignored. Only the application context is kept, so commands never hold an Activity.
     */
    public WSCommandFactory(Context context, AttributeSet attrs){
        this.context = context.getApplicationContext(); 
    }

    @Override
    public Command createCommand(String token) {
        if(Logger.isLoggable("WSCommandFactory", Log.DEBUG))
            Logger.debug("WsCommand Factory", "Token " + token);
        // The lookup lowercases and trims, but the creator receives the lowercased untrimmed
        // token. For example, " UU " matches "uu" and yields a command built with " uu ". An
        // unknown token returns null.
        CommandCreator creator = creators.get(token.toLowerCase(Locale.US).trim());
        Command command = null;
        if (creator != null){
            Logger.debug("WsCommand Factory", "creator !null ");
            command = creator.newInstance(context, token.toLowerCase(Locale.US));
        }
        return command;
    }
}
