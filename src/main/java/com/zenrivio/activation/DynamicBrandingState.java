/*
 * Keeps one shared instance that starts the dynamic branding fetch through ActivationManager and,
 * when branding fails, picks the next activation step from the recorded error code.
 * handleBrandingError reads that code and does one of three things: it shows a dialog and, for a
 * preinstalled app, closes the activity; it hands off to manual verification; or, for any other
 * code, it decides by the activity's current screen state and whether the app is preinstalled. The
 * activity and helper singletons are captured when the instance is first created.
 * setInstanceToNull must run before a new activity can be bound.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

public class DynamicBrandingState {
    private static final String TAG = "DynamicBrandingState";
    Context mContext = null;
    ConfigManager mConfigManager = null;
    RegPolicyManager mPolManager = null;
    final ActivationActivity mActivity;
    ActivationManager mActivationManager = null;
    ActivationFlowHelper mActivationFlowHelper = null;
    private MessageHandler mMessageHandler = null;
    /**
     * Created lazily by getInstance and cleared by setInstanceToNull.
     */
    private static DynamicBrandingState mInstance;

    private DynamicBrandingState(final Context context,
            final ActivationActivity activity) {
        mContext = context.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
        mActivity = activity;
        mActivationManager = ActivationManager.getInstance(mContext);
        mActivationFlowHelper = ActivationFlowHelper.getInstance(mContext, mActivity);
        mMessageHandler = MessageHandler.getInstance(mContext, mActivity);
    }

    /**
     * The context and activity are used only when a new instance is built, so a later call with a
     * different activity still gets the instance bound to the old one.
     */
    public static synchronized DynamicBrandingState getInstance(final Context context,
            final ActivationActivity activity) {
        if (mInstance == null) {
            mInstance = new DynamicBrandingState(context, activity);
        }
        return mInstance;
    }

    /**
     * Retrieves dynamic branding
     */
    void initialize() {
        initDynamicBranding();
    }

    /**
     * Retrieve Dynamic Branding
     */
    private void initDynamicBranding() {
        Logger.d(TAG, "Init Dynamic Branding ...");
        mActivationManager.startGettingDynamicBranding(mActivity.getApplicationContext());
    }

    /*
     * This function handles the errors in dynamic branding based on the type of the error.
     */
    public void handleBrandingError() {
        // The code is read back from ActivationManager. Codes 1, 4, 6 and 7 have their own cases,
        // and every other value goes to the default branch.
        int error = mActivationManager.getDynamicBrandingError();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "handleBrandingError: " + error);
        }
        switch (error) {
            case 1:
                mActivity.showDialog(4);

                // A preinstalled app finishes and kills the activity after the dialog. Otherwise
                // the dialog stays up and nothing else happens here.
                if (mConfigManager.isPreInstalled(mActivity)) {
                    mActivity.finish();
                    mActivity.killSelf();
                }
                break;
            case 4:
                mActivationFlowHelper.startManualVerification(mActivity);
                break;

            case 6:
                ServiceManager serviceManager = ServiceManager.getInstance(mActivity);
                // Case 6 matches case 1 except that every service is reset through ServiceManager
                // first.
                serviceManager.resetAll();
                mActivity.showDialog(4);
                if (mConfigManager.isPreInstalled(mActivity)) {
                    mActivity.finish();
                    mActivity.killSelf();
                }
                break;
            case 7:
                mActivationFlowHelper.startManualVerification(mActivity);
                break;

            default:
                // The offline message is skipped on screen state 4. Showing it does not end this
                // branch, because the screen-state checks below still run.
                if (!CommonPhoneUtils.isNetworkAvailable(mActivationFlowHelper.mActivity)
                        && mActivity.mCurrentDisplayedScreenState != 4) {
                    mMessageHandler.displayMessage(mActivity, Constants.DialogID.ERROR_NO_INTERNET, false);
                }
                // Screen state 2 goes to manual verification, and state 4 sets ActivationManager
                // back to state 4. Every other state falls through to the install-type check.
                if (mActivity.mCurrentDisplayedScreenState == 2) {
                    mActivationFlowHelper.startManualVerification(mActivity);
                } else if (mActivity.mCurrentDisplayedScreenState == 4) {
                    mActivationManager.setNewState(4);
                } else {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "mCurrentDisplayedScreenState " + mActivity.mCurrentDisplayedScreenState);
                    }
                    /* Code below is important for Direct and Activation Code
                     * flow */
                    if (!RegPolicyManager.getInstance(mActivity).isPreInstalled()
                            && mActivity.mCurrentDisplayedScreenState != 11) {
                        Logger.d(TAG, "Direct or act code flow. After dynamic branding error.");
                        // When device and PIN details are needed, the flow moves to state 4.
                        // Otherwise sendUUToServer runs at once with false.
                        if (mActivationManager.showDeviceAndPINScreen()) {
                            mActivationManager.setNewState(4);
                        } else {
                            Logger.d(TAG,
                                    "No device details needed. Proceed after dynamic branding error.");
                            mActivationManager.sendUUToServer(false);
                        }
                    } else {
                        mActivationFlowHelper.startManualVerification(mActivity);
                    }
                }

        }

    }

    /**
     * After this, the next getInstance builds a fresh instance bound to whatever activity it is
     * given.
     */
    public static void setInstanceToNull() {
        mInstance = null;
    }

}
