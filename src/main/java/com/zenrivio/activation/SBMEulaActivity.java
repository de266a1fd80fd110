/*
 * Records the user's answer to the EULA and starts activation work from it. onCreate caches the
 * application context, ConfigManager and RegPolicyManager, which both handlers need, so they must
 * run after onCreate. Accepting shows a disclaimer chosen by config. When ConfigManager's build
 * check passes, it also stores an accepted EULA window and starts the activation and update
 * services. If silent activation is enabled, it opens the main screen. Refusing stores a declined
 * state, always starts silent activation with it, and then closes the screen.
 */
package com.zenrivio.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.registration.utils.SilentRegUtils;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DisplayUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SBMEulaActivity extends BaseActivity {

    /**
     * The UI-thread runnables launch and finish through this field, filling it with this activity
     * when it is null.
     */
    protected Activity mActivity;
    /**
     * ConfigManager Class object
     */
    ConfigManager mConfigManager;
    /**
     * RegPolicyMananger Class object
     */
    RegPolicyManager mPolManager;
    /**
     * Instance of Context
     */
    Context mContext;

    private static String TAG = "EulaActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for services and stored values so they are not tied to
        // this activity.
        mContext = getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * This method is called once the EULA is accepted; it records the EULA acceptance and
     * handles the silent activation related details.
     */
    public void onEulaAgreedTo() {
        Logger.debug(TAG, "onEulaAgreedTo is Called");
        //Display the disclaimer dialog
        switch (mConfigManager.getIntegerConfig(ConfigManager.Configuration.SHOW_DISCLAIMER_ENUM)) {
            // Value 0 shows DISCLAIMER_0 and also marks the EULA accepted in policy storage; 1
            // shows DISCLAIMER_SE; any value other than 0, 1 or 2 shows no disclaimer.
            case 0:
                DisplayUtils.showDialog(SBMEulaActivity.this, Constants.DialogID.DISCLAIMER_0, null);
                mPolManager.setEULAAcceptance(true);
                if (mConfigManager.isSilentActivationEnabled()) {
                    
                }
                break;
            case 1:
                DisplayUtils.showDialog(SBMEulaActivity.this, Constants.DialogID.DISCLAIMER_SE, null);
                break;
            case 2:
                // Uses the activity's managed dialogs, so the id onCreateDialog receives is the
                // enum's ordinal.
                SBMEulaActivity.this.showDialog(Constants.DialogID.DISCLAIMER_MAA.ordinal());
                break;
        }

        if (mConfigManager.isIntelBuild()) {	// Handling Silent Activation

            // The window starts now and ends one year later with a plan id, or seven days later
            // without one. At day 360 with no plan id, DAY_OF_YEAR becomes 367, which the lenient
            // calendar rolls into the next year.
            long startTime = System.currentTimeMillis();
            GregorianCalendar gCal = new GregorianCalendar(Locale.getDefault());
            gCal.setTime(new Date(startTime));
            if (mConfigManager.isPlanIdAvailable()) {
                gCal.set(Calendar.YEAR, gCal.get(Calendar.YEAR) + 1);            //Add one year end year
            } else {
                gCal.set(Calendar.DAY_OF_YEAR, gCal.get(Calendar.DAY_OF_YEAR) + 7);  //Add 7 days to the End Date
            }
            long endTime = gCal.getTimeInMillis();
            // The window is stored with the config's accepted-state string.
            mConfigManager.insertEula(mConfigManager.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED),startTime, endTime);
            Intent intentSilent = QuaveVexIntents.SILENT_ACTIVATION_TASK.getIntent(mContext);
            mContext.startService(intentSilent);
            startService(QuaveVexIntents.CLIENT_UPDATE_TASK.getIntent(mContext));
        }
        // This runs independently of the build check above, so both blocks may run for one
        // acceptance.
        if (mConfigManager.isSilentActivationEnabled()) {
            // Silent activation receives the accepted string and the SKU period in days from
            // config.
            SilentRegUtils.initiateSilentActivation(mContext, mConfigManager.getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED),mConfigManager.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS));
            if(mConfigManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)){
                startService(QuaveVexIntents.CLIENT_UPDATE_TASK.getIntent(mContext));
            }
            SBMGlobal.showMemoryResidentIcon(getApplicationContext());
            // The main screen is launched as single-top and this screen is finished on the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mActivity == null) {
                        mActivity = SBMEulaActivity.this;
                    }
                    Logger.debug(TAG, "mActivity =" + mActivity);
                    mActivity
                            .startActivity(InternalIntent.get(SBMEulaActivity.this, "mcafee.intent.action.main")
                                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    mActivity.finish();
                }
            });
        }
    }

    /**
     * This method is called once the EULA is refused; it records the EULA refusal and
     * handles the silent activation related details.
     */
    public void onEulaRefusedTo() {
        Logger.debug(TAG, "onEulaRefusedTo is Called");
        if (mConfigManager.isIntelBuild()) {
            long startTime = System.currentTimeMillis();
            GregorianCalendar gCal = new GregorianCalendar(Locale.getDefault());
            gCal.setTime(new Date(startTime));
            if (mConfigManager.isPlanIdAvailable()) {
                gCal.set(Calendar.YEAR, gCal.get(Calendar.YEAR) + 1);            //Add one year end year
            } else {
                gCal.set(Calendar.DAY_OF_YEAR, gCal.get(Calendar.DAY_OF_YEAR) + 7);  //Add 7 days to the End Date
            }
            long endTime = gCal.getTimeInMillis();
            Logger.debug(TAG, "EndTime::" + endTime);
            // Same window calculation as on acceptance, stored with the declined-state string.
            mConfigManager.insertEula(mConfigManager.getStringConfig(ConfigManager.Configuration.EULA_DECLINED),startTime, endTime);
            Intent intentSilent = QuaveVexIntents.SILENT_ACTIVATION_TASK.getIntent(mContext);
            mContext.startService(intentSilent);
        }
        // Unlike the accept path, silent activation starts here whatever the silent-activation
        // flag says.
        SilentRegUtils.initiateSilentActivation(mContext, mConfigManager.getStringConfig(ConfigManager.Configuration.EULA_DECLINED)
                , mConfigManager.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS));
        // Only finishes this screen; no other screen is launched after a refusal.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mActivity == null) {
                    mActivity = SBMEulaActivity.this;
                }
                Logger.debug(TAG, "mActivity =" + mActivity);
                mActivity.finish();
            }
        });
    }
}
