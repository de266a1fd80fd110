/*
 * Shows whether web protection and Wi-Fi protection are on, and nudges the user to turn them on;
 * each part appears only if its feature flag, read from component config in
 * onInitializeAttributes, is set, and onCreate and onViewCreated rely on those flags. Settings
 * storages are read in onCreate and listened to between onStart and onStop, so indicators redraw
 * on storage changes and again on resume. On a fresh launch, onCreate may first start a permission
 * guide (request 10004) or an accessibility guide (REQ_CODE_ACCESSIBILITY). When that guide's
 * result arrives, or when no guide is needed, setPermissionConfirmed(true) shows a settings dialog
 * for whichever protection is off. Closing that dialog with a protection still off can chain into
 * a reminder dialog, whose negative button turns the automatic dialogs off for good.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.StringUtils2;

/**
 * Implements Storage.Listener so both settings storages report key changes to onStorageChanged
 * while registered in onStart.
 */
public final class SAMMSMainFragment extends SubPaneFragment implements Storage.Listener{
    private static final String TAG = "SAMMSMainFragment";
    /**
     * Request code for the accessibility guide; the permission guide uses the literal 10004, and
     * onActivityResult tells the two apart by these values.
     */
    private static final int REQ_CODE_ACCESSIBILITY = 2;

    /**
     * Dialog ids passed to showDialog and mapped back to builders in onCreateDialog; the four
     * values must stay distinct.
     */
    private static final int DIALOG_AUTO_SA_SETTING_OFF = 1;
    private static final int DIALOG_AUTO_SETTING_WIFI_OFF = 2;
    private static final int DIALOG_AUTO_SETTING_SA_WIFI_OFF = 3;
    private static final int DIALOG_AUTO_SETTING_OFF_REMINDER = 4;

    private ImageView mWiFiIndicatorView;
    private TextView mWiFiStateView;

    public final static String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings.sa";

    /**
     * Stays null unless web protection is enabled and an activity existed in onCreate; every
     * reader checks for null first.
     */
    private SASettings mSaSettings = null;
    private WiFiSettings mWiFiSettings = null;
    /**
     * Last state drawn on each indicator, so that a non-forced update can skip a redraw when
     * nothing changed.
     */
    private boolean mWebState= false;
    private boolean mWiFiState= false;
    /**
     * Feature flags from component config; they decide which settings are loaded, which views show
     * and which dialog variant is picked.
     */
    private boolean misWiFiProtectionEnable = false;
    private boolean misWebProtectionEnable = false;

    private ImageView mWebIndicatorView;
    private TextView mWebStateView;
    /**
     * True when the dialogs were raised automatically by showSettingsDialog and false when the
     * user tapped a state line. Only in the automatic case does Done on a settings dialog chain
     * into the reminder dialog.
     */
    private boolean mReminderDialogRequired = true;
    /**
     * Cleared on the first launch of the accessibility guide, so one fragment instance starts that
     * guide at most once.
     */
    private boolean mTrytoEnableTopMonitor = true;
    /**
     * Set when onCreate got saved state; it stops showSettingsDialog from popping a dialog again
     * after recreation.
     */
    private boolean mIsRestore;
    private boolean mPermissionConfirmed = false;
    private boolean mDisableDialogShowed = false;

    /**
     * Tap handler for either state line. It picks the dialog with the same table as
     * showSettingsDialog, but it ignores the reminder preference and the restore flag. It also
     * clears mReminderDialogRequired, so a tap never leads to the reminder dialog. Example: both
     * features enabled, web on and Wi-Fi off, gives DIALOG_AUTO_SETTING_WIFI_OFF; with both on,
     * nothing is shown.
     */
    private void ShowSettingReminder(Context context){
        boolean isWebSettingEnabled = isWebEnabled(context);
        boolean isWifiSettingEnabled = isWifiEnabled(context);
        mReminderDialogRequired = false;
        if(misWebProtectionEnable && misWiFiProtectionEnable){
            if(!isWebSettingEnabled && !isWifiSettingEnabled){
                showDialog(DIALOG_AUTO_SETTING_SA_WIFI_OFF);
            }else if(!isWifiSettingEnabled){
                showDialog(DIALOG_AUTO_SETTING_WIFI_OFF);
            }else if( !isWebSettingEnabled){
                showDialog(DIALOG_AUTO_SA_SETTING_OFF);
            }
        }else if( misWebProtectionEnable){
            if(!isWebSettingEnabled){
                removeDialog(DIALOG_AUTO_SA_SETTING_OFF);
                showDialog(DIALOG_AUTO_SA_SETTING_OFF);
            }
        }else if( misWiFiProtectionEnable){
            if(!isWifiSettingEnabled){
                showDialog(DIALOG_AUTO_SETTING_WIFI_OFF);
            }
        }
    }

