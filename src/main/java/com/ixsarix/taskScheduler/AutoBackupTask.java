/*
 * Runs a scheduled backup of contacts, SMS and call logs while the auto-backup policy is on. The
 * static methods do the scheduling. scheduleAutoBackup registers a battery-changed receiver once
 * and, on OS major versions below 4, sets an alarm for the next backup time. runIfDue checks the
 * policy, the network and whether the next backup after the last one is due, then takes the wake
 * lock and starts SchedulerService with the auto-backup intent. execute takes the same static wake
 * lock, optionally waits for WiFi, backs up the enabled types, records the time and re-arms the
 * schedule. Its finally block closes the WiFi guard, releases the lock and ends the operation.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.intel.android.log.Logger;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.network.WifiConnectivityGuard;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.network.NetworkChecker;
import com.ixsarix.core.QuaveVexReceiver;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DateUtils2;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * This class is used for backing up the personal data
 */
public class AutoBackupTask extends TaskBase
{
    /**
     * Application context, used in execute for the policy, the wake lock and the WiFi guard, so
     * the task does not depend on the lifetime of the context it was built with.
     */
    private Context appContext;
    /**
     * One partial wake lock shared by every caller and guarded by the class-level synchronized
     * methods. runIfDue acquires it before starting the service and execute acquires it again.
     * acquireWakeLock only creates a lock when none is held, so one release in execute's finally
     * frees it.
     */
    static PowerManager.WakeLock wakeLock;
    /**
     * Static so the receiver, registered on the application context, is registered only once while
     * this class stays loaded.
     */
    private static QuaveVexReceiver batteryReceiver = null; 
    private BackupManager backupManager;

	/**Reference to the wsservice*/
	BaseWSService wsService;

	public AutoBackupTask(Context context, BaseWSService wsService)
    {
        // Keeps the given context for the base class but holds the application context separately
        // for execute.
        super(context);
        appContext = context.getApplicationContext();
   		backupManager = BackupManager.getInstance(context, null);
		this.wsService = wsService;
    }

    public static void scheduleIfEnabled(Context context)
    {
        // Schedules only when the auto-backup policy is on; backupIfEnabled calls this after each
        // run to re-arm.
        PolicyManager policyMgr = PolicyManager.sharedInstance(context);
        if (policyMgr.isAutoBackupEnabled())
        {
            scheduleAutoBackup(context);
        }
    }

    /**
     * Backs up the enabled data types
     */
    private void backupEnabledTypes(Context context, boolean autoContacts, boolean autoSms,
            boolean autoCallLogs, boolean showProgress)
    {
        NotificationTray tray = null;
        int notificationType = 0;

        // Feature configuration overrides the caller's flags, so a type that is switched off in
        // configuration is skipped even if the policy selects it.
        if (!WSFeatureConfig.EBackup_CallLogs.isEnabled(this.context))
        {
            autoCallLogs = false;
        }

        if (!WSFeatureConfig.EBackup_Sms.isEnabled(this.context))
        {
            autoSms = false;
        }

        if (!WSFeatureConfig.EBackup_Contacts.isEnabled(this.context))
        {
            autoContacts = false;
        }

        // A progress notification is only posted when at least one type remains after the feature
        // checks. Otherwise tray stays null and the closing message below is skipped too.
        if (showProgress && (autoContacts || autoCallLogs || autoSms))
        {
            String message = this.context.getString(R.string.ws_auto_backup_notification_start);
            notificationType = this.context.getResources().getInteger(
                    R.integer.ws_ntf_autobackup_progress_prior);
            tray = NotificationTray.getInstance(this.context);
            tray.notify(notificationType, message);
        }

        if (autoContacts)
        {
            backupManager.backup(DataTypes.CONTACTS, false);
        }

        // SMS and call-log backups also need telephony support; contacts do not.
        if (CommonPhoneUtils.isTelephonySupported(this.context) && autoSms)
        {
            backupManager.backup(DataTypes.SMS, false);
        }

        if (CommonPhoneUtils.isTelephonySupported(this.context) && autoCallLogs)
        {
            backupManager.backup(DataTypes.CALL_LOGS, false);
        }

        // Reuses the same notification type so the end message replaces the start message in the
        // tray.
        if (tray != null)
        {
            String message = this.context.getString(R.string.ws_auto_backup_notification_ended);
            tray.notify(notificationType, message);
        }
    }

