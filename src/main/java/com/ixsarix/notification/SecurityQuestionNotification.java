/*
 * Reminds a registered user to set security questions while the feature is enabled and no
 * questions are stored. It plugs into the monitor base class. registerObserver and
 * unregisterObserver add and remove a listener on the QuaveVexAppConfig preferences, a change to
 * SECURITY_QUESTIONS calls onChanged, and updateVisibility holds the condition for showing.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class SecurityQuestionNotification extends
        UserRegisteredNotificationMonitor implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Private, so instances come only from launch. The id given to the superclass is the same
     * integer resource used to post and cancel.
     */
    private SecurityQuestionNotification(Context context) {
        super(context, R.integer.ws_ntf_security_question_reminder);
    }

    /**
     * Creates a monitor and starts it at once; no reference to the instance is kept here.
     */
    public static void launch(Context context) {
        new SecurityQuestionNotification(context).start();
    }

    /**
     * Cancels by the same resource id that showNotification posts under.
     */
    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(
                mContext.getResources().getInteger(
                        R.integer.ws_ntf_security_question_reminder));
        return true;
    }

    @Override
    protected String getFeatureUri() {
        return "ws";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only changes to SECURITY_QUESTIONS in QuaveVexAppConfig trigger a visibility check.
        if ("SECURITY_QUESTIONS".equals(key)) {
            onChanged(false, false);
        }
    }

    /**
     * Calls the superclass first, then listens on the private QuaveVexAppConfig preferences.
     * unregisterObserver undoes both in the same order.
     */
    @Override
    protected void registerObserver() {
        super.registerObserver();
        SharedPreferences preferences = mContext.getSharedPreferences(
                "QuaveVexAppConfig", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected boolean showNotification(boolean alert) {
        Notification n = new Notification();
        n.mId = mContext.getResources().getInteger(
                R.integer.ws_ntf_security_question_reminder);
        n.mPriority = mContext.getResources().getInteger(
                R.integer.ws_ntf_security_question_reminder_prior);
        // Bit 1 is always set, and bit 4 is added only when alert is true.
        n.mFlags = (alert ? 4 : 0) | 1;
        n.mTickerText = mContext.getText(R.string.ws_set_security_question);
        n.mContent = new NotificationDefaultContent(
                R.drawable.ws_security_questions,
                mContext.getText(R.string.ws_set_security_question),
                mContext.getText(R.string.ws_set_security_question_sub));
        // A tap opens the security question screen with VISITED_FROM set to notification.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0.
        n.mContentIntent = PendingIntent.getActivity(
                mContext,
                0,
                QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntent(mContext).
                        putExtra("VISITED_FROM", "notification"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(mContext).notify(n, mUpdateListener);
        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        SharedPreferences preferences = mContext.getSharedPreferences(
                "QuaveVexAppConfig", Context.MODE_PRIVATE);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * All three checks must hold, including the user_registered check in the superclass.
     * TextUtils.isEmpty treats a null question string as empty, so null still shows the reminder.
     */
    @Override
    protected boolean updateVisibility() {
        return super.updateVisibility()
                && ConfigManager
                        .getInstance(mContext)
                        .getBooleanConfig(
                                ConfigManager.Configuration.SECURITY_QUESTION_ENABLED)
                && TextUtils.isEmpty(StateManager.getInstance(mContext)
                        .getSecurityQuestions());
    }
}