    /**
     * Reports on only when the stored "protection" value is true and the runtime config no longer
     * needs the accessibility service. A stored true while accessibility is still needed therefore
     * reads as off.
     */
    private boolean isWebEnabled(Context context){
        if (context == null
            || mSaSettings == null)
            return false;

        boolean requireAccessiblity = SAComponent.getSARuntimeConfig(context).needOpenAccessiblityService();
        return (mSaSettings.getBoolean("protection", false)&& !requireAccessiblity);
    }

    /**
     * Reports off whenever Wi-Fi still needs a runtime permission, even if "WiFiprotection" is
     * stored as true.
     */
    private boolean isWifiEnabled(Context context){
        if (context == null
                || mWiFiSettings == null
                || SAComponent.needRuntimePermissionForWIFI(context))
                return false;
        return (mWiFiSettings.getBoolean("WiFiprotection", false));
    }

    /**
     * Sets the pane's feature name, title and layout, and reads both feature flags through the
     * application context.
     */
    @Override
    protected void onInitializeAttributes(Context context){
        super.onInitializeAttributes(context);
        Logger.debug(TAG, "onInitializeAttributes");
		mAttrFeature = context.getString(R.string.feature_sa_mainpage);
        mAttrName = context.getString(R.string.feature_sa);
		mAttrLayout = R.layout.sa_mms_main;
        misWiFiProtectionEnable = MSSComponentConfig.EWiFiProtection.isEnabled(context.getApplicationContext());
        misWebProtectionEnable = MSSComponentConfig.ESiteAdvisor.isEnabled(context.getApplicationContext());
    }

    /**
     * Listener registration here is paired with removal in onStop. A screen report is also sent on
     * every start, not only the first.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mSaSettings != null) {
            mSaSettings.registerOnStorageChangeListener(this);
        }
        if (mWiFiSettings != null) {
            mWiFiSettings.registerOnStorageChangeListener(this);
        }

        // getActivity can be null while detached, in which case no report is sent.
        Context ctx = getActivity() == null ? null : getActivity().getApplicationContext();
        if (ctx != null) {
            reportScreenWebSecReport(ctx);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSaSettings != null) {
            mSaSettings.unregisterOnStorageChangeListener(this);
        }
        if (mWiFiSettings != null) {
            mWiFiSettings.unregisterOnStorageChangeListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any non-null saved state counts as a restore, which suppresses the automatic settings
        // dialog.
        mIsRestore = (savedInstanceState != null);

        Activity activity = getActivity();
        // Without an activity both settings stay null and no guide or dialog is started.
        if (null == activity)
        {
            return ;
        }
        Logger.debug(TAG, "onCreate");

        if (misWebProtectionEnable)
            mSaSettings = SAStorageAgent.getSettings(activity);

        if (misWiFiProtectionEnable)
            mWiFiSettings = WiFiStorageAgent.getSettings(activity);

        // The accessibility guide comes back by launching the main action with
        // "accessibility:self_launch" set to true (see tryStartAccessibilityGuideIfNeeded). That
        // return path skips both guides and confirms at once.
        Intent intent = activity.getIntent();
        boolean launchByAS = intent.getBooleanExtra("accessibility:self_launch", false);
        if(!launchByAS){
            boolean showGuide = false;
            // The permission popup only appears when at least one listed permission is still
            // ungranted.
            String[] necessaryPermissions = getTutorialPermissions();
            if (necessaryPermissions != null) {
                String[] required = PermissionUtil.getUngrantedPermissions(getActivity(),
                        necessaryPermissions);
                if (required != null && required.length > 0) {
                    // Stores Wi-Fi protection as on before the popup, so that once the permission
                    // is granted isWifiEnabled reports on without another user step.
                    WiFiStorageAgent.getSettings(activity).transaction().putBoolean("WiFiprotection",Boolean.valueOf(true)).commit();
                    showPermissionTipPopup(required);
                    showGuide = true;
                }
            }

            // With no popup, the accessibility guide is tried next. If it launched, confirmation
            // waits for its result in onActivityResult; otherwise confirming now shows the
            // settings dialog.
            if (!showGuide) {
                if (!tryStartAccessibilityGuideIfNeeded(activity)) {
                    setPermissionConfirmed(true);
                }
            } 
        }else{
            // Resets the flag on the activity's intent, so a later onCreate with the same intent
            // takes the normal path again.
            intent.putExtra("accessibility:self_launch", false);
            setPermissionConfirmed(true);
        }

    }

    /**
     * Returns an empty array. onCreate then finds nothing to request, and
     * onPermissionTutorialResult skips its request branch on length 0.
     */
    public String[] getTutorialPermissions() {
        return new String[0];
    };

