/*
 * Backs up selected personal data and then wipes it, or factory-resets the device, and reports the
 * result. backupAndWipe runs under the static wipeLock. It loads the direction and the selected
 * data types from PolicyManager into instance fields and builds the requested-bits mask. It then
 * calls either performFactoryReset, when a reset is requested and allowed, or wipeUserData. Both
 * first call backupPersonalData, whose backupSuccess decides whether erasing goes ahead. Outcomes
 * go out as WIPE_STATE broadcasts and through sendFactoryResetAck, which answers by SMS or by a
 * server command depending on direction. Afterwards the policy flags and instance fields are
 * cleared so the next run starts fresh.
 */
package com.ixsarix.taskScheduler;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.util.Log;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.utils.VoldHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.BackupAccounts;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.PhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.intel.android.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This task is used to backup the personal data (if opted) and wipe the data.
 */
public class BackupBeforeWipeTask extends TaskBase
{
    /**
     * The lock held while a backup and wipe is running.
     */
    public static Object wipeLock = new Object();
    /**
     * Set true while backupAndWipe holds wipeLock and false once it finishes; volatile so other
     * threads read the current value without taking the lock.
     */
    public static volatile boolean wiping = false;
    /**
     * Passed to SmsSender along with the plain-text acknowledgement message.
     */
    public static String title = null;
    private Context appContext;
	
	/**the Reference to the wsservice*/
	BaseWSService wsService;

    /**
     * Starts as LOCAL and is replaced from the policy in backupAndWipe. After a server
     * acknowledgement it becomes OUTGOING_SERVER_ACK, which no switch in this class handles, so
     * nothing further is sent in that run.
     */
    private Command.Direction direction = Command.Direction.LOCAL;

    private boolean backupEnabled;
    private boolean contactsSelected;
    private boolean smsSelected;
    private boolean callLogsSelected;

    /**
     * Indicates whether there is any important data that has been backed up
     */
    private boolean hasBackedUpData = false;
    /**
     * True in case the backup is successful. It will not be successful if a
     * backup failed with a network error
     */
    private boolean backupSuccess;
    private boolean photosSelected = false;
    private boolean videosSelected = false;
    private boolean memoryCardSelected = false;
    /**
     * Defaults to true; wipeUserData recomputes it from backupSuccess and the force-wipe policy.
     */
    private boolean wipeData = true;
    private boolean factoryReset = false;
    private boolean factoryResetDone = false;
    /**
     * Loaded from the force-wipe policy; when true the factory reset goes ahead even if the backup
     * failed.
     */
    private boolean wipeBeforeFactoryReset = false;
    private BackupManager backupManager;
    /**
     * Static and volatile because setFactoryResetAcked is called from another thread while
     * waitForFactoryResetAck polls it.
     */
    private static volatile boolean factoryResetAcked = false;
    /**
     * Flag that indicates the information requested to be wiped
     */
    private int requestedFlags = 0;
    /**
     * Flag that indicates the information backed up
     */
    private int backupFlags = 0;
    /**
     * Flag that indicates the information wiped
     */
    private int wipedFlags = 0;

    /**
     * Each value is a bit position used by withFlag. CONTACTS 7 gives 128, SMS 1 gives 2 and
     * CALL_LOGS 8 gives 256, so all three together give 386.
     */
    public static enum ContentFlag
    {
        /**
         * No Data
         */
        EMPTY(0),
        /**
         * SMS Data
         */
        SMS(1),
        /**
         * Email Data
         */
        EMAIL(2),
        /**
         * Memory card Data
         */
        MEMORY_CARD(3),
        /**
         * Photo data
         */
        PHOTO(4),
        /**
         * Appointments Data
         */
        APPOINTMENTS(5),
        /**
         * Video Data
         */
        VIDEO(6),
        /**
         * Contacts Data
         */
        CONTACTS(7),
        /**
         * Call Logs Data
         */
        CALL_LOGS(8);
        /**
         * Bit index rather than a mask; only withFlag turns it into a bit.
         */
        private int value;

