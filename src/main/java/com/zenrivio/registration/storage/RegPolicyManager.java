package com.zenrivio.registration.storage;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.mobile.web.encryption.EncryptionManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.DBAdapter;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.SubscriptionCheckThread;

import java.util.Random;

/**
 * This class provides local storage of registration values of primitive types.
 */
public final class RegPolicyManager extends StateManager {
    private static final String TAG = "PolicyManager";
    private static final String IS_PRE_INSTALLED = "IS_PRE_INSTALLED";
    private static final String IS_MSISDN_FLOW = "IS_MSISDN_FLOW";
    private static final String GO_TO_WEB_ACTIVATION = "GO_TO_WEB_ACTIVATION";
    private static final String IS_REACTIVATION = "IS_REACTIVATION";
    private static final String PHONE_VERIFICATION_POST_ACTIVATION = "PHONE_VERIFICATION_POST_ACTIVATION";
    private static final String DISPLAY_PHONE_NO = "DISPLAY_PHONE_NO";
    private static final String LEGACY_PIN_CREATED = "LEGACY_PIN_CREATED";
    private static final String SHOW_DATA_LOSS_MESSAGE = "SHOW_DATA_LOSS_MESSAGE";
    private static final String SHOW_DC_MESSAGE = "SHOW_DC_MESSAGE";
    private static final String ACTIVATION_SMS_PHONE_NO = "ACTIVATION_SMS_PHONE_NO";
    private static final String SHOWING_WELCOME_SCREEN_FLAG = "ShowingWelcomeScreenFlag";
    private static final String SHOWN_WELCOME_SCREEN_FLAG = "ShowedWelcomeScreenFlag";

    public static final String DEVICE_ALREADY_EXIST = "DEVICE_ALREADY_EXIST";
    private static final String RANDOM_CONTENT_FOR_TuV_CERTIFICATION = "RANDOM_CONTENT_FOR_TuV_CERTIFICATION";


    public static final String PREFS_APP = "QuaveVexAppConfig";

    public static final String OOBE_RETRY_DATE = "OOBE_RETRY_DATE";
    public static final String OOBE_RETRY_COUNT = "OOBE_RETRY_COUNT";

    private static final String USER_PIN = "UserPIN";
    private static RegPolicyManager mInstance = null;

    private RegPolicyManager(Context context) {
        Logger.log(TAG, "init RegpolicyManager");
        StateManager.getInstance(context.getApplicationContext());
    }

