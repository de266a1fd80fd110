/*
 * Drives a find-device screen that shows GPS and buddy status rows and walks the user through a
 * chain of setup checks. The checkStage field works as a small state machine: advanceStage moves
 * from invalid or deviceAdmin through gps and buddy to finished. Each check either jumps to the
 * next stage through setCheckStage or stops at a dialog or a settings screen. Leaving for settings
 * stops the fragment, so onStart resumes the chain when permissions are handled and the view was
 * not restored. A permission-guide activity runs first when grants are missing, and its result
 * restarts the chain, while observers, GPS callbacks and row taps redraw the rows on the UI
 * thread.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.ClickableSpanHelper;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MissingDeviceFragment extends SubPaneFragment implements GpsStatus.Listener{

    private final static String TAG = "MissingDeviceFragment";
    /**
     * Static, so once onViewCreated switches it to the alternate content string for the matching
     * model, every later instance in the same process keeps the alternate text.
     */
    private static int contentStringId = R.string.ws_missing_device_content;

    /**
     * Dialog ids passed to showDialog, dismissDialog and removeDialog; 1 is the device-admin
     * prompt and 2 the turn-on-GPS prompt. Being final with constant initializers they are
     * constant expressions, which is what lets createDialog and onCreateDialog use them as switch
     * labels.
     */
    private final int firstStateId = 1;
    private final int secondStateId = 2;
    private final int thirdStateId = 3;
    
    private LocationManager locationManager;
    /**
     * Current step of the setup chain; it starts at invalid so the first advanceStage runs the
     * device-admin branch.
     */
    private CheckStage checkStage = CheckStage.invalid;

    /**
     * True while the chain runs on its own; a tap or key press on the GPS row sets it false, so
     * the check opens settings directly instead of showing a dialog and moving on.
     */
    private boolean autoAdvance = true;
    /**
     * Set by onViewStateRestored: true for a new view, false when recreated from saved state, so
     * onStart does not restart the chain after a configuration change.
     */
    private boolean freshStart = true;

    /**
     * Stages in the order advanceStage visits them; at finished advanceStage matches no branch and
     * only resets autoAdvance.
     */
    private enum CheckStage {
        invalid,
        deviceAdmin,
        gps,
        buddy,
        finished,
    }

    /**
     * Fills the feature key and layout id inherited from SubPaneFragment before the view is built;
     * onViewCreated dereferences several views from this layout without null checks, so the layout
     * must contain them.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_dp_mainpage);
        mAttrLayout = R.layout.missing_device;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns an empty array while detached, since the resource strings need a context; otherwise
     * the four resource feature keys plus a literal SIM-tracking key.
     */
    @Override
    protected String[] getFeatures() {
        Activity activity = getActivity();
        if (activity == null) {
            return new String[0];
        }

        return new String[] {
                activity.getString(R.string.feature_track),
                activity.getString(R.string.feature_lock),
                activity.getString(R.string.feature_wipe),
                activity.getString(R.string.feature_mugshot),
                "ws.track.sim"
        };
    }

    /**
     * Builds the parts of the screen that are set once per view: model-specific locate entry,
     * title, linked summary text, data-charge warning, and the visibility and input handling of
     * the GPS and buddy rows, then draws their current state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set up for GPS sensor states
        locationManager = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);

        // hide the remote locate entry on kindle fire first gen
        final LinearLayout entries = (LinearLayout) view.findViewById(R.id.entryPane);
        // Only the locate entry inside entryPane is toggled; on the matching model the content
        // string is also switched, and that has to happen before the summary text is built below.
        View locateEntryView = entries.findViewById(R.id.dp_entry_locate);
        if (null != locateEntryView
                && DeviceIdUtils.getModel().equalsIgnoreCase("Kindle Fire")) {
            contentStringId = R.string.ws_missing_device_content_kindle_firstgen;
            locateEntryView.setVisibility(View.GONE);
        } else if (null != locateEntryView) {
            locateEntryView.setVisibility(View.VISIBLE);
        }
        // title
        TextView pageTitle = (TextView) view.findViewById(R.id.pageTitle);
        if (pageTitle != null) {
            pageTitle.setText(R.string.ws_find_device_title);
        }

        // The product resource string wins; PolicyManager's app name is used only when that string
        // is null or empty.
        String productName = Product.getString(getActivity(), "product_name");
        if (TextUtils.isEmpty(productName)) {
            productName = PolicyManager.sharedInstance(getActivity()).getAppName();
        }
        final String login_url = getString(R.string.ws_missing_device_site);
        TextView summary = (TextView) view.findViewById(R.id.pageSummary);

        String str = StringUtils2.formatPlaceholders(getString(R.string.ws_locate_info_step_1_link),
                new String[] {
                    login_url
                });

        Pattern.compile(str);

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // The content string takes two placeholders, filled in order with the product name and the
        // login site string.
        StringBuffer buffer = new StringBuffer(StringUtils2.formatPlaceholders(getString(contentStringId),
                new String[] {
                        productName, login_url
                }));
        spannable.append(buffer);
        // Fallback link target, kept when the config lookup below throws UseConfigSpecificMethod.
        String server_url = "https://home.vendor.example";
        try {
            server_url = ConfigManager.getInstance(getActivity()).getConfig(
                    ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
        } catch (UseConfigSpecificMethod e) {
            Logger.warn(TAG, "onViewCreated; ", e);
        }
        // ClickableSpanHelper receives both the plain text and the spannable built from it; the
        // LinkMovementMethod set next is what lets taps on clickable spans in the TextView reach
        // their onClick.
        new ClickableSpanHelper(getActivity()).applyLinks(summary, login_url, buffer.toString(),
                server_url, spannable);
        summary.setMovementMethod(LinkMovementMethod.getInstance());

        if (summary != null) {
            summary.setText(spannable);
        }

        // Data charge warning
        TextView dataChargeWarninngTextView = (TextView) view.findViewById(R.id.dataChargeWarnning);
        ConfigManager configManager;
        configManager = ConfigManager.getInstance(getActivity());
        // The warning shows only when the config flag is on and the device reports telephony; a
        // device without telephony hides it even with the flag set.
        if (dataChargeWarninngTextView != null && configManager != null) {
            PackageManager packageManager = getActivity().getPackageManager();
            boolean hasTelephony = packageManager
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            boolean isDataWarnEnabled = configManager
                    .isDataChargeWarningEnabled()
                    && hasTelephony;
            dataChargeWarninngTextView
                    .setVisibility(isDataWarnEnabled ? View.VISIBLE
                            : View.GONE);
        }

        // if the device doesn't have GPS or location tracking, hide these components
        View gpsStatePane = getView().findViewById(R.id.gps_statePane);
        // Looked up through getView(), which already returns this view here because onViewCreated
        // runs after onCreateView returns.
        TextView gpsStateTextView = (TextView) getView().findViewById(R.id.gps_state);
        ImageView gpsIndicator = (ImageView) getView().findViewById(R.id.gps_indicator);

        // No gps, so hide them
        if (!CommonPhoneUtils.hasGps(getActivity())
                || !WSFeatureConfig.ETrack_Location.isEnabled(getActivity())) {
            gpsStateTextView.setVisibility(View.GONE);
            gpsIndicator.setVisibility(View.GONE);
        } else {
            // Manual taps pass autoAdvance false, so checkGpsStage opens location settings
            // directly when GPS is off and tracking is enabled, does nothing otherwise, and never
            // moves checkStage.
            gpsStateTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    autoAdvance = false;
                    checkGpsStage(autoAdvance);
                }
            });

            // D-pad center on key-up acts like a tap; returning true only then consumes that
            // event, while every other key returns false so default handling still runs.
            gpsStatePane.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && (KeyEvent.ACTION_UP == event.getAction())) {
                        autoAdvance = false;
                        checkGpsStage(autoAdvance);
                    } else {
                        return false;
                    }
                    return true;
                }

            });
        }

        View buddyState = getView().findViewById(R.id.buddy_statePane);
        ImageView buddyIndicator = (ImageView) getView().findViewById(R.id.buddy_indicator);
        boolean isTablet = PolicyManager.sharedInstance(getActivity()).isTablet();
        boolean isRestrictedCountry = WSConfigManager.isRestrictedCountry(getActivity());
        // Tablet, restricted country or no buddy feature: take out the buddy
        if (isTablet || isRestrictedCountry || !hasBuddyFeature()) {
            buddyState.setVisibility(View.GONE);
            buddyIndicator.setVisibility(View.GONE);
        } else {
            // A tap ends the chain and opens the buddy editor only when no buddy is set yet; see
            // openBuddyList.
            buddyState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view_) {
                    openBuddyList();
                }
            });
        }

        // Draws the initial GPS and buddy state; onStart refreshes again after registering its
        // observers.
        refreshStates();
    }

    /**
     * Decides whether the permission guide is needed: permissionsHandled becomes true only when
     * every permission from getPermissions2Check is held and no draw-over-apps grant is needed.
     * The guide is skipped when the activity was launched with the self-launch extra, and that
     * extra is reset to false on the intent so a later pass through here does show the guide.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity  activity = getActivity();
        ArrayList<String> permissions = new ArrayList<>();
        for(final String permission : getPermissions2Check()){
            if (!PermissionUtil.hasSelfPermission(getActivity(), permission)){
                permissions.add(permission);
            }
        }

        if( permissions.size() <=0 && !needDrawOverApps()){
            permissionsHandled = true;
        }

        boolean isLaunchSelf = false;
        if (activity != null) {
            Intent intent = activity.getIntent();
            isLaunchSelf = intent.getBooleanExtra("accessibility:self_launch", false);
            if (isLaunchSelf) {
                intent.putExtra("accessibility:self_launch", false);
            }
        }

        if(!isLaunchSelf) {
            if(!permissionsHandled) {
                showPermissionGuide(permissions.toArray(new String[0]));
            }
        }

    }

    /**
     * On RESULT_OK it reports the ungranted set, asks the host activity, which must be a
     * BaseActivity, for the runtime permissions, and only in that callback marks permissions
     * handled and then opens overlay settings or continues the chain. Any other result code
     * continues the chain at once but leaves permissionsHandled false, so onStart will not
     * auto-advance later.
     */
    private void handlePermissionResult(int resultCode){
        final Activity activity = getActivity();
        if(activity != null) {
            if(resultCode == Activity.RESULT_OK){
                PermissionUtil.sendEventReport(activity, "Find Device", PermissionUtil.getUngrantedPermissions(activity, getPermissions2Check()), null);
                ((BaseActivity) activity).requestPermissions(getPermissions2Check(), new BaseActivity.PermissionResult() {
                    @Override
                    public void onRequestPermissionsResult(String[] deniedPermissions, boolean[] deniedshouldNot, String[] grantedPermissions, boolean[] grantedPermissionsShouldNot) {
                        PermissionUtil.sendEventReport(activity.getApplicationContext(), "Find Device", grantedPermissions, grantedPermissionsShouldNot);
                        permissionsHandled = true;
                        if (needDrawOverApps()) {
                            requestOverlayPermission(activity);
                        } else {
                            advanceStage();
                        }
                    }
                });
            } else {
                advanceStage();
            }
        }
    }

    /**
     * Opens the system overlay-permission screen for this package and shows a long toast about it;
     * any failure, such as no activity handling the intent, is only logged.
     */
    private void requestOverlayPermission(Activity activity) {
        try {
            Intent intentOverlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intentOverlay.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intentOverlay);
            ToastUtils.makeText(activity.getApplicationContext(), activity.getString(R.string.ws_missing_device_permission_draw_over_apps_tip), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.warn(TAG, "error", e);
        }
    }

    /**
     * Sends one screen event for the permission slide-up when the report manager says reporting is
     * available; otherwise nothing is sent.
     */
    private void reportPermissionsSlideUp(Context context){
        ReportManager report = new ReportManagerDelegate(context);
        if(report.isAvailable()){
            Report event = ReportBuilder.build("screen");
            event.putField("screen", "Find Device - Permissions Slide-up");
            event.putField("feature", "Security");
            report.report(event);
            Logger.debug("REPORT", "reportScreenFindPermissionsSlideUp");

        }
    }

    /**
     * Request code matched in onActivityResult to route the guide's result to
     * handlePermissionResult.
     */
    private final static int PERMISSION_REQUEST_CODE = 10002;
    /**
     * One observer shared by the location-settings, admin and buddy registrations; its callback
     * runs on AsyncExecutor's handler, and the row updates it reaches post their work to the UI
     * thread, so the handler's thread does not matter for the views.
     */
    private final ContentObserver settingsObserver = new ContentObserver(
            AsyncExecutor.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshStates();
        }
    };
    /**
     * Set once the guide flow has completed or nothing needed granting; onStart auto-advances only
     * while it is true.
     */
    private boolean permissionsHandled = false;
    /**
     * Launches the guide for a result with the missing permissions and whether draw-over-apps is
     * still needed, then reports the slide-up screen. The description is plural when the total
     * count exceeds one: two missing permissions with overlay granted gives 0 + 2 = 2 and the
     * plural text, while none missing but overlay needed gives 1 + 0 = 1 and the singular text.
     */
    private void showPermissionGuide(String[] permissions) {
        final Context context = getActivity();
        if (context != null) {

            final boolean drawOverGranted = !needDrawOverApps();
            Intent intent = new Intent("mcafee.intent.action.permission_guide");
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.ws_missing_device_permission_title));
            if ((drawOverGranted ? 0 : 1) + permissions.length > 1) {
                bundle.putString("description", getString(R.string.ws_missing_device_permission_desc));
            } else {
                bundle.putString("description", getString(R.string.ws_missing_device_permission_desc_one));

            }
            bundle.putStringArray("permissions", permissions);
            bundle.putString("Trigger", "Find Device");
            bundle.putBoolean("draw_over_other_apps", !drawOverGranted);
            // If a guide activity is already in the task, the activities above it are closed and
            // it is brought forward instead of a second copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            startActivityForResult(intent, PERMISSION_REQUEST_CODE);

            reportPermissionsSlideUp(context);
        }
    }

    /**
     * Only the guide's request code is handled; exceptions from the result handling, including a
     * ClassCastException from a host that is not a BaseActivity, are logged rather than thrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PERMISSION_REQUEST_CODE){
            try {
                handlePermissionResult(resultCode);
            } catch (Exception e) {
                Logger.warn(TAG, "error", e);
            }
        }
    }

    /**
     * Registers the GPS listener and the settings observer, redraws both rows, and resumes the
     * chain when permissions are handled and the view is fresh. Returning from GPS settings with
     * checkStage at gps re-runs checkGpsStage, which moves to buddy and finished if GPS is now on,
     * or shows the GPS dialog again if it is still off.
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart() ======");

        // register for gps status listener
        if (locationManager != null) {
            try {
                // Wrapped because this call can throw on newer platforms or without location
                // permission; the screen then runs without GPS callbacks and still redraws through
                // the settings observer.
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException ssecurityException) {
                Logger.warn(TAG, "", ssecurityException);
            }
        }

        Activity activity = getActivity();

        //observer gps settings
        activity.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false,
                settingsObserver);

        // Device-admin support starts at API level 8, so the admin provider is observed only from
        // there; checkUninstallProtection uses the same cut-off.
        if ( CommonPhoneUtils.getSdkVersion(activity) >= 8) {
            // observer admin provider
            activity.getContentResolver().registerContentObserver(
                    DeviceManager2.getInstance(activity).getAdminUri(),
                    true,
                    settingsObserver);
        }

        // observer buddy provider
        if (!PolicyManager.sharedInstance(activity).isTablet()) {
            // Tablets hide the buddy row in onViewCreated, and here they skip observing the buddy
            // provider as well.
            activity.getContentResolver().registerContentObserver(
                    PolicyManager.sharedInstance(activity).getBuddyUri(),
                    true,
                    settingsObserver);
        }

        // Refresh all status
        refreshStates();

        // auto advance if needed
        if (permissionsHandled && freshStart) {
            advanceStage();
        }
    }

    /**
     * Undoes onStart's registrations so GPS and settings callbacks stop reaching this fragment
     * while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop() ======");

        if (locationManager != null) {
            try {
                locationManager.removeGpsStatusListener(this);
            } catch (UnsupportedOperationException e) {
                // Android 12 and later refuse GpsStatus listeners to apps targeting it: none was added
            }
        }

        Activity activity = getActivity();
        activity.getContentResolver().unregisterContentObserver(settingsObserver);

        // observer admin provider
        if (CommonPhoneUtils.getSdkVersion(activity) >= 8) {
            activity.getContentResolver().unregisterContentObserver(settingsObserver);
        }
        // observer buddy provider
        if (!PolicyManager.sharedInstance(activity).isTablet()) {
            activity.getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    /**
     * Adds the GPS status listener again, with the same exception handling as onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (locationManager != null) {
            try {
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException ssecurityException) {
                Logger.warn(TAG, "", ssecurityException);
            }
        }
    }

    /**
     * Redraws the GPS row on start, stop and first fix; satellite status events are ignored, so
     * the frequent satellite updates cause no redraw.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
        case GpsStatus.GPS_EVENT_STARTED:
        case GpsStatus.GPS_EVENT_STOPPED:
        case GpsStatus.GPS_EVENT_FIRST_FIX:
            updateGpsState();
            break;

        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            break;
        }

    }

    /**
     * Runs before onStart, so freshStart is already decided when onStart checks whether to
     * auto-advance.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // remember if this is a new activation in this instance
        if (null != savedInstanceState) {
            freshStart = false;
        } else {
            freshStart = true;
        }

        Logger.debug(TAG, "onViewStateRestored() ======");
    }

    /**
     * Moves to the GPS stage only when auto-advancing; with false nothing changes.
     */
    private void proceedToGpsStage(boolean gotoNext) {
        if (gotoNext) {
            setCheckStage(CheckStage.gps);
        }
    }

    /**
     * Runs the check for the current stage, and the checks recurse back here through setCheckStage
     * until one stops at a dialog, a settings screen or finished. With the old-administrator flag
     * off and GPS present and on, one call goes invalid, then gps through checkGpsStage, then
     * buddy, then finished.
     */
    private void advanceStage() {
        // autoAdvance till false for dialog input or state item click
        autoAdvance = true;

        // Invalid and deviceAdmin share this branch; the admin check runs only when the config
        // reports the old device-administrator mode.
        if (checkStage == CheckStage.invalid || checkStage == CheckStage.deviceAdmin) {
            if (ConfigManager.getInstance(getActivity().getApplicationContext()).isOldDeviceAdministrator()) {
                checkDeviceAdminStage(autoAdvance);
            } else {
                proceedToGpsStage(autoAdvance);
            }
        } else if (checkStage == CheckStage.gps) {
            checkGpsStage(autoAdvance);
        } else if (checkStage == CheckStage.buddy) {
            // The buddy stage has no check of its own; it only ends the chain, leaving the buddy
            // editor to a tap on its row.
            checkStage = CheckStage.finished;
        }
    }

    /**
     * Stage changes that should continue the chain go through here; assigning checkStage directly,
     * as the dialog positive buttons do, parks the chain until the next advanceStage.
     */
    private void setCheckStage(CheckStage stage) {
        checkStage = stage;

        advanceStage();
    }

    // Returns an intent for Chrome or the stock browser, or null if neither is installed
    private Intent createBrowserIntent() {
        Intent intent = null;
        String chromePackage = "com.android.chrome";
        String browserPackage = "com.android.browser";
        // Prefers the first package with an explicit launcher component and falls back to the
        // second package's browser activity; the intent is built only after the package lookup
        // succeeds.
        if (isPackageInstalled(chromePackage)) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(chromePackage, "com.android.chrome.Main");
        } else if (isPackageInstalled(browserPackage)) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(browserPackage, "com.android.browser.BrowserActivity");
        }
        return intent;
    }

    /**
     * Only NameNotFoundException counts as not installed; any successful lookup counts as
     * installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appInstalled;
    }

    /**
     * Opens the server login URL; for the dummy-account or MSSB case the provisioning id is
     * attached, in a headers bundle extra when an explicit browser intent exists and as a query
     * parameter otherwise.
     */
    private ClickableSpan serverLinkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            try {
                Intent intent = null;
                String server_url = ConfigManager.getInstance(getActivity()).getConfig(
                        ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
                if (PolicyManager.sharedInstance(getActivity()).isDummyMcAfeeAccount()
                        || ConfigManager.getInstance(getActivity()).isMSSBOn()) {
                    String pid = Product.getString(getActivity(), "provisioning_id");
                    intent = createBrowserIntent();
                    if (null == intent) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        StringBuilder builder = new StringBuilder();
                        String parameter = "pid=" + pid;
                        // Picks the separator from whether a query already exists: with pid 42, a
                        // URL without a question mark gets ?pid=42 appended, and one already
                        // ending in ?a=1 gets &pid=42.
                        if (server_url.contains("?")) {
                            builder.append(server_url).append("&").append(parameter);
                        } else {
                            builder.append(server_url).append("?").append(parameter);
                        }
                        server_url = builder.toString();
                    } else {
                        Bundle headers = new Bundle();
                        headers.putString("pid", pid);
                        intent.putExtra("com.android.browser.headers", headers);
                    }
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                }
                intent.setData(Uri.parse(server_url));
                startActivity(intent);
            } catch (UseConfigSpecificMethod e) {
                // On a config lookup failure only a debug line is written and no activity is
                // started.
                Logger.debug(TAG,
                        "Exception while retrieving server url. So setting vendor home as https://home.vendor.example");
            }
        }
    };

    // *************************************** device admin
    // ************************************************************************
    private void checkDeviceAdminStage(boolean gotoNext) {
        // if old device administrator
        final ConfigManager configManager = ConfigManager.getInstance(getActivity()
                .getApplicationContext());
        // In the old device-administrator mode the admin state itself is checked; otherwise the
        // uninstall-protection screen is launched instead.
        boolean isDeviceAdmin = configManager
                .isOldDeviceAdministrator();
        if (isDeviceAdmin) {
            checkUninstallProtection(gotoNext);
        } else {
            showUninstallProtection();
        }
    }

    /**
     * Launches the uninstall-protection screen, passing the activated dialog id when device admin
     * is already active and the set-up id otherwise.
     */
    private void showUninstallProtection() {
        Activity activity = getActivity();
        Intent intent = new Intent("com.ixsarix.show_uninstall_protection");
        if (DeviceManager2.getInstance(activity).isAdminActive()) {
            intent.putExtra("uninstall.protection.dialog.id", Constants.DialogID.UNINSTALL_PROTECTION_ACTIVATED.getId());
        } else {
            intent.putExtra("uninstall.protection.dialog.id", Constants.DialogID.UNINSTALL_PROTECTION_SET_UP.getId());
        }
        activity.startActivity(intent);
    }

    /**
     * Below API level 8 there is no admin check and the chain moves straight to GPS. When admin is
     * active the admin prompt is dismissed and the chain moves on. When inactive, the prompt
     * applies only to the model check with the lock feature enabled: auto-advancing shows dialog 1
     * and a manual call starts admin enabling directly; in all other cases the chain moves to GPS.
     */
    private void checkUninstallProtection(boolean gotoNext) {
        Activity activity = getActivity();
        if (activity != null) {
            int currentVersion = CommonPhoneUtils.getSdkVersion(activity);

            if (currentVersion <= 7) {
                if (gotoNext) {
                    setCheckStage(CheckStage.gps);
                }
            } else {
                // if admin active goes to the next one
                if (DeviceManager2.getInstance(activity).isAdminActive()) {
                    // Closes the admin prompt in case it is still showing now that admin is
                    // active.
                    dismissDialog(firstStateId);
                    if (gotoNext) {
                        setCheckStage(CheckStage.gps);
                    }
                }
                // not activated, if do later proceed to the gps check
                else {

                    // if in amazon kindle first gen
                    final ConfigManager configManager = ConfigManager.getInstance(activity
                            .getApplicationContext());
                    if (configManager.ifAmazoncheckForKindleFireFirstGen()
                            && WSFeatureConfig.ELock_Device.isEnabled(activity)) {
                        if (gotoNext) {
                            showDialog(firstStateId);
                        } else {
                            DeviceManager2.getInstance(activity).enableAdmin(activity);
                        }
                    } else {
                        if (gotoNext) {
                            setCheckStage(CheckStage.gps);
                        }
                    }
                }
            }
        }
    }

    // ************************************* open the buddy list
    // ***************************************************

    private void openBuddyList() {
        // set finish to avoid return again
        checkStage = CheckStage.finished;

        // The editor opens only on a phone, outside restricted countries, with the buddy feature
        // on and no buddy yet; with one or more buddies the tap only ends the chain.
        Activity activity = getActivity();
        PolicyManager policyManager = PolicyManager.sharedInstance(activity);
        boolean isTablet = policyManager.isTablet();
        int buddyCount = policyManager.getBuddyCount();
        boolean isRestrictedCountry = WSConfigManager.isRestrictedCountry(activity);

        // Check tablet/restricted country/buddy count/buddy feature
        if (isTablet || isRestrictedCountry || buddyCount > 0 || !hasBuddyFeature()) {
            // Do nothing
        } else {
            startActivity(QuaveVexIntents.EDIT_BUDDY_LIST.getIntent(activity).putExtra(
                    "com.ixsarix.edit_buddy_notify", false));
        }
    }

    /**
     * Moves on to buddy when there is no GPS hardware, when GPS is already on, or when location
     * tracking is off. Otherwise GPS is off but needed: auto-advancing shows dialog 2, while a
     * manual tap opens location source settings directly and logs a warning if that launch fails.
     */
    private void checkGpsStage(boolean gotoNext) {
        Activity activity = getActivity();
        if (activity != null) {
            if (!CommonPhoneUtils.hasGps(activity)) {
                if (gotoNext) {
                    setCheckStage(CheckStage.buddy);
                }
            } else if (isGpsEnabled()) {
                if (gotoNext) {
                    setCheckStage(CheckStage.buddy);
                }
            } else {
                if (!WSFeatureConfig.ETrack_Location.isEnabled(activity)) {
                    if (gotoNext) {
                        setCheckStage(CheckStage.buddy);
                    }
                } else if (gotoNext) {
                    showDialog(secondStateId);
                } else {
                    // direct goto location source setting
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        if (Logger.isLoggable(TAG, Log.WARN)) {
                            String msg = "start activity :" + intent.getAction() + "..failed";
                            Logger.warn(TAG, msg);
                        }
                    }
                }
            }
        }
    }

    // ****************************** process all the states refresh
    // *********************************
    private void refreshStates() {

        // if buddy feature is available
        if (hasBuddyFeature()) {
            // The buddy row is redrawn only when the buddy feature is available and the GPS row
            // only when location tracking is enabled; both updates post to the UI thread, so this
            // may run on the observer's handler.
            updateBuddyState2();
        }

        if (WSFeatureConfig.ETrack_Location.isEnabled(getActivity())) {
            // update the gps status
            updateGpsState();
        }

    }

    // **************************** buddy states **********************************
    private void updateBuddyState2() {
        // Reads the buddy count on the UI thread: zero or fewer gives the reminder level, reminder
        // colour and a right arrow, while one or more gives the safe level, safe colour, no icon,
        // and the singular or plural suffix.
        final Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the fragment may have detached
                    // between posting and running.
                    Activity activity = getActivity();
                    if (null != activity) {
                        int buddyCount = PolicyManager.sharedInstance(activity).getBuddyCount();
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            String msg = "updateBuddyState() buddyCount: " + buddyCount;
                            Logger.debug(TAG, msg);
                        }
                        RiskLevel level = RiskLevel.Safe;
                        int iconRes = R.drawable.ic_right_arrow;
                        ImageView buddyIndicator = (ImageView) getView().findViewById(
                                R.id.buddy_indicator);
                        TextView buddyStateTextView = (TextView) getView().findViewById(
                                R.id.buddy_state);
                        if (buddyCount <= 0) {
                            // Red exclamation
                            level = RiskLevel.Reminding;
                            String filler = activity.getString(R.string.ws_dp_state_buddy_more);
                            String html = StringUtils2.formatPlaceholders(
                                    activity.getString(R.string.ws_dp_state_buddy), new String[] {
                                            String.valueOf(buddyCount), filler
                                    });
                            int color = R.color.text_reminder;
                            // Masking with 0xffffff drops the alpha byte so exactly six hex digits
                            // remain: a colour of 0xFF4CAF50 is written as #4CAF50.
                            String htmlString = String.format("<font color=\"#%06X\">%s  </font>",
                                    (0xffffff & activity.getResources().getColor(color)), html);
                            buddyStateTextView.setText(Html.fromHtml(htmlString));
                        } else {
                            // Green check
                            String taillerString;
                            level = RiskLevel.Safe;
                            if (buddyCount == 1) {
                                iconRes = 0;
                                taillerString = activity
                                        .getString(R.string.ws_dp_state_buddy_one);
                            } else {
                                iconRes = 0;
                                taillerString = activity
                                        .getString(R.string.ws_dp_state_buddy_more);
                            }

                            String msg = StringUtils2.formatPlaceholders(
                                    activity.getString(R.string.ws_dp_state_buddy), new String[] {
                                            String.valueOf(buddyCount), taillerString
                                    });
                            String tempString = String.format("<font color=\"#%06X\">%s</font>",
                                    (0xffffff & activity.getResources().getColor(
                                            R.color.text_safe)), msg);
                            buddyStateTextView.setText(Html.fromHtml(tempString));
                        }

                        // The indicator's drawable level comes from the enum ordinal, so the icon
                        // shown depends on RiskLevel's declaration order.
                        buddyIndicator.setImageLevel(level.ordinal());
                        // Sets only the right-hand compound drawable; an id of 0 clears it.
                        CommonPhoneUtils.setCompoundDrawables(buddyStateTextView, 0, 0, iconRes, 0);
                    }

                }
            });
        }
    }

    // *************** GPS states
    // ***************************************************
    private void updateGpsState() {
        // Redraws the GPS row on the UI thread: on shows the prefix plus the on text in the safe
        // colour with no icon, off switches to the reminder level, off text, reminder colour and a
        // right arrow.
        final Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (null != activity) {
                        boolean gpsEnabled = isGpsEnabled();

                        RiskLevel level = RiskLevel.Safe;
                        int colorResource = R.color.text_safe;
                        int stringResource = R.string.state_on;
                        int iconRes = 0;
                        if (!gpsEnabled) {
                            // Red exclamation
                            level = RiskLevel.Reminding;
                            stringResource = R.string.state_off;
                            colorResource = R.color.text_reminder;
                            iconRes = R.drawable.ic_right_arrow;
                        }
                        String htmlString = String.format(
                                "<font>%s</font><font color=\"#%06X\">%s  </font>",
                                activity.getString(R.string.ws_dp_state_gps_prefix),
                                (0xffffff & activity.getResources().getColor(colorResource)),
                                activity.getString(stringResource));
                        ImageView gpsIndicator = (ImageView) getView().findViewById(
                                R.id.gps_indicator);
                        TextView gpsStateTextView = (TextView) getView().findViewById(
                                R.id.gps_state);
                        gpsStateTextView.setText(Html.fromHtml(htmlString));

                        CommonPhoneUtils.setCompoundDrawables(gpsStateTextView, 0, 0, iconRes, 0);

                        gpsIndicator.setImageLevel(level.ordinal());
                    }
                }
            });
        }
    }

    /**
     * True only with GPS hardware, a location manager and the GPS provider enabled; before
     * onViewCreated sets the manager this is always false.
     */
    private boolean isGpsEnabled() {
        return CommonPhoneUtils.hasGps(getActivity()) && (locationManager != null)
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Requires an attached activity, general SMS allowed, and at least one of SIM or location
     * tracking enabled; the activity check comes first, so the later calls run only with a
     * non-null activity.
     */
    private boolean hasBuddyFeature() {
        return getActivity() != null
                && ConfigManager.getInstance(getActivity()).isGeneralSmsAllowed()
                && (WSFeatureConfig.ETrack_SIM.isEnabled(getActivity()) || WSFeatureConfig.ETrack_Location
                        .isEnabled(getActivity()));
    }

    /**
     * Builds one of the two prompts on the shared warning layout; any other id returns null. In
     * both, the positive button opens settings and sets checkStage directly, leaving onStart to
     * resume the chain, while the negative button continues at once through setCheckStage when
     * auto-advancing.
     */
    private Dialog createDialog(int id) {

        final Context context = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
        builder.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.dp_popup_warn, null);
        builder.setView(textEntryView);

        TextView summary = (TextView) textEntryView.findViewById(R.id.dp_warn_summary);
        TextView tip = (TextView) textEntryView.findViewById(R.id.dp_warn_tip);

        Dialog dialog = null;
        switch (id) {
        case firstStateId:
            builder.setTitle(R.string.ws_dp_warn_title_activate_admin);
            {
                String summaryString = context.getString(R.string.ws_dp_warn_summary_activate_admin);
                String productName = PolicyManager.sharedInstance(context).getAppName();
                String text = StringUtils2.formatPlaceholders(summaryString,
                        new String[] {
                            productName
                        });
                summary.setText(text);

                // The tip's prefix label follows the same old-administrator flag that advanceStage
                // uses.
                int prefix = ConfigManager.getInstance(getActivity().getApplicationContext()).isOldDeviceAdministrator()
                        ? R.string.ws_dp_state_deviceadmin_prefix : R.string.ws_dp_state_uninstall_protection_prefix;
                String htmlString = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
                        getActivity().getString(prefix),
                        (0xffffff & getActivity().getResources().getColor(R.color.text_reminder)),
                        getActivity().getString(R.string.state_off));
                tip.setText(Html.fromHtml(htmlString));
            }

            builder.setPositiveButton(R.string.ws_goto_setting, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(firstStateId);
                            // Enable device admin
                            DeviceManager2.getInstance(context).enableAdmin(getActivity());
                            // The chain is parked rather than advanced while the admin screen is
                            // in front; onStart's advanceStage resumes at gps on return, and a
                            // manual run ends at finished.
                            if (autoAdvance) {
                                checkStage = CheckStage.gps;
                            } else {
                                checkStage = CheckStage.finished;
                            }
                        }
                    });
            builder.setNegativeButton(R.string.ws_do_later, 1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(firstStateId);
                            // Do later continues straight to the GPS check when auto-advancing.
                            if (autoAdvance) {
                                setCheckStage(CheckStage.gps);
                            }
                        }
                    });
            dialog = builder.create();
            break;

        case secondStateId:
            builder.setTitle(R.string.ws_dp_warn_title_turn_on_gps);
            {
                String html = context.getString(R.string.ws_dp_warn_summary_turn_on_gps);
                summary.setText(Html.fromHtml(html));
                String htmlString = String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
                        getActivity().getString(R.string.ws_dp_state_gps_prefix),
                        (0xffffff & getActivity().getResources().getColor(R.color.text_reminder)),
                        getActivity().getString(R.string.state_off));
                tip.setText(Html.fromHtml(htmlString));
            }
            builder.setPositiveButton(R.string.ws_dp_goto_setting_gps, 0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            removeDialog(secondStateId);

                            // direct goto location source setting
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                if (Logger.isLoggable(TAG, Log.WARN)) {
                                    String msg = "start activity :" + intent.getAction()
                                            + "..failed";
                                    Logger.warn(TAG, msg);
                                }
                            }

                            // Parked the same way as the admin prompt: on return from location
                            // settings onStart resumes at buddy, which ends the chain.
                            if (autoAdvance) {
                                checkStage = CheckStage.buddy;
                            } else {
                                checkStage = CheckStage.finished;
                            }
                        }
                    });
            builder.setNegativeButton(R.string.ws_do_later, 1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(secondStateId);
                            if (autoAdvance) {
                                setCheckStage(CheckStage.buddy);
                            }
                        }
                    });
            dialog = builder.create();
            break;
        }

        return dialog;
    }

    /**
     * Only the two prompt ids produce a dialog; other ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case firstStateId:
        case secondStateId:
            dialog = createDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Adds nothing of its own; checkStage and autoAdvance are not saved, so a recreated fragment
     * starts at invalid but, with freshStart false, onStart does not auto-advance it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


}