        private ContentFlag(int val)
        {
            value = val;
        }
    }

    /**
     * Constructor
     * 
     * @param context
     *            the context
     */
    public BackupBeforeWipeTask(Context context, BaseWSService wsService)
    {
        super(context);
        appContext = context.getApplicationContext();
        backupManager = BackupManager.getInstance(context, null);
		this.wsService = wsService;
    }

    // Sets the bit of the given flag
    private int withFlag(int oldFlags, int flag)
    {
        // Sets one bit without touching the others, and setting a bit twice changes nothing. For
        // example, withFlag(0, 7) is 128 and withFlag(128, 1) is 130.
        return (oldFlags | (1 << flag));
    }

    public static void setFactoryResetAcked(boolean isAcked)
    {
        // Lets another component report that the acknowledgement was handled, which ends the wait
        // in waitForFactoryResetAck.
        factoryResetAcked = isAcked;
    }

    /**
     * Logic to start the Backup Task
     */
    public static void startBackupBeforeWipe(Context context)
    {
        // Work is not done here; the intent hands it to SchedulerService under the
        // BACKUP_BEFORE_WIPE_TASK action.
        context.startService(QuaveVexIntents.BACKUP_BEFORE_WIPE_TASK.getIntent(context)
                .setClass(context, SchedulerService.class));
    }

    private void performFactoryReset()
    {
        // Backup runs first so backupSuccess is known before deciding whether to reset.
        backupPersonalData();

        // When backup before wipe is disabled, backupSuccess stays true, so the reset proceeds.
        boolean doFactoryReset = backupSuccess || wipeBeforeFactoryReset;

        /*
         * Report the factory reset as performed when it will go ahead, no matter
         * whether all the data was successfully wiped or not
         */
        factoryResetDone = doFactoryReset;
        // The acknowledgement must go out before the reset erases the device, and it carries
        // factoryResetDone as computed above.
        sendFactoryResetAck();
        // Blocks until the acknowledgement is confirmed through setFactoryResetAcked; the flag may
        // already be true, in which case there is no wait.
        if (!factoryResetAcked)
        {
            waitForFactoryResetAck();
        }
        // Cleared so the next factory reset waits for its own acknowledgement.
        factoryResetAcked = false;

        if (doFactoryReset)
        {
            DevicePolicyManager dpm = (DevicePolicyManager) this.context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Wipe the external storage before the factory reset
            wipeExternalStorage();
            // Storage state is read after wipeExternalStorage, which remounts removable storage at
            // its end.
            boolean externalStorageMounted = Environment.getExternalStorageState()
                    .equalsIgnoreCase("mounted");

            // Asks the system to erase external storage as well only when it is mounted; otherwise
            // the plain reset flag 0 is used.
            if (externalStorageMounted)
            {
                Logger.d("BackupBeforeWipeTask", "External Storage detected (mounted). Attempt to erase external storage as part of the Factory Reset");
                // Now do the Factory Reset
                dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
            }
            else
            {
                Logger.d("BackupBeforeWipeTask", "No External Storage detected (mounted). External storage such as SD cards will not be erased.");
                dpm.wipeData(0);
            }
        }
    }

