/*
 * Holds the loopback verification step as a single shared instance, bound on first creation to the
 * activation activity and the shared helper singletons. It shows a progress dialog whose id
 * depends on whether auto verification is on. On timeout it shows the verification error as a
 * banner rather than a popup, clears the branding info and resets the title to the app name.
 * initialize does nothing.
 */
package com.zenrivio.activation;

import android.content.Context;

import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.Constants;

public class LoopBackCheckState {

    private static final String TAG = "LoopBackCheckState";
    Context mContext = null;
    ConfigManager mConfigManager = null;
    RegPolicyManager mPolManager = null;
    final ActivationActivity mActivity;
    ActivationManager mActivationManager = null;
    ActivationFlowHelper mActivationFlowHelper = null;
    private MessageHandler mMessageHandler = null;

    private static LoopBackCheckState mInstance;

    private LoopBackCheckState(final Context context, final ActivationActivity activity) {
        mContext = context.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
        mActivity = activity;
        mActivationManager = ActivationManager.getInstance(mContext);
        mActivationFlowHelper = ActivationFlowHelper.getInstance(mContext, mActivity);
        mMessageHandler = MessageHandler.getInstance(mContext, mActivity);
    }

    /**
     * Same lazy singleton as the other state holders. The arguments matter only when an instance
     * is built.
     */
    public static synchronized LoopBackCheckState getInstance(final Context context,
            final ActivationActivity activity) {
        if (mInstance == null) {
            mInstance = new LoopBackCheckState(context, activity);
        }
        return mInstance;
    }

    public static void setInstanceToNull() {
        mInstance = null;
    }

    void initialize() {

    }

    void displayProgressDialog() {
        // Auto verification uses dialog id 2, and manual verification uses 1.
        if (mPolManager.isAutoVerification()) {
            mActivity.showDialog(2);

        } else {
            mActivity.showDialog(1);
        }
    }

    void displayErrorOnTimeOut() {
        // The two false arguments mark this as a local error in banner mode. MessageHandler
        // therefore stores it in policy storage and does not show it as a popup.
        mMessageHandler.displayMessage(mActivity,
                Constants.DialogID.ACTIVATION_MSISDN_VERIFICATION_ERROR, false, false);
        mMessageHandler.showMessageBanner();
        // Branding is cleared before the title is set back to the plain app name.
        mActivationManager.cleanupBrandingInfo();
        mActivity.setTitle(mPolManager.getAppName());
    }

}
