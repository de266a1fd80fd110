/*
 * Runs device activation as a single shared state machine: the current step is an integer progress
 * code held in memory, saved through the registration policy manager, and reported to a
 * StateListener on every change made by setNewState. A typical path checks the phone number with a
 * loopback SMS, fetches dynamic branding, then sends a user update (UU) command to the server.
 * Each network step is guarded by a ServerTimeoutThread whose type number is handled in
 * timeoutThreadExit. Server replies and branding results come back through the implemented
 * listener interfaces. The singleton, the single timeout-thread reference and the reused UU
 * command are shared by all callers.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.alvavo.csp.CSPUtility;
import com.alvavo.policy.CSPPolicyManager;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.command.CheckPhoneStateAsyncTask;
import com.zenrivio.command.CheckPhoneStateHandler;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.dynamicbranding.DynamicBrandingObserver;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.messaging.MessagingManager;
import com.zenrivio.messaging.MessagingManagerDelegate;
import com.zenrivio.commands.Commands;
import com.zenrivio.mss.registration.commands.ResetPINCommand;
import com.zenrivio.network.NetworkError;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.OEMBranding;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.StateListener;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.core.ServerTimeoutThread;
import com.ixsarix.core.UserUpdateThread;
import com.ixsarix.managers.BrandManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Singleton that listens for command replies, branding results and timeout-thread exits, and turns
 * each into a progress transition. Obtain it with getInstance; after setInstanceToNull the next
 * getInstance builds a fresh object with new commands.
 */