    public static void scheduleAutoBackup(Context context)
    {
        PolicyManager pMgr = PolicyManager.sharedInstance(context);
        if (batteryReceiver == null)
        {
            batteryReceiver = new QuaveVexReceiver();
            // Registered on the application context so the receiver is not tied to the lifetime of
            // the passed context.
            context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        
        // Schedule the auto backup alarm only on OS versions below 4
        if (CommonPhoneUtils.getOsMajorVersion(context) < 4)
        {
            // The alarm time is what DateUtils2.nextTime derives from the configured backup time
            // and the current time.
            TaskBase.scheduleAlarmFromIntents(context, QuaveVexIntents.AUTO_BACKUP_TASK,
                    SchedulerService.class, 1,
                    DateUtils2.nextTime(pMgr.getAutoBackupTime(), 
					System.currentTimeMillis()), true);			
        }
    }
    
    public synchronized static void releaseWakeLock()
    {
        Logger.d("AutoBackupTask", "Releasing backup wake lock");
        // The isHeld check avoids releasing a lock that was never acquired or is already released;
        // Android throws when a reference-counted lock is released too often.
        if (wakeLock != null && wakeLock.isHeld())
        {
            Logger.d("AutoBackupTask", "Released backup wake lock");
            wakeLock.release();
        }
    }

    public synchronized static void runIfDue(Context context)
    {
        PolicyManager pMgr = PolicyManager.sharedInstance(context);
        // Nothing happens without both the policy and an available network; the next call retries.
        if (pMgr.isAutoBackupEnabled() && NetworkChecker.isNetworkAvailable(context))
        {
            long lastBackupTime = pMgr.getLastAutoBackupTime();
            // Due only once the current time passes the instant nextTime derives from the
            // configured time and the last backup time.
            if (System.currentTimeMillis() > DateUtils2.nextTime(pMgr.getAutoBackupTime(), 
    					lastBackupTime))
            {
                acquireWakeLock(context);
                Logger.d("AutoBackupTask", "Starting auto backup");
                // The last-backup time is stored before the service starts, so a second runIfDue
                // call sees the new time and does not start another run.
                pMgr.setLastAutoBackupTime(System.currentTimeMillis());
                context.startService(QuaveVexIntents.AUTO_BACKUP_TASK
                        .getIntent(context).setClass(context, SchedulerService.class));
            }
        }
    }
    
    public synchronized static void acquireWakeLock(Context context)
    {
        // The wake lock is reference counted by default, so acquiring only when not held keeps the
        // count at one and a single release frees it.
        if (wakeLock != null && wakeLock.isHeld())
        {
            Logger.d("AutoBackupTask", "backup wake lock already held");
        }
        else
        {
            Logger.d("AutoBackupTask", "Acquired backup wake lock");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoBackupTask");
            wakeLock.acquire();
        }
    }

    /*
    This method performs back up of contacts , call logs and SMS.
    */
    
    @Override
    public void execute()
    {
		// operationStart here is paired with operationEnded in the finally block, so the service
		// sees the end even when the backup throws.
		wsService.operationStart("AutoBackupTask", "Autobackup starting ....");
		acquireWakeLock(appContext);
        WifiConnectivityGuard wifiGuard = null;
		try
		{
		PolicyManager policyManager = PolicyManager.sharedInstance(appContext);
        
        // When the WiFi-only policy is set, the backup waits for a WiFi connection through a guard
        // instead of using any network.
        boolean isWegConfigured = StateManager.getInstance(appContext).getWiFiOnPolicy();
        
        if (isWegConfigured)
        {
        	wifiGuard = new WifiConnectivityGuard(appContext);
            wifiGuard.connect(200000L);
        }
        
        // Runs when no guard was needed or the guard connected; if WiFi never connects, nothing is
        // backed up but the finally block still cleans up.
        if ((wifiGuard == null)|| wifiGuard.isConnected())
        {
	    	if(policyManager.isAutoBackupEnabled() == true)
	    	{
	    		//Backup Contacts, call logs, messages
		        PolicyManager pMgr = PolicyManager.sharedInstance(appContext);
	            backupEnabledTypes(appContext, pMgr.isContactsBackupEnabled(),
	                    pMgr.isSmsBackupEnabled(), pMgr.isCallLogsBackupEnabled(),
	                    pMgr.isNotificationBackupEnabled());
		    	// Recording the time here keeps runIfDue from firing again until the next
		    	// scheduled time.
		    	pMgr.setLastAutoBackupTime(System.currentTimeMillis());
		        backupIfEnabled();
		        
	    	}
		}
		}
		finally
		{
		// The guard is closed before the wake lock is released.
		if(wifiGuard != null)
        {
			wifiGuard.close();           
        }
		releaseWakeLock();
		wsService.operationEnded("AutoBackupTask", "Autobackup starting ....");
		}
		
    }
    

    public void backupIfEnabled()
    {
        // Re-arms the schedule through the policy check, so disabling auto-backup stops further
        // alarms.
        scheduleIfEnabled(appContext);      
    }
}
