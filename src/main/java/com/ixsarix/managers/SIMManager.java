/*
 * Watches the SIM card and reacts when it changes. checkSimStateChanged is the entry point: it
 * first runs any signed command file found on external storage, then polls
 * CommonPhoneUtils.getSimState with rechecks and growing waits until the state settles. For SIM
 * states that reach the final switch, it sends an AuthSim command through CommandWrapper and may
 * lock the device, alert buddies by SMS or locate them, as PolicyManager and WSFeatureConfig
 * allow. Static fields carry the previous state and the "AuthSim already sent" flags from one call
 * to the next, so repeated events do not resend the same report.
 */
package com.ixsarix.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.encryption.RSAUtil;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.commands.DisconnectCommand;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.BuddySmsSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.CommonPhoneUtils.SimState;
import com.ixsarix.utils.ContactEmailUtils;
import com.ixsarix.utils.LegacyContactUtils;
import com.ixsarix.utils.StringUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SIMManager {

    private static final String LOG_TAG = "SIMManager";


    /**
     * State seen at the end of the previous check, in any instance. SAFE_SAME and NO_SIM handling
     * compare against it so that a repeated event does not resend or relock.
     */
    private static CommonPhoneUtils.SimState lastSimState = CommonPhoneUtils.SimState.UNKNOWN;
    /**
     * Set after an AuthSim for SAFE_SAME and cleared by SAFE_DIF or by NO_SIM on a tablet, so
     * SAFE_SAME reports only once until another state intervenes.
     */
    private static boolean safeSimAuthSent = false;
    private static boolean unsafeSimAuthSent = false;
    /**
     * Only logged and overwritten with the default SMS subscriber ID whenever an AuthSim is sent;
     * the initial text is never compared with anything.
     */
    private static String lastSmsImsi = "LAST_IMSI_NUMBER_FOR_SMS";

    /**
     * Number of telephony-unknown rechecks allowed before the state is taken as NO_SIM; the sixth
     * recheck (count 6 > 5) forces NO_SIM.
     */
    private final int maxSimRechecks = 5;
    /**
     * Upper bound in milliseconds for the retry wait (9 min 45 s); once the grown backoff passes
     * it, an UNKNOWN state becomes NO_SIM.
     */
    private final long maxRetryBackoff = 585000;

    public enum SIM_CHANGE_CALL_REASON{
        AIRPLANE_MODE,
        SIM_STATE_CHANGE,
        BOOT_START
    };

    /**
     * If an SMS is requested but the user's options forbid SMS, nothing is sent; a pending AuthSim
     * flag is stored in PolicyManager instead. Otherwise it delegates with the FA parameter false.
     */
    private void sendAuthSim(final Context context, final boolean sendSms,
                             final boolean lockDevice, final BaseWSService service, boolean
            runInBackground){
        if (sendSms && !ConfigManager.getInstance(context).canSendSMSByUserOptions()) {
            PolicyManager policyManager = PolicyManager.sharedInstance(context);
            policyManager.setHasPendingAuthSim(true);
            return;
        }
        runAuthSimCommand(context, sendSms, lockDevice, false, service, runInBackground);
    }

    private void runAuthSimCommand(final Context context, final boolean sendSms,
                                   final boolean lockDevice, final boolean isFAParam,
                                   final BaseWSService service, boolean runInBackground) {
        // operationStart is called on the caller's thread before dispatch, in both foreground and
        // background modes.
        service.operationStart(LOG_TAG, "send auth sim");
        if(runInBackground){
            AsyncExecutor.runAsync(new Runnable() {
                @Override
                public void run() {
                    CommandWrapper.sendAuthSimChecked(context, sendSms, lockDevice, isFAParam, service);
                }
            });
        }else{
            CommandWrapper.sendAuthSimChecked(context, sendSms, lockDevice, isFAParam, service);
        }
    }

    /**
     * Buddy location and the buddy SMS depend only on their flags and on buddy notification being
     * enabled, so they run even when locking is off or the device is already locked. A lock
     * happens only when the lock feature and PIN features are enabled, bLock is true and
     * bWasAlreadyLocked is false.
     */
    private void checkPolicyAndLockPhone(final Context context,
                                         boolean bAlarmPolicy, boolean bLocationPolicy,
                                         boolean bLock, boolean bWasAlreadyLocked,
                                         int nLockReason, boolean bNotifySIMSecurity) {
        final PolicyManager policyManager = PolicyManager.sharedInstance(context);

        if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
            Logger.debug(LOG_TAG, "checkPolicyAndlockPhone : bLock: " + bLock + " bWasAlreadyLocked:" + bWasAlreadyLocked + "nLockReason :" +nLockReason);
        }
        if(bLocationPolicy && !WSConfigManager.isBuddyNotificationDisabled(context))
        {
            CommandWrapper.sendLocateAllBuddies(context.getApplicationContext());
            Logger.debug(LOG_TAG, "Buddy location notification done.");
        }
        if (bNotifySIMSecurity && !WSConfigManager.isBuddyNotificationDisabled(context)) {
            // SIM Security - Notify my buddies when I switch my SIM card
            if(ConfigManager.getInstance(context).canSendSMSByUserOptions()){
                String sFmt = context.getResources().getString(R.string.ws_unsafe_sim_sms_body);
                String mUserName = policyManager.getUserName();
                String userNumber;
                // An empty user name falls back to the activation phone number, which fills the
                // single placeholder of the SMS template.
                if(mUserName.length() == 0){
                    userNumber =  policyManager.getActivationPhoneNumber();
                } else {
                    userNumber = mUserName;
                }
                String smsBody = StringUtils2.formatPlaceholders(sFmt, new String[]{userNumber});
                BuddySmsSender.sendToBuddies(context.getApplicationContext(), smsBody);
                Logger.debug(LOG_TAG, "Sending SIM notification to buddies");
            }
        }
        if (!WSFeatureConfig.ELock_Device.isEnabled(context)){
            Logger.debug(LOG_TAG, "will not lock only when lock is disabled");
        }
        else if(policyManager.arePINFeaturesEnabled()){
            if (bLock && !bWasAlreadyLocked) {

                String lockMsg = policyManager.getLockMessage();
                // The stored lock message is used as is unless it contains "{0}". With no buddy
                // numbers, the slot gets the user e-mail, or the setup e-mail when that is empty.
                // With buddy numbers, the message is swapped for the buddy lock template filled
                // with those numbers.
                if(lockMsg.contains("{0}")){
                    String buddyNumbers = policyManager.getBuddyNumersAsString(true, true);
                    String email = "";

                    if (buddyNumbers.equals("")) {
                        Logger.debug(LOG_TAG, "Buddy numbers list is null.");

                        email = StateManager.getInstance(context).getUserEmail();
                        if (TextUtils.isEmpty(email)) {
                            email = ContactEmailUtils.getSetupEmailAddress(context);
                        }
                        lockMsg = StringUtils2.formatPlaceholders(lockMsg, new String[]{email});
                    } else {
                        String uMsgfmt = context.getResources().getString(R.string.ws_def_lock_msg_buddy);
                        lockMsg = StringUtils2.formatPlaceholders(uMsgfmt, new String[]{buddyNumbers});
                    }
                }
                CommandWrapper.lockPhoneWithMessage(context.getApplicationContext(), lockMsg, bAlarmPolicy, nLockReason);
            }
        } else {
            Logger.debug(LOG_TAG, "ws is disabled (pin feature is disabled) not locking the device");
        }
    }

    /**
     * NO_SIM and OFFLINE record the SIM as absent; SIM_PIN_REQUIRED, SAFE_SAME and SAFE_DIF record
     * it as present; every other state, UNSAFE_SAME and UNSAFE_DIF included, records it as absent.
     */
    private void updateSimPresence(SimState simState, PolicyManager policyManager){

        if(simState == CommonPhoneUtils.SimState.NO_SIM ||
                simState == CommonPhoneUtils.SimState.OFFLINE){
            Logger.debug(LOG_TAG, "Setting SIM state false.");
            policyManager.simPresent(false);

        }else if(simState == CommonPhoneUtils.SimState.SIM_PIN_REQUIRED){
            Logger.debug(LOG_TAG, "Checking SIM state.");
            if(simState != CommonPhoneUtils.SimState.UNKNOWN){
                Logger.debug(LOG_TAG, "Setting SIM state true.");
                policyManager.simPresent(true);
            }
        }else if(simState == CommonPhoneUtils.SimState.SAFE_SAME ||
                simState == CommonPhoneUtils.SimState.SAFE_DIF){
            Logger.debug(LOG_TAG, "Setting SIM state true.");
            policyManager.simPresent(true);
        }else{
            Logger.debug(LOG_TAG, "Setting SIM state false.");
            policyManager.simPresent(false);
        }
    }

    /**
     * Substring test on the release string, so "5.1" and "5.1.1" both match.
     */
    private static boolean isAndroid51() {
        String ver = Build.VERSION.RELEASE;
        return ver != null && ver.contains("5.1");
    }

   /**
    * Returns true when the telephony capability is unavailable or there are zero SIMs. Slots with
    * an empty subscriber ID are skipped, so only readable IDs must pass isSafeSimIMSI; the first
    * one that fails returns false.
    */
   private boolean allSimsSafe(final Context context) {
        /* return true if all the sims in the system are in the safe zone */
        PolicyManager policyManager = PolicyManager.sharedInstance(context);
        TelephonyCapability mPhoneCapbility = (TelephonyCapability) new CapabilityManagerDelegate(context).getCapability("mfe:TelephonyCapability");
        if (mPhoneCapbility != null) {
            int simcount = mPhoneCapbility.getSimCount();
            for (int i = 0; i < simcount; i++) {
                String subsId = mPhoneCapbility.getSubscriberId(i);
                if (!TextUtils.isEmpty(subsId)) {
                    if (!policyManager.isSafeSimIMSI(subsId)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Set by readSdCardCommands when a parsed command is a DisconnectCommand and read by
     * checkSdCardCommandsAndWait to block until deactivation.
     */
    private boolean disconnectPending = false;

    /**
     * Returns true whenever an SD card is present, whether or not a command file was found, so
     * callers use it to avoid reading the card twice in one check.
     */
    private boolean checkSdCardCommandsAndWait(Context context) {
        boolean runForSdCard = false;
        if (CommonPhoneUtils.isSdCardPresent()) {
            runForSdCard = true;
            readSdCardCommands(context);
            if (disconnectPending) {
                // Polls every 500 ms. An interrupt is logged and polling goes on, so this returns
                // only once the disconnect has deactivated the device.
                while (disconnectPending) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.error(LOG_TAG, "DC happening check interrupted", e);
                    }
                    // The loop ends only when PolicyManager reports the device as no longer
                    // activated.
                    disconnectPending = PolicyManager.sharedInstance(context).isActivated();
                }
            }
        }
        return runForSdCard;
    }

    /**
     * Runs only on an activated device. It reads a file named "ixsarix" at the root of external
     * storage, checks its signature, decrypts it, and queues the commands it holds if they are
     * meant for this device. Any exception is logged and swallowed, so a bad file never aborts the
     * SIM check.
     */
    private void readSdCardCommands(Context context) {
        if(!PolicyManager.sharedInstance(context).isActivated()) {
            Logger.debug("SDCardWatcher", "IxsaRix is not activated. Abandoning quest for God");
            return;
        }
        String fileName = "ixsarix";
        File sdCard = Environment.getExternalStorageDirectory();
        if(!sdCard.canRead()) {
            Logger.debug("SDCardWatcher", "Cannot read SDCard");
            return;
        }
        Logger.debug("SDCardWatcher", "There is hope, God might exist!");
        File wsFile = new File(sdCard, fileName);
        if(!wsFile.exists()) {
            Logger.debug("SDCardWatcher", "This product is an atheist.");
            return;
        }
        Logger.debug("SDCardWatcher", "God exists!");
        try {
            FileInputStream fis = new FileInputStream(wsFile);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            StringBuffer sb = new StringBuffer();
            String line;
            // Lines are joined without separators so the whole file becomes one string for the
            // full-string regex match.
            while((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            isr.close();
            fis.close();
            String temp = sb.toString();
            // Group 1 is the encrypted payload and group 2 the Base64 signature; matches()
            // requires the entire content to fit this envelope, whitespace between tags allowed.
            Pattern p = Pattern.compile("<WaveSecure>[\\s]*<EncryptedData>[\\s]*(.*)[\\s]*</EncryptedData>[\\s]*<Signature>[\\s]*(.*)[\\s]*</Signature>[\\s]*</WaveSecure>");
            Matcher m = p.matcher(temp);
            if(m.matches()) {
                Logger.debug("SDCardWatcher", "File parsed correctly");
                if(2 == m.groupCount()) {
                    String encryptedString = m.group(1);
                    String base64EncodedDigitalSignature = m.group(2);
                    Logger.debug("SDCardWatcher", "Extracted encrypted data and signature");
                    // The signature is checked over the still-encrypted text, before any
                    // decryption.
                    if(RSAUtil.verifySignature(encryptedString, base64EncodedDigitalSignature)) {
                        Logger.debug("SDCardWatcher", "Signature verified");
                        // The file is deleted as soon as the signature verifies, before the IMEI
                        // check, so a signed file for another device is still removed when storage
                        // is writable.
                        if(sdCard.canWrite()) {
                            Logger.debug("SDCardWatcher", "God does not exist anymore");
                            wsFile.delete();
                        }else{
                            Logger.debug("SDCardWatcher", "God is omnipresent. Presence could not be removed from SD Card");
                        }
                        // Decrypts with the default value of the ENC_BASE_KEY configuration, not a
                        // per-device value.
                        String BASE_KEY = ConfigManager.Configuration.ENC_BASE_KEY.getDefaultValue();
                        String decryptedString = AESEncryption.CBCBase64DecodeAndDecryptString(encryptedString, BASE_KEY);
                        String[] tokens = decryptedString.split("\n");
                        if(tokens.length >= 2) {
                            if(tokens[0].trim().compareTo(CommonPhoneUtils.getImei(context)) == 0) {
                                for(int i = 1; i < tokens.length; i++) {
                                    Command command = CommandParser.parseOneCommandString(context, tokens[i].trim(), "");
                                    // A disconnect command makes checkSdCardCommandsAndWait hold
                                    // the caller until the disconnect has run.
                                    if(command instanceof DisconnectCommand) {
                                        disconnectPending = true;
                                    }
                                    CommandWrapper.queueCommand(context, command);
                                }
                            }else{
                                Logger.debug("SDCardWatcher", "IMEI does not match");
                                return;
                            }
                        }else{
                            Logger.debug("SDCardWatcher", "Less than two lines");
                            return;
                        }
                    }else {
                        Logger.debug("SDCardWatcher", "Signature could not be verified");
                        return;
                    }
                }else{
                    Logger.debug("SDCardWatcher", "Group count does not match");
                    return;
                }
            }else {
                Logger.debug("SDCardWatcher", "File did not parse correctly");
                return;
            }
        } catch (Exception e) {
            Logger.warn("SDCardWatcher", "Uh oh!", e);
        }
    }
    /**
     * Stores zero in the FORCED_AUTHSIM_COUNT setting; called after an AuthSim for an unsafe SIM
     * is sent.
     */
    private void resetForcedAuthSimCount(final Context context) {
        ConfigManager cfgMgr = ConfigManager.getInstance(context);
        cfgMgr.setIntegerConfig(ConfigManager.Configuration.FORCED_AUTHSIM_COUNT, 0);
    }

    /**
     * Locking is on this instance, while the static state fields are shared by all instances. When
     * not booting, each poll waits at least 2 s, and UNKNOWN states add backoff waits, so one call
     * can block for many minutes and should not run on the main thread.
     */
    public synchronized void  checkSimStateChanged(BaseWSService service, boolean bIsBoot,
                                         boolean corruptedSettings, boolean bNotifyPhoneState, SIM_CHANGE_CALL_REASON
                                                     xcallReason) {

        if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
            Logger.debug(LOG_TAG, "Checking sim state changed callReason: " + xcallReason);
        }

        // Counts telephony-unknown rechecks within this call only; it restarts at zero on every
        // call.
        int nRechecksSoFar = 0;

        /*
            "service" is used to operationStart() for AuthSim actions.
         */

        Context context = service.getBaseContext().getApplicationContext();
        // Stays empty when the telephony capability is missing, and that empty value is then
        // stored into lastSmsImsi by any AuthSim branch.
        String currSmsIMSI ="";
        TelephonyCapability mPhoneCapbility = (TelephonyCapability) new CapabilityManagerDelegate(context).getCapability("mfe:TelephonyCapability");
        if (mPhoneCapbility != null) {
            currSmsIMSI = mPhoneCapbility.getDefaultSmsSubscriberId();
        }

        if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
            Logger.debug(LOG_TAG, " previous IMSI for SMS is " + lastSmsImsi + " current is " + currSmsIMSI);
        }

        // SD card commands run before the lock state is read, so a queued disconnect completes
        // before any SIM decision is made.
        boolean bSdCommandsExecuted = checkSdCardCommandsAndWait(context);

        /* remember the device lock state in order to make decisions in case of sim change */
        PolicyManager policyManager = PolicyManager.sharedInstance(context);
        // Lock state captured once, before polling; every later branch uses this snapshot rather
        // than the live value.
        boolean bAlreadyLocked = policyManager.isDeviceLocked();

        /*
            check policy on lock and enforce. if enforce, than do the actual policy check(buddy message etc)
        */
        Logger.debug(LOG_TAG, "Checking sim state changed2");
        // Each policy flag is forced false when its feature is disabled, so a stored policy cannot
        // trigger an action whose feature is off.
        boolean bAlarmPolicy = policyManager.getAlarmOnLockPolicy();
        if(!WSFeatureConfig.ELock_Device.isEnabled(context)) {
            bAlarmPolicy = false;
        }

        boolean bLocationPolicy = policyManager.getLocationOnLockPolicy();
        if(!WSFeatureConfig.ETrack_Location.isEnabled(context)) {
            bLocationPolicy = false;
        }

        boolean bAutoLockPolicy = policyManager.getAutoLockOnSIMChangePolicy();
        if(!WSFeatureConfig.ELock_Device.isEnabled(context)) {
            bAutoLockPolicy = false;
        }

        boolean bAutoLockPolicy_temp = policyManager.getAirplaneLockPolicy();
        if(!WSFeatureConfig.ELock_Device.isEnabled(context)) {
            bAutoLockPolicy_temp = false;
        }
        boolean bAutoLockPolicyAirplane = bAutoLockPolicy_temp;

        boolean bNotifySIMSecurity = WSFeatureConfig.ETrack_SIM.isEnabled(context);

        Logger.debug(LOG_TAG, "Checking sim state changed3");

        /*
            Already locked: do not lock or sound the alarm again
         */
        if(bAlreadyLocked){
            // The airplane lock flag is not cleared here, but checkPolicyAndLockPhone still skips
            // the lock because it receives bAlreadyLocked.
            bAutoLockPolicy = bAlarmPolicy = false;
        }

        // Read before polling; NO_SIM locks only when a SIM was present at the last boot.
        boolean wasSimPresentOnLastBoot = policyManager.wasSIMPresentOnLastBoot();
        if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
            Logger.debug(LOG_TAG,  "SIM present on last boot: " + wasSimPresentOnLastBoot);
        }

        // Starts at 1 s and grows by 60% after each UNKNOWN wait, truncated to whole ms: 1000,
        // 1600, 2560, 4096, 6553 and so on up to 450254. The next value, 720406, exceeds
        // maxRetryBackoff, so the following UNKNOWN poll becomes NO_SIM after about 1199 s of
        // backoff sleeps.
        long retryBackoff = 1000;
        CommonPhoneUtils.SimState simState;
        do {

            Logger.debug(LOG_TAG, "start Checking sim state ");
            simState = CommonPhoneUtils.getSimState(context, bIsBoot, bNotifyPhoneState);

            if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
                Logger.debug(LOG_TAG, "Checking sim state changed6 " + simState.toString());
            }


            // The 2 s pause applies to every poll outside boot, in addition to any backoff sleep
            // below.
            if (!bIsBoot) {
                // Pause between checks when not booting
                try {
                    Logger.debug(LOG_TAG, "Checking sim state changed7");
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Logger.error(LOG_TAG, "", e);
                }

            }
            if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
                Logger.debug(LOG_TAG, "handleBootComplete - sim state is: " + simState.toString());
            }

            // Only absent, offline, unknown, PIN-locked or still-pending states are examined
            // further. Any other settled state leaves the method in the else branch below, so the
            // SAFE and UNSAFE cases of the switch are reached only when isSimStatePending reports
            // true.
            if (simState == SimState.NO_SIM || simState == SimState.OFFLINE || simState ==
                    SimState.UNKNOWN || simState == SimState.SIM_PIN_REQUIRED
                    || CommonPhoneUtils.isSimStatePending(context) ) {

                // Retried here because the SD card may have been missing on the first attempt.
                if(!bSdCommandsExecuted) {
                    bSdCommandsExecuted = checkSdCardCommandsAndWait(context);
                }
                // Airplane mode is checked only for SIM_STATE_CHANGE events; on boot or
                // airplane-mode events an UNKNOWN state goes straight to the backoff below.
                if(simState == SimState.UNKNOWN && xcallReason == SIM_CHANGE_CALL_REASON.SIM_STATE_CHANGE) {
                    // Android specific airplane mode check
                    // in airplane mode, the simstate returns unknown.
                    if(Settings.System.getInt(context.getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                        simState = SimState.OFFLINE;
                    } else if(CommonPhoneUtils.getTelephonySimState(context) == 5) {
                        // Telephony reports a value of 5 while the state is still unknown; recheck a limited number of times
                        simState = SimState.UNKNOWN;
                        ++nRechecksSoFar;
                        if(nRechecksSoFar > maxSimRechecks){
                            // Count already high, time to assume NO_SIM :)
                            simState = SimState.NO_SIM;
                        }
                        if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
                            Logger.debug(LOG_TAG, "recheckIfSimUnknown: " + nRechecksSoFar +
                                    " Max recheck: " + maxSimRechecks);
                        }
                    }
                }
                if (simState == SimState.UNKNOWN) {
                    // On Android 5.1 outside boot, polling stops once the backoff reaches 30 s.
                    // The waits 1000 through 26838 come first, about 70 s in total over 8 sleeps,
                    // and at 42940 the state becomes NO_SIM.
                    if ((!bIsBoot && isAndroid51()) && retryBackoff >= (60 * 500)) {
                        simState = SimState.NO_SIM;
                        break;
                    } else {
                        Logger.error(LOG_TAG, "retryBackoff is " + (retryBackoff / 1000) + "s");
                        if (retryBackoff > maxRetryBackoff) {
                            simState = SimState.NO_SIM;
                        } else {
                            try {
                                Thread.sleep(retryBackoff);
                            } catch (InterruptedException e) {
                                Logger.error(LOG_TAG, "", e);
                            }
                            // Doubles as the loop's exit path: a state still UNKNOWN repeats the
                            // do-while, and a state turned into NO_SIM here or above ends it.
                            retryBackoff = (long) (retryBackoff * 1.6); /*add 60% per iteration*/
                        }
                    }
                }
            } else {
                // SIM state is settled; nothing more to handle here
                if(policyManager.isDeviceLocked()) {
                    // Re-applies the existing lock for a settled state. No AuthSim, presence
                    // update or SD card retry happens on this path.
                    CommandWrapper.enforceDeviceLock(context);
                }
                lastSimState = simState;
                return;
            }

            if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
                Logger.debug(LOG_TAG, "simState in a check: " + simState);
            }

        }
        while (simState == SimState.UNKNOWN);

        if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
            Logger.debug(LOG_TAG, "final simState: " + simState);
        }

        // Presence is stored before the switch, so wasSIMPresentOnLastBoot on a later boot
        // reflects the state settled now.
        updateSimPresence(simState, policyManager);

        // A state set to OFFLINE or NO_SIM inside the loop, or a SIM_PIN_REQUIRED state, lands
        // here. The AuthSim branches pass sendSms false, so none of them takes the SMS-deferral
        // path in sendAuthSim.
        switch (simState) {

            case SAFE_SAME:
                // Sends at most once while the state stays SAFE_SAME; SAFE_DIF, or NO_SIM on a
                // tablet, clears the flag so a later SAFE_SAME reports again.
                if(policyManager.isActivated() && lastSimState != SimState.SAFE_SAME && !safeSimAuthSent) {
                    sendAuthSim(context, false, bAlreadyLocked, service, false);
                    Logger.debug(LOG_TAG, "SAFE_SAME SIM - AuthSIM sent");
                    lastSmsImsi = currSmsIMSI;
                    safeSimAuthSent = true;
                }
                // On a multi-SIM device another inserted SIM may fail isSafeSimIMSI even though
                // this state is SAFE_SAME, and that still triggers the lock path with reason 4.
                if(!allSimsSafe(context))
                    checkPolicyAndLockPhone(context, bAlarmPolicy,
                            bLocationPolicy, bAutoLockPolicy, bAlreadyLocked,
                            4,
                            bNotifySIMSecurity);
                break;

            case SAFE_DIF:
                // Sends every time and clears safeSimAuthSent, so a return to SAFE_SAME is
                // reported again.
                if(policyManager.isActivated() ) {
                    sendAuthSim(context, false, bAlreadyLocked, service, false);
                    Logger.debug(LOG_TAG, "SAFE_DIF SIM - AuthSIM sent");
                    lastSmsImsi = currSmsIMSI;
                    safeSimAuthSent = false;
                }
                if(!allSimsSafe(context))
                    checkPolicyAndLockPhone(context, bAlarmPolicy,
                        bLocationPolicy, bAutoLockPolicy,
                        bAlreadyLocked, 4, bNotifySIMSecurity);
                break;

            case UNSAFE_SAME:
                // Sends once until UNSAFE_DIF or a tablet NO_SIM clears the flag. If the device is
                // already locked, the boot count for this SIM serial is decremented; otherwise the
                // lock path runs.
                if (policyManager.isActivated() && !unsafeSimAuthSent) {
                    sendAuthSim(context, false, bAlreadyLocked, service,false);
                    Logger.debug(LOG_TAG, "UNSAFE_SAME SIM - AuthSIM sent");
                    lastSmsImsi = currSmsIMSI;
                    unsafeSimAuthSent = true;
                    resetForcedAuthSimCount(context);
                    if(bAlreadyLocked) policyManager.decrementBootCountForSim(CommonPhoneUtils.getSimSerial(context));
                    if(!bAlreadyLocked) {
                        Logger.debug(LOG_TAG, "bAlreadyLocked is false");
                        Logger.debug(LOG_TAG, "start lock device");
                        checkPolicyAndLockPhone(context, bAlarmPolicy,
                                bLocationPolicy, bAutoLockPolicy,
                                bAlreadyLocked,
                                4, bNotifySIMSecurity);
                    }
                }
                break;

            case UNSAFE_DIF:
                if (policyManager.isActivated()) {
                    // Runs in the background and asks for a lock when auto-lock on SIM change
                    // applies or the device is already locked; the flag is cleared so a later
                    // UNSAFE_SAME sends again.
                    sendAuthSim(context, false, bAutoLockPolicy || bAlreadyLocked, service,true);
                    Logger.debug(LOG_TAG, "UNSAFE_DIF - AuthSIM sent");
                    resetForcedAuthSimCount(context);
                    lastSmsImsi = currSmsIMSI;
                    unsafeSimAuthSent = false;
                    long now = System.currentTimeMillis();
                    int latestContactID = 0;
                    // Insertion time and latest contact ID are recorded only while the stored time
                    // is zero, so the first unsafe insertion is kept across later ones. SDK
                    // versions above 4 use ContactEmailUtils, others LegacyContactUtils.
                    if(PolicyManager.sharedInstance(context).getUnsafeSimInsertedTime() == 0) {
                        if(CommonPhoneUtils.getSdkVersion(context) > 4) {
                            latestContactID = ContactEmailUtils.getLastContactId(context);
                        } else {
                            latestContactID = LegacyContactUtils.getLatestContactId(context);
                        }
                        PolicyManager.sharedInstance(context).setLatestContantID(latestContactID);
                        PolicyManager.sharedInstance(context).setUnsafeSimInsertedTime(now);
                    }
                    if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
                        Logger.debug(LOG_TAG, "Unsafe sim inserted, now = " + now);
                        Logger.debug(LOG_TAG, "Notify SIM State = " + bNotifySIMSecurity);
                    }
                    checkPolicyAndLockPhone(context, bAlarmPolicy,
                            bLocationPolicy, bAutoLockPolicy,
                            bAlreadyLocked, 4,
                            bNotifySIMSecurity);
                }
                break;

            case NO_SIM:
                if(policyManager.isActivated()){
                    if(policyManager.isTablet()){
                        // Tablets skip the SMS option check by calling runAuthSimCommand directly,
                        // with the FA parameter true. A lock is requested when auto-lock applies
                        // and a SIM was present at last boot, or when the device is already
                        // locked.
                        runAuthSimCommand(context, false, (bAutoLockPolicy &&
                                wasSimPresentOnLastBoot) || bAlreadyLocked, true, service, true);
                        Logger.debug(LOG_TAG, "NO_SIM - is a tablet - AuthSIM sent");
                        lastSmsImsi = currSmsIMSI;
                        safeSimAuthSent = false;
                        unsafeSimAuthSent = false;
                    }
                    Logger.debug(LOG_TAG, "No SIM state.");
                    // Lock the device as sim was present at last boot, but now absent.
                    if((wasSimPresentOnLastBoot) && (lastSimState != SimState.NO_SIM)){
                        Logger.debug(LOG_TAG, "Lock device here as SIM was present for last boot, but " +
                                "there is no SIM now.");
                        checkPolicyAndLockPhone(context, bAlarmPolicy,
                                false, bAutoLockPolicy,
                                bAlreadyLocked, 1,
                                false);
                    }
                }
                break;

            case OFFLINE:
                if(policyManager.isActivated()) {
                    // Uses the airplane-mode lock policy instead of the SIM-change one, with
                    // location and SIM SMS alerts off.
                    checkPolicyAndLockPhone(context, bAlarmPolicy,
                            false, bAutoLockPolicyAirplane, bAlreadyLocked,
                            1, false);
                }
                break;

            case SIM_PIN_REQUIRED:
                Logger.debug(LOG_TAG, "pin required and handling that");
                // Records the PIN-required state and the call's boot and corruptedSettings flags;
                // commit() writes them synchronously before the method goes on.
                SharedPreferences sharedPreferences = context.getSharedPreferences("sim.change.file", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("simstatepinrequired", true);
                editor.putBoolean("bIsBoot", bIsBoot);
                editor.putBoolean("corruptedSettings", corruptedSettings);
                editor.commit();
                break;
        }

        // Covers an SD card that was absent at the first check and in every loop retry.
        if(!bSdCommandsExecuted) {
            checkSdCardCommandsAndWait(context);
        }
        lastSimState = simState;
        // SAFE_SAME and UNSAFE_SAME keep any pending AuthSim FA parameter; every other final state
        // clears it.
        if(simState != SimState.SAFE_SAME && simState !=
                SimState.UNSAFE_SAME) {
            if(Logger.isLoggable(LOG_TAG, Log.DEBUG)){
                Logger.debug(LOG_TAG, "Clear pending AuthSim fa params ");
            }
            PolicyManager.sharedInstance(context).setPendingAuthSimWithFaParam(false);
        }
    }
}
