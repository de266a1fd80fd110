/*
 * On each resume, checks whether the device-admin prompt should appear. If every condition holds,
 * it shows a toast, records that the screen was shown, and asks DeviceManager2 to enable admin for
 * the activity. When debug logging is on, it also logs the inputs to that decision.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.provider.User;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.DisplayUtils;

/** This fragment is responsible to show device admin page whenever needed.
 */
public class DAFragment extends ActionFragment {
    /**
     * All of these must hold: the state flag shouldShownDeviceAdmin, a non-null ConfigManager, SDK
     * 16 or higher, a free-unlimited or non-free product, admin not yet active, EWS enabled, and
     * "user_registered" true. For example, a free product that is not free-unlimited fails the
     * product test, so nothing is shown.
     */
    private void showDeviceAdminIfNeeded() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            StateManager mState =
                    StateManager.getInstance(activity);
            if (mState.shouldShownDeviceAdmin()) {
                ConfigManager cm = ConfigManager.getInstance(activity);
                if (cm != null) {
                    boolean isFreeUnlimited = cm.getBooleanConfig(
                            ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
                    if (DeviceIdUtils.getSdkVersion(activity) >= 16 &&
                        (isFreeUnlimited || !cm.isFree()) &&
                            !DeviceManager2.getInstance(
                                    (Context) activity).isAdminActive() &&
                            MSSComponentConfig.EWS.isEnabled(activity) &&
                            (User.getBoolean(activity,
                                    "user_registered"))){
                            DisplayUtils.showToast(activity,
                                    Constants.ToastID.ACENTER_DEVICE_ADMIN,
                                    Toast.LENGTH_LONG);
                        // The shown flag is set before enableAdmin is requested, whether or not
                        // the user then grants admin.
                        mState.setDeviceAdminScreenBeenShown(true);
                        DeviceManager2.getInstance((Context) activity)
                                .enableAdmin(activity);
                    }
                    // These logs run whether or not the prompt was shown. They re-query each value
                    // after any enableAdmin call, so they may differ from the values tested above.
                    if (Logger.isLoggable(DAFragment.class.getSimpleName(), Log.DEBUG)) {
                        final String CLASSNAME = DAFragment.class.
                                getSimpleName();
                        Logger.debug(CLASSNAME, "isFreeUnlimitedProduct = " +
                                isFreeUnlimited);
                        Logger.debug(CLASSNAME,
                                "DeviceIdUtils.getSDKVersion(context) = " +
                                        DeviceIdUtils.getSdkVersion(activity));
                        Logger.debug(CLASSNAME, "cm.isFree() = " +
                                cm.isFree());
                        Logger.debug(CLASSNAME,
                                "DeviceManager.getInstance(context)"
                                        + ".isWSAdminEnabled() = " +
                                        DeviceManager2.getInstance(
                                                (Context) activity)
                                                .isAdminActive());
                        Logger.debug(CLASSNAME,
                                "MSSComponentConfig.EWS.isEnabled(context) = "+
                                        MSSComponentConfig.EWS.isEnabled(
                                                activity));
                        Logger.debug(CLASSNAME, "shouldShownDeviceAdmin = " +
                                StateManager.getInstance(activity)
                                        .shouldShownDeviceAdmin());
                    }


                }
            }
        }
    }

    /**
     * super.onResume runs first, then the check, so it repeats on every resume.
     */
    @Override
    public void onResume() {
        Logger.debug(DAFragment.class.getSimpleName(), "onResume");
        super.onResume();
        showDeviceAdminIfNeeded();
    }
}