    /**
     * Binds the views and sets the title and summary. For each enabled feature it adds a tap arrow
     * and a tap handler and draws the state; each disabled feature's row is hidden.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        // Assumes an attached activity; the application context is kept by the click handlers
        // below.
        final Context context = getActivity().getApplicationContext();
        mWebIndicatorView = (ImageView)view.findViewById(R.id.sa_indicator);
        mWebStateView = (TextView)view.findViewById(R.id.sa_state);
        mWiFiIndicatorView = (ImageView)view.findViewById(R.id.wifi_indicator);
        mWiFiStateView = (TextView)view.findViewById(R.id.wifi_state);
        TextView pageTitle = (TextView)view.findViewById(R.id.pageTitle);
        pageTitle.setText(getSAMainPageTitle(context));
        TextView pageSummary = (TextView)view.findViewById(R.id.pageSummary);
        pageSummary.setText(getSAMainPageSummary(context));
        int tapPageDrawableID = R.drawable.ic_right_arrow;
        if(misWebProtectionEnable) 
        {
            mWebStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, tapPageDrawableID, 0);
            mWebStateView.setOnClickListener(new View.OnClickListener(){
		     public void onClick(View v) {
                            ShowSettingReminder(context);
                        }
             });
            // force is true because mWebState starts false. Without it, an initial off state would
            // match the stored value and never be drawn.
            updateWebState(isWebEnabled(context), true);
        }
        else
        {
            mWebStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mWebIndicatorView.setVisibility(View.GONE);
            mWebStateView.setVisibility(View.GONE);
        }
        if(misWiFiProtectionEnable) 
        {
            mWiFiStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, tapPageDrawableID, 0);
            mWiFiStateView.setOnClickListener(new View.OnClickListener(){
		     public void onClick(View v) {
                            ShowSettingReminder(context);
                        }
            });
            updateWiFiState(isWifiEnabled(context), true);
        }
        else
        {
            mWiFiStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mWiFiIndicatorView.setVisibility(View.GONE);
            mWiFiStateView.setVisibility(View.GONE);
        }
    }

    /**
     * Every flag combination lands in one branch: both on or Wi-Fi off gives the web title, and
     * web off (including both off) gives the Wi-Fi title.
     */
    public String getSAMainPageTitle(Context context)
    {
        String SAMainPageTitle = ""; 
        if(misWebProtectionEnable && misWiFiProtectionEnable)
            SAMainPageTitle = context.getString(R.string.mms_sa_main_title);
        else if(!misWebProtectionEnable)
            SAMainPageTitle = context.getString(R.string.mms_wifi_main_title);
        else if(!misWiFiProtectionEnable)
            SAMainPageTitle = context.getString(R.string.mms_sa_main_title);
        return SAMainPageTitle;
    }

