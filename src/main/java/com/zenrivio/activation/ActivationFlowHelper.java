/*
 * Process-wide singleton that makes activation-flow decisions. It reads the install id, chooses
 * auto or manual verification, sets up account fields, validates phone numbers before starting
 * loopback, and launches the web verification guide. Results are persisted through
 * RegPolicyManager and ConfigManager. The helper itself keeps only the trigger id and the activity
 * from first creation. enterAutoVerification drives the decision: it calls checkServerToken, which
 * consults the EULA state and then autoVerify, which calls getSubscriptionInformation.
 */
package com.zenrivio.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.provider.Product;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

public class ActivationFlowHelper {
    /**
     * The request code startManualVerification uses when it starts the web permission guide for a
     * result.
     */
    final static public int REQ_CODE_REQ_GO_TO_WEB = 1000;
    private static final String TAG = "ActivationFlowHelper";
    Context mContext;
    ConfigManager mConfigManager;
    RegPolicyManager mPolManager;
    ActivationManager mActivationManager;
    /**
     * Captured only on the first getInstance. Later calls with another activity keep this one
     * until setInstanceToNull is called.
     */
    Activity mActivity;
    private static ActivationFlowHelper mInstance = null;
    /**
     * Kept at 0 or above by setRegFlowTriggerId and sent as the trigger_id extra of the web
     * activation intent.
     */
    private int mRegFlowTriggerId = 0;

    private ActivationFlowHelper(Context context, Activity activity) {
        mContext = context.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
        mActivationManager = ActivationManager.getInstance(mContext);
        mActivity = activity;
    }

