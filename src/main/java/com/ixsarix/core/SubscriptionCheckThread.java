/*
 * Keeps the server-side subscription check running: scheduleSubscriptionCheck arms a repeating
 * elapsed-realtime alarm that starts the check-subscription service, and run() does one check.
 * run() first moves the stored next-check time one interval ahead, then either sends an "sq"
 * command and handles the reply in a CommandResponseHandler, or only asks for license observers to
 * be notified. A free or expired result in the reply overwrites the subscription information,
 * notifies observers on a background executor and cancels the alarm. Both paths release the
 * BaseWSService wake lock and report completion through the CommandExecutor callback.
 */
package com.ixsarix.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.CommandResponseHandler;
import com.ixsarix.managers.CommandSender;
import com.ixsarix.utils.DateUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class SubscriptionCheckThread extends Thread {
	private StateManager stateManager = null;
	private ConfigManager configManager = null;
	private Context context;
    /**
     * Told through operationEnded once run() has finished its work, on either branch.
     */
    private CommandExecutor callback;

	/**
	 * Only the application context is kept, so the thread holds no reference to an Activity or
	 * Service context.
	 */
	public SubscriptionCheckThread(StateManager stateManager,Context ct, CommandExecutor c) {
		super();
		this.stateManager = stateManager;
		configManager = ConfigManager.getInstance(ct.getApplicationContext());
		this.context = ct.getApplicationContext();
        callback = c;
	}
	
	/**
	 * Does nothing unless payment is enabled, SQ scheduling is configured and the user is
	 * registered, and also skips license types 5 and 6. modifyAlarmIfLater forces the stored check
	 * time to be reset to one interval from now, even if the stored time still lies in the future.
	 */
	public static void scheduleSubscriptionCheck(Context ct, boolean modifyAlarmIfLater)
	{
        ConfigManager configManager = ConfigManager.getInstance(ct);
        StateManager stateManager = StateManager.getInstance(ct);

        if(configManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED) && configManager.isScheduleSQCommand()
            && User.getBoolean(ct, "user_registered")) {
			LicenseManagerDelegate licenseMgr = new LicenseManagerDelegate(ct);
			int licType = licenseMgr.getSubscriptionType();
			if(Logger.isLoggable("CheckSubscriptionThread", 3)) {
				Logger.d("CheckSubscriptionThread","licenseType " + licType);
			}

			if(licType != 5 && licType != 6) {
				
	            // Built with request code 0 and FLAG_UPDATE_CURRENT in the same way as the
	            // PendingIntent cancelled in run()'s response handler, so that cancel targets this
	            // alarm.
	            PendingIntent sender = PendingIntent.getService(ct, 0, QuaveVexIntents.CHECK_SUBSCRIPTION.getIntent(ct), PendingIntent.FLAG_UPDATE_CURRENT);

	            long current_time = SystemClock.elapsedRealtime();
	            long next_subscription_check_time = stateManager.getSubscriptionCheckTime();
	            
	            // Example: now = 1,000,000 ms and stored = 900,000 ms, so the stored time becomes
	            // interval + 1,000,000 and the first alarm goes off at 1,015,000. If stored =
	            // 2,000,000 and the flag is false, the stored time is kept and the alarm goes off
	            // at 2,015,000.
	            if( (next_subscription_check_time < current_time) || modifyAlarmIfLater) {
	            	// Current time is greater than next check time, no need to keep the old value.
	            	stateManager.setSubscriptionCheckTime(configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL) + current_time);
	            	next_subscription_check_time = current_time;
	            }

	            // A fixed 15-second offset is added to whichever start time was chosen.
	            next_subscription_check_time += 15000L;

	            if(Logger.isLoggable("CheckSubscriptionThread", 3)) {
                    Logger.d("CheckSubscriptionThread","Current elapsed time is " + current_time);
	            	Logger.d("CheckSubscriptionThread", "Next subscription check alarm set for "+ next_subscription_check_time);
	            }

                // ELAPSED_REALTIME measures time since boot and does not wake the device; the
                // repeat period is the configured checking interval.
                AlarmUtils.setInexactRepeating((AlarmManager)ct.getSystemService(Context.ALARM_SERVICE),
                        AlarmManager.ELAPSED_REALTIME,
                        next_subscription_check_time,
                        configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL),
                        sender);

	        }
		}
	}

	@Override
	public void run() {
		final String commandHandle = "CheckSubscriptionThread";
		long cookie = Tracer.begin("CheckSubscriptionThread");

		if(Logger.isLoggable("CheckSubscriptionThread", 3))
		{
			Logger.d("CheckSubscriptionThread", "SQ Command Interval = " + configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL));
		}
		long elapsedRt = SystemClock.elapsedRealtime();
		if(Logger.isLoggable("CheckSubscriptionThread", 3))
		{
			Logger.d("CheckSubscriptionThread", "Elapsed realtime = " + DateUtils2.formatTime(context, elapsedRt));
		}
        // The next-check time is moved forward before the query is sent, so a later
        // scheduleSubscriptionCheck call without modifyAlarmIfLater keeps the alarm one interval
        // after this run.
        stateManager.setSubscriptionCheckTime(configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL) + elapsedRt);
		if(Logger.isLoggable("CheckSubscriptionThread", 3))
		{
			Logger.d("CheckSubscriptionThread", "Subscription check realtime = " + DateUtils2.formatTime(context, elapsedRt + configManager.getLongConfig(ConfigManager.Configuration.SUB_CHECKING_INTERVAL)));
		}
		// The server is queried on beta builds, or when neither the trial reminder nor the expiry
		// reminder is due. Otherwise only a license-changed notification is posted.
		if(configManager.isBeta() || (!stateManager.showTrialReminder()  && !stateManager.showSubscriptionExpiryReminder()) ){

            final CommandSender cmdSender = new CommandSender(context,null, new CommandResponseHandler() {

                @Override
				public boolean handleResponse(final Context context, String rawsvcMessage, Command[] command) {
					
					ConfigManager configMgr = ConfigManager.getInstance(context);
					StateManager stateMgr = StateManager.getInstance(context);

                    ConfigManager.getInstance(context).getLicenseString();

					// Only the first command in the reply is looked at, and it runs only if its
					// token equals "sq" ignoring case.
					if (command != null && command.length > 0) {
                        /* Important part - before doing the job, check whether this is a valid command */
                        Command cmd = command[0];
                        if (cmd != null) {
                            String verb = cmd.getToken();
                            if (verb.toLowerCase().equals("sq")) {
                                cmd.execute();
                            }
                        }
                    }

                    // Runs after any sq command has executed, so it sees the subscription state
                    // that command produced.
                    if (configMgr.isFree() || stateMgr.isSubscriptionExpired()) {

						if (configMgr.isFree()) {
							stateMgr.wasSubscriptionTrialAtExpiry();
						}
						else configMgr.isTrial();	
						
                        ConfigManager.getInstance(context).setSubscriptionInformation(2, 999999, System.currentTimeMillis(), System.currentTimeMillis(), true);
						// Observers are notified on AsyncExecutor rather than on the thread that
						// delivers the response.
						AsyncExecutor.execute(new Runnable() {
							
							@Override
							public void run() {
								Logger.d(commandHandle, "Response Handler notifiy lic changed");
								LicenseManagerDelegate ld = new LicenseManagerDelegate(context);
								ld.notifyLicenseChanged();
							}
						});
						
						// Cancel the subscription check alarm
						PendingIntent sender = PendingIntent.getService(context, 0, QuaveVexIntents.CHECK_SUBSCRIPTION.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						am.cancel(sender);
					}
					// On this branch the wake lock is released here in the response handler, not
					// in run().
					BaseWSService.releaseWakeLock();
					return true;
				}
			});
			
            Logger.d("CheckSubscriptionThread", "Sending SQ command to server...");
            // The request is an "sq" command carrying the field gs=1.
            Command cmd = CommandManager.getInstance(context).createCommand("sq");
            cmd.putField("gs", "1");
            cmdSender.sendCommand(cmd, false);
		}
		else{
			AsyncExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					Logger.d(commandHandle, "stateQuery response update lic");
					LicenseManagerDelegate ld = new LicenseManagerDelegate(context);
					ld.notifyLicenseChanged();
				}
			});

            BaseWSService.releaseWakeLock();
		}

        // Reached on both branches; Tracer.end closes the trace opened at the start of run().
        callback.operationEnded(commandHandle, "Check sub expiry");
		Tracer.end(commandHandle, cookie);
	}
}