    /**
     * Provides an instance of the PolicyManager; creates one if none exists
     *
     * @param context
     *            The context of the caller
     *
     * @return Instance of the PolicyManager
     */
    public synchronized static RegPolicyManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RegPolicyManager(context);
            mInstance.mContext = context.getApplicationContext();
            mInstance.generateKey();
            StateManager.db = new DBAdapter(context);
        } else if (mInstance.mContext == null) {
            mInstance.mContext = context.getApplicationContext();
        }
        return mInstance;
    }

    public static RegPolicyManager getInstanceOnly(Context context) {
        if (mInstance != null && mInstance.mContext == null) {
            mInstance.mContext = context.getApplicationContext();
        }
        return mInstance;
    }


    /**
     * Resets the instance.
     *
     * @param context
     *            The context of the caller
     */
    public synchronized static void resetInstance(Context context) {
        try
        {
            RegPolicyManager instance = new RegPolicyManager(context);
            instance.mContext = context.getApplicationContext();
            instance.generateKey();
            StateManager.db = new DBAdapter(context);
            mInstance = instance;
        }
        catch (Exception e)
        {
        }
    }

    public synchronized static void setInstanceToNull() {
        mInstance = null;
    }

    /**
     * Gets whether user chose to display phone number for tracking.
     *
     * @return true if user opted to display phone number, false otherwise.
     */
    public boolean displayPhoneNo() {
        boolean isDisplayed = getBooleanPolicy(DISPLAY_PHONE_NO, true);
        return isDisplayed;
    }

    @Override
    public void endSubSubscriptionIn(long timeFromNow, long subscriptionTimeSeconds) {
        setLongPolicy("SubscriptionExpiryTime", (subscriptionTimeSeconds + timeFromNow));
        SubscriptionCheckThread.scheduleSubscriptionCheck(mContext, true);
    }

    /**
     * Gets the activation code entered by user.
     *
     * @return the activation code if it exists else, empty.
     */
    @Override
    public String getActivationCode() {
        String value = getStringPolicy("ACTIVATION_CODE", "");
        return value;
    }

    public String getActivationPhoneNumberForSMS() {
        String value = getStringPolicy(ACTIVATION_SMS_PHONE_NO, "");
        return value;
    }

    public boolean getDoesDeviceAlreadyExist() {
        boolean deviceAlreadyExistFlag = getBooleanPolicy(DEVICE_ALREADY_EXIST, false);
        return deviceAlreadyExistFlag;
    }

    /**
     * Gets the OOBE Email.
     *
     * @return the OOBE Email.
     */
    public String getOOBEEmail() {
        String value = getStringPolicy("DEFAULT_EMAIL_ADDRESS", "");
        return value;
    }

    /**
     * Gets the OOBE Password.
     *
     * @return the OOBE Password.
     */
    public String getOOBEPassword() {
        String value = getStringPolicy("MCAFEE_ACCOUNT_PASSWORD", "");
        return value;
    }

    /**
     * Gets the OOBE Phone Number.
     *
     * @return the OOBE Phone Number.
     */
    public String getOOBEPhoneNumber() {
        String value = getStringPolicy("PHONE_NUMBER", "");
        return value;
    }

    /**
     * Gets the OOBE PIN.
     *
     * @return the OOBE PIN.
     */
    public String getOOBEPin() {
        String value = getStringPolicy("PIN", "");
        return value;
    }

    /**
     * Gets a random integer to be used for TuV certification.
     *
     * @return an integer used for TuV Certification.
     */
    public String getRandomContentForTuVCertification() {
        String value = getStringPolicy(RANDOM_CONTENT_FOR_TuV_CERTIFICATION, "");
        return value;
    }

    /**
     * @return true if user has chosen to activate online his/her account,
     *         false otherwise
     */
    public boolean gotoWebActivation() {
        return getBooleanPolicy(GO_TO_WEB_ACTIVATION, true);
    }

    /**
     * @return true if user has already faced Welcome Screen,
     *         false otherwise
     */
    public boolean haveShownWelcomeScreen() {
        return getBooleanPolicy(SHOWN_WELCOME_SCREEN_FLAG, false);
    }

    /**
     * @return true if the PIN was created in the legacy flow,
     *         false otherwise
     */
    public boolean isLegacyFlowPINCreated() {
        boolean isLegacyFlowPINCreated = getBooleanPolicy(LEGACY_PIN_CREATED, false);
        return isLegacyFlowPINCreated;
    }

    /**
     * @return true if enter phone number.
     */
    public boolean isMSISDNFlow() {
        boolean isMSISDNFlow = getBooleanPolicy(IS_MSISDN_FLOW, false);
        return isMSISDNFlow;
    }

    /**
     * @return true if user is currently trying to verify number for
     *         procurred mode, false otherwise
     */
    public boolean isPhoneVerificationPostActivation() {
        boolean phoneVerificationPostActivation = getBooleanPolicy(PHONE_VERIFICATION_POST_ACTIVATION,
                false);
        return phoneVerificationPostActivation;
    }

    /**
     * @return true if setup is preinstall.
     */
    public boolean isPreInstalled() {
        boolean isPreInstalled = getBooleanPolicy(IS_PRE_INSTALLED, false);
        return isPreInstalled;
    }

    /**
     * @return true is reactivation is performed.
     */
    public boolean isReactivation() {
        boolean isReactivation = getBooleanPolicy(IS_REACTIVATION, false);
        return isReactivation;
    }

    /**
     * @return true if welcome screen is showing,
     *         false otherwise
     */
    public boolean isShowingWelcomeScreen() {
        return getBooleanPolicy(SHOWING_WELCOME_SCREEN_FLAG, false);
    }

    @Override
    public void setActivationCode(String activationCode) {
        setStringPolicy("ACTIVATION_CODE", activationCode);
    }

    public void setActivationPhoneNumberForSMS(String phoneNumber) {
        setStringPolicy(ACTIVATION_SMS_PHONE_NO, phoneNumber);
    }

    /**
     * Sets the flag for displaying phone number
     *
     * @param isDisplay
     */
    public void setDisplayPhoneNo(boolean isDisplay) {
        boolean isCalledFlg = false;
        ConfigManager configMgr = ConfigManager.getInstance(mContext);

        isCalledFlg = configMgr.displayPhoneNo();

        LicenseManagerDelegate delegate = new LicenseManagerDelegate(mContext);

        isCalledFlg = isCalledFlg
                & (configMgr.isGeneralSmsAllowed() || delegate.isFeatureEnabled(mContext
                        .getString(R.string.feature_track_sim)));

        isDisplay = isDisplay && isCalledFlg;

        setBooleanPolicy(DISPLAY_PHONE_NO, isDisplay);
    }

    public void setDoesDeviceAlreadyExist(boolean doesDeviceAlreadyExist) {
        setBooleanPolicy(DEVICE_ALREADY_EXIST, doesDeviceAlreadyExist);
    }

    /**
     * @param isLegacyFlowPINCreated Set the flag with true if user tries creating new PIN using registration dialog
     */
    public void setLegacyFlowPINCreated(boolean isLegacyFlowPINCreated) {
        setBooleanPolicy(LEGACY_PIN_CREATED, isLegacyFlowPINCreated);
    }

    /**
     * Save if the MSISDN flow is used.
     *
     * @param isMSISDNFlow
     */
    public void setMSISDNFlow(boolean isMSISDNFlow) {
        setBooleanPolicy(IS_MSISDN_FLOW, isMSISDNFlow);
    }

    /**
     * Sets the OOBE email
     *
     * @param email
     */
    public void setOOBEEmail(String email) {
        setStringPolicy("DEFAULT_EMAIL_ADDRESS", email);
    }

    /**
     * Sets the OOBE Password
     *
     * @param password
     */
    public void setOOBEPassword(String password) {
        setStringPolicy("MCAFEE_ACCOUNT_PASSWORD", password);
    }

    /**
     * Sets the OOBE Phone Number
     *
     * @param phoneNo
     */
    public void setOOBEPhoneNumber(String phoneNo) {
        setStringPolicy("PHONE_NUMBER", phoneNo);
    }

    /**
     * Sets the OOBE Pin
     *
     * @param pin
     */
    public void setOOBEPin(String pin) {
        setStringPolicy("PIN", pin);
    }

    /**
     * @param isPhoneVerificationPostActivation Set the flag with true if we are verifying number for purchased scenario
     */
    public void setPhoneVerificationPostActivation(
            boolean isPhoneVerificationPostActivation) {
        setBooleanPolicy(PHONE_VERIFICATION_POST_ACTIVATION,
                isPhoneVerificationPostActivation);
    }

    /**
     * Save if setup is pre installed.
     *
     * @param isPreInstalled
     */
    public void setPreInstalled(boolean isPreInstalled) {
        setBooleanPolicy(IS_PRE_INSTALLED, isPreInstalled);
    }

    /**
     * Sets a random integer used for TuV certification.
     *
     */
    public void setRandomContentForTuVCertification() {
        setStringPolicy(RANDOM_CONTENT_FOR_TuV_CERTIFICATION,
                String.valueOf(new Random().nextInt()));
    }

    /**
     * Save the re activation flag.
     *
     * @param isReactivation
     */
    public void setReactivationFlag(boolean isReactivation) {
        setBooleanPolicy(IS_REACTIVATION, isReactivation);
    }

    /**
     * Sets the flag if need display of data loss message after escrow operation
     * @param isNeedToShow
     */
    public void setShowDataLossMessage(boolean isNeedToShow)
    {
        setBooleanPolicy(SHOW_DATA_LOSS_MESSAGE, isNeedToShow);
    }

    /**
     * Sets the flag if need display of disconnection message after escrow operation
     * @param isNeedToShow
     */
    public void setShowDisconnectionMessage(boolean isNeedToShow)
    {
        setBooleanPolicy(SHOW_DC_MESSAGE, isNeedToShow);
    }

    public void setShowingWelcomeScreen(boolean isShowing) {
        setBooleanPolicy(SHOWING_WELCOME_SCREEN_FLAG, isShowing);
    }

    public void setShownWelcomeScreen(boolean isShowed) {
        setBooleanPolicy(SHOWN_WELCOME_SCREEN_FLAG, isShowed);
    }

    @Override
    public void setUserPIN(String pin) {
        if (!TextUtils.isEmpty(pin) && pin.length() >= 6) {
            setStringPolicy(USER_PIN, pin);
        } else {
            Logger.log(TAG, "Empty PIN or PIN Length is less than 6 digits");
        }
    }

    /**
     * Sets the hash of user pin
     *
     * @param pin
     *            the new value
     */
    public void setUserPINHash(String pin) {
        if (!TextUtils.isEmpty(pin) && pin.length() >= 6) {
            if (pin.length() == 6) {
                setStringPolicy(USER_PIN, EncryptionManager.computeHash(pin, "SHA-1"));
            } else {
                setStringPolicy(USER_PIN, pin);
            }
        } else {
            Logger.log(TAG, "Empty PIN or PIN Length is less than 6 digits");
        }
    }

    /**
     * Saves the state of web activation
     *
     * @param goToWebActivation
     */
    public void setWebActivationState(boolean goToWebActivation) {
        setBooleanPolicy(GO_TO_WEB_ACTIVATION, goToWebActivation);
    }

    /**
     * Gets the flag of data loss message appearance in case of successfull escrow operation
     * @return true if user should be prompted about data loss.
     */
    public boolean showDataLossMessage()
    {
        boolean showDisconnectMsg = getBooleanPolicy(SHOW_DATA_LOSS_MESSAGE, false);
        return showDisconnectMsg;
    }

    /**
     * Gets the flag of disconnection message appearance in case of successfull escrow operation
     * @return true if user should be prompted about disconnection.
     */
    public boolean showDisconnectionMessage()
    {
        boolean showDisconnectMsg = getBooleanPolicy(SHOW_DC_MESSAGE, false);
        return showDisconnectMsg;
    }

    public void startSubscription(final long timeFromNow) {

        long oneHourInmilis = 60 * 60 * 1000;
        long offset = (ConfigManager
                .getInstance(mContext)
                .getIntegerConfig(ConfigManager.Configuration.SUBSCRIPTION_EXPIRY_HRS)
                * oneHourInmilis) - 10000;

        if (offset < 0) {
            offset = 0;
        }

        reportEventLicenseChanged();

        setLongPolicy("SubscriptionExpiryTime",
                (long) (offset + timeFromNow));
        setLongPolicy("SubscriptionStartTime", timeFromNow);
        resetReminders();
        ConfigManager cnfgMgr = ConfigManager.getInstance(mContext);

        // Inform other components about license change
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.log(TAG, "Informing other components about subscription change: ");
                LicenseManagerDelegate licenseManagerDelegate = new LicenseManagerDelegate(mContext);
                licenseManagerDelegate.notifyLicenseChanged();
            }
        });

        if (!cnfgMgr.isFree()) {
            if (cnfgMgr.isTrial()) {
                setSubscriptionTrialAtExpiry(true);
            } else {
                setSubscriptionTrialAtExpiry(false);
            }
        } else {
            setSubscriptionFreeAtExpiry(true);
        }

        SubscriptionCheckThread.scheduleSubscriptionCheck(mContext, true);
    }
}
