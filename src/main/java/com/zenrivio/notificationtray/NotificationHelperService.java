/*
 * Service started by PendingIntents attached to tray notifications; it reads an operation code and
 * optional extras from each start intent. PendingIntentBuilder makes those intents from an
 * operation, a notification id and, optionally, an auto-cancel id, a toast text and a wrapped
 * redirect PendingIntent. onStartCommand dispatches clicks, tray clears and redirects. It then
 * shows the toast, cancels the notification if asked, and stops for that start id.
 */
package com.zenrivio.notificationtray;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.plugin.PluginService;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class NotificationHelperService extends PluginService {
    
    /**
     * Notification id extra; handleOnTrayClicked compares it with the buy-notification id to
     * choose the purchase screen.
     */
    static final String EXTRA_NOTIFICATION_ID = "mfe.notification.id";

    /**
     * OPERATION_NULL is also what onStartCommand reads when the extra is missing; dispatch is then
     * skipped, but the toast and cancel steps still run.
     */
    public static final int OPERATION_NULL = 0;
    public static final int OPERATION_ON_TRAY_CLICKED = 1;
    public static final int OPERATION_ON_TRAY_CLEARED = 2;
    public static final int OPERATION_ON_REDIRECT = 3;
    
    private static final String TAG = "NotificationHelperService";
    
    private static final String ACTION_PREFIX = "mfe.nhs.";
    
    /**
     * PendingIntents that differ only in extras are treated as the same one. These actions
     * therefore keep the clicked and cleared intents apart, and clicks and redirects add the
     * notification id.
     */
    private static final String ACTION_TRAY_CLICKED = "mfe.nhs.clicked";
    private static final String ACTION_TRAY_CLEARED = "mfe.nhs.cleared";
    
    private static final String EXTRA_REDIRECT_INTENT = "mfe.notification.redirect";
    private static final String EXTRA_OPERATION = "mfe.notification.cmd";
    private static final String EXTRA_NOTIFICATION_CANCEL = "mfe.notification.cancel";
    
    private static final String EXTRA_NOTIFICATION_TOAST = "mfe.notification.tocast";
    
    public static class PendingIntentBuilder {
        private final Context mContext;
        private final int mNotificationId;
        private final int mOperation;
        private boolean mIsAutoCancel = false;
        private CharSequence mToast = null;
        private PendingIntent mRedirectIntent = null;
        
        public PendingIntentBuilder(final Context context, final int operation) {
            mContext = context.getApplicationContext();
            mOperation = operation;
            // Integer.MIN_VALUE marks "no id", yet it still goes into the action and extras, so a
            // click action would end in ".-2147483648".
            mNotificationId = Integer.MIN_VALUE;
        }
        
        public PendingIntentBuilder(final Context context, final int operation, final int notificationId) {
            mContext = context.getApplicationContext();
            mOperation = operation;
            mNotificationId = notificationId;
        }

        public PendingIntent getPendingIntent() {
            final Intent intent = InternalIntent.get(mContext, NotificationHelperService.class);
            // Example with id 7: clicked gives ACTION_TRAY_CLICKED + ".7", redirect gives
            // ACTION_PREFIX + "7", cleared always uses the bare ACTION_TRAY_CLEARED. Because the
            // request code is always 0 and FLAG_UPDATE_CURRENT is set, every cleared intent shares
            // one PendingIntent whose extras come from the latest build.
            switch (mOperation) {
            case OPERATION_ON_TRAY_CLICKED:
                intent.setAction(ACTION_TRAY_CLICKED + "." + mNotificationId);
                break;
            case OPERATION_ON_TRAY_CLEARED:
                intent.setAction(ACTION_TRAY_CLEARED);
                break;
            default:
                intent.setAction(ACTION_PREFIX + mNotificationId);
                break;
            }
            intent.putExtra(EXTRA_OPERATION, mOperation);
            intent.putExtra(EXTRA_NOTIFICATION_ID, mNotificationId);
            // Only redirect intents carry the target, so setRedirectIntent has no effect for other
            // operations.
            if (OPERATION_ON_REDIRECT == mOperation && mRedirectIntent != null) {
                intent.putExtra(EXTRA_REDIRECT_INTENT, mRedirectIntent);
            }
            // When present, this extra makes onStartCommand cancel the tray notification with the
            // stored id.
            if (mIsAutoCancel)
                intent.putExtra(EXTRA_NOTIFICATION_CANCEL, mNotificationId);
            if (mToast != null)
                intent.putExtra(EXTRA_NOTIFICATION_TOAST, mToast);
            return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);                
        }

        public PendingIntentBuilder setAutoCancel() {
            mIsAutoCancel = true;
            return this;
        }
        
        public PendingIntentBuilder setToast(final CharSequence message) {
            mToast = message;
            return this;
        }
        
        public PendingIntentBuilder setRedirectIntent(final PendingIntent intent) {
            mRedirectIntent = intent;
            return this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is used only through start requests.
        return null;
    }
    
    /**
     * Reports a launch from a notification, with the current critical-notification count as both
     * label and value. Nothing is sent when the report manager is unavailable.
     */
    private void reportEvent()
    {
		final ReportManager reportManager = new ReportManagerDelegate(getApplicationContext());
		if(reportManager.isAvailable())
		{
			final Report report = ReportBuilder.build("event");
			report.putField("event", "application_launch_notification");
			report.putField("category", "Application");
			report.putField("action", "Launched");
			final NotificationTray notificationTray = NotificationTray.getInstance(getApplicationContext());
			final int count = notificationTray.getCriticalNotificationCount();
			report.putField("label", String.valueOf(count));
			report.putField("value", String.valueOf(count));
			report.putField("feature", "General");
			report.putField("trigger", "Notification");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			reportManager.report(report);
		}
    }
    
    private void handleOnTrayCleared(final Intent intent) {
        final NotificationTray notificationTray = NotificationTray.getInstance(getApplicationContext());
        notificationTray.onTrayCleared();
    }

    /**
     * Registered users, users not forced to register, or silent activation lead to the
     * notifications screen, or to the purchase flow with the upsell flag for the buy notification.
     * Otherwise the launcher opens if the main task has no activities, and the main task is moved
     * to front if it has some.
     */
    private void handleOnTrayClicked(final Intent intent) {
        final ActivityStack stack = new ActivityStackDelegate(this);
        if (User.getBoolean(this, "user_registered")
                || !Product.getBoolean(this, "force_registration")
                || ConfigManager.getInstance(this).isSilentActivationEnabled()) {
            Logger.debug(TAG, "Show notifiation screen.");

            final Context context = getApplicationContext();
            final int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
            if (id == context.getResources().getInteger(
                    R.integer.ws_ntf_buy_id)) {
                final Intent purchaceIntent = CommonPhoneUtils
                        .getPurchaseIntent(context);
                purchaceIntent.putExtra("upsell_initiated_event",
                        true);
                stack.startActivity(purchaceIntent, false);
            } else {
                stack.startActivity(
                        InternalIntent.get(this,
                                "mcafee.intent.action.notifications"), false);
            }
        } else {
            if (stack.numberOfActivitiesInMainTask() == 0) {
                // There's no running activity in the task.
                Logger.debug(TAG, "Show launcher screen.");
                final Intent launcherIntent = InternalIntent.get(this,
                        "mcafee.intent.action.launcher");
                // Started from a Service rather than an Activity, so FLAG_ACTIVITY_NEW_TASK is
                // needed for startActivity.
                startActivity(launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Logger.debug(TAG, "Move task to front.");
                stack.moveMainTaskToFront();
            }
        }
    }

    /**
     * A missing or non-PendingIntent extra is ignored, and a failed send, such as a cancelled
     * target, is only logged at debug level.
     */
    private void handleOnRedirect(final Intent intent) {
        final Parcelable p = intent.getParcelableExtra(EXTRA_REDIRECT_INTENT);
        if (p == null || !(p instanceof PendingIntent))
            return;
        try {
            ((PendingIntent) p).send();
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Send: " + p.toString(), e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, @SuppressWarnings("unused") final int flags, final int startId) {
        // Clicks and redirects are reported before their action runs; tray clears are not
        // reported.
        switch (intent.getIntExtra(EXTRA_OPERATION, OPERATION_NULL)) {
        case OPERATION_ON_TRAY_CLICKED:
        	reportEvent();
        	handleOnTrayClicked(intent);
            break;
        case OPERATION_ON_TRAY_CLEARED:
            handleOnTrayCleared(intent);
            break;
        case OPERATION_ON_REDIRECT:
        	reportEvent();
        	handleOnRedirect(intent);
            break;
        }

        final CharSequence toast = intent.getCharSequenceExtra(EXTRA_NOTIFICATION_TOAST);
        if (toast != null) {
            ToastUtils.makeText(getApplicationContext(), toast, 1).show();
        }

        if (intent.hasExtra(EXTRA_NOTIFICATION_CANCEL)) {
            NotificationTray.getInstance(this).cancel(intent.getIntExtra(EXTRA_NOTIFICATION_CANCEL, 0));
        }
        // stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY keeps
        // the system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

}
