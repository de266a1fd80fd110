/*
 * Gates a mode change behind the user's PIN. On creation it sends the user to activation, to PIN
 * creation when no PIN is stored, or to PIN entry, and then acts on the result in
 * onCustomActivityResult. The static launchCode, which this class only reads and resets, selects
 * what a successful PIN does. Codes 1 and 3 switch the current mode through CredentialManager and
 * AccessManager, and only code 1 reports the change. Every result ends by passing the result code
 * back and finishing.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.applock.AppLockFacade;
import com.zenrivio.modes.managers.AccessManager;
import com.zenrivio.modes.managers.CredentialManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class AskMmsPinActivity extends BaseActivity implements
        ActionBarPluginExclusion, NotificationsMenuPluginExclusion {
    /**
     * Static, so it is shared across instances and read when the PIN result arrives. Codes 1 and 3
     * switch modes, and code 2 is only reset. Code 0 does nothing.
     */
    public static int launchCode = 0;
    public static final int RC_CREATE_PIN = 5;
    private static String PARAM_ENTER_PIN = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";
    private static String PARAM_SUBMIT = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";

    String selectedModeName;
    String customName;
    String profileName;
    boolean isLocked;
    private boolean isMmainMode;
    private static final String TAG = "AppLockLauncher";

    AccessManager aMgr;

    public static final int PIN_RESULT_OK = 999;

    /**
     * Sends a profile-changed event only when the report manager is available. The new name goes
     * in label and the previous one in trigger; the new name is null when the intent carried no
     * selected mode.
     */
    private void reportEventProfileChanged(Context context, String prevProfile,
            String newProfile) {
        ReportManager mgr = new ReportManagerDelegate(context);

        if (mgr.isAvailable()) {

            Report report = ReportBuilder.build("event");

            report.putField("event", "privacy_profile_changed");
            report.putField("category", "Profile");
            report.putField("action", "Profile Changed");
            report.putField("label", newProfile);
            report.putField("feature", "Privacy");
            report.putField("trigger", prevProfile);
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");

            mgr.report(report);
            Logger.debug("REPORT", "reportEventProfileChanged");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        aMgr = new AccessManager(getApplicationContext());

        // When ConfigManager's build flag is set and the device is not activated, the PIN flow is
        // skipped: activation opens and this activity finishes.
        if ((ConfigManager.getInstance(this).isIntelBuild())
                && (StateManager.getInstance(this).isActivated() == false)) {
            startActivity(QuaveVexIntents.ACTIVATE_PHONE.getIntent(this));
            finish();
        } else {
            String userPIN = StateManager.getInstance(this).getUserPIN();
            // With no stored PIN, one must be created first under RC_CREATE_PIN. Otherwise the PIN
            // prompt opens under request 11, labelled through the two extras.
            if (TextUtils.isEmpty(userPIN)) {
                startActivityForResult(
                        QuaveVexIntents.SHOW_CREATE_PIN.getIntent(this),
                        RC_CREATE_PIN);
            } else {
                Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntent(this);
                intent.putExtra(PARAM_ENTER_PIN, getString(R.string.enter_pin));
                intent.putExtra(PARAM_SUBMIT, getString(R.string.al_btn_enter));
                startActivityForResult(intent, 11);
            }
        }

    }

    @Override
    public void onCustomActivityResult(int requestCode, int resultCode,
            Intent data) {
        boolean resultOk = false;

        // Only these two request codes can succeed: PIN creation returning 3, or PIN entry
        // returning PIN_RESULT_OK (999). Any other pair leaves resultOk false.
        switch (requestCode) {
        case RC_CREATE_PIN:
            resultOk = resultCode == 3;
            break;

        case 11:
            resultOk = resultCode == PIN_RESULT_OK;
            break;
        }

        if (resultOk && launchCode == 0) {
        } else if (resultOk && launchCode == 1) {
            // Switch to the selected mode, or to admin mode when none is selected
            launchCode = 0;
            // The current name is read before it is overwritten, so the report can carry both the
            // old and the new mode.
            String prevModeName = CredentialManager
                    .getCurrModeName(getApplicationContext());
            selectedModeName = getIntent().getExtras().getString("selectedMode");
            CredentialManager.setCurrModeName(selectedModeName,
                    getApplicationContext());
            // A non-empty selection enables access control and returns to HomeActivity with the
            // mode title. A null or empty one switches to admin mode, disables access control and
            // goes to the launcher's home screen.
            if (selectedModeName != null
                    && !selectedModeName.equalsIgnoreCase("")) {
                aMgr.enableINtent();
                ToastUtils.makeText(getApplicationContext(),
                        selectedModeName
                                + " "
                                + getResources().getString(
                                        R.string.lbl_mode_activated),
                        Toast.LENGTH_LONG).show();
                Intent intent = new Intent(AskMmsPinActivity.this,
                        HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXTRA_MODE_TITLE",
                        selectedModeName);
                startActivity(intent);

            } else {
                CredentialManager.setCurrModeName("", getApplicationContext());
                ToastUtils
                        .makeText(
                                getApplicationContext(),
                                getResources().getString(
                                        R.string.lbl_admin_mode_activated),
                                Toast.LENGTH_LONG).show();
                aMgr.disableINtent();
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                finish();
            }
            reportEventProfileChanged(getApplicationContext(), prevModeName,
                    selectedModeName);
        } else if (resultOk && launchCode == 2) {
            launchCode = 0;
        } else if (resultOk && launchCode == 3) {
            launchCode = 0;
            // Under launchCode 3 the mode comes from EXTRA_MODE_TITLE and the main-mode flag
            // rather than from selectedMode.
            selectedModeName = getIntent().getExtras().getString(
                    "EXTRA_MODE_TITLE");
            isMmainMode = getIntent().getExtras().getBoolean(
                    ConstantsForModes.EXTRA_IS_MODE_MAIN);
            // A non-main mode is applied in full before HomeActivity opens: MMS is allowed, app
            // lock is rechecked, HomeActivity.profileUpdated is set, both the temp and current
            // names are stored, and access control is enabled. A main mode clears the name and
            // disables access control, as admin mode does.
            if (isMmainMode == false) {
                CredentialManager.allowMMS();
                AppLockFacade.getInstance(AskMmsPinActivity.this).recheck();
                HomeActivity.profileUpdated = true;

                CredentialManager.setTempModeName(selectedModeName,
                        getApplicationContext());

                CredentialManager.setCurrModeName(selectedModeName,
                        getApplicationContext());

                aMgr.enableINtent();
                ToastUtils.makeText(getApplicationContext(),
                        selectedModeName+" "+getResources().getString(
                                R.string.lbl_mode_activated), Toast.LENGTH_LONG)
                        .show();
                
                
                Intent intent = new Intent(AskMmsPinActivity.this,
                        HomeActivity.class);
                intent.putExtra("EXTRA_MODE_TITLE",
                        selectedModeName);
                startActivity(intent);
            } else {
                CredentialManager.setCurrModeName("", getApplicationContext());
                ToastUtils
                        .makeText(
                                getApplicationContext(),
                                getResources().getString(
                                        R.string.lbl_admin_mode_activated),
                                Toast.LENGTH_LONG).show();
                aMgr.disableINtent();
            }

        }

        // A failed PIN under launchCode 1 still returns to HomeActivity, showing the mode that was
        // current before. Failures under codes 2 and 3 do nothing and leave launchCode unchanged.
        if ((!resultOk) && (launchCode == 1)) {
            Intent intent = new Intent(AskMmsPinActivity.this,
                    HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_MODE_TITLE",
                    CredentialManager.getCurrModeName(getApplicationContext()));
            startActivity(intent);
            launchCode = 0;
        } else if ((!resultOk) && (launchCode == 2)) {
        } else if ((!resultOk) && (launchCode == 3)) {
        } else {
        }

        // The PIN screen's result code is passed on unchanged to whoever started this activity,
        // and then it closes.
        setResult(resultCode);
        finish();
    }
}
