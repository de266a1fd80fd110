/*
 * Posts a reminder notification asking the user to set a security question, at a configured
 * interval and up to a configured number of times. execute reads the persisted tip count from
 * StateManager and the launch reason from the intent. It then does one of three things: nothing,
 * only re-arm the alarm, or show the notification and re-arm. scheduleNextUserTip arms the next
 * alarm and writes the incremented count back, so the stored count advances once per scheduled
 * run, except after boot.
 */
package com.ixsarix.taskScheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SecurityQuestionUserTipSchedulerTask extends TaskBase {

    private BaseWSService service;
    /**
     * Copy of the persisted tip count, loaded in execute and used by scheduleNextUserTip to store
     * the next value.
     */
    private int notificationCount;
    /**
     * Why this run was started, read from the sq.user.tip.scheduler.launch extra; the values
     * checked are on.upgrade and on.boot.completed. It is null when the extra is absent, which is
     * why every check calls TextUtils.isEmpty first.
     */
    private String launchReason; 

    public SecurityQuestionUserTipSchedulerTask(Context context, BaseWSService service, Intent intent) {
        super(context);
        this.notificationCount = 0;
        this.launchReason = "";
        this.service = service;
        if(intent != null) {
            this.launchReason = intent.getStringExtra("sq.user.tip.scheduler.launch");
            Logger.debug("SecurityQuestionUserTipSchedulerTask", "ALARM_EXTRA_COUNT =" + intent.getIntExtra("android.intent.extra.ALARM_COUNT", -1));
        }
    }
    

    /**
     * Despite its name, this only cancels any armed alarm for the scheduler intent; it arms
     * nothing.
     */
    public static void scheduleUserTipAlarm(Context context) {
        Intent intent = QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.getIntent(context);
        cancelAlarm(context, intent, SchedulerService.class);
    }
    
    public static boolean isUserTipAllowed(Context context) {
        StateManager stateManager = StateManager.getInstance(context);
        int count = stateManager.getSecurityQuestionUserTipNotificationCount();
        ConfigManager cManager = ConfigManager.getInstance(context);
        int limit = cManager.getIntegerConfig(Configuration.SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT);
        // Allowed while the count has not passed the limit. With a limit of 3, counts 0 to 3
        // return true and 4 returns false, which matches the skip test in execute.
        return (count <= limit);
    }
    
    private void showUserTipNotification() {
        Logger.debug("SecurityQuestionUserTipSchedulerTask", "showUserTipNotification called");
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.shell;
        String subTitle = String.format(context.getString(R.string.user_tip_notification_description),
                context.getResources().getString(R.string.app_short_name));
        Notification notification;
        PendingIntent contentIntent;
        Intent startInt = QuaveVexIntents.SHOW_SECURITY_QUESTION_USER_TIP.getIntent(context);
        startInt.putExtra("VISITED_FROM", "notification");
        // FLAG_UPDATE_CURRENT with request code 0 reuses any existing pending intent for the same
        // tip intent and refreshes its extras.
        contentIntent = PendingIntent.getActivity(context, 0, startInt, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification.Builder exists from Honeycomb on. Older platforms construct the
        // notification directly and attach the title, text and tap action by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(icon);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(context.getText(R.string.ws_set_security_question));
            builder.setContentTitle(context.getText(R.string.ws_set_security_question));
            builder.setContentText(subTitle);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
        } else {

            notification = new Notification(icon, context.getText(R.string.ws_set_security_question),
                    System.currentTimeMillis());
            // If the reflective setLatestEventInfo call fails, the exception is caught and
            // ignored, and the notification is still posted with just its icon, ticker and time.
            try {
                Class<?>[] param = new Class[] {Context.class, CharSequence.class, CharSequence.class,
                        PendingIntent.class };

                Method method = Notification.class.getDeclaredMethod("setLatestEventInfo", param);
                method.invoke(notification, context, context.getText(R.string.ws_set_security_question), subTitle,
                        contentIntent);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        }
        // Auto-cancel removes the notification when tapped, and the fixed NOTIFICATION_ID makes
        // each post replace the previous one.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(Constants.NOTIFICATION_ID, notification);
    }

    @Override
    public void execute() {
        Logger.debug("SecurityQuestionUserTipSchedulerTask", "SecurityQuestionUserTipSchedulerTask is starting .... ");
        if (service != null) {
            service.operationStart("SecurityQuestionUserTipSchedulerTask",
                    "SecurityQuestionUserTipSchedulerTask is starting .... ");
            final ConfigManager cManager = ConfigManager.getInstance(context);
            boolean sqEnabled = cManager.getBooleanConfig(Configuration.SECURITY_QUESTION_ENABLED);
            long interval = cManager.getLongConfig(Configuration.SECURITY_QUESTION_USER_TIP_INTERVAL);
            // check whether disabled
            if (sqEnabled && interval > 0) {
                StateManager stateManager = StateManager.getInstance(context);
                notificationCount = stateManager.getSecurityQuestionUserTipNotificationCount();
                int limit = cManager
                        .getIntegerConfig(Configuration.SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT);
                //check if launch has been triggered from OnUpgrade() and skip showing notification
                if(notificationCount > limit || (!TextUtils.isEmpty(launchReason) && launchReason.equals("on.upgrade") && notificationCount != 0)) {
                    //Do nothing. ie. either limit is reached or skip showing during onUpgrade()
                } else if(notificationCount == 0 || (!TextUtils.isEmpty(launchReason) && launchReason.equals("on.boot.completed"))) {
                    //Only schedule the alarm on the first run or when on.boot.completed is received
                    scheduleNextUserTip();
                } else {
                    showUserTipNotification();
                    scheduleNextUserTip();
                }
            }
            // operationEnded runs whichever branch was taken, pairing the operationStart above.
            service.operationEnded("SecurityQuestionUserTipSchedulerTask",
                    "SecurityQuestionUserTipSchedulerTask ended");
        }
    }

    /**
     * Relies on execute having loaded notificationCount. Called on its own, the field is still 0
     * and the stored count becomes 1.
     */
    public void scheduleNextUserTip() {
        final ConfigManager cManager = ConfigManager.getInstance(context);
        long interval = cManager.getLongConfig(Configuration.SECURITY_QUESTION_USER_TIP_INTERVAL);
        Intent intent = QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.getIntent(context);
        scheduleAfterDelay(intent, interval);
        // Boot launches re-arm the alarm without advancing the count, so a reboot does not use up
        // one of the limited tips.
        if (TextUtils.isEmpty(launchReason) || !launchReason.equals("on.boot.completed")) {
            StateManager stateManager = StateManager.getInstance(context);
            stateManager.setSecurityQuestionUserTipNotificationCount(notificationCount + 1);
        }
    }

}
