/*
 * Runs an onboarding screen that asks for up to four grants: accessibility-based app monitoring,
 * phone state, usage access and, on API 26+, the "sticky" notification channel. onCreate binds the
 * rows and hides those that do not apply to the API level or monitor policy. onResume re-reads
 * every grant, finishes the screen when all are present, syncs and locks the checkboxes, and
 * enables proceed only while phone permission is held. Checking a box opens the matching system
 * request or settings screen, and results come back through onRequestPermissionsResult,
 * onCustomActivityResult or the policy listener. Refusing phone permission leads to a dialog whose
 * OK deactivates the product and force-exits the app.
 */
package com.quavevex.suite.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarHost;
import com.zenrivio.activityplugins.ActivityPluginHost;
import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.notificationtray.NotificationChannelUtils;
import com.zenrivio.notificationtray.NotificationTrayManager;
import com.zenrivio.report.Report;
import com.zenrivio.subscription.ApplicationControl;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.subscription.product.ProductManager;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Every handler reads view fields that are assigned only in onCreate, so none of them may run
 * before setContentView and the findViewById calls there.
 */
public class OnBoardingPermissionsActivity extends BaseActivity implements ActionBarHost, ActivityPluginHost {

    private static final String LOG_TAG = OnBoardingPermissionsActivity.class.getCanonicalName();
    TextView accessibilityHeader;
    TextView accessibilityContent;
    TextView appUsageHeader;
    TextView appUsageContent;
    private CheckBox accessibilityCheckBox, appUsageCheckBox, phoneCheckBox, notificationCheckBox;
    private Button proceedButton;
    private RelativeLayout phoneContainer, accessibilityContainer, appUsageContainer, notificationContainer;
    private View dividerPhone, dividerNotification, dividerUsage;
    /**
     * Written only in onResume, from the current monitor policy, just before the accessibility
     * checkbox is synced to it.
     */
    private boolean accessibilityGranted = false;
    /**
     * Non-null only while the phone-denied dialog exists, so the OK handler and onDestroy can
     * dismiss it and clear the reference.
     */
    private AlertDialog permissionDeniedDialog = null;

    private void disableProceedButton() {
        // Disabled is the state while phone permission is missing; updatePhonePermissionButton
        // picks between this and enableProceedButton.
        proceedButton.setEnabled(false);
        proceedButton.setText(R.string.button_proceed_anyway);
    }

    private void enableProceedButton() {
        proceedButton.setEnabled(true);
        proceedButton.setText(R.string.button_proceed_text);
    }

    private boolean isNotificationAccessGranted() {
        // Notification access here means only that the channel with id "sticky" is enabled, not
        // that the app's notifications as a whole are on.
        return NotificationChannelUtils.isChannelEnabled(this, "sticky");
    }

    /**
     * All four grants must hold for true. Accessibility counts as granted below API 21 or when the
     * policy is the accessibility service, and notification access counts as granted below API 26.
     * Example: on API 24 with a non-accessibility policy, this returns false even when phone and
     * usage access are both granted.
     */
    private boolean isAllPermissionAvailable2() {
        boolean isAccessibilityGranted;
        AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy.getInstance(this.getApplicationContext()).getCurrentPolicy();
        if (Build.VERSION.SDK_INT < 21) {
            isAccessibilityGranted = true;
        } else if (policy == AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
            isAccessibilityGranted = true;
        } else {
            isAccessibilityGranted = false;
        }
        boolean isPhoneGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean usageGranted = PermissionUtils.isUsageAccessGranted(this);
        boolean isNotificationGranted = true;
        if (Build.VERSION.SDK_INT >= 26) {
            isNotificationGranted = isNotificationAccessGranted();
        }
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
            Logger.debug(LOG_TAG, "isAllPermissionAvailable()  isAccessibilityGranted : " + isAccessibilityGranted + " isPhoneGranted : " + isPhoneGranted);
        // Side effect: checking the phone box fires checkedChangeListener, but
        // requestPhonePermission does nothing when the permission is already granted.
        if (isPhoneGranted) {
            phoneCheckBox.setChecked(true);
        }
        return isAccessibilityGranted && isPhoneGranted && usageGranted && isNotificationGranted;
    }