    /**
     * Same branch table as the title: both on gives the combined intro, web off gives the Wi-Fi
     * intro, and Wi-Fi off alone gives the web intro.
     */
    public String getSAMainPageSummary(Context context)
    {
        String SAMainPageSummary = "";
        if(misWebProtectionEnable && misWiFiProtectionEnable)
            SAMainPageSummary = context.getString(R.string.mms_main_sa_wp_intro);
        else if(!misWebProtectionEnable)
            SAMainPageSummary = context.getString(R.string.mms_main_wp_intro);
        else if(!misWiFiProtectionEnable)
            SAMainPageSummary = context.getString(R.string.mms_main_intro);
        return SAMainPageSummary;
    }

    /**
     * Non-forced refresh that catches changes made while stopped, when the storage listeners were
     * unregistered. A null activity makes the isXEnabled checks return false.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(misWebProtectionEnable)
            updateWebState(isWebEnabled(getActivity()), false);
        if(misWiFiProtectionEnable)
            updateWiFiState(isWifiEnabled(getActivity()), false);
    }

    /**
     * Unknown ids and detached fragments yield null, since each builder returns null without an
     * activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog mDialog = null;
        switch (id) {
            case DIALOG_AUTO_SA_SETTING_OFF:
                mDialog = createWebSettingsDialog();
                break;
            case DIALOG_AUTO_SETTING_WIFI_OFF:
                mDialog = createWiFiSettingsDialog();
                break;
            case DIALOG_AUTO_SETTING_SA_WIFI_OFF:
                mDialog = createWebWiFiSettingsDialog();
                break;
            case DIALOG_AUTO_SETTING_OFF_REMINDER:
                mDialog = createReminderDialog();
                break;
            default:
                break;
        }
        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10004 is the permission guide started by showPermissionTipPopup; failures while handling
        // its result are logged, not rethrown.
        if (requestCode == 10004) {
            try {
                onPermissionTutorialResult(resultCode);
            } catch (Exception e) {
                Logger.debug(TAG, "exception when handle activity result", e);
            }
        }else if(requestCode == REQ_CODE_ACCESSIBILITY){
            // Any result from the accessibility guide, including cancel, confirms and so may raise
            // the settings dialog.
            setPermissionConfirmed(true);
        }
    }

    /**
     * Only a true value triggers showSettingsDialog; errors it throws are logged so the lifecycle
     * callback that called this method is not interrupted.
     */
    private void setPermissionConfirmed(boolean confirmed){
        mPermissionConfirmed = confirmed;
        if(mPermissionConfirmed){
            try {
                showSettingsDialog();
            } catch (Exception e) {
                Logger.error(TAG, "error", e);
            }
        }
    }

    /**
     * On a non-OK result the flow goes straight to the accessibility step. On OK it requests the
     * tutorial permissions through the host, which is cast to BaseActivity, and reports the
     * ungranted set before and the outcome after. When the permission list is empty, an OK result
     * ends here without confirming.
     */
    private void onPermissionTutorialResult(int resultCode) {
        final Activity act = getActivity();
        if (act == null) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            setPermissionConfirmed(!tryStartAccessibilityGuideIfNeeded(act));
            return;
        }

