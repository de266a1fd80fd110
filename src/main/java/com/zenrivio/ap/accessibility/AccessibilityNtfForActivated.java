/*
 * Posts a tray notification asking the user to enable accessibility; tapping it opens the guide
 * activity with extras for icon, texts, product name, trigger label and the base activity to
 * return to. FeatureNotificationMonitor decides when to show or cancel through updateVisibility,
 * which this class narrows to registered users on devices where TopAppMonitor is not supported. It
 * also listens for monitor policy changes so that each change re-evaluates the notification. The
 * stored "as_ntf_activated_critical" flag selects both the priority and the trigger label.
 * Instances are created only through start().
 */
package com.zenrivio.ap.accessibility;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.ap.data.APStorage;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.FeatureNotificationMonitor;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringUtils2;

public class AccessibilityNtfForActivated extends FeatureNotificationMonitor implements
        TopAppMonitor.OnMonitorPolicyChangedListener {

    private static final String TAG = AccessibilityNtfForActivated.class.getSimpleName();

    /**
     * Private so that callers go through start(); the base class gets this notifier's id resource.
     */
    private AccessibilityNtfForActivated(Context context) {
        super(context, R.integer.ap_ntf_id_as_activated);
    }

    @Override
    protected String getFeatureUri() {
        return mContext.getString(R.string.feature_aa);
    }

    /**
     * The policy value itself is ignored: any change re-evaluates visibility, unless the user has
     * dismissed the notification.
     */
    @Override
    public void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
        if (!mIsUserCancelled) {
            onChanged(false, false);
        }
    }

    /**
     * Policy listening is tied to the base observer lifecycle, so register and unregister always
     * run as a pair.
     */
    @Override
    protected void registerObserver() {
        super.registerObserver();
        TopAppMonitor.getInstance(mContext).registerPolicyListener(this);
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        TopAppMonitor.getInstance(mContext).unregisterPolicyListener(this);
    }

    @Override
    protected boolean showNotification(boolean updateExisting) {
        Notification ntf = new Notification();

        Resources resources = mContext.getResources();
        final String title = resources.getString(R.string.as_ntf_activated_title);
        final String summary = resources.getString(R.string.as_ntf_activated_summary);
        ntf.mId = resources.getInteger(R.integer.ap_ntf_id_as_activated);
        // Priority depends on the critical flag; see getPriority.
        ntf.mPriority = getPriority();
        ntf.mFlags = 5;
        ntf.mTickerText = summary;

        NotificationDefaultContent content = new NotificationDefaultContent(R.drawable.ic_as_ntf, title, summary);
        ntf.mContent = content;

        Intent intent = InternalIntent.get(mContext, "mcafee.intent.action.accessibility_guide");
        // REORDER_TO_FRONT brings an existing guide instance forward instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("icon", R.drawable.accessibility_icon_general);
        intent.putExtra("title", mContext.getString(R.string.title_enable_accessibility));
        intent.putExtra("desc", mContext.getString(R.string.desc_enable_accessibility));
        String productName = mContext.getString(R.string.app_short_name);
        intent.putExtra("product-name", productName);

        // Shown to the guide as its generic-screen trigger, which becomes the trigger field in its
        // reports.
        if (APStorage.getBoolean(mContext, "as_ntf_activated_critical", false)) {
            intent.putExtra("initiate-generic-screen", "System Notification");
        } else {
            intent.putExtra("initiate-generic-screen", "App Notification");
        }

        String hint = mContext.getString(R.string.steps_enable_accessibility);
        // The product name is substituted into the steps template before it is sent.
        intent.putExtra("steps", StringUtils2.formatPlaceholders(hint, new String[]{productName}));
        // The guide starts this intent after the accessibility policy becomes active and start was
        // tapped.
        intent.putExtra("base-activity", new Intent("mcafee.intent.action.main"));

        // FLAG_UPDATE_CURRENT makes an existing pending intent take these new extras.
        ntf.mContentIntent =
                ActivityLauncherService.getPendingActivityIntent(mContext, intent, true,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray notificationTray = NotificationTray.getInstance(mContext);
        notificationTray.notify(ntf);

        return true;
    }

    @Override
    protected boolean cancelNotification() {
    	Logger.debug("ASNTF","cancelNotification AccessibilityNtfForActivated");
        NotificationTray notificationTray = NotificationTray.getInstance(mContext);
        notificationTray.cancel(mContext.getResources().getInteger(R.integer.ap_ntf_id_as_activated));
        return true;
    }

    public static void start(Context context) {
        AccessibilityNtfForActivated notifier = new AccessibilityNtfForActivated(context);
        notifier.start();
    }

    /**
     * Reads the same critical flag as showNotification: true picks the high-priority integer
     * resource, false the low one.
     */
    private int getPriority() {
        boolean isCritical = APStorage.getBoolean(mContext, "as_ntf_activated_critical", false);
        int priority = isCritical ? mContext.getResources().getInteger(
                R.integer.ap_ntf_prior_as_activated_high) : mContext.getResources().getInteger(
                R.integer.ap_ntf_prior_as_activated_low);
        return priority;

    }

    @Override
    protected boolean updateVisibility() {
        // Shown only when the base check passes, the user is registered and TopAppMonitor reports
        // no support; for example, a registered user on a supported device gets false and the
        // notification stays hidden.
        boolean isVisible = super.updateVisibility();
        isVisible = isVisible
                && User.getBoolean(mContext, "user_registered")
                && !TopAppMonitor.getInstance(mContext).isSupported();

        Logger.debug("ASNTF", "AccessibilityNtfForActivated updateVisibility ret: " + isVisible);

        return isVisible;
    }
}