    private void reportOnboardingScreen() {
        final com.zenrivio.report.ReportManager reportManager = new com.zenrivio.report.ReportManagerDelegate(this);
        // The report is dropped silently when the report manager is unavailable.
        if (reportManager.isAvailable()) {
            Report report = com.zenrivio.report.builder.ReportBuilder.build("screen");
            report.putField("feature", "General");
            report.putField("screen", "Onboarding - Request Permissions");
            reportManager.report(report);
        }
    }

    private void showPhonePermissionDeniedDialog() {
        // The dialog is not cancelable, so only its OK button closes it, and that button always
        // ends in a forced exit.
        permissionDeniedDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_short_name))
                .setMessage(getString(R.string.phone_permission_denied_dialog_text))
                .setCancelable(false)
                .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-checks for null because onDestroy may already have dismissed and
                        // cleared the dialog.
                        if (OnBoardingPermissionsActivity.this.permissionDeniedDialog != null) {
                            OnBoardingPermissionsActivity.this.permissionDeniedDialog.dismiss();
                            OnBoardingPermissionsActivity.this.permissionDeniedDialog = null;
                        }
                        // Order: mark the product inactive, clear and stop the notification tray,
                        // then force the app to exit.
                        OnBoardingPermissionsActivity.this.deactivateProduct();

                        Context context = OnBoardingPermissionsActivity.this.getApplicationContext();
                        NotificationTrayManager ntfMgr = NotificationTrayManager.getInstance(context);
                        ntfMgr.clearAll();
                        ntfMgr.stop();
                        // Requires the Application object to implement ApplicationControl;
                        // otherwise this cast throws ClassCastException.
                        ApplicationControl applicationControl = (ApplicationControl) context;
                        applicationControl.forceAppExit(context);
                    }
                })
                .create();
        permissionDeniedDialog.show();
    }

    private void deactivateProduct() {
        // Any exception is logged and swallowed so the exit sequence in the dialog still runs.
        try {
            ProductManager pm = SubscriptionManagerImpl.getInitializedInstance(this)
                    .getProductManager();
            if (pm != null) {
                pm.updateProductState(this, ProductManager.ProductState.INACTIVE);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Error from deactivateProduct: " + e);
        }
    }

    private void requestPhonePermission() {
        if (!PermissionUtils.isPermissionGranted(this,
                Manifest.permission.READ_PHONE_STATE)) {
            // Request code 105 is matched in onRequestPermissionsResult, where a denial reopens
            // the phone-denied dialog.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 105);
        }
    }

    /**
     * Tapping a whole row only checks its box, so the real work happens in checkedChangeListener.
     * Proceed sets the onboarding state flag and closes the screen.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // This button is enabled only while phone permission is held (see
                // updatePhonePermissionButton).
                case R.id.btn_proceed_action:
                    StateManager.getInstance(OnBoardingPermissionsActivity.this).setFlag("ON_BOARDING_ACCESSIBILITY_PERMISSION");
                    StateManager.getInstance(OnBoardingPermissionsActivity.this).setFlag("ON_BOARDING_ACCESSIBILITY_PERMISSION");
                    finish();
                    break;
                case R.id.accessibility_container:
                    accessibilityCheckBox.setChecked(true);
                    break;
                case R.id.phone_container:
                    phoneCheckBox.setChecked(true);
                    break;
                case R.id.app_usage_container:
                    appUsageCheckBox.setChecked(true);
                    break;
                case R.id.notification_container:
                    notificationCheckBox.setChecked(true);
                    break;
            }
        }
    };
    /**
     * Acts only when a box becomes checked; unchecking, including the programmatic unchecks in
     * onResume and after a phone denial, starts nothing. The analytics instance is shared by all
     * rows.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        com.zenrivio.analytics.PermissionAnalytics analytics = new com.zenrivio.analytics.PermissionAnalytics();

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.chkAccessibility:

                    // Skips the request when the accessibility policy is already active, so
                    // onResume's setChecked(true) on a granted box does not reopen settings.
                    if (AppMonitorPolicy.getInstance(getApplicationContext()).getCurrentPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {

                        if (buttonView.isChecked()) {
                            showAccessibilityToast();
                            com.zenrivio.monitor.AccessibilityHelper.getInstance(getApplicationContext()).requestAccessibility(true, null);
                        }
                    }
                    break;
                case R.id.chkphone:

                    if (buttonView.isChecked()) {

                        requestPhonePermission();
                    }
                    break;
                case R.id.chkAppUsage:
                    // Read before the checked test so the settings screen opens only when usage
                    // access is still missing.
                    boolean usageGranted = PermissionUtils.isUsageAccessGranted(OnBoardingPermissionsActivity.this);
                    if (buttonView.isChecked()) {
                        if (!usageGranted) {
                            analytics.trackPermissionRequest(OnBoardingPermissionsActivity.this, "App usage", "Onboarding PermissionScreen");

                            Intent appUsageIntent = QuaveVexIntents.APP_USAGE_PERMISSION_REQUEST_ACTIVITY
                                    .createIntent(OnBoardingPermissionsActivity.this);
                            // Tags the request with the screen it came from.
                            appUsageIntent.putExtra("permissionFeature", "Onboarding PermissionScreen");
                            startActivity(appUsageIntent);
                        }
                    }
                    break;
                case R.id.chk_notification:
                    if (buttonView.isChecked()) {
                        // Settings open only when the channel is still disabled; the result
                        // returns with request code 102.
                        if (!isNotificationAccessGranted()) {
                            analytics.trackPermissionRequest(OnBoardingPermissionsActivity.this,
                                    "Notification access",
                                    "Onboarding PermissionScreen");
                            openNotificationSettings();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * When the monitor policy changes, updates permission analytics and starts the
     * onboarding-permissions action with CLEAR_TOP, which clears activities above an existing
     * instance of the target. It is registered in onResume and unregistered only in onDestroy.
     */
    private com.zenrivio.monitor.MonitorPolicyManager.PolicyChangeListener appMonitorListener = new com.zenrivio.monitor.MonitorPolicyManager.PolicyChangeListener() {

        @Override
        public void onPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
            com.zenrivio.analytics.PermissionAnalytics.updatePermissionStatus(OnBoardingPermissionsActivity.this);
            Intent startOnBoardingPerm = InternalIntent.get(getApplicationContext(),
                    "mcafee.intent.action.onboarding_permissions");
            startOnBoardingPerm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startOnBoardingPerm);
        }
    };

    private void openAppDetailsSettings() {
        Intent appDetailsIntent = new Intent();
        appDetailsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's details page in system settings.
        appDetailsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(appDetailsIntent, 104);
    }

    /**
     * Starts the listener service in the foreground only when all of these hold: API 26+, the
     * sticky channel is enabled, the notification with the configured sticky id is not already
     * showing, and the license type config equals 4.
     */
    private void startListenerServiceIfNeeded() {
        final Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= 26 && isNotificationAccessGranted()) {
            boolean isStiky = NotificationChannelUtils.isNotificationActive(context, getResources().getInteger(R.integer.stcky_ntf_id));
            if (!isStiky) {
                if (ConfigManager.getInstance(context).getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE) == 4) {
                    startForegroundService(InternalIntent.get(context, "com.zenrivio.system.broadcast.listener"));
                }
            }
        }
    }

    /**
     * Request code 102 is handled in onCustomActivityResult, which records the result and may start
     * the listener service.
     */
    private void openNotificationSettings() {
        // The APP_PACKAGE extra points the notification settings page at this app.
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        startActivityForResult(intent, 102);
        ToastUtils.makeText(this, getString(R.string.notification_tip), 1).show();
    }

    /**
     * Called once from onCreate. The listener is attached only when the row is shown, so a hidden
     * row can never start a settings request.
     */
    private void setupNotificationRow() {
        if (Build.VERSION.SDK_INT < 26) {
            // Hide notification row below API 26
            notificationContainer.setVisibility(View.GONE);
            dividerNotification.setVisibility(View.GONE);
        } else {
            if (isNotificationAccessGranted()) {
                notificationContainer.setVisibility(View.GONE);
                dividerNotification.setVisibility(View.GONE);
            } else {
                notificationContainer.setVisibility(View.VISIBLE);
                dividerNotification.setVisibility(View.VISIBLE);
                notificationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
            }
        }
    }

    /**
     * Runs on every resume. It can reveal the row and attach its listener if access was revoked
     * after onCreate, but it never hides the row again.
     */
    private void refreshNotificationRow() {
        if (Build.VERSION.SDK_INT >= 26) {
            boolean granted = isNotificationAccessGranted();
            boolean visiblity = !granted;
            if (visiblity && notificationContainer.getVisibility() != View.VISIBLE) {
                notificationContainer.setVisibility(View.VISIBLE);
                dividerNotification.setVisibility(View.VISIBLE);
                notificationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
            }
            if (notificationContainer.getVisibility() == View.VISIBLE) {
                // A granted channel checks the box and locks it. The listener then fires but sees
                // access granted, so settings do not reopen.
                notificationCheckBox.setChecked(isNotificationAccessGranted());
                if (isNotificationAccessGranted()) {
                    notificationCheckBox.setClickable(false);
                }
            }
        }
    }

    private void showAccessibilityToast() {

        String applicationName = this.getString(R.string.app_short_name);
        // No toast is shown when the app's short name resolves to empty.
        if (!TextUtils.isEmpty(applicationName)) {
            String toastDisplayText = this.getString(R.string.toast_accessibility);
            // Fills the toast text's placeholder with the app name and passes 6000 as the
            // duration.
            ToastUtils.makeText(this.getApplicationContext(), StringUtils2.formatPlaceholders(toastDisplayText, new String[]{applicationName}),
                    6000).show();
        }
    }

    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        super.onCustomActivityResult(requestCode, resultCode, data);
        // Only code 102 (notification settings) is handled. The result code is ignored and the
        // channel state is read again instead.
        if (requestCode == 102) {
            new com.zenrivio.analytics.PermissionAnalytics().trackPermissionResult(this, "Notification access",
                    "Onboarding PermissionScreen");
            com.zenrivio.analytics.PermissionAnalytics.updatePermissionStatus(this);
            startListenerServiceIfNeeded();
        }
    }

    @Override
    public void onBackPressed() {
        // Phone permission is the only grant needed to leave with back; without it the exit dialog
        // appears.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
            finish();
        else
            showPhonePermissionDeniedDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
            Logger.debug(LOG_TAG, "oncreate called");
        // Uses a custom title view in the action bar with its back image hidden, while up
        // navigation stays enabled.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.on_boarding_permission_title);
            actionBar.setDisplayShowCustomEnabled(true);
            View parent = actionBar.getCustomView();
            TextView toolBarTitle = (TextView)parent.findViewById(R.id.toolbar_title);
            toolBarTitle.setText(R.string.permission_title);
            ImageView btnBack = (ImageView) parent.findViewById(R.id.img_actionbar_back);
            btnBack.setVisibility(View.GONE);

        }


        // Must come before the findViewById calls below, which return views from this layout.
        setContentView(R.layout.onboarding_permissionsactivity);


        // Sends a screen report on every creation, including recreations.
        reportOnboardingScreen();

        accessibilityHeader = (TextView) findViewById(R.id.accessibility_header);
        appUsageHeader = (TextView) findViewById(R.id.appusage_header);
        dividerPhone = findViewById(R.id.divider_phone);
        dividerNotification = findViewById(R.id.divider_notification);
        dividerUsage = findViewById(R.id.divider_usage);
        accessibilityContent = (TextView) findViewById(R.id.accessibility_content);
        appUsageContent = (TextView) findViewById(R.id.appusage_content);
        phoneContainer = (RelativeLayout) findViewById(R.id.phone_container);
        accessibilityContainer = (RelativeLayout) findViewById(R.id.accessibility_container);
        appUsageContainer = (RelativeLayout) findViewById(R.id.app_usage_container);
        notificationContainer = (RelativeLayout) findViewById(R.id.notification_container);
        proceedButton = (Button) findViewById(R.id.btn_proceed_action);
        phoneCheckBox = (CheckBox) findViewById(R.id.chkphone);
        accessibilityCheckBox = (CheckBox) findViewById(R.id.chkAccessibility);
        appUsageCheckBox = (CheckBox) findViewById(R.id.chkAppUsage);
        notificationCheckBox = (CheckBox) findViewById(R.id.chk_notification);
        // The notification checkbox gets its listener in setupNotificationRow, and only when that
        // row is visible.
        accessibilityCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        phoneCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        appUsageCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        proceedButton.setOnClickListener(clickListener);
        // Runs after the views are bound because it reads notificationContainer and
        // notificationCheckBox.
        setupNotificationRow();
        accessibilityContainer.setOnClickListener(clickListener);
        phoneContainer.setOnClickListener(clickListener);
        appUsageContainer.setOnClickListener(clickListener);
        notificationContainer.setOnClickListener(clickListener);


        // Below API 21 the accessibility and usage rows are hidden, which matches
        // isAllPermissionAvailable2 treating accessibility as granted there.
        if (Build.VERSION.SDK_INT < 21) {
            accessibilityContainer.setVisibility(View.GONE);
            appUsageContainer.setVisibility(View.GONE);
            dividerUsage.setVisibility(View.GONE);
        }

        // Hides the accessibility row and the usage divider when the policy does not need
        // accessibility.
        if (!AppMonitorPolicy.getInstance(this).needAccessibilityPolicy()) {
            accessibilityContainer.setVisibility(View.GONE);
            dividerUsage.setVisibility(View.GONE);
        }
        // Runtime permissions start at API 23, so the phone row is hidden on older versions.
        if (Build.VERSION.SDK_INT < 23) {
            phoneContainer.setVisibility(View.GONE);
            dividerPhone.setVisibility(View.GONE);
        }

    }


    @Override
    protected void onDestroy() {
        Logger.debug(LOG_TAG, "onDestroy");
        // Dismisses a still-open dialog before the window goes away.
        if (permissionDeniedDialog != null) {
            permissionDeniedDialog.dismiss();
            permissionDeniedDialog = null;
        }
        super.onDestroy();
        // Stops policy-change callbacks that onResume registered.
        com.zenrivio.monitor.MonitorPolicyManager.getInstance(getApplicationContext()).unregisterListener(appMonitorListener);
    }

    /**
     * An empty grantResults, as on a cancelled request, counts as a denial in both branches.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (103 == requestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                new com.zenrivio.analytics.PermissionAnalytics().trackPermissionResult(OnBoardingPermissionsActivity.this,
                        "Location",
                        "Onboarding PermissionScreen");
                // Calls onResume directly to re-run the grant checks and refresh the checkboxes.
                onResume();
            } else {
                // When no rationale should be shown (for example after "don't ask again"), sends
                // the user to the app details page with a toast tip instead of asking again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    openAppDetailsSettings();
                    ToastUtils.makeText(this, R.string.toast_tap_on_permission_in, 1).show();
                }
            }
        } else if (105 == requestCode) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
                    Logger.debug(LOG_TAG, "PHONE permission request granted by user");
            } else {
                if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
                    Logger.debug(LOG_TAG, "PHONE permission request denied by user");
                // Shows the exit dialog, then unchecks the box; that uncheck fires the listener,
                // which ignores unchecked states.
                showPhonePermissionDeniedDialog();
                phoneCheckBox.setChecked(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() only schedules closing, so the refresh below still runs on this pass.
        if (isAllPermissionAvailable2()) {
            finish();
        }
        refreshNotificationRow();
        com.zenrivio.monitor.MonitorPolicyManager.getInstance(getApplicationContext()).registerListener(appMonitorListener);
        // Cached here, then written to the checkbox. A granted state checks and locks the box, and
        // the listener sees the policy already active and requests nothing.
        accessibilityGranted = AppMonitorPolicy.getInstance(getApplicationContext()).getCurrentPolicy() ==
                AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
        accessibilityCheckBox.setVisibility(View.VISIBLE);
        accessibilityCheckBox.setChecked(accessibilityGranted);
        if (accessibilityCheckBox.isChecked()) {
            accessibilityCheckBox.setClickable(false);
        }
        boolean usageGranted = PermissionUtils.isUsageAccessGranted(this);
        appUsageCheckBox.setVisibility(View.VISIBLE);
        // Same pattern as accessibility: a granted box is checked and made unclickable, and the
        // listener skips the intent because access is already granted.
        appUsageCheckBox.setChecked(usageGranted);
        if (appUsageCheckBox.isChecked()) {
            appUsageCheckBox.setClickable(false);
        }
        // The phone box is checked only by isAllPermissionAvailable2 above, so it is locked here
        // only when the permission is granted.
        if (phoneCheckBox.isChecked()) {
            phoneCheckBox.setClickable(false);
        }
        updatePhonePermissionButton();
    }

    /**
     * Proceed depends on phone permission alone; the other grants only affect whether the screen
     * finishes on resume.
     */
    private void updatePhonePermissionButton() {
        if (isPhonePermissionGranted()) {
            enableProceedButton();
        } else {
            disableProceedButton();
        }
    }

    private boolean isPhonePermissionGranted() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
