/*
 * Starts background tasks by intent action. scheduleTasks decides from the build configuration,
 * EULA acceptance and activation state which task intents to send. Each intent arrives in
 * handleRequest, which maps the action to a QuaveVexIntents value, builds the matching TaskBase
 * and runs it off the calling thread through AsyncExecutor. Some cases check a policy or config
 * flag first and skip the task when the flag is off.
 */
package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commands.Commands;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.taskScheduler.AutoBackupTask;
import com.ixsarix.taskScheduler.BackupBeforeWipeTask;
import com.ixsarix.taskScheduler.ClientUpdateTask;
import com.ixsarix.taskScheduler.InitialBackupTask;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.ixsarix.taskScheduler.SendBSCommandTask;
import com.ixsarix.taskScheduler.SilentActivationTask;
import com.ixsarix.taskScheduler.TaskBase;
import com.ixsarix.taskScheduler.UserUpdateTask;
import com.ixsarix.utils.QuaveVexIntents;

public class SchedulerService extends BaseWSService {

    /**
     * A device that is not activated gets only the client update, and only on silent-activation
     * builds whose EULA is accepted. An activated device gets the subscription check plus the
     * client update; any other state starts nothing. Exceptions are logged and swallowed, so
     * callers never see a failure.
     */
    public static void scheduleTasks(Context context) {
    	try {
    		ConfigManager cfgMgr = ConfigManager.getInstance(context);
    		// Silent-activation builds with an accepted EULA only need the client update until activated
    		if ((cfgMgr.isIntelBuild() || cfgMgr.isSilentActivationEnabled()) && 
    				RegPolicyManager.getInstance(context).hasEULABeenAccepted() &&
    				!PolicyManager.sharedInstance(context).isActivated()) {
    			startClientUpdate(context);
    		} else if (PolicyManager.sharedInstance(context).isActivated()) {
    			Intent checkTaskIntent = QuaveVexIntents.SUBSCRIPTION_CHECKING_TASK.toIntent(context);
    			context.startService(checkTaskIntent);
    			QuaveVexIntents.SEND_BS_COMMAND.toIntent(context);
    			context.startService(checkTaskIntent);
    			startClientUpdate(context);
    		}
    	} catch (Exception ex) {
    		Logger.e("SchedularService", "Exception ", ex);
    	}
    }

    private static void startClientUpdate(Context context) {
    	ConfigManager mCfgMgr = ConfigManager.getInstance(context);
		// The client update starts only when the CLU_ENABLED configuration flag is on.
		if (mCfgMgr.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
			Intent cluTask = QuaveVexIntents.CLIENT_UPDATE_TASK.toIntent(context);
			context.startService(cluTask);
		}
    }
    
    protected void runTask(Intent intent, final TaskBase task) {
        // The task runs on a background thread, so handleRequest returns without waiting for it to
        // finish.
        AsyncExecutor.runInBackground(new Runnable() {
            public void run() {
                task.execute();
            }
        });
    }

    @Override
    protected void handleRequest(Intent inIntent) {
        // Intents that are null or have no action are ignored.
        if (inIntent == null || inIntent.getAction() == null) {
            return;
        }
        // Actions that map to no QuaveVexIntents value come back as null and are ignored.
        QuaveVexIntents intent = QuaveVexIntents.fromAction(inIntent.getAction());
        if (intent != null) {
            Context context = getApplicationContext();
            if (context != null) {
                if (Logger.isLoggable("SchedularService", Log.DEBUG)) {
                    Logger.d("SchedularService", "Intent = " + QuaveVexIntents.fromAction(intent.toString()));
                }
                switch (intent) {
                case USER_UPDATE_TASK:
                	runTask(inIntent, new UserUpdateTask(context, this));
                    break;
                case CLIENT_UPDATE_TASK:
                    runTask(inIntent, new ClientUpdateTask(context, this));
                    break;
                case AUTO_BACKUP_TASK:
                    PolicyManager policyManager = PolicyManager.sharedInstance(context);
                    // With auto backup off, no task runs, but AutoBackupTask.releaseWakeLock is
                    // still called.
                    if (policyManager.isAutoBackupEnabled()) {
                        runTask(inIntent, new AutoBackupTask(context,  this));
                    } else {
                        AutoBackupTask.releaseWakeLock();
                    }
                    break;
                case INIT_BACKUP_TASK:
                    runTask(inIntent, new InitialBackupTask(context,  this));
                    break;
                case BACKUP_BEFORE_WIPE_TASK:
                    runTask(inIntent, new BackupBeforeWipeTask(context, this));
                    break;
                case SILENT_ACTIVATION_TASK:
                    ConfigManager config = ConfigManager.getInstance(context);
                    // Silent activation runs only while ConfigManager reports the EULA as not yet
                    // valid.
                    if (!config.isEulaValid()) {
                        runTask(inIntent, new SilentActivationTask(getApplicationContext()));
                    }
                    break;
                case SEND_BS_COMMAND:
                    // The cast relies on the command manager returning a BuySubscriptionCommand
                    // for the BS name.
                    BuySubscriptionCommand bs = (BuySubscriptionCommand) CommandManager.getInstance(
                            getApplicationContext())
                            .createCommand(Commands.BS.toString());
                    // Missing int extras default to 0 for time, 1 for type and 5 for mode. The
                    // affiliate id and token are null when absent.
                    bs.setSubscriptionInfo(inIntent.getStringExtra("AFFID"), 
                            inIntent.getStringExtra("PURCHASE_TOKEN"), 
                            inIntent.getIntExtra("PURCHASE_TIME", 0), 
                            inIntent.getIntExtra("PURCHASE_TYPE", 1),
                            inIntent.getIntExtra("PURCHASE_MODE", 5));
                    if (Logger.isLoggable("SchedularService", Log.DEBUG)) {
                        Logger.d("SchedularService", "BS command in SchedulerService " + bs.toString());
                    }
                    runTask(inIntent, new SendBSCommandTask(context, this, bs));
                    break;
                case SECURITY_QUESTION_USER_TIP_SCHEDULER:
                    // The whole intent is handed to the task so it can read its own extras.
                    runTask(inIntent, new SecurityQuestionUserTipSchedulerTask(context,
                            this, inIntent));
                    break;
                // Known actions without a case here do nothing.
                default:
                    break;
                }
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through started intents.
        return null;
    }

}