    /**
     * Backup personal data
     */
    private void backupPersonalData()
    {
        PolicyManager pMgr = PolicyManager.sharedInstance(this.context);
        // Whether to back up comes from the policy, while the per-type selections were loaded
        // earlier in backupAndWipe.
        backupEnabled = pMgr.isBackupBeforeWipeEnabled();

        // Initialize the necessary flags
        hasBackedUpData = false;
        // Starts as true, so a disabled backup or an empty selection counts as success and does
        // not block the wipe.
        backupSuccess = true;

        if (backupEnabled && contactsSelected)
        {
            Logger.d("BackupBeforeWipeTask", "Backing up contacts ...");
            backupManager.backup(DataTypes.CONTACTS, false);
            // Any state other than FINISHED clears the policy selection for contacts, but only
            // NETWORK_ERROR marks the backup as failed; other failures still let the wipe go
            // ahead.
            if (backupManager.getBackup(DataTypes.CONTACTS).getState() != BaseBackup.BackupState.FINISHED)
            {
                pMgr.setContactsBackupBeforeWipe(false);
                if (backupManager.getBackup(DataTypes.CONTACTS).getState() == BaseBackup.BackupState.NETWORK_ERROR)
                    backupSuccess = false;
            }
            else if (backupManager.getBackup(DataTypes.CONTACTS).getNewCount() > 0)
            {
                hasBackedUpData = true;
                backupFlags = withFlag(backupFlags, ContentFlag.CONTACTS.value);
            }
        }

        // Same pattern as contacts: a non-finished state clears the SMS selection and only a
        // network error fails the backup.
        if (backupEnabled && smsSelected)
        {
            Logger.d("BackupBeforeWipeTask", "Backing up SMSs ...");
            backupManager.backup(DataTypes.SMS, false);
            if (backupManager.getBackup(DataTypes.SMS).getState() != BaseBackup.BackupState.FINISHED)
            {
                pMgr.setSmsBackupBeforeWipe(false);
                if (backupManager.getBackup(DataTypes.SMS).getState() == BaseBackup.BackupState.NETWORK_ERROR)
                    backupSuccess = false;
            }
            else if (backupManager.getBackup(DataTypes.SMS).getNewCount() > 0)
            {
                hasBackedUpData = true;
                backupFlags = withFlag(backupFlags, ContentFlag.SMS.value);
            }
        }

        // Same pattern as contacts, for call logs.
        if (backupEnabled && callLogsSelected)
        {
            Logger.d("BackupBeforeWipeTask", "Backing up call logs...");
            backupManager.backup(DataTypes.CALL_LOGS, false);
            if (backupManager.getBackup(DataTypes.CALL_LOGS).getState() != BaseBackup.BackupState.FINISHED)
            {
                pMgr.setCallLogsBackupBeforeWipe(false);
                if (backupManager.getBackup(DataTypes.CALL_LOGS).getState() == BaseBackup.BackupState.NETWORK_ERROR)
                    backupSuccess = false;
            }
            else if (backupManager.getBackup(DataTypes.CALL_LOGS).getNewCount() > 0)
            {
                hasBackedUpData = true;
                backupFlags = withFlag(backupFlags, ContentFlag.CALL_LOGS.value);
            }
        }

        // When something new was backed up, overall success is decided by hasAnyBackup, and this
        // can override an earlier network-error result.
        if (backupEnabled && hasBackedUpData)
        {
            backupSuccess = BaseBackup.hasAnyBackup(appContext);
        }

        if (Logger.isLoggable("BackupBeforeWipeTask", Log.DEBUG))
            Logger.d("BackupBeforeWipeTask", "mBackupSuccess: " + backupSuccess);
        // If new data was saved it broadcasts state 0 with direction 0. If nothing new was saved
        // and the backup failed it broadcasts state 3 with direction 1. Nothing is broadcast when
        // nothing new was saved and the backup succeeded.
        if (backupEnabled)
        {
            if (hasBackedUpData)
                appContext.sendBroadcast(new Intent(QuaveVexIntents.WIPE_STATE.toString())
                        .putExtra("state", 0).putExtra("direction", 0));
            else if (!backupSuccess)
                appContext.sendBroadcast(new Intent(QuaveVexIntents.WIPE_STATE.toString())
                        .putExtra("state", 3).putExtra("direction", 1));
        }
    }