    /**
     * Prefers the "iid" value from the branding.referrer storage and falls back to the Product
     * install_id when that value is null or empty. The result can still be null.
     */
    private final String getInstallId() {
        StorageManager factory = new StorageManager(mContext);
        Storage storage = factory.getStorage("branding.referrer");
        String installId = storage.getString("iid", null);
        if (TextUtils.isEmpty(installId)) {
            installId = Product.getString(mContext, "install_id");
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "IID string = " + installId);
        }
        return installId;
    }

    /**
     * The arguments of the first call win. Later calls return the same instance whatever they
     * pass.
     */
    public static synchronized ActivationFlowHelper getInstance(Context context, Activity activity) {
        if (mInstance == null)
            mInstance = new ActivationFlowHelper(context, activity);
        return mInstance;
    }

    /**
     * After this, the next getInstance builds a fresh helper from its own arguments.
     */
    public static void setInstanceToNull() {
        mInstance = null;
    }

    /**
     * True only when the policy reports subscription info as available and
     * getSubscriptionInformation also succeeds.
     */
    boolean autoVerify() {
        /*
         * Extract info from subscription
         * if success, enter auto verification state
         * else enter manual verification state
         */
        Constants.DialogID dialogId = Constants.DialogID.ACTIVATION_SUCCESS;
        if (mPolManager.isSubscriptionInformationAvailable() && getSubscriptionInformation()) {
            Logger.d(TAG, "autoVerify");
            return true;
        }
        return false;
    }

    boolean checkServerToken() {
        Logger.d(TAG, "checkServerToken");

        Constants.DialogID dialogId = Constants.DialogID.ACTIVATION_SUCCESS;
        /* Check for server token */

        String iid = getInstallId();
        // An install id that is null, empty or "0" counts as missing, and verification then falls
        // to manual.
        if (iid == null || iid.compareToIgnoreCase("0") == 0
                || iid.compareToIgnoreCase("") == 0) {
            dialogId = Constants.DialogID.ACTIVATION_MISSING_OR_INVALID_INSTALLID;
            Logger.d(TAG, "Invalid or missing server token");
            return false;
        } else if (!hasUserAgreedToWebEULA(iid) && !mConfigManager.isEulaSuppressed()) {
            return true;
        }
        return autoVerify();
    }

    /**
     * The same outcome is stored both as the auto-verification flag and as the email-screen title
     * flag.
     */
    void enterAutoVerification() {
        if (checkServerToken()) {
            mPolManager.setAutoVerification(true);
            mPolManager.setEmailScreenTitleForAutoVerification(true);
        } else {
            mPolManager.setAutoVerification(false);
            mPolManager.setEmailScreenTitleForAutoVerification(false);
        }
    }

    boolean getSubscriptionInformation() {
        Logger.d(TAG, "getSubscriptionInformation ");
        String emailTemp = mPolManager.getMcAfeeAccountEmail();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "getSubscriptionInformation " + emailTemp);
        }

        // Flex builds copy the provisioning id to the temporary slot and switch to activation
        // codes, then continue even with an empty email. Otherwise an empty email fails unless the
        // device is a phone with a dummy account. For example, a phone with a dummy account and an
        // empty email passes on to success.
        if (mConfigManager.isFlex()) {
            mPolManager.setTempProvisioningId(mPolManager.getProvisioningId());
            mPolManager.setUseActivationCode(true);
        } else if (TextUtils.isEmpty(emailTemp) && (mPolManager.isTablet()
                || !mPolManager.hasMcAfeeAccount() || !mPolManager.isDummyMcAfeeAccount())) {
            mPolManager.setSubscriptionInformationAvailability(false);
            return false;
        }

        if (!mPolManager.isTablet()
                && mPolManager.hasMcAfeeAccount() && mPolManager.isDummyMcAfeeAccount()) {
        }
         // Every path that reaches here marks the configuration as an ISP build. A
         // UseConfigSpecificMethod exception is only logged, and the result is still true.
         try {
            mConfigManager.setConfig(ConfigManager.Configuration.IS_ISP_BUILD, "true");
         } catch(UseConfigSpecificMethod e) {
             Logger.d(TAG, "getSubscriptionInformation()", e);
         }
         return true;

    }

    /**
     * The iid argument is ignored. The answer comes solely from the stored EULA-accepted flag.
     */
    boolean hasUserAgreedToWebEULA(String iid) {
        return mPolManager.hasEULABeenAccepted();
    }

    /**
     * On tablets, this resets the account flags and clears the phone email. On phones, it reads
     * the stored phone email. Both then clear the other-account flag and copy the activation MCC
     * into the MCC.
     */
    void initializeAccountParameters() {
        String phone_email = "";
        if (mPolManager.isTablet()) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "\t\tActivationActivity.mHasMcAfeeAccount: " + false
                        + "\nActivationActivity.mHasIxsaRixAccount: " + false);
            }

            mPolManager.setHasMcAfeeAccount(false);
            mPolManager.setHasIxsaRixAccount(false);
            mPolManager.setIsDummyMcAfeeAccount(false);
            mPolManager.setPhoneEmail("");
        } else {
            phone_email = mPolManager.getPhoneEmail();
        }
        mPolManager.setHasAnotherMcAfeeAccount(false);
        mPolManager.setMCC(mPolManager.getActivationMCC());

        // Only a phone with a dummy account under an ISP subscription copies the phone email into
        // both the user and account email.
        if (!mPolManager.isTablet() && mPolManager.isDummyMcAfeeAccount()
                && mConfigManager.isISPSubscription()) {
            mPolManager.setUserEmail(phone_email);
            mPolManager.setMcAfeeAccountEmail(phone_email);
        }

    }

    public void setRegFlowTriggerId(int triggerId) {
        // Negative ids clamp to 0.
        mRegFlowTriggerId = Math.max(0, triggerId);
    }

    void startManualVerification(Activity activity) {
        Logger.d(TAG, "Start manual web verification");

        // The web-activation intent travels as the "intent" extra of the permission guide, and the
        // guide is started for a result with REQ_CODE_REQ_GO_TO_WEB.
        Intent bridge = QuaveVexIntents.ACTIVATE_ON_WEB.toIntent(activity.getApplicationContext());
        bridge.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        bridge.putExtra("trigger_id", mRegFlowTriggerId);
        if (activity != null && activity.getIntent() != null) {
            boolean bIsOOBEFlow = activity.getIntent().getBooleanExtra("IS_OOBE_ACTIVATION", false);
            // The OOBE marker is forwarded only when the launching intent set it to true.
            if (bIsOOBEFlow) {
                bridge.putExtra("IS_OOBE_ACTIVATION", true);
            }
        }

        Intent requestWebGuide = InternalIntent.get(activity, "mcafee.intent.action.reg_permission_guide");
        requestWebGuide.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        requestWebGuide.putExtra("intent", bridge);
        activity.startActivityForResult(requestWebGuide, REQ_CODE_REQ_GO_TO_WEB);
    }

    /**
     * Returns MSISDN_ZERO_PREFIX, MSISDN_ERROR or ACTIVATION_SUCCESS. Only success stores the
     * number parts and starts the loopback.
     */
    Constants.DialogID verifyAndCheckPhoneNo(String PhoneNo,
            String mcc, String countryCode) {
        Constants.DialogID status = Constants.DialogID.ACTIVATION_SUCCESS;

        if (CommonPhoneUtils.hasZeroPrefix(PhoneNo)) {
            Logger.d(TAG, "ERROR ZERO PREFIX");
            status = Constants.DialogID.MSISDN_ZERO_PREFIX;
        } else {

            // Dashes are stripped, and the stored activation number keeps no country code.
            PhoneNo = PhoneNo.replace("-", "");

            String tmp = PhoneNo;
            if (countryCode != "")
                tmp = countryCode + PhoneNo;

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "fullNumber = " + tmp);
            }

            // For example, "555-0100" with country code "1" becomes "15550100", then "+15550100",
            // which is validated and sent to loopback, while "5550100" is stored.
            if (!tmp.startsWith("+"))
                tmp = "+" + tmp;

            if (!CommonPhoneUtils.isValidPhoneNumber(tmp)) {
                status = Constants.DialogID.MSISDN_ERROR;
            } else {
                mPolManager.setActivationCountryCode(countryCode);
                mPolManager.setActivationMCC(mcc);
                mPolManager.setActivationNumber(PhoneNo);
                mActivationManager.startLoopBack(tmp);
            }
        }
        return status;
    }

}
