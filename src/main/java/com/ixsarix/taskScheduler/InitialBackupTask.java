/*
 * Backs up contacts, SMS and call logs once, each only when its feature flag allows, while a
 * partial wake lock is held. startInitialBackup sends the INIT_BACKUP_TASK intent to
 * SchedulerService. execute brackets performBackup with operationStart and operationEnded on the
 * service, and performBackup notifies the backup URI around the work.
 */
package com.ixsarix.taskScheduler;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.intel.android.log.Logger;
import com.zenrivio.commandService.BaseWSService;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.network.NetworkChecker;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class InitialBackupTask extends TaskBase {

    private Context appContext;
    private BackupManager backupManager;
    BaseWSService service;

    public InitialBackupTask(Context context, BaseWSService service) {
        super(context);
        appContext = context.getApplicationContext();
        backupManager = BackupManager.getInstance(context, null);
        this.service = service;
    }

    /**
     * Without a network connection the intent is not sent, and nothing here retries it. The class
     * is set explicitly so the intent targets SchedulerService.
     */
    public static synchronized void startInitialBackup(Context context) {
        if (NetworkChecker.isNetworkAvailable(context)) {
            Logger.debug("InitialBackupTask", "Starting inital backup");
            context.startService(QuaveVexIntents.INIT_BACKUP_TASK.getIntent(context)
                    .setClass(context, SchedulerService.class));
        }
    }

    private void performBackup() {
        boolean backupContacts = WSFeatureConfig.EBackup_Contacts.isEnabled(context);
        boolean backupSms = WSFeatureConfig.EBackup_Sms.isEnabled(context);
        boolean backupCallLogs = WSFeatureConfig.EBackup_CallLogs.isEnabled(context);
        PolicyManager dataStoreObject = PolicyManager.sharedInstance(appContext);

        dataStoreObject.setInitialBackupDate(2);
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + "/ws/backup");
        // The backup URI is notified before and after the backups, so anything observing it sees
        // both the start and the end of the run.
        resolver.notifyChange(uri, null);
        if (backupContacts) {
            backupManager.backup(DataTypes.CONTACTS, false);
        }
        // Contacts need only their flag. SMS and call logs also need telephony, so on a device
        // without it those two are skipped even when enabled.
        if (CommonPhoneUtils.hasTelephony(context) && backupSms) {
            backupManager.backup(DataTypes.SMS, false);
        }
        if (CommonPhoneUtils.hasTelephony(context) && backupCallLogs) {
            backupManager.backup(DataTypes.CALL_LOGS, false);
        }
        resolver.notifyChange(uri, null);
    }

    @Override
    public void execute() {
        service.operationStart("InitialBackupTask", "Initial backup starting ....");
        PowerManager powerManager = (PowerManager) appContext
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "InitialBackupTask");
        // With reference counting off, the single release in finally frees the lock even if
        // acquire had been called more than once.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        Logger.debug("InitialBackupTask", "Acquired wake lock");
        try {
            performBackup();
        } finally {
            wakeLock.release();
            Logger.debug("InitialBackupTask", "Released wake lock");
            service.operationEnded("InitialBackupTask", "Initial backup starting ....");
        }
    }

}