public class ActivationManager implements CommandResponseListener,
        DynamicBrandingObserver, ServerTimeoutThread.ServerErrorListener {

    /**
     * Process-wide instance; setInstanceToNull drops it so the next getInstance rebuilds it from
     * scratch.
     */
    private static ActivationManager mInstance = null;

    /**
     * One-shot flag: startLoopBack sets it when it skips sending the SMS, so the success toast is
     * hidden, and loopBackSMSReceived clears it again after reading it.
     */
    private static boolean mHideVerifiedPhoneToast = false;

    private static final String TAG = "ActivationManager";

    /**
     * Progress codes are written to and read back from the policy manager (setActivationState and
     * getActivationState), so a stored value must keep meaning the same step.
     */
    public static final int ACTIVATIONPROGRESS_UNKNOWN = 1;
    public static final int ACTIVATIONPROGRESS_WEB_REGISTRATION = 2;
    public static final int ACTIVATIONPROGRESS_LOOP_BACK_CHECK = 3;
    public static final int ACTIVATIONPROGRESS_ENTER_DEVICE_DETAILS_AND_PIN = 4;
    public static final int ACTIVATIONPROGRESS_POST_ACTIVATION = 5;
    public static final int ACTIVATIONPROGRESS_ACTIVATED = 6;
    public static final int ACTIVATIONPROGRESS_GETTING_BRANDING = 7;
    public static final int ACTIVATIONPROGRESS_GETTING_BRANDING_DONE = 8;
    public static final int ACTIVATIONPROGRESS_GETTING_BRANDING_ERROR = 9;
    public static final int ACTIVATIONPROGRESS_NETWORK_ERROR = 10;
    public static final int ACTIVATIONPROGRESS_AUTO_VERIFICATION = 11;
    public static final int ACTIVATIONPROGRESS_DEVICE_AFTER_BRANDING = 12;
    public static final int ACTIVATIONPROGRESS_SILENT_OOBE_ACTIVATION = 13;
    public static final int ACTIVATIONPROGRESS_SILENT_OOBE_AFTER_ACTIVATION = 14;
    public static final int ACTIVATIONPROGRESS_SHOW_PIN_CONFIRMATION_POPUP = 15;

    /**
     * Current progress code; setNewState is the only place shown that both changes it and saves
     * it, while getCurrentState and reset change only the in-memory copy.
     */
    int mActProg = ACTIVATIONPROGRESS_UNKNOWN;
    /**
     * Created once in the constructor and reused by resetWSPIN; clearObjects sets it to null, so
     * neither resetWSPIN nor addKeyValueToResetPassword may run after that on this instance.
     */
    ResetPINCommand resetPINCommand = null;
    /**
     * The one UU command object sent by sendUUToServer; fields added through addKeyValueToUU are
     * placed on this same object and go out with the next send.
     */
    Command mUserUpdateCommand = null;
    StateListener mListener = null;
    String mLoopbackText = null;
    /**
     * Result of the last primary branding response, returned by getDynamicBrandingError; it keeps
     * this starting value until the first response arrives.
     */
    int mLastBrandingError = 8;
    Context mContext = null;
    ConfigManager mConfigManager = null;
    RegPolicyManager mPolManager = null;
    /**
     * Public so that other activation classes can attach the phone-state task that timeout type 3
     * cancels.
     */
    public CheckPhoneStateHandler mCheckPhoneStateHandler = null;
    public CheckPhoneStateAsyncTask mCheckPhoneStateTask = null;

    /**
     * The {0} placeholder is replaced with the application name in the constructor, giving the
     * fixed prefix of every loopback message.
     */
    private String PH_VERIFICATION_TEXT = "{0}:Verifying number";

    private String mActionAfterActivated = null;
    /**
     * Lock that guards mActionAfterActivated, so the getter and the setter can be called from
     * different threads.
     */
    private Object mSyncAction = new Object();

    /**
     * Saved through StateManager by sendUUToServer: value 1 when the SMS, phone-state and contacts
     * permissions are all granted, otherwise 2.
     */
    public static final int ACTIVATION_VALID_UU = 1;
    public static final int ACTIVATION_UNVALID_UU = 2;

    /**
     * Holds only the most recently started timer; starting a new one replaces the reference
     * without cancelling the old one, and timeoutThreadExit sets it back to null.
     */
    ServerTimeoutThread mTimeoutThread;

    /**
     * Needed only in the MSISDN flow, where loopBackSMSReceived posts to this page on its UI
     * thread; it must be set through setActivationWebPageInstance before then.
     */
    ActivationWebPage mActivationWebPage;
    boolean mIsPreload = false;

    private static final String UU_KEYS_MC = "mc";
    private static final String UU_KEYS_CSP_ID = "csp_id";

    private static final String AuthSimCommand_Keys_fa = "fa";

    MMSServerInterface sendOtherCommands;

    /**
     * Keeps the application context rather than the caller's context, so the singleton does not
     * hold on to an activity. The cast at the reset-PIN line assumes that CommandManager returns a
     * ResetPINCommand for RESETPASSWORD.
     */
    private ActivationManager(Context context) {
        mContext = context.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);

        mLoopbackText = StringUtils2.formatPlaceholders(PH_VERIFICATION_TEXT, new String[] { mPolManager.getAppName() });
        resetPINCommand = (ResetPINCommand) CommandManager.getInstance(mContext).createCommand(Commands.RESETPASSWORD.toString());
        mUserUpdateCommand = CommandManager.getInstance(mContext).createCommand(Commands.UU.toString());
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each build an instance; the
     * context argument is used only on the first call.
     */
    public static synchronized ActivationManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ActivationManager(context);
        }
        return mInstance;
    }

    /**
     * True only if all three permissions are granted, as checked by PermissionUtil; sendUUToServer
     * stores the result as the UU validity state.
     */
    private boolean isActivationPermissionGranted(Context context) {
        String[] permissions = {
                "android.permission.SEND_SMS",
                "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CONTACTS"
        };
        return PermissionUtil.hasSelfPermission(context, permissions);
    }

    /**
     * Sends an AuthSIM command with the forced flag set, if the device is a
     * tablet or no activation phone number is stored
     */
    private void sendAuthSIMForced() {
        boolean bSimChanged = TextUtils.isEmpty(mPolManager.getActivationPhoneNumber());
        try {
            Command cmd = CommandManager.getInstance(mContext).createCommand(Commands.AUTHSIM.toString());
            // Reduces to tablet or no stored activation number; for a phone with a stored number
            // nothing is sent. The command goes through its own MMSServerInterface with no
            // response listener, and any exception is logged and swallowed.
            if (CommonPhoneUtils.isTablet(mContext) || (!CommonPhoneUtils.isTablet(mContext) && bSimChanged)) {
                cmd.putField(AuthSimCommand_Keys_fa, "1");
                MMSServerInterface msi = new MMSServerInterface(mContext, false);
                msi.addCommand(cmd);
                msi.sendCommandsToServer();
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Exception: ", e);
        }
    }

    /**
     * Fallback used when sendUUToServer fails: sends the forced AuthSIM only if the SIM-tracking
     * license feature is on and the SIM IMSI is longer than two characters, the same length test
     * used elsewhere in this class to mean a usable SIM.
     */
    private void sendForcedAuthSIM() {
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
        if (!lmd.isFeatureEnabled(mContext.getString(R.string.feature_track_sim))) {
            Logger.debug(TAG, "Not sending AuthSIM as this feature is not enabled");
        } else {
            String simIMSi = CommonPhoneUtils.getSimIMSI(mContext);
            if (!TextUtils.isEmpty(simIMSi) && (simIMSi.length() > 2)) {
                sendAuthSIMForced();
            }
        }
    }

    /**
     * Static so it can run before the singleton exists: it always pushes the enrollment data
     * through CSPUtility, and also initializes CDC when the drawer config flag is true.
     */
    public static void setCSPData(Context context) {
        Logger.info(TAG, "Calling setEnrollmentData.");
        CSPUtility.invokeSetEnrollmentData(context);

        boolean isCdcDrawerEnabled = ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
        Logger.info(TAG, "For CDCInitialize: Is the drawer enabled? " + isCdcDrawerEnabled);
        if (isCdcDrawerEnabled) {
            CSPUtility.invokeCDCInitialize(context);
        }
    }

    public static void setInstanceToNull() {
        mInstance = null;
    }

    /**
     * Adds a field to the shared reset-PIN command; it is sent on the next resetWSPIN call.
     */
    public void addKeyValueToResetPassword(String key, String value) {
        resetPINCommand.putField(key, value);
    }

    public void addKeyValueToUU(String key, String value) {
        mUserUpdateCommand.putField(key, value);
    }

    /**
     * Stops the current timer without clearing the reference; the reference becomes null only
     * through timeoutThreadExit or startLoopBack.
     */
    public void cancelTimeOutThread() {
        if (mTimeoutThread != null) {
            mTimeoutThread.cancelThread();
        }
    }

    /**
     * Returns registration and branding data to the state it had before activation. The branding
     * ID goes back to the OEM default unless the keep flag is set, and that flag is cleared here
     * so it applies to one disconnect only.
     */
    public void cleanupBrandingInfo() {
        Logger.debug(TAG, "**CleanupBrandingInfo***** ");
        RegPolicyManager polManager = RegPolicyManager.getInstance(mContext);
        polManager.setProvisioningId("");
        polManager.setMcAfeeAccountEmail("");
        polManager.setActivationNumber("");
        if (!polManager.keepBrandingIDAfterDisconnect()) {
            new DynamicBrandingManagerDelegate(mContext).setBrandingId(OEMBranding.getOEMBrandingId(mContext));
        }
        polManager.setKeepBrandingIDAfterDisconnect(false);
        polManager.setActivationInstallID("");
        polManager.setDeviceNickname("");
        polManager.setAccountCredentialFlags(0);
        polManager.setAppName("");
        polManager.setAutoVerification(false);
        // The flex flag is read before SetDefaultConfig runs further down, so its old value can be
        // written back afterwards.
        boolean bIS_MAA = ConfigManager.getInstance(mContext).isFlex();
        boolean bIsISP = ConfigManager.getInstance(mContext).isISPSubscription();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "CleanupBrandingInfo, isISP:" + bIsISP + ", isFlex: " + bIS_MAA);
        }
        // Only an ISP subscription that is not flex loses its stored activation code; flex users
        // keep theirs.
        if (ConfigManager.getInstance(mContext).isISPSubscription() && !ConfigManager.getInstance(mContext).isFlex()) {
            polManager.setUseActivationCode(false);
            polManager.setActivationCode("");
        }

        // The default config is restored only when dynamic branding had been applied.
        // SetDefaultConfig would wipe the forced tablet and phone settings, so they are then
        // rebuilt from the branding.referrer storage, with false when a key is missing.
        if (polManager.isDynamicBrandingDone()) {
            BrandManager.deleteBrandingImages(mContext);
            Logger.debug(TAG, "DynamicBranding is done clean up db");
            ConfigManager cfgManager = ConfigManager.getInstance(mContext);
            cfgManager.SetDefaultConfig();
            try {
                Storage branding = new StorageManager(mContext)
                        .getStorage("branding.referrer");
                cfgManager.setConfig(Configuration.FORCE_TABLET, String.valueOf(branding
                        .getBoolean("force_tablet", false)));
                cfgManager.setConfig(Configuration.FORCE_PHONE, String.valueOf(branding
                        .getBoolean("force_phone", false)));
            } catch (UseConfigSpecificMethod e) {
                Logger.debug(TAG, "CleanupBrandingInfo()", e);
            }
        }
        polManager.setDynamicBrandingDone(false);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "bIS_MAA " + bIS_MAA);
        }
        // Writes back the flex flag captured before the default config was restored; when it was
        // false nothing is written, and the default stays.
        if (bIS_MAA) {
            try {
                ConfigManager.getInstance(mContext).setConfig(Configuration.IS_FLEX,
                        String.valueOf(bIS_MAA));
            } catch (UseConfigSpecificMethod e) {
                Logger.debug(TAG, "CleanupBrandingInfo()", e);
            }
        }
        ConfigManager mLocalConfigManager = ConfigManager.getInstance(mContext);
        if (mLocalConfigManager.isIntelBuild(mContext)) {
            mLocalConfigManager.saveIntelVplData();
        }
    }

    /**
     * Also removes this object as a branding observer, so branding callbacks stop reaching it.
     */
    public void clearObjects() {
        resetPINCommand = null;
        new DynamicBrandingManagerDelegate(mContext).unregisterDynamicBrandingObserver(this);
    }

    /**
     * Read under mSyncAction, so a value set on another thread is seen whole.
     */
    public String getActionAfterActivation() {
        synchronized (mSyncAction) {
            return mActionAfterActivated;
        }
    }

    /*
     * func : getActivationState purpose: To get the activation state of the
     * application return: State returns integer indicating the activation state
     * of the application
     */
    public int getActivationState() {
        return mActProg;
    }

    /**
     * This function can be called for tablets also
     */
    public String getCurrentNumber() {
        return mPolManager.getActivationPhoneNumber();
    }

    /**
     * This function checks for activation state. Could be used to resume the
     * state anytime
     */
    public int getCurrentState() {
        if (mPolManager.isActivated()) {
            mActProg = ACTIVATIONPROGRESS_ACTIVATED;
        } else if (mActProg == ACTIVATIONPROGRESS_UNKNOWN) {
            mActProg = mPolManager.getActivationState();
            if (mActProg == ACTIVATIONPROGRESS_UNKNOWN) {
                mActProg = ACTIVATIONPROGRESS_AUTO_VERIFICATION;
            }
            int previousState = mPolManager.getPreviousActivationState();
            // A stored NETWORK_ERROR is not resumed as is. If the step before it was
            // WEB_REGISTRATION, the user goes to device details and PIN, and this is saved through
            // setNewState; otherwise the saved previous step is resumed in memory only. Example:
            // stored 10 with previous 2 gives 4, while stored 10 with previous 3 gives 3.
            switch (mActProg) {
            case ACTIVATIONPROGRESS_NETWORK_ERROR:
                if (previousState == ActivationManager.ACTIVATIONPROGRESS_WEB_REGISTRATION) {
                    setNewState(ACTIVATIONPROGRESS_ENTER_DEVICE_DETAILS_AND_PIN);
                    mActProg = ACTIVATIONPROGRESS_ENTER_DEVICE_DETAILS_AND_PIN;
                } else {
                    mActProg = previousState;
                }
                break;
            }
        }
        return mActProg;
    }

    /**
     * This function returns the latest error code for the previous getting
     * branding attempt.
     */
    public int getDynamicBrandingError() {
        return mLastBrandingError;
    }

    /**
     * This function returns the random text which needs to be sent to loopback
     * number
     * @return the loopback text
     */
    public String getLoopBackText() {
        // Makes fresh random content on every call and appends it after the formatted prefix, so
        // each loopback SMS sent through this method carries different text.
        mPolManager.setRandomContentForTuVCertification();
        return mLoopbackText + " " + mPolManager.getRandomContentForTuVCertification();
    }

    /**
     * Unlike getLoopBackText, this does not regenerate the random part, so it returns the same
     * text as the most recently built loopback message.
     */
    public String getLoopbackMessage() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Message: " + mLoopbackText + " "
                    + mPolManager.getRandomContentForTuVCertification());
        }
        return mLoopbackText + " " + mPolManager.getRandomContentForTuVCertification();
    }

    public int getState() {
        return mActProg;
    }

    /**
     * Records SIM state once activation is done. With a usable IMSI (more than two characters) it
     * is saved as both a safe SIM and the current SIM. Each subscriber ID that TelephonyCapability
     * reports across all slots is then added to the safe list, and isSafeSimIMSI keeps duplicates
     * out.
     */
    public void handleActivation() {

        String simIMSi = CommonPhoneUtils.getSimIMSI(mContext);
        if (!TextUtils.isEmpty(simIMSi) && (simIMSi.length() > 2)) {
            mPolManager.addSafeSIM(CommonPhoneUtils.getSimIMSI(mContext));
            mPolManager.setCurrentSIM(CommonPhoneUtils.getSimIMSI(mContext));
            TelephonyCapability telephonyCapability = (TelephonyCapability)
                    new CapabilityManagerDelegate(mContext).getCapability("mfe:TelephonyCapability");
            if (telephonyCapability != null) {
                int simCount = telephonyCapability.getSimCount();
                String imsi = null;
                for (int i = 0; i < simCount; i++) {
                    imsi = telephonyCapability.getSubscriberId(i);
                    if (!TextUtils.isEmpty(imsi) &&
                            !mPolManager.isSafeSimIMSI(imsi)) {
                        mPolManager.addSafeSIM(imsi);
                    }
                }
            }
            mPolManager.simPresent(true);
        } else {
            mPolManager.simPresent(false);
        }

        // When the config says to send activation over SMS, a UU command carrying only the device
        // model goes out through CommandManager with no response listener. Before that, CSP data
        // is refreshed if the C2DM token has not yet been sent in a UU.
        if (mConfigManager
                .getBooleanConfig(ConfigManager.Configuration.SEND_TACTIVATE_OVER_SMS)) {
            // check if its a new c2d token on an existing csp store
            if (!StateManager.getInstance(mContext).hasC2DMTokenBeenSentInUU()) {
                setCSPData(mContext);
            }

            Command cmd = CommandManager.getInstance(mContext).createCommand(
                    Commands.UU.toString());
            cmd.putField(UU_KEYS_MC, DeviceIdUtils.getModel());
            CommandManager.getInstance(mContext).sendCommand(cmd, null);
        }
    }

    /**
     * Only tells whether a reference is held; a cancelled thread still counts as running until
     * timeoutThreadExit clears it.
     */
    public boolean isTimeoutThreadRunning() {
        return (mTimeoutThread != null);
    }

    /**
     * Handles a verified number, whether an SMS really came back or startLoopBack skipped sending
     * it. The running loopback timer is cancelled first, so its timeout branch does not also fire.
     */
    public void loopBackSMSReceived(String msisdn) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Current state - " + mActProg);
        }

        cancelTimeOutThread();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Number verified! " + msisdn);
        }

        if (!mHideVerifiedPhoneToast && mListener != null) {
            mListener.showToast(mContext.getString(R.string.ws_activation_msisdn_verification_success), Toast.LENGTH_LONG);
        }
        mHideVerifiedPhoneToast = false;

        String storedNumber = mPolManager.getActivationCountryCode() + mPolManager.getActivationPhoneNumber();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Stored number: " + storedNumber);
        }
        // A number without a leading plus sign is replaced by the stored country code followed by
        // the stored number; for example, code "+11" and number "2345" give "+112345".
        if (!msisdn.startsWith("+")) {
            msisdn = storedNumber;
        }
        mPolManager.setActivationPhoneNumberForSMS(msisdn);
        mPolManager.setActivationNumber(msisdn);

        mPolManager.setCurrentSIM(CommonPhoneUtils.getSimIMSI(mContext));
        mPolManager.setMCC(CommonPhoneUtils.getMCC(mContext));

        // Four outcomes follow. In the MSISDN flow the web page continues on its UI thread.
        // Without auto-verification the UU goes out, with the PIN popup only when the config asks
        // for it and no account exists. With auto-verification, branding is fetched first if it
        // has not been done yet. Otherwise a phone sends the UU, and a tablet does nothing further
        // here.
        if (mPolManager.isMSISDNFlow()) {
            mActivationWebPage.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivationWebPage.postAfterPhoneVerification(1);
                }
            });
        } else if (!mPolManager.isAutoVerification()) {
            Logger.debug(TAG, "Sending activation to server ...");

            boolean hasWSAccount = mPolManager.hasIxsaRixAccount();
            boolean showPinCreationPopup = mConfigManager.getBooleanConfig(ConfigManager.Configuration.SHOW_PIN_CREATION_CONFIRMATION_POPUP);
            Logger.debug(TAG, "loopBackSMSReceived: hasWSAccount: " + hasWSAccount
                    + "showPinCreationPopup: " + showPinCreationPopup);

            sendUUToServer(showPinCreationPopup && !hasWSAccount);
        } else if (!RegPolicyManager.getInstance(mContext).isDynamicBrandingDone()) {
            setNewState(ACTIVATIONPROGRESS_GETTING_BRANDING);
        } else if (!CommonPhoneUtils.isTablet(mContext)) {
            Logger.debug(TAG, "Sending activation to server ...");
            sendUUToServer(false);
        }
    }

    /**
     * Called once branding is complete. It marks tablets, copies the preload config into the
     * pre-installed flag, and then either returns to web activation or starts the activated
     * services and moves to the PIN screen or straight to the UU.
     */
    @Override
    public void onDynamicBrandingFinish(int error) {
        boolean bIsTablet = CommonPhoneUtils.isTablet(mContext);
        if (bIsTablet) {
            StateManager.getInstance(mContext).setTablet();
        }

        if (mConfigManager.isPreLoadEnabled()) {
            RegPolicyManager.getInstance(mContext).setPreInstalled(true);
        } else {
            RegPolicyManager.getInstance(mContext).setPreInstalled(false);
        }
        
        Logger.debug(TAG, "After dynamic branding responded with no error.");

        if (mPolManager.gotoWebActivation()) {
            setNewState(ACTIVATIONPROGRESS_AUTO_VERIFICATION);
        } else {
            startServicesAfterActivation();
            if (showDeviceAndPINScreen()) {
                setNewState(ACTIVATIONPROGRESS_ENTER_DEVICE_DETAILS_AND_PIN);
            } else {
                Logger.debug(TAG, "No device details needed. Proceed after activation.");
                sendUUToServer(false);
            }
        }
    }

    @Override
    public void onDynamicBrandingStart() {
    }

    /**
     * Moves to NETWORK_ERROR only when the command array is null or empty and the state is not
     * POST_ACTIVATION; a failure that names commands only cancels the timer. The log line prints a
     * literal null because this callback has no reply text.
     */
    @Override
    public void onFailed(Command[] commands, int error) {
        NetworkError reasonCode = NetworkError.NOT_AVAILABLE;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "CMD = "
                    + (commands != null && commands.length > 0 && commands[0] != null ? PINUtils
                            .maskInformation(commands[0].toString()) : commands));
            Logger.debug(TAG, "state = " + mActProg);
            Logger.debug(TAG, "Server reply = " + null);
        }
        cancelTimeOutThread();
        if (mActProg == ACTIVATIONPROGRESS_POST_ACTIVATION
                || (commands != null && commands.length >= 1)) {
            return;
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "ServerResponded cmd = " + commands);
        }
        setNewState(ACTIVATIONPROGRESS_NETWORK_ERROR);
    }

    /**
     * The timer is cancelled first; the StateManager OOBE flag then decides between the step after
     * silent activation and starting over with auto-verification.
     */
    public void onOOBEActivationDone() {
        Logger.debug(TAG, "OOBE Activation Done");
        cancelTimeOutThread();
        if (StateManager.getInstance(mContext).isOOBECompleted()) {
            Logger.debug(TAG, "OOBE Activation successfully");
            setNewState(ACTIVATIONPROGRESS_SILENT_OOBE_AFTER_ACTIVATION);
        } else {
            Logger.debug(TAG, "OOBE Activation failed. Back to step 1");
            setNewState(ACTIVATIONPROGRESS_AUTO_VERIFICATION);
        }
    }

    /**
     * Any non-zero error clears the branding-done flag and the install ID so that branding can be
     * retried, and moves to the branding error state. A zero error changes only the stored error
     * and the timer.
     */
    @Override
    public void onPrimaryDynamicBrandingFinish(int error) {
        Logger.debug(TAG, "Dynamic branding response.");
        mLastBrandingError = error;
        cancelTimeOutThread();
        if (mLastBrandingError != 0) {
            RegPolicyManager.getInstance(mContext).setDynamicBrandingDone(false);
            RegPolicyManager.getInstance(mContext).setActivationInstallID("");
            setNewState(ACTIVATIONPROGRESS_GETTING_BRANDING_ERROR);
        }
    }

    /**
     * Mirrors onFailed: an empty reply outside POST_ACTIVATION counts as a network error. When the
     * first command's string form begins with "uu", that command is executed to handle the
     * follow-up user update.
     */
    @Override
    public void onResponded(Command[] commands, String reply) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "CMD = "
                    + (commands != null && commands.length > 0 && commands[0] != null ? PINUtils
                            .maskInformation(commands[0].toString()) : commands));
            Logger.debug(TAG, "state = " + mActProg);
            Logger.debug(TAG, "Server reply = " + reply);
        }

        cancelTimeOutThread();
        if (mActProg != ACTIVATIONPROGRESS_POST_ACTIVATION
                && (commands == null || commands.length < 1)) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "ServerResponded cmd = " + commands);
            }
            setNewState(ACTIVATIONPROGRESS_NETWORK_ERROR);
        } else if (commands != null && commands.length >= 1
                && commands[0] != null
                && (commands[0].toString()).startsWith("uu")) {
            Logger.debug(TAG, "Execute second user update command sent after activation.");
            commands[0].execute();
        }
    }

    @Override
    public void onSecondaryDynamicBrandingFinish(int error) {
    }

    /**
     * Same choice as the end of onDynamicBrandingFinish, without starting the services: ask for
     * device details and PIN when showDeviceAndPINScreen says so, otherwise send the UU at once.
     */
    public void proceedAfterActivation() {
        if (showDeviceAndPINScreen()) {
            setNewState(ACTIVATIONPROGRESS_ENTER_DEVICE_DETAILS_AND_PIN);
        } else {
            Logger.debug(TAG, "No device details needed. Proceed after activation.");
            sendUUToServer(false);
        }
    }

    /**
     * Goes through getLoopBackText, so a resent message carries new random content rather than
     * repeating the earlier text.
     */
    public void resendLoopBackMessage(String sPhoneNumber) {
        SmsSender.sendSms(getLoopBackText(), sPhoneNumber, mContext, false);
    }

    /**
     * Clears only the in-memory code; the next getCurrentState will reload it from the policy
     * manager unless the device is already activated.
     */
    public void reset() {
        mActProg = ACTIVATIONPROGRESS_UNKNOWN;
    }

    /**
     * The phone number is added only on a phone that has a stored number. The command is sent with
     * no listener, so this class never sees the result.
     */
    public void resetWSPIN() {

        if (!mPolManager.isTablet() && !TextUtils.isEmpty(mPolManager.getActivationPhoneNumber())) {
            addKeyValueToResetPassword(ResetPINCommand.Keys.ph.toString(),
                    mPolManager.getActivationPhoneNumber());
        }
        resetPINCommand.send(null);
    }

    /**
     * Sends the activation user update. The state changes before the send, to POST_ACTIVATION or
     * to the PIN confirmation popup when showCreateAccount is true. Because onResponded and
     * onFailed ignore non-empty replies in POST_ACTIVATION, the follow-up is driven by the timer
     * started at the end. Any exception here falls back to sendForcedAuthSIM.
     */
    public void sendUUToServer(boolean showCreateAccount) {
        try {
            if (isActivationPermissionGranted(mContext)) {
                StateManager.getInstance(mContext).setActivationUUState(ACTIVATION_VALID_UU);
            } else {
                StateManager.getInstance(mContext).setActivationUUState(ACTIVATION_UNVALID_UU);
            }
            if (!StateManager.getInstance(mContext).hasC2DMTokenBeenSentInUU()) {
                setCSPData(mContext);
            }

            if (!showCreateAccount) {
                // Update the activation state. The user may not need to enter
                // anything.
                setNewState(ACTIVATIONPROGRESS_POST_ACTIVATION);
            } else {
                setNewState(ACTIVATIONPROGRESS_SHOW_PIN_CONFIRMATION_POPUP);
            }

            // A new server interface is built for each call, and this object is set as its
            // response listener.
            sendOtherCommands = new MMSServerInterface(mContext, false);
            if (!mPolManager.isTablet()) {
                String sBuddyInfo = mPolManager.getBuddyInfoForUU();
                Logger.debug(TAG, "sendActivationToServer, sending UU");
                // The buddy value is skipped when it is empty or just a colon, which looks like an
                // empty pair of parts.
                if (!TextUtils.isEmpty(sBuddyInfo) && !sBuddyInfo.equalsIgnoreCase(":")) {
                    mUserUpdateCommand.putField("b", sBuddyInfo);
                }

                if (!TextUtils.isEmpty(mPolManager.getActivationPhoneNumber())
                		&& mConfigManager.canSendSMS()) {
                    Logger.debug(TAG, "Client sending phone number via UU command");
                    mUserUpdateCommand.putField("vm",
                            mPolManager.getActivationPhoneNumber());
                }
            }

            String simIMSI = "";
            TelephonyCapability telephonyCapability = (TelephonyCapability)
                    new CapabilityManagerDelegate(mContext).getCapability("mfe:TelephonyCapability");
            if (telephonyCapability != null) {
                simIMSI = telephonyCapability.getDefaultSmsSubscriberId();
            }
            // The default SMS subscriber's IMSI is sent when it is longer than two characters.
            // Otherwise the value is "nosim" on a tablet or on a phone with no SIM, and in any
            // other case the field is left out.
            if (!TextUtils.isEmpty(simIMSI) && (simIMSI.length() > 2)) {
                mUserUpdateCommand.putField("s", simIMSI);
            } else if (mPolManager.isTablet()
                    || (!mPolManager.isTablet() && CommonPhoneUtils.hasNoSim(mContext))) {
                mUserUpdateCommand.putField("s", "nosim");
            }

            // Only a six-digit PIN is sent. It is then saved again with the second argument set to
            // true.
            if (!TextUtils.isEmpty(mPolManager.getUserPIN())
                    && mPolManager.getUserPIN().length() == 6) {
                mUserUpdateCommand.putField("p", mPolManager.getUserPIN());
                mPolManager.setUserPIN(mPolManager.getUserPIN(), true);
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "User email: " + mPolManager.getUserEmail());
            }
            // The email and the "fa" flag are added only for a dummy account that has an email.
            if (!TextUtils.isEmpty(mPolManager.getUserEmail())
                    && mPolManager.isDummyMcAfeeAccount()) {
                mUserUpdateCommand.putField("e",
                        mPolManager.getUserEmail());
                mUserUpdateCommand.putField(AuthSimCommand_Keys_fa, "1");
            }

            String clientId = CSPPolicyManager.getPolicyManager(mContext).getClientId();
            if (!TextUtils.isEmpty(clientId)) {
                Logger.info(TAG, "Sending CSP client ID in UU command: " + clientId);
                mUserUpdateCommand.putField(UU_KEYS_CSP_ID, clientId);
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "User Update command = "
                        + PINUtils.maskInformation(mUserUpdateCommand.toString()));
            }

            sendOtherCommands.addCommand(mUserUpdateCommand);
            sendOtherCommands.setServerResponseListener(this);

            // The flag is set before the send, so it is already in place whatever the server later
            // answers.
            mPolManager.setSendForcedAuthSIMFlag(true);
            sendOtherCommands.sendCommandsToServer(false, false, false);

            // Timer type 4 runs for half the configured server timeout, and its expiry schedules a
            // user update retry. Integer division comes first: 31 seconds gives 31 / 2 = 15, then
            // 15000. The listener cast needs mListener to be null or a TimeoutListener; a
            // ClassCastException here goes to the catch below.
            mTimeoutThread = new ServerTimeoutThread(
                    mConfigManager.getIntegerConfig(Configuration.SERVER_TIMEOUT_SECS) / 2
                            * 1000,
                    4, this, (ServerTimeoutThread.TimeoutListener) mListener);
            mTimeoutThread.start();
        } catch (Exception e) {
            Logger.error(TAG, "Exception: ", e);
            sendForcedAuthSIM();
        }

    }

    /**
     * Final step of activation. It saves the email for PIN use, starts the subscription with
     * server time when payments are enabled, records the SIM state through handleActivation, and
     * starts the security-question tip service when that feature is on, before switching to
     * ACTIVATED.
     */
    public void sendingActivationDone() {
        String email = mPolManager.getUserEmail();
        if (!TextUtils.isEmpty(email)) {
            mPolManager.setPhoneEmailForPIN(email);
        }
        if (mConfigManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
            mPolManager.startSubscription(mPolManager.getCurrentTimeFromServer());
        }
        handleActivation();
        if (ConfigManager.getInstance(mContext).getBooleanConfig(Configuration.SECURITY_QUESTION_ENABLED)) {
            Intent reportNiceTime =QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.toIntent(mContext);
            mContext.startService(reportNiceTime);
        }

        setNewState(ACTIVATIONPROGRESS_ACTIVATED);
    }

    /**
     * Written under mSyncAction to pair with getActionAfterActivation.
     */
    public void setActionAfterActivation(String command) {
        synchronized (mSyncAction) {
            mActionAfterActivated = command;
        }
    }

    /**
     * This function is called to set the activation code of the user.
     * @param code The activation code
     */
    public void setActivationCode(String code) {
        mPolManager.setActivationCode(code);
    }

    /**
     * Also moves the tick callback of a timer that is already running, so a newly attached screen
     * receives its ticks.
     */
    public void setActivationListener(StateListener listener, ServerTimeoutThread.TimeoutListener tlistener) {
        mListener = listener;

        if (mTimeoutThread != null) {
            mTimeoutThread.setTickCallBack(tlistener);
        }
    }

    public void setActivationWebPageInstance(ActivationWebPage obj) {
        mActivationWebPage = obj;
    }

    /** This API is used to update the State. */
    public void setNewState(int newState) {
        // The old code is saved as the previous state before it is replaced; getCurrentState
        // relies on this to recover from NETWORK_ERROR. The in-memory code is updated before the
        // listener runs, so the listener sees the new value.
        mPolManager.setPreviousActivationState(mActProg);
        int prevState = mActProg;
        mActProg = newState;
        try {
            // if caller throws exception, store the state to show OOBE web
            // activation page
            if (mListener != null) {
                mListener.newState(prevState, mActProg);
            }
        } catch (Exception e) {
            newState = ACTIVATIONPROGRESS_AUTO_VERIFICATION;
        }
        // Saves the requested state, or AUTO_VERIFICATION if the listener threw. In that case the
        // in-memory code still holds the requested state.
        mPolManager.setActivationState(newState);
    }

    public void setPreload() {
        mIsPreload = true;
    }

    public void setupActivationData() {
    }

    /**
     * True if any one of three holds: PIN fields are shown and a PIN is asked for, no user email
     * is stored, or a phone set to show its number has a usable SIM. Example: a tablet with a
     * stored email and no PIN fields gives false, so the UU is sent directly.
     */
    public boolean showDeviceAndPINScreen() {
        //when AskPin is True Or AskForPin on SideLoadCase
        Boolean bAskPin = mConfigManager.getBooleanConfig(Configuration.CREATE_ASK_PIN)
                || StateManager.getInstance(mContext).areRegistrationPINFeaturesEnabled();

        //get Sim information for isPhoneNo
        String simIMSi = CommonPhoneUtils.getSimIMSI(mContext);

        //if Configuration is DisplayPIN OR no user email OR IsNotTablet and DisplayPhoneNo
        return (mConfigManager.displayPINCreationFields() && bAskPin)
                || TextUtils.isEmpty(mPolManager.getUserEmail())
                || (!mPolManager.isTablet() && mPolManager.displayPhoneNo()
                        && !TextUtils.isEmpty(simIMSi)
                        && (simIMSi.length() > 2));
    }

    /**
     * Timer type 3 runs for the full server timeout; for example, 30 seconds gives 30000. When it
     * expires, the phone-state task is abandoned and the flow moves to web registration.
     */
    public void startCheckPhoneStateTimeoutThread() {
        try {
            mTimeoutThread = new ServerTimeoutThread(
                    mConfigManager.getIntegerConfig(ConfigManager.Configuration.SERVER_TIMEOUT_SECS)
                            * 1000, 3, this,
                    (ServerTimeoutThread.TimeoutListener) mListener);
            mTimeoutThread.start();
        } catch (Exception e) {
            Logger.error(TAG, "Exception ", e);
        }
    }

    /**
     * Start timeout thread for Async dynamic branding task.
     */
    public void startGettingDynamicBranding(Context context) {
        // Timer type 2 runs for twice the loopback timeout: 60 seconds gives 120000. It is started
        // before branding begins, so a branding call that never answers still moves the flow on.
        // No tick listener is passed.
        mTimeoutThread = new ServerTimeoutThread(mConfigManager
                .getIntegerConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 2000,
                2, this, null);
        mTimeoutThread.start();
        new DynamicBrandingManagerDelegate(mContext).startDynamicBranding(this);
    }

    /**
     * The earlier timer is cancelled first. Outside the MSISDN flow, a type-1 loopback timer
     * starts, auto-verification is switched off and the state becomes LOOP_BACK_CHECK; in the
     * MSISDN flow none of this happens and no timer runs.
     */
    public void startLoopBack(String msisdn) {
        cancelTimeOutThread();
        if (!mPolManager.isMSISDNFlow()) {
            mTimeoutThread = null;
            mTimeoutThread = new ServerTimeoutThread(mConfigManager
                    .getIntegerConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 1000,
                    1, this, (ServerTimeoutThread.TimeoutListener) mListener);
            mTimeoutThread.start();

            mPolManager.setAutoVerification(false);

            setNewState(ACTIVATIONPROGRESS_LOOP_BACK_CHECK);
        }

        String current_Number = mPolManager.getActivationPhoneNumberForSMS();
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);

        /***
         * Skip sending the loopback message if the number is the one already stored,
         * or if neither general SMS nor SIM tracking is allowed.
         */
        if (msisdn.equalsIgnoreCase(current_Number)
                || !(mConfigManager.isGeneralSmsAllowed() ||
                        lmd.isFeatureEnabled(mContext.getString(R.string.feature_track_sim)))) {
            // The hidden-toast flag is set before the direct call, so no success toast appears for
            // a number that was not actually checked by SMS.
            mHideVerifiedPhoneToast = true;
            loopBackSMSReceived(msisdn);
        } else {
            SmsSender.sendSms(getLoopBackText(), msisdn, mContext, false, false);
        }
    }

    /**
     * Runs the license-changed notification asynchronously through the delegate and does not wait
     * for it.
     */
    public void startOtherComponentsAfterActivation() {
        new LicenseManagerDelegate(mContext).notifyLicenseChangedAsync();
    }

    /**
     * Start some services after successful activation
     */
    public void startServicesAfterActivation() {
        Logger.debug(TAG, "Starting services after activation");
        // Messaging registration runs on AsyncExecutor, off the caller's thread, and only when
        // messaging is available. A failure is logged as a warning and does not stop the
        // server-activated flag or the SCHEDULE_HB broadcast.
        final MessagingManager mm = new MessagingManagerDelegate(mContext);
        if (mm.isAvailable()) {
            AsyncExecutor.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        mm.register();
                    } catch (Exception e) {
                        Logger.warn(TAG, "startServicesAfterActivation()", e);
                    }
                }
            });
        }
        mPolManager.setServerActivated(true);
        mContext.sendBroadcast(QuaveVexIntents.SCHEDULE_HB.toIntent(mContext));
    }

    /**
     * Dispatches on the type number each timer was created with: 1 is the loopback SMS, 2 is
     * branding, 3 is the phone-state check, and 4 is the UU send. The reference is cleared first
     * so isTimeoutThreadRunning turns false. Every branch that calls stateTimedOut needs mListener
     * to be set.
     */
    @Override
    public void timeoutThreadExit(int nThreadType) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "timeoutThreadExit id " + nThreadType);
        }
        mTimeoutThread = null;
        switch (nThreadType) {
        case 0:
            mListener.stateTimedOut(mActProg);
            setNewState(ACTIVATIONPROGRESS_ENTER_DEVICE_DETAILS_AND_PIN);
            break;

        // Loopback timeout: the unverified number is cleared, along with the email of a dummy
        // account, and the UU is sent anyway with the same popup rule that loopBackSMSReceived
        // uses.
        case 1:
            mListener.stateTimedOut(mActProg);
            mPolManager.setActivationNumber("");

            if (mPolManager.isDummyMcAfeeAccount()) {
                mPolManager.setUserEmail("");
            }
            Logger.debug(TAG, "Finished resetting number after timeout.");
            boolean hasWSAccount = mPolManager.hasIxsaRixAccount();
            boolean showPinCreationPopup = mConfigManager.getBooleanConfig(ConfigManager.Configuration.SHOW_PIN_CREATION_CONFIRMATION_POPUP);
            Logger.debug(TAG, "timeoutThreadExit: hasWSAccount: " + hasWSAccount
                    + "showPinCreationPopup: " + showPinCreationPopup);

            sendUUToServer(showPinCreationPopup && !hasWSAccount);
            break;

        // Branding timeout: the flow goes on without branding, using the same PIN-screen choice as
        // proceedAfterActivation.
        case 2:
            mListener.stateTimedOut(mActProg);
            Logger.debug(TAG, "Dynamic branding times out. Proceed to next step.");
            if (showDeviceAndPINScreen()) {
                setNewState(ACTIVATIONPROGRESS_ENTER_DEVICE_DETAILS_AND_PIN);
            } else {
                Logger.debug(TAG, "No device details needed. Proceed after dynamic branding timed out.");
                sendUUToServer(false);
            }
            break;

        // UU timeout: no state change and no stateTimedOut call; a user update is scheduled
        // through UserUpdateThread.
        case 4:
            UserUpdateThread.scheduleUserUpdate(mContext, true);
            break;

        // The static ActivationActivity flag is cleared and the pending phone-state task is
        // cancelled with interruption before moving to web registration.
        case 3:
            ActivationActivity.mIsCheckPhoneState = false;
            if (mCheckPhoneStateTask != null) {
                mCheckPhoneStateTask.cancel(true);
                mCheckPhoneStateTask = null;
            } else {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG,
                            "Error  not expected thread id for mCheckPhoneStateTask:"
                                    + nThreadType);
                }
            }
            mListener.stateTimedOut(mActProg);
            setNewState(ACTIVATIONPROGRESS_WEB_REGISTRATION);
            break;
        default:
            break;
        }
    }
}
