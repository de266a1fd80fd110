/*
 * Posts the first-use tray notification that prompts the user to enable accessibility, using the
 * same guide-activity intent as the activated notifier but with its own id and a fixed priority
 * resource. FeatureNotificationMonitor drives show and cancel through updateVisibility, which this
 * class limits to devices where TopAppMonitor is not supported, with no registration check. It
 * registers for monitor policy changes together with the base observers, so each change
 * re-evaluates the notification unless the user dismissed it. The guide activity clears its
 * user-cancel mark and calls start() again after the user taps start.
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
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringUtils2;

public class AccessibilityNtfForFTUE extends FeatureNotificationMonitor
        implements TopAppMonitor.OnMonitorPolicyChangedListener {

    private static final String TAG = AccessibilityNtfForFTUE.class.getSimpleName();
    
    /**
     * Private so that instances come only from start(); the base class gets the FTUE notification
     * id resource.
     */
    private AccessibilityNtfForFTUE(Context context) {
        super(context, R.integer.ap_ntf_id_as_ftue);
    }

    @Override
    protected String getFeatureUri() {
        return mContext.getString(R.string.feature_aa);
    }

    @Override
    public void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
        // Any policy change re-runs the visibility check, skipped once the user has cancelled.
        if (!mIsUserCancelled) {
            onChanged(false, false);
        }
    }

    /**
     * Adds the policy listener next to the base observers; unregisterObserver removes it again.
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
        final String title = resources.getString(R.string.as_ntf_ftue_title);
        final String summary = resources.getString(R.string.as_ntf_ftue_summary);
        ntf.mId = resources.getInteger(R.integer.ap_ntf_id_as_ftue);
        // Unlike the activated notifier, priority is a single resource and does not depend on the
        // critical flag.
        ntf.mPriority = resources.getInteger(R.integer.ap_ntf_prior_as_ftue);
        ntf.mFlags = 5;
        ntf.mTickerText = summary;

        NotificationDefaultContent content = new NotificationDefaultContent(R.drawable.ic_as_ntf, title, summary);
        ntf.mContent = content;

        Intent intent = InternalIntent.get(mContext, "mcafee.intent.action.accessibility_guide");
        // REORDER_TO_FRONT reuses a running guide instance rather than stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        
        intent.putExtra("icon", R.drawable.accessibility_icon_general);
        intent.putExtra("title", mContext.getString(R.string.title_enable_accessibility));
        intent.putExtra("desc", mContext.getString(R.string.desc_enable_accessibility));
        String productName = mContext.getString(R.string.app_short_name);
        intent.putExtra("product-name", productName);

        // Reads the activated notifier's critical flag, so both notifications give the guide the
        // same trigger label.
        if (APStorage.getBoolean(mContext, "as_ntf_activated_critical", false)) {
            intent.putExtra("initiate-generic-screen", "System Notification");
        } else {
            intent.putExtra("initiate-generic-screen", "App Notification");
        }

        String hint = mContext.getString(R.string.steps_enable_accessibility);
        // The product name fills the placeholder in the steps template.
        intent.putExtra("steps", StringUtils2.formatPlaceholders(hint, new String[]{productName}));
        intent.putExtra("base-activity", new Intent("mcafee.intent.action.main"));

        // FLAG_UPDATE_CURRENT refreshes the extras of any existing pending intent.
        ntf.mContentIntent =
                ActivityLauncherService.getPendingActivityIntent(mContext, intent, true,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationTray notificationTray = NotificationTray.getInstance(mContext);
        notificationTray.notify(ntf);

        return true;
    }

    @Override
    protected boolean cancelNotification() {
    	Logger.debug("ASNTF","cancelNotification AccessibilityNtfForFTUE");
        NotificationTray notificationTray = NotificationTray.getInstance(mContext);
        // Cancels by the same integer id used in showNotification.
        notificationTray.cancel(mContext.getResources().getInteger(R.integer.ap_ntf_id_as_ftue));
        return true;
    }

    public static void start(Context context) {
        AccessibilityNtfForFTUE notifier = new AccessibilityNtfForFTUE(context);
        notifier.start();
    }
    
    @Override
    protected boolean updateVisibility() {
        boolean isVisible = super.updateVisibility();        
        // Hidden whenever TopAppMonitor reports support, even if the base check passes.
        isVisible = isVisible
                && (!TopAppMonitor.getInstance(mContext).isSupported());
        
        Logger.debug("ASNTF","AccessibilityNtfForFTUE updateVisibility ret: " + isVisible);
        
        return isVisible;
    }
}
