/*
 * Shows a full screen that asks the user to turn on the accessibility service, filling its icon,
 * title, description and HTML steps from intent extras and sending analytics reports along the
 * way. onCreate reads the extras, binds the views, registers a policy listener with TopAppMonitor
 * and records once whether any monitoring policy is already available. onResume then either closes
 * at once (already available), fills the screen (start not yet tapped), or, after the start button
 * was tapped, re-arms the FTUE notification and closes. When the listener later sees the
 * accessibility-service policy, it relaunches the base activity if start was tapped and otherwise
 * finishes. onDestroy reports a decline when the user left without starting, then unregisters the
 * listener that onCreate registered.
 */
package com.zenrivio.ap.accessibility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringUtils2;

public class AccessibilityGuideActivity extends BaseActivity implements ActionBarPluginExclusion {
    private static final String TAG = AccessibilityGuideActivity.class.getSimpleName();
    /**
     * Intent to bring back once accessibility becomes active, taken from the "base-activity"
     * extra; when it is null the policy listener only finishes this screen.
     */
    private Intent mBaseActivityIntent = null;
    /**
     * Trigger labels naming what opened the guide; both reports prefer mGenericScreen over
     * mFeature when both are set.
     */
    private String mGenericScreen = null;
    private String mFeature = null;
    private Button mStartBtn = null;
    private TextView mCancelView = null;
    /**
     * Set by the start button and cleared in onDestroy; it chooses the onResume branch, the
     * listener's relaunch and whether a decline is reported.
     */
    private boolean mStarted = false;
    /**
     * Snapshot taken once in onCreate and never refreshed, so onResume tests the state as it was
     * at creation.
     */
    private boolean mAccessibilityGranted = false;
    private ImageView mIcon = null;
    private TextView mTitle = null;
    private TextView mDesc = null;
    private TextView mSteps = null;
    private Intent mIntent = null;
    private Context mContext = null;