    /**
     * function to perform wipe
     */
    private void wipeUserData()
    {
        backupPersonalData();

        PolicyManager pMgr = PolicyManager.sharedInstance(this.context);
        // Erasing proceeds only when the backup succeeded or force wipe is set; backupAndWipe sets
        // force wipe when a factory reset falls back to this method.
        wipeData = true;
        if (backupSuccess || pMgr.isForceWipe())
        {
            wipeData = true;
        }
        else
        {
            wipeData = false;
        }
        if (Logger.isLoggable("BackupBeforeWipeTask", Log.DEBUG)) Logger.d("BackupBeforeWipeTask",
                "mbWipeData: " + wipeData);
        if (wipeData)
        {
            // Wipe data only if backup was successful or force wipe is set
            if (Logger.isLoggable("BackupBeforeWipeTask", Log.DEBUG))
                Logger.d("BackupBeforeWipeTask", "Should Wipe data: " + wipeData);
            // Wiping follows the selections, not backupFlags, so a selected type is wiped even if
            // it had nothing new to back up.
            if (contactsSelected)
            {
                Logger.d("BackupBeforeWipeTask", "Wiping contacts ...");
                wipeContacts(appContext);
                wipedFlags = withFlag(wipedFlags, ContentFlag.CONTACTS.value);
            }
            if (smsSelected)
            {
                Logger.d("BackupBeforeWipeTask", "Wiping SMSs ...");
                wipeSms(appContext);
                wipedFlags = withFlag(wipedFlags, ContentFlag.SMS.value);
            }
            if (callLogsSelected)
            {
                Logger.d("BackupBeforeWipeTask", "Wiping call logs ...");
                wipeCallLogs(appContext);
                wipedFlags = withFlag(wipedFlags, ContentFlag.CALL_LOGS.value);
            }

            if (photosSelected)
            {
                // Both the external and the internal media stores are cleared for photos, and
                // likewise for videos below.
                CommonPhoneUtils.deleteAll(this.context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID);
                CommonPhoneUtils.deleteAll(this.context, MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID);
                wipedFlags = withFlag(wipedFlags, ContentFlag.PHOTO.value);
            }

            if (videosSelected)
            {
                CommonPhoneUtils.deleteAll(this.context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Media._ID);
                CommonPhoneUtils.deleteAll(this.context, MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                        MediaStore.Video.Media._ID);
                wipedFlags = withFlag(wipedFlags, ContentFlag.VIDEO.value);
            }

            if (memoryCardSelected)
            {
        		// A memory-card wipe clears the media store and the storage files, then sends an
        		// extra clear-data broadcast to another app.
        		wipeExternalStorage();
                wipedFlags = withFlag(wipedFlags, ContentFlag.MEMORY_CARD.value);
                final Intent intent = new Intent();
				intent.setAction("com.lge.qmemoplus.CLEAR_DATA");
				intent.putExtra("CLEAR_KEY", "qmemoplus_clear_data");
				appContext.sendBroadcast(intent);
            }
        }
        // The broadcast carries wipedFlags. When nothing was wiped it is still 0, because
        // resetState zeroed it at the end of the previous run.
        if (wipeData)
        {
            appContext.sendBroadcast(new Intent(QuaveVexIntents.WIPE_STATE.toString())
                    .putExtra("state", 1).putExtra("direction", 0)
                    .putExtra("wipeComponent", wipedFlags));
        }
        else
        {
            appContext.sendBroadcast(new Intent(QuaveVexIntents.WIPE_STATE.toString())
                    .putExtra("state", 4).putExtra("direction", 1)
                    .putExtra("wipeComponent", wipedFlags));
        }
        // The local notification only appears when data was actually wiped.
        if (wipeData)
        {
            notifyWipeComplete();
        }
        // The acknowledgement is sent whether or not the wipe happened, carrying wipeData.
        sendFactoryResetAck();
    }