        String[] necessaryPermissions = getTutorialPermissions();
        if (necessaryPermissions != null && necessaryPermissions.length != 0) {
            PermissionUtil.sendEventReport(act, "Wi-Fi Security" , PermissionUtil.getUngrantedPermissions(act, necessaryPermissions), null);
            ((BaseActivity) act).requestPermissions(necessaryPermissions,
                        new BaseActivity.PermissionResult() {

                            @Override
                            public void onRequestPermissionsResult(
                                    String[] permissions, boolean[] granteds,
                                    String[] exclusivePermissions, boolean[] exclusiveGranteds) {
                                PermissionUtil.sendEventReport(act.getApplicationContext(), "Wi-Fi Security" , exclusivePermissions, exclusiveGranteds);
                                // Stops at the first denied permission, so at most one toast
                                // appears however many were denied.
                                for (int i = 0; i < granteds.length; i++) {
                                    if (!granteds[i]) {
                                        ToastUtils.makeText(getActivity(),
                                                R.string.ws_no_permissions_tips, Toast.LENGTH_LONG).show();

                                        break;
                                    }
                                }
                                // Same hand-off as the non-OK branch: confirm now unless the
                                // accessibility guide was just launched.
                                setPermissionConfirmed(!tryStartAccessibilityGuideIfNeeded(act));
                            }

                        });

        }
    }

    /**
     * Launches the guide only on the first try, when the runtime config still needs the
     * accessibility service and web protection is enabled. It stores "protection" as true first,
     * so once the service is on, isWebEnabled reports on. Returns true when launched, and callers
     * pass the negation to setPermissionConfirmed to defer the dialog.
     */
    private boolean tryStartAccessibilityGuideIfNeeded(Activity activity) 
    {
        boolean requireAccessiblity = SAComponent.getSARuntimeConfig(activity).needOpenAccessiblityService();
        boolean requested = false;
        if (mTrytoEnableTopMonitor 
                && requireAccessiblity
                && misWebProtectionEnable) {
            SAStorageAgent.getSettings(activity).transaction().putBoolean("protection", Boolean.valueOf(true)).commit();
            mTrytoEnableTopMonitor = false;
            Intent intent = InternalIntent.get(activity, "mcafee.intent.action.accessibility_guide");
            intent.putExtra("icon", R.drawable.accessibility_icon_general);
            intent.putExtra("title", getString(R.string.sa_as_guide_title));
            intent.putExtra("desc", getString(R.string.sa_as_guide_description));

            // Sent to the guide as the activity to return to; its self_launch extra is what
            // onCreate checks.
            Intent mainIntent = new Intent("mcafee.intent.action.main.sa");
            mainIntent.putExtra("accessibility:self_launch", true);
            
            intent.putExtra("base-activity", mainIntent);

            final String name = activity.getString(R.string.app_short_name);
            
            intent.putExtra("product-name", name);
            intent.putExtra("initiate-feature", "Web Protection");
            // Fills the app's short name into the placeholders of the step text.
            String steps = StringUtils2.formatPlaceholders(getString(R.string.steps_enable_accessibility), new String[] {name});
            intent.putExtra("steps", steps);
            startActivityForResult(intent, REQ_CODE_ACCESSIBILITY);
        
            requested = true;
        } 
        return requested;
    }

    /**
     * Defaults to true until disableReminder stores false.
     */
    private boolean showReminder(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean selected = pref.getBoolean("sa_pref_protection_show_reminder_key", true);
        return selected;
    }

    /**
     * Opens the permission guide for the given permissions; an empty or null list starts nothing.
     */
    private void showPermissionTipPopup( 
            String[] required) {
        if (required == null || required.length == 0) {
            return;
        }
        final String trigger = "Wi-Fi Security";
        Bundle args = new Bundle();
        String title = getString(R.string.sa_permission_tutorial_wifi_title);
        args.putString("title", title);
        // Picks the plural description for two or more permissions and the singular one for
        // exactly one.
        if(required.length > 1){
            args.putString("description", getString(R.string.sa_permission_tutorial_wifi_desc));
        }else{
            args.putString("description", getString(R.string.sa_permission_tutorial_wifi_desc_one));
        }
        args.putStringArray("permissions", required);
        args.putString("Trigger", trigger);

        Intent intent = new Intent("mcafee.intent.action.permission_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(args);

        startActivityForResult(intent, 10004);
    }

    /**
     * Automatic path, reached through setPermissionConfirmed. It marks dialogs as automatic so
     * Done can chain to the reminder. It does nothing when reminders were turned off or the
     * fragment was restored.
     */
    private void showSettingsDialog() {
        Activity activity = getActivity();
        if(activity == null){
            return;
        }

        boolean isWebSettingEnabled = isWebEnabled(activity);
        boolean isWifiSettingEnabled = isWifiEnabled(activity);

        mReminderDialogRequired = true;
        if(showReminder() && !mIsRestore){
            if(misWebProtectionEnable && misWiFiProtectionEnable){
                if(!isWebSettingEnabled && !isWifiSettingEnabled){
                    showDialog(DIALOG_AUTO_SETTING_SA_WIFI_OFF);
                }else if(!isWifiSettingEnabled){
                    showDialog(DIALOG_AUTO_SETTING_WIFI_OFF);
                }else if( !isWebSettingEnabled){
                    showDialog(DIALOG_AUTO_SA_SETTING_OFF);
                }
            }else if( misWebProtectionEnable){
                if(!isWebSettingEnabled){
                    showDialog(DIALOG_AUTO_SA_SETTING_OFF);
                }
            }else if( misWiFiProtectionEnable){
                if(!isWifiSettingEnabled){
                    showDialog(DIALOG_AUTO_SETTING_WIFI_OFF);
                }
            }
        }
    }

    /**
     * Returns early when detached, or when not forced and the state is unchanged. On shows the
     * safe level and hides the arrow; off shows the reminding level with the arrow.
     */
    private void updateWebState(boolean running, boolean force){
        if(getActivity() == null || !force && mWebState == running)
            return;

        mWebState = running;

        RiskLevel level = RiskLevel.Safe;
        int colorTextSafe = R.color.text_safe;
        int state = R.string.state_on;
        if(mWebState){
            level = RiskLevel.Safe;
            colorTextSafe = R.color.text_safe;
            state = R.string.state_on;
            mWebStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }else{
            level = RiskLevel.Reminding;
            colorTextSafe = R.color.text_reminder;
            state = R.string.state_off;
            mWebStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_arrow, 0);
        }

        // Masking with 0xFFFFFF drops the alpha byte so %06X prints exactly six hex digits. For
        // example, 0xFF4CAF50 becomes "4CAF50", giving a font color that Html.fromHtml accepts.
        String current = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>",
                getString(R.string.mms_main_current),
                (0xFFFFFF & getResources().getColor(colorTextSafe)),
                getString(state));
        // The RiskLevel ordinal selects the indicator drawable's level.
        mWebIndicatorView.setImageLevel(level.ordinal());
        mWebStateView.setText(Html.fromHtml(current));
    }

    /**
     * Same drawing as updateWebState with the Wi-Fi label, but it has no detached-activity check.
     */
    private void updateWiFiState(boolean running, boolean force){
        if (!force && mWiFiState == running)
            return;

        mWiFiState = running;

        RiskLevel level = RiskLevel.Safe;
        int colorTextSafe = R.color.text_safe;
        int state = R.string.state_on;

        if(mWiFiState){
            level = RiskLevel.Safe;
            colorTextSafe = R.color.text_safe;
            state = R.string.state_on;
            mWiFiStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        else{
            level = RiskLevel.Reminding;
            colorTextSafe = R.color.text_reminder;
            state = R.string.state_off;
            mWiFiStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_arrow, 0);
        }

        String current = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>",
                getString(R.string.wifi_popup_settings_pref_title),
                (0xFFFFFF & getResources().getColor(colorTextSafe)),
                getString(state));
        mWiFiIndicatorView.setImageLevel(level.ordinal());
        mWiFiStateView.setText(Html.fromHtml(current));
    }
    /**
     * Not cancelable, so Done is the only way out. On Done it checks web protection again, and on
     * the automatic path an off state leads on to the reminder dialog.
     */
    private Dialog createWebSettingsDialog(){
        Dialog retDialog = null;
        final Activity activity = getActivity();
        if(activity != null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout=inflater.inflate(R.layout.sa_popup_auto_preference, null);
            builder.setCancelable(false);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    boolean isWebSettingEnabled = isWebEnabled(activity);
                    dialog.dismiss();
                    if(mReminderDialogRequired && !isWebSettingEnabled){
                        showDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
                    }
                }
            };
            builder.setPositiveButton(R.string.btn_done, 1, onClickListener);
            builder.setView(layout);
            builder.setTitle(R.string.sa_popup_settings_title);
            retDialog = builder.create();
        }
        return retDialog;
    }

    /**
     * Wi-Fi counterpart of createWebSettingsDialog, checking Wi-Fi protection on Done.
     */
    private Dialog createWiFiSettingsDialog(){
        Dialog retDialog = null;
        final Activity activity = getActivity();
        if(activity != null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout=inflater.inflate(R.layout.wifi_popup_auto_preference, null);
            builder.setCancelable(false);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    boolean isWifiSettingEnabled = isWifiEnabled(activity);
                    dialog.dismiss();
                    if(mReminderDialogRequired && !isWifiSettingEnabled){
                        showDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
                    }
                }
            };
            builder.setPositiveButton(R.string.btn_done, 1, onClickListener);
            builder.setView(layout);
            builder.setTitle(R.string.wifi_popup_settings_title);
            retDialog = builder.create();
        }
        return retDialog;
    }

    /**
     * Combined dialog; on Done the reminder follows if either protection is still off.
     */
    private Dialog createWebWiFiSettingsDialog(){
        Dialog retDialog = null;
        final Activity activity = getActivity();
        if(activity != null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View layout=inflater.inflate(R.layout.wifi_sa_popup_auto_preference, null);
            builder.setCancelable(false);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    boolean isWebSettingEnabled = isWebEnabled(activity);
                    boolean isWifiSettingEnabled = isWifiEnabled(activity);
                    if(mReminderDialogRequired && (!isWebSettingEnabled || !isWifiSettingEnabled)){
                        showDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
                    }
                }
            };
            builder.setPositiveButton(R.string.btn_done, 1, onClickListener);
            builder.setView(layout);
            builder.setTitle(R.string.wifi_sa_popup_settings_title);
            retDialog = builder.create();
        }
        return retDialog;
    }

    /**
     * A feature whose storage was never loaded counts as on. The title names whichever protections
     * are off; with both on, no title is set.
     */
    private Dialog createReminderDialog(){
        Dialog retDialog = null;
        Activity activity = getActivity();
        if(activity != null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
            boolean isWebSettingEnabled = true;
            boolean isWifiSettingEnabled = true;
            if (mSaSettings != null) {
               isWebSettingEnabled = isWebEnabled(activity);
            }
            if (mWiFiSettings != null) {
                isWifiSettingEnabled = isWifiEnabled(activity);
            }
            if(!isWebSettingEnabled && !isWifiSettingEnabled){
                builder.setTitle(R.string.web_wifi_security_reminder_dialog_msg);
            } else if(!isWebSettingEnabled){
                builder.setTitle(R.string.web_security_reminder_dialog_msg);
            } else if(!isWifiSettingEnabled){
                builder.setTitle(R.string.wifi_security_reminder_dialog_msg);
            }

            builder.setCancelable(false);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };
            // "Later" only dismisses, so the automatic dialog can come back on a later fresh
            // launch.
            builder.setPositiveButton(R.string.sa_security_reminder_dialog_btn_later, 0, onClickListener);
            DialogInterface.OnClickListener onClickListener1 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // "No" stores the preference that stops showSettingsDialog; taps on the state
                    // lines still open dialogs.
                    disableReminder();
                    dialog.dismiss();
                }
            };
            builder.setNegativeButton(R.string.sa_security_reminder_dialog_btn_no, 1, onClickListener1);
            return builder.create();
        }
        return retDialog;
    }

    /**
     * commit writes synchronously, so the value is in place before the dialog closes.
     */
    private void disableReminder(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putBoolean("sa_pref_protection_show_reminder_key", false);
        editor.commit();
    }

    /**
     * Both storages share this listener, and the key tells which indicator to refresh. The update
     * is not forced, so only real changes redraw.
     */
    @Override
    public void onStorageChanged(Storage storage, String key) {
        Logger.debug(TAG, "onStorageChanged");
        if (key.equals("protection"))
            updateWebState(isWebEnabled(getActivity()), false);
        if (key.equals("WiFiprotection"))
            updateWiFiState(isWifiEnabled(getActivity()), false);
    }

    /**
     * Builds a screen report from the activity's application context and sends it only when the
     * report manager says reporting is available.
     */
    private void reportScreenWebSecReport(Context context)
    {
            ReportManager reportManager = new ReportManagerDelegate(getActivity().getApplicationContext());
            if (reportManager.isAvailable()) {
                Report report = ReportBuilder.build("screen");
                report.putField("screen", "Web Security - Main Screen");
                report.putField("feature", "Security");
                report.putField("userInitiated", "true");
                reportManager.report(report);
                Logger.debug("REPORT", "reportScreenWebSecReport");
            }
    }

}