    /**
     * Reacts only to POLICY_ACCESSIBILITY_SERVICE; every other policy change is ignored.
     */
    private TopAppMonitor.OnMonitorPolicyChangedListener mMonitorPolicyListener =
            new TopAppMonitor.OnMonitorPolicyChangedListener() {
                @Override
                public void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
                    if (policy == AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
                        if (mBaseActivityIntent != null && mStarted) {
                            // SINGLE_TOP with CLEAR_TOP reuses an existing base activity and
                            // clears the activities above it, this guide included, instead of
                            // stacking a new copy.
                            mBaseActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mBaseActivityIntent.putExtra("accessibility:self_launch", true);
                            startActivity(mBaseActivityIntent);
                        } else {
                            finish();
                        }
                    }
                }
            };

    /**
     * Sends nothing when the report delegate is unavailable. The trigger is the generic screen,
     * else the feature, else an empty string; each boolean adds its field only when true, so false
     * omits it. Example: reportEvent(e, a, true, false) with mGenericScreen "App Notification"
     * sends trigger "App Notification" and interactive "true", with no userInitiated field.
     */
    private void reportEvent(String event, String action, boolean screenReported, boolean isReported) {
        ReportManager delegate = new ReportManagerDelegate(getApplicationContext());
        if (delegate.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", event);
            report.putField("category", "Application");
            report.putField("action", action);
            report.putField("feature", "General");
            String label = "";
            if (!TextUtils.isEmpty(mGenericScreen)) {
                label = mGenericScreen;
            } else if (!TextUtils.isEmpty(mFeature)) {
                label = mFeature;
            }
            report.putField("trigger", label);
            if (screenReported)
                report.putField("interactive", String.valueOf(screenReported));
            if (isReported)
                report.putField("userInitiated", String.valueOf(isReported));

            report.putField("&cd29", "Off");
            delegate.report(report);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "accessibility event: " + event);
            }
        }
    }

    /**
     * Screen name and trigger follow which label is set: generic gives an empty userInitiated,
     * feature gives "true". When neither is set, only the feature and "&cd29" fields are sent.
     */
    private void reportScreen() {
        // Relies on mContext, which onCreate assigns, so this must run after onCreate; onResume is
        // its only caller.
        ReportManager delegate = new ReportManagerDelegate(mContext);
        if (delegate.isAvailable()) {
            Report report = ReportBuilder.build("screen");
            report.putField("feature", "General");
            if (!TextUtils.isEmpty(mGenericScreen)) {
                report.putField("screen", "Accessibility - Activate - Generic");
                report.putField("trigger", mGenericScreen);
                report.putField("userInitiated", "");
            } else if (!TextUtils.isEmpty(mFeature)) {
                report.putField("screen", "Accessibility - Activate - Feature");
                report.putField("trigger", mFeature);
                report.putField("userInitiated", String.valueOf(true));
            }

            report.putField("&cd29", "Off");
            delegate.report(report);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mIntent = getIntent();
        mBaseActivityIntent = mIntent.getParcelableExtra("base-activity");
        mGenericScreen = mIntent.getStringExtra("initiate-generic-screen");
        mFeature = mIntent.getStringExtra("initiate-feature");

        setContentView(R.layout.accessibility_guide_layout);

        mStartBtn = (Button) findViewById(R.id.accessibility_centerBtn);
        mCancelView = (TextView) findViewById(R.id.accessibility_notNow);
        mIcon = (ImageView) findViewById(R.id.accessibility_icon);
        mTitle = (TextView) findViewById(R.id.accessibility_title);
        mDesc = (TextView) findViewById(R.id.accessibility_desc);
        mSteps = (TextView) findViewById(R.id.accessibility_steps);


        // Paired with unregisterPolicyListener in onDestroy; without that call the monitor would
        // keep a reference to this activity.
        TopAppMonitor.getInstance(getApplicationContext())
                .registerPolicyListener(mMonitorPolicyListener);

        // Counts as granted for any policy other than POLICY_UNAVAILABLE, not just the
        // accessibility-service policy.
        mAccessibilityGranted = AppMonitorPolicy.getInstance(getApplicationContext())
                .getCurrentPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE;

        // The null checks let a layout without these views still load.
        if (null != mStartBtn) {
            mStartBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMonitorPolicy appMonitorPolicy = AppMonitorPolicy.getInstance(getApplicationContext());
                    // The policy is read again at click time, so a tap after some policy has
                    // become available, or with no intent, does nothing.
                    if (appMonitorPolicy.getCurrentPolicy() == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE
                            && mIntent != null) {

                        MMSAccessibilityManager accessibilityManager =
                                MMSAccessibilityManager.getInstance(getApplicationContext());
                        // success only gates the toast; mStarted and the enable-access report
                        // happen even when enabling fails.
                        boolean success = accessibilityManager.enableAccessibility(true, null);
                        String productName = mIntent.getStringExtra("product-name");
                        mStarted = true;
                        reportEvent("accessibility_enable_access",
                                "Accessibility - Enable Access", false, false);
                        // The toast appears only with a non-empty product name and a successful
                        // enable call; the name fills the placeholder in the hint string.
                        if (!TextUtils.isEmpty(productName) && success) {
                            String hint = getString(R.string.toast_accessibility);
                            ToastUtils.makeText(getApplicationContext(),
                                    StringUtils2.formatPlaceholders(hint, new String[]{productName}),
                                    1).show();
                        }
                    }
                }
            });
        }//end if

        if (null != mCancelView) {
            // setPaintFlags replaces all paint flags, leaving underline as the only one.
            mCancelView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            mCancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }//end if

        // Reported only when no policy was available at creation, with interactive set to "true".
        if (!mAccessibilityGranted) {
            reportEvent("accessibility_requested",
                    "Accessibility - Requested", true, false);
        }
    }//end onCreate

    @Override
    public void onDestroy() {
        // A decline means the screen closed without the start button being tapped while access was
        // missing at creation.
        if (!mStarted && !mAccessibilityGranted) {
            reportEvent("accessibility_declined",
                    "Accessibility - Declined", false, false);
        }

        super.onDestroy();
        mStarted = false;
        TopAppMonitor.getInstance(getApplicationContext())
                .unregisterPolicyListener(mMonitorPolicyListener);
    }//end onDestroy

    @Override
    public void onResume() {
        super.onResume();

        // Access already available at creation, so the guide is not needed.
        if (mAccessibilityGranted) {
            finish();
        } else if (!mStarted) {
            // Runs on every resume until start is tapped, so each return to the screen sends
            // another screen report.
            if (null != mIntent) {
                // Falls back to the general accessibility icon when the caller passes none.
                int iconResID = mIntent.getIntExtra("icon", R.drawable.accessibility_icon_general);
                mIcon.setImageResource(iconResID);

                String title = mIntent.getStringExtra("title");
                // Title, description and steps arrive as HTML strings and are shown as styled
                // text.
                mTitle.setText(Html.fromHtml(title));
                String desc = mIntent.getStringExtra("desc");
                mDesc.setText(Html.fromHtml(desc));

                String steps = mIntent.getStringExtra("steps");
                Spanned spanned = Html.fromHtml(steps);
                mSteps.setText(spanned);
                reportScreen();
            }
        } else {
            // After start was tapped: clear the user-cancel mark on the FTUE notification id so it
            // may show again, start that notifier, then close.
            int ftueId = mContext.getResources().getInteger(R.integer.ap_ntf_id_as_ftue);
            NotificationTray notificationTray = NotificationTray.getInstance(getApplicationContext());
            notificationTray.resetUserCancel(ftueId);
            AccessibilityNtfForFTUE.start(getApplicationContext());
            finish();
        }
    }//end onResume
}