    /**
     * Sending the acknowledgement parametes back to the sender
     */
    private void sendFactoryResetAck()
    {
        // Any exception while building or sending the acknowledgement is swallowed, so the wipe
        // flow carries on.
        try
        {
            switch (direction)
            {
                case INCOMING_PLAIN_TEXT:
                    int resId = 0;
                    // The reply depends first on whether a factory reset was requested and whether
                    // it goes ahead, otherwise on whether data was wiped.
                    if (factoryReset)
                    {
                        resId = factoryResetDone ? R.string.ws_factory_reset_ack
                                : R.string.ws_factory_reset_fail_ack;
                    }
                    else if (wipeData)
                    {
                        resId = R.string.ws_wipe_ack;
                    }
                    String message = this.context.getString(resId);
                    SmsSender.send(message, title, this.context, false);
                    break;

                case INCOMING_FROM_SERVER:
                    Command command = CommandManager.getInstance(appContext).createCommand(
                            Commands.WIPE.toString());
                    // Reports the requested mask, whether backup was enabled, the backed-up mask
                    // and whether force wipe applied to the reset.
                    command.putField("req", Integer.toString(requestedFlags));
                    command.putField("bu", backupEnabled ? "1" : "0");
                    command.putField("bur", Integer.toString(backupFlags));
                    command.putField("wbf", wipeBeforeFactoryReset ? "1" : "0");
                    // The acknowledgement field y carries whether the data was wiped.
                    command.putField(Command.AckKeys.y.toString(), wipeData ? "1" : "0");
                    command.putField(Command.AckKeys.z.toString(), "2");
                    command.putField(WipeCommand.Keys.frt.toString(), factoryReset ? "1" : "0");
                    ConfigManager configManager = ConfigManager.getInstance(this.context);
                    // Add the disconnect device flag. 1- Disconnect Device, 0-
                    // Do not disconnect
                    command.putField("ddd",
                            (configManager.getBooleanConfig(ConfigManager.Configuration.DISCONNECT_FROM_CLIENT) ? "1"
                                    : "0"));

                    command.putField(WipeCommand.Keys.frt.toString(), factoryReset ? "1" : "0");
                    /*
                     * When this config is set, send the factory reset status as 0
                     */
                    boolean disableFRAckToServer = configManager
                            .getBooleanConfig(ConfigManager.Configuration.TEMP_CONFIG_FOR_LG_FR_ACK_TO_SERVER);
                    Logger.d("BackupBeforeWipeTask", Boolean.toString(disableFRAckToServer));

                    // A configuration switch decides whether the real factoryResetDone value or a
                    // fixed "0" is reported in the fr field.
                    if (!disableFRAckToServer)
                    {
                        command.putField(WipeCommand.Keys.fr.toString(), factoryResetDone ? "1" : "0");
                        Logger.d("BackupBeforeWipeTask", "Correct factory reset ack");
                    }
                    else
                    {
                        Logger.d("BackupBeforeWipeTask", "Factory reset complete actual status "
                                + factoryResetDone);

                        Logger.d("BackupBeforeWipeTask",
                                "Failure is sent for LG builds so that the server does not disconnect the device once it receives the factory reset success status");

                        command.putField(WipeCommand.Keys.fr.toString(), "0");
                        Logger.d("BackupBeforeWipeTask", "LG factory reset ack");
                    }
                    // Set before sending, so any later acknowledgement call in the same run
                    // matches no case and is skipped.
                    direction = Command.Direction.OUTGOING_SERVER_ACK;
                    MMSServerInterface si2 = new MMSServerInterface(this.context, true);
                    // The command itself is registered to receive the server response.
                    si2.setServerResponseListener((CommandResponseListener) command);
                    si2.addCommand(command);
                    si2.sendCommandsToServer();
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Logic that is necessary to be done according to the flags that are set
     */
    private void collectWipeFlags()
    {
        // ORs one bit per selected type into requestedFlags, which resetState zeroes between runs.
        // With all six types selected the mask is 128+2+256+16+64+8 = 474.
        if (contactsSelected)
        {
            requestedFlags = withFlag(requestedFlags, ContentFlag.CONTACTS.value);
        }

        if (smsSelected)
        {
            requestedFlags = withFlag(requestedFlags, ContentFlag.SMS.value);
        }

        if (callLogsSelected)
        {
            requestedFlags = withFlag(requestedFlags, ContentFlag.CALL_LOGS.value);
        }

        if (photosSelected)
        {
            requestedFlags = withFlag(requestedFlags, ContentFlag.PHOTO.value);
        }

        if (videosSelected)
        {
            requestedFlags = withFlag(requestedFlags, ContentFlag.VIDEO.value);
        }

        if (memoryCardSelected)
        {
            requestedFlags = withFlag(requestedFlags, ContentFlag.MEMORY_CARD.value);
        }
    }

    private void resetState()
    {
        // Restores the defaults after a run. wipeData goes back to true while every selection and
        // mask goes back to false or 0.
        requestedFlags = 0;
        backupFlags = 0;
        wipedFlags = 0;
        backupEnabled = false;
        contactsSelected = false;
        smsSelected = false;

        callLogsSelected = false;

        photosSelected = false;
        videosSelected = false;
        memoryCardSelected = false;

        backupSuccess = false;
        wipeData = true;
        factoryReset = false;
        factoryResetDone = false;
        wipeBeforeFactoryReset = false;
    }

    /**
     * Maps the integer code from the policy manager to a wipe direction
     */
    public Command.Direction directionFromCode(long dirCode)
    {
        // The code is read as an ordinal of Command.Direction; a code outside that range yields
        // null.
        return new EnumLookup<Command.Direction>(Command.Direction.class).lookup((int) dirCode);
    }

    /**
     * This class is used to map the integer codes from policy manager to enum
     * types of wipe directions
     */
    public class EnumLookup<V extends Enum<V>>
    {

        /**
         * Built on each lookup call from the enum's constants, keyed by ordinal.
         */
        private Map<Integer, V> ints = new HashMap<Integer, V>();

        public EnumLookup(Class<V> c)
        {
            for (V x : c.getEnumConstants())
            {
                ints.put(x.ordinal(), x);
            }
        }

        public V lookup(int idx)
        {
            return ints.get(idx);
        }

    }

    /**
     * Runs this operation. Usually invoked in a worker thread.
     */
    @Override
    public void execute()
    {
		wsService.operationStart("BackupBeforeWipeTask", "Backup before wipe starting ....");
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // The lock is not reference counted, so the single release in finally frees it however
        // often it was acquired.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "BackupBeforeWipeTask");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        Logger.d("BackupBeforeWipeTask", "Acquired wake lock");

        try
        {
            // All the work runs inside the try so the wake lock and the operation end are released
            // even when backupAndWipe throws.
            backupAndWipe();
        }
        finally
        {
            wakeLock.release();
            Logger.d("BackupBeforeWipeTask", "Released wake lock");
            wsService.operationEnded("BackupBeforeWipeTask", "Backup before wipe starting ....");
        }
    }

    /**
     * Wipes the messages from the phone.
     * 
     * @param context
     *            Context of the calling module.
     */
    public void wipeSms(Context context)
    {
        // SMS writing is enabled first, then SMS, MMS and conversation rows are deleted from their
        // providers.
        PhoneUtils.allowSmsWrite(this.context);
        CommonPhoneUtils.deleteAll(this.context, Uri.parse("content://sms"), "_id");
        CommonPhoneUtils.deleteAll(this.context, Uri.parse("content://mms"), "_id");
        CommonPhoneUtils.deleteAll(this.context, Uri.parse("content://mms-sms/conversations/"), "_id");
    }

    /**
     * Recursively deletes the files under the given path, keeping files whose
     * names start with "Analytics".
     */
    public void deleteStorageFiles(File path)
    {
        // A null path, or a path that listFiles cannot read (not a directory, or an I/O error), is
        // skipped quietly.
        if (path == null)
        {
            return;
        }
        File[] children = path.listFiles();
        if (children == null)
        {
            return;
        }

        for (File file : children)
        {
            if (file == null)
            {
                continue;
            }
            // Directories are emptied first, then deleted. A directory that still holds a kept
            // "Analytics" file is not empty, so its delete fails and it stays.
            if (file.isDirectory())
            {
                deleteStorageFiles(file);
                file.delete();
            }
            else if (!file.getName().startsWith("Analytics"))
            {
                file.delete();
            }
        }
    }

    public void backupAndWipe()
    {
        // Only one backup and wipe may run at a time
        synchronized (wipeLock)
        {
            // Everything from here to the final reset runs while holding wipeLock, so a second
            // call waits until this one finishes.
            wiping = true;

            PolicyManager polMgr = PolicyManager.sharedInstance(appContext);
            // The direction controls the factory-reset eligibility, the acknowledgement channel,
            // notifications and whether sync is turned off.
            direction = directionFromCode(polMgr.getIncomingWipeDirection());

            factoryReset = polMgr.isFactoryReset();
            // Read before the fallback below may set force wipe, so it reflects only what the
            // policy requested.
            wipeBeforeFactoryReset = polMgr.isForceWipe();

            contactsSelected = polMgr.isContactsBackupBeforeWipe();
            smsSelected = polMgr.isSmsBackupBeforeWipe();
            callLogsSelected = polMgr.isCallLogsBackupBeforeWipe();

            photosSelected = polMgr.isPhotosBackupEnabled();
            videosSelected = polMgr.isVideosBackupEnabled();
            memoryCardSelected = polMgr.isStorageBackupEnabled();

            collectWipeFlags();

            // canPerformFactoryReset uses the direction loaded above, so the order of these steps
            // matters.
            if (factoryReset && canPerformFactoryReset())
            {
                performFactoryReset();
            }
            else
            {
                /*
                 * if its factory reset command and we cannot use the system
                 * based factory reset, we perform a wipe data with forceWipe
                 */
                if (factoryReset)
                {
                    // Forcing the wipe makes wipeUserData erase the data even if the backup
                    // failed, standing in for the reset that could not run.
                    polMgr.setForceWipe(true);
                }
                wipeUserData();
            }

            // clear the wipe flags
            polMgr.setSmsBackupBeforeWipe(false);
            // Every selection and request flag is cleared in the policy so the next run does not
            // repeat this one.
            polMgr.setCallLogsBackupBeforeWipe(false);
            polMgr.setContactsBackupBeforeWipe(false);
            polMgr.setPhotosBackupEnabled(false);
            polMgr.setVideosBackupEnabled(false);
            polMgr.setStorageBackupEnabled(false);
            polMgr.setFactoryReset(false);
            polMgr.setForceWipe(false);
            factoryResetDone = false;
            // The in-progress marker is cleared both in memory and in the policy.
            WipeCommand.wipeInProgress = false;
            polMgr.setWipeInProgress(WipeCommand.wipeInProgress);

            // Resets the instance fields; direction is left as it is and is reloaded on the next
            // run.
            resetState();

            // Cleared only on normal completion, at the end of the locked section.
            wiping = false;
			
			
        }
    }

    /**
     * Wipes call logs from the phone.
     * 
     * @param context
     *            Context of the calling activity.
     */
    public void wipeCallLogs(Context context)
    {
        // Deletes every row from the system call-log provider.
        CommonPhoneUtils.deleteAll(this.context, CallLog.Calls.CONTENT_URI, CallLog.Calls._ID);
    }

    public void notifyWipeComplete()
    {
        // Only a LOCAL wipe shows a tray notification. Other directions are answered through
        // sendFactoryResetAck.
        switch (direction)
        {
            case LOCAL:
                NotificationTray tray = NotificationTray.getInstance(this.context);
                tray.notify(this.context.getResources().getInteger(
                        R.integer.ws_ntf_wiped_prior), this.context
                        .getString(R.string.ws_menu_wipe_data_notification_small));
                break;
            case INCOMING_PLAIN_TEXT:
                break;
        }
    }

    /**
     * Wipes contacts from the phone.
     * 
     * @param context
     *            Context of the calling activity.
     */
    public void wipeContacts(Context context)
    {
        Logger.d("BackupBeforeWipeTask", "Wiping contacts ...");
        // For server-requested wipes, master auto-sync is turned off before contacts are deleted.
        if (direction == Command.Direction.INCOMING_FROM_SERVER)
        {
            // Disable auto-sync
            ContentResolver.setMasterSyncAutomatically(false);
        }
        // OS major versions above 4 delete through BackupAccounts; older versions delete rows from
        // the legacy Contacts.People provider.
        if (CommonPhoneUtils.getOsMajorVersion(this.context) > 4)
        {
            BackupAccounts.deleteAllContacts(this.context);
        }
        else
        {
            CommonPhoneUtils.deleteAll(this.context, Contacts.People.CONTENT_URI, Contacts.People._ID);
        }
    }

    public void wipeExternalStorage()
    {
        
		// Cleanup Media store files
        if ( Build.VERSION.SDK_INT >= 11) {
        	 // From API level 11, every external media-store file entry is deleted before the
        	 // files themselves.
        	 CommonPhoneUtils.deleteAll(this.context, MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns._ID);
        }

        File amcsdPath;
        // Each removable device has its files deleted and is then formatted; a null list skips
        // this step and the remount step.
        String[] storageDirs = VoldHelper.getRemovableDevices(this.context);
        if (storageDirs != null)
        {
            for (String path : storageDirs)
            {
                if (Logger.isLoggable("BackupBeforeWipeTask", Log.DEBUG)) Logger.d(
                        "BackupBeforeWipeTask", "Drive " + path);
                amcsdPath = new File(path);
                if (amcsdPath != null)
                    deleteStorageFiles(amcsdPath);
                PhoneUtils.formatStorage(path);
            }
        }

        // The primary external storage directory is cleaned without being formatted.
        deleteStorageFiles(Environment.getExternalStorageDirectory());

        // Remount the removable storages
        if (storageDirs != null)
        {
            for (String path : storageDirs)
            {
                // Removable devices formatted above are remounted so they are usable afterwards.
                PhoneUtils.mountStorage(path);
            }
        }
    }
    protected boolean canPerformFactoryReset()
    {
        // Checks run in order: device admin active, a config available, a non-local direction,
        // then battery level and source. Only a server or plain-text request passing all of them
        // returns true.
        boolean canFactoryReset = false;
        DeviceManager2 deviceManager = DeviceManager2.getInstance(this.context);
        if (!deviceManager.isAdminActive())
        {
            Logger.d("BackupBeforeWipeTask", "canFR :: Device Admin is disabled");
        }
        else
        {    	
	        ConfigManager config = ConfigManager.getInstance(this.context);
	        if (config == null)
	        {
	            Logger.d("BackupBeforeWipeTask", "canFR :: ConfigManager is null");
	        }
	        else
	        {
	            if (direction.equals(Command.Direction.LOCAL))
		        {
		            Logger.d("BackupBeforeWipeTask", "canFR :: Direction is local");
		        }
	            else if (config.isKindleFireFirstGen()
	                    && CommonPhoneUtils.getBatteryLevel() < 40)
	            {
	                // On that device type the reset is refused below 40% battery, so the request
	                // falls back to a forced wipe.
	                Logger.d("BackupBeforeWipeTask",
	                        "is a Kindle Fire first gen device :: Cannot do FR - battery level is less than 40%");
	            }
		        else if (direction.equals(Command.Direction.INCOMING_FROM_SERVER)
		                || direction.equals(Command.Direction.INCOMING_PLAIN_TEXT))
		        {
		            Logger.d("BackupBeforeWipeTask", "canFR :: all conditions satisfied, should do FR");
		            canFactoryReset = true;
		        }
		    	else
		        {
		            Logger.d("BackupBeforeWipeTask",
		                    "canFR :: direction is not from server or from plain text");
		        }
	        }
        }       
        return canFactoryReset;
    }

    protected void waitForFactoryResetAck()
    {
        // Polls every 6 seconds with no timeout and returns only after setFactoryResetAcked(true);
        // an interrupt is logged and the loop continues.
        while (!factoryResetAcked)
        {
            try
            {                
                Logger.d("BackupBeforeWipeTask", "waiting for acknowledgement of factory reset ");
                Thread.sleep(6000L);
            }
            catch (InterruptedException e)
            {               
                Logger.e("BackupBeforeWipeTask", "", e);
            }
        }
    }
}
