/*
 * Singleton that renders the auto-verification screen of the activation activity. It gathers the
 * shared managers, the flow helper and the message handler when first created. display switches
 * the activity's content between the verification layout and a splash-only layout, then titles it
 * with the app name. The first activity passed stays bound until setInstanceToNull is called.
 */
package com.zenrivio.activation;

import android.content.Context;

import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

public class AutoVerificationState {

    private static final String TAG = "AutoVerificationState";
    private static AutoVerificationState mInstance = null;
    Context mContext;
    ConfigManager mConfigManager;
    RegPolicyManager mPolManager;
    ActivationManager mActivationManager;
    /**
     * Bound to the activity from the first getInstance. Every display call sets content on that
     * activity.
     */
    final ActivationActivity mActivity;
    ActivationFlowHelper mActivationFlowHelper;
    private MessageHandler mMessageHandler;

    private AutoVerificationState(Context context, ActivationActivity activity) {
        mContext = context.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
        mActivity = activity;
        mActivationManager = ActivationManager.getInstance(mContext);
        mActivationFlowHelper = ActivationFlowHelper.getInstance(mContext, mActivity);
        mMessageHandler = MessageHandler.getInstance(mContext, mActivity);
    }

    public static synchronized AutoVerificationState getInstance(Context context, ActivationActivity activity) {
        if (mInstance == null)
            mInstance = new AutoVerificationState(context, activity);
        return mInstance;
    }

    public static void setInstanceToNull() {
        mInstance = null;
    }

    /**
     * On phones, clears the device-and-pin state's flag for having advanced to phone-number entry.
     * Tablets keep the flag.
     */
    void display(boolean show_verification_layout) {
        if (!mPolManager.isTablet()
                
                )
            mActivity.mDeviceAndPinState.mAdvancedToEnterPhoneNo = false;

        if (show_verification_layout) {
            mActivity.setContentView(R.layout.activation_auto_verify);
            // The banner line is hidden only with the verification layout.
            mMessageHandler.hideBannerLine();
        } else {
            mActivity.setContentView(R.layout.splash_screen_only_ui);
        }
        // The title is set after setContentView in both branches.
        mActivity.setTitle(mPolManager.getAppName());
    }
}
