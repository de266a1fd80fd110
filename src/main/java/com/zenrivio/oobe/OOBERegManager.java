/*
 * Runs silent out-of-box registration and manages its retry budget, stored in RegPolicyManager as
 * OOBE_RETRY_COUNT and OOBE_RETRY_DATE. attemptOOBEActivationIfApplicable starts a background
 * thread that loads the stored credentials, runs doBackgroundRegistration and then notifies
 * ActivationManager. doBackgroundRegistration holds a static lock around SilentActivation. It
 * passes the result to processResult, which clears stored secrets, disables retries or schedules a
 * retry alarm, and then uses up one retry. resetRetryData refills the budget from
 * OOBEConfigManager.
 */
package com.zenrivio.oobe;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.storage.OOBEConfigManager;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.StateManager;

import java.util.concurrent.locks.ReentrantLock;

public final class OOBERegManager {
    private static final String TAG = "RetryOOBERegistration";
    /**
     * Static, so it is shared by every caller. isOOBEEnabled reads isLocked, so OOBE reports as
     * disabled while a registration is running.
     */
    private static final ReentrantLock mOOBEActivationLock = new ReentrantLock();
    private static OOBERegManager sInstance = null;
    private final Context mContext;
    /**
     * Only the constructor sets this false, so once a background attempt has started it stays true
     * for the life of the singleton.
     */
    private boolean mDidWeRetryAlready;

    private OOBERegManager(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to a
        // shorter-lived one.
        this.mContext = context.getApplicationContext();
        this.mDidWeRetryAlready = false;
    }

    private synchronized void decreaseRetryCount() {
        // The local variable holds the retry count first and is then reused for the timestamp. For
        // example, a count of 3 becomes 2 and OOBE_RETRY_DATE is set to now. At 0 nothing changes,
        // so the count never goes below zero.
        long oobeRetryDate = RegPolicyManager.getInstance(this.mContext).getLongPolicy("OOBE_RETRY_COUNT",
                0L);
        if (oobeRetryDate > 0L) {
            RegPolicyManager.getInstance(this.mContext).setLongPolicy("OOBE_RETRY_COUNT", oobeRetryDate -
                    1L);
            oobeRetryDate = System.currentTimeMillis();
            RegPolicyManager.getInstance(this.mContext).setLongPolicy("OOBE_RETRY_DATE", oobeRetryDate);
        }

    }

    private synchronized void disableRetryData() {
        RegPolicyManager.getInstance(this.mContext).setLongPolicy("OOBE_RETRY_COUNT", 0L);
    }

    public static synchronized OOBERegManager getInstance(Context context) {
        // A null context throws even when the instance already exists.
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            if (sInstance == null) {
                sInstance = new OOBERegManager(context);
            }

            return sInstance;
        }
    }

    private synchronized boolean isRetryAllowed() {
        long oobeRetryCount = RegPolicyManager.getInstance(this.mContext).getLongPolicy("OOBE_RETRY_COUNT",
                0L);
        if (Logger.isLoggable("RetryOOBERegistration", Log.DEBUG)) {
            Logger.debug("RetryOOBERegistration", "Retry counter is " + oobeRetryCount);
        }

        return oobeRetryCount > 0L;
    }

    private void removeMsisdnAndEmailAddress() {
        Logger.debug("RetryOOBERegistration", "removing phone number and email address");
        RegPolicyManager.getInstance(this.mContext).setStringPolicy("PHONE_NUMBER", "");
        RegPolicyManager.getInstance(this.mContext).setStringPolicy("DEFAULT_EMAIL_ADDRESS", "");
    }

    private void removePasswordAndPin() {
        Logger.debug("RetryOOBERegistration", "removing pin and password");
        RegPolicyManager.getInstance(this.mContext).setStringPolicy("MCAFEE_ACCOUNT_PASSWORD", "");
        RegPolicyManager.getInstance(this.mContext).setStringPolicy("PIN", "");
    }

    private void scheduleAlarm(int RetryCount) {
        // Uses wall-clock time, which matches the RTC alarm type passed below.
        long retryInterval = OOBEConfigManager.getInstance(this.mContext).getSilentRetryPeriod();
        long timetoFire = System.currentTimeMillis() + retryInterval;
        if (Logger.isLoggable("RetryOOBERegistration", Log.DEBUG)) {
            Logger.debug("RetryOOBERegistration", "current time " + System.currentTimeMillis()
                    + "setting alarm at " + timetoFire);
        }

        Intent alarmIntent = new Intent("com.zenrivio.oobe.registration.retry");
        // The intent and request code are the same each time, so the same PendingIntent comes back
        // and a new alarm replaces any pending one for it.
        PendingIntent pIntent = PendingIntent.getBroadcast(this.mContext, 100, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE);
        AlarmUtils.set(alarmManager, AlarmManager.RTC, timetoFire, pIntent);
        Logger.debug("RetryOOBERegistration", "alarm has been scheduled");
    }

    public void attemptOOBEActivationIfApplicable() {
        // Runs only when not yet activated, retries remain and no registration holds the lock.
        if (!this.isActivated()) {
            if (!this.isOOBEEnabled()) {
                Logger.debug("RetryOOBERegistration", "OOBE not enabled. Returning");
            } else {
                Logger.debug("RetryOOBERegistration",
                        "OOBE activation pending. Lets give it a try.. show up progress dialog after starting the thread");
                // Set before the thread starts, so isUIRetryDone is already true while the attempt
                // is still running.
                this.mDidWeRetryAlready = true;
                Thread th = new Thread() {
                    @Override
                    public void run() {
                        Logger.debug("RetryOOBERegistration", "OOBE activation - trying now");
                        Credential user = OOBERegManager.this.getStoredUserData();
                        OOBERegManager.this.doBackgroundRegistration(user);
                        Logger.debug("RetryOOBERegistration", "OOBE activation done - Either passed/failed");
                        // Called whether registration passed or failed, but skipped if
                        // doBackgroundRegistration throws.
                        ActivationManager.getInstance(OOBERegManager.this.mContext).onOOBEActivationDone();
                    }
                };
                th.setPriority(Thread.MIN_PRIORITY);
                th.start();
            }
        }

    }

    public ResultCode doBackgroundRegistration(Credential credential) {
        ResultCode result;

        Logger.debug("RetryOOBERegistration", "processing credentials");
        try {
            mOOBEActivationLock.lock();
            SilentActivation activation = new SilentActivation(this.mContext);
            result = activation.startOOBERegistartion(credential);
            if (Logger.isLoggable("RetryOOBERegistration", Log.DEBUG)) {
                Logger.debug("RetryOOBERegistration", "result code is " + result);
            }

            this.processResult(result);
            if (Logger.isLoggable("RetryOOBERegistration", Log.DEBUG)) {
                Logger.debug("RetryOOBERegistration", "Result code of processing credential " +
                        result);
            }

            // Runs after processResult. If processResult disabled retries, the count is already 0
            // and this does nothing. With a count of 1 and ERROR_NETWORK, an alarm is scheduled
            // first and then the count drops to 0.
            this.decreaseRetryCount();
        } finally {
            // Released even if SilentActivation throws. In that case the result is not processed
            // and no retry is used up.
            mOOBEActivationLock.unlock();
        }

        return result;
    }

    public Credential getStoredUserData() {
        RegPolicyManager policyMgr = RegPolicyManager.getInstance(this.mContext);
        String email = policyMgr.getOOBEEmail();
        String password = policyMgr.getOOBEPassword();
        String phoneNumber = policyMgr.getOOBEPhoneNumber();
        String pin = policyMgr.getOOBEPin();
        String activationCode = policyMgr.getActivationCode();
        if (Logger.isLoggable("RetryOOBERegistration", Log.DEBUG)) {
            Logger.debug("RetryOOBERegistration", "Stored data email: " + email +
                    " password: " + (TextUtils.isEmpty(password) ? "" : "****") + " phone number: " + phoneNumber
                    + " pin: " + (TextUtils.isEmpty(pin) ? "" : "****"));
        }

        Credential credential = new Credential(email, password, phoneNumber, pin, activationCode,
                null);
        if (Logger.isLoggable("RetryOOBERegistration", Log.DEBUG)) {
            Logger.debug("RetryOOBERegistration", "Credential " + credential.toString());
        }

        return credential;
    }

    public boolean isActivated() {
        return RegPolicyManager.getInstance(this.mContext).isActivated();
    }

    public synchronized boolean isOOBEEnabled() {
        return this.isRetryAllowed() && !mOOBEActivationLock.isLocked();
    }

    public boolean isUIRetryDone() {
        return this.mDidWeRetryAlready;
    }

    void processResult(ResultCode result) {
        if (Logger.isLoggable("RetryOOBERegistration", Log.DEBUG)) {
            Logger.debug("RetryOOBERegistration", "processing results " + result);
        }

        // A null result matches neither ERROR_NETWORK nor UNKNOWN, so it is handled like a
        // permanent failure in the next branch.
        if (result == ResultCode.SUCCESS) {
            StateManager.getInstance(this.mContext).setOOBECompleted(true);
            this.removeMsisdnAndEmailAddress();
            this.removePasswordAndPin();
        } else if (result != ResultCode.ERROR_NETWORK && result != ResultCode.UNKNOWN) {
            this.removePasswordAndPin();
            this.disableRetryData();
        } else {
            long oobeRetryCount = RegPolicyManager.getInstance(this.mContext).getLongPolicy("OOBE_RETRY_COUNT",
                    0L);
            if (Logger.isLoggable("RetryOOBERegistration", Log.DEBUG)) {
                Logger.debug("RetryOOBERegistration", "processResult Retry counter is " + oobeRetryCount);
            }

            if (oobeRetryCount > 0L) {
                Logger.debug("RetryOOBERegistration", "going to schedule alarm");
                this.scheduleAlarm((int) oobeRetryCount);
            } else {
                this.removePasswordAndPin();
                this.disableRetryData();
            }
        }

    }

    public synchronized void resetRetryData() {
        long retryCount = OOBEConfigManager.getInstance(this.mContext).getSilentRetryCount();
        RegPolicyManager.getInstance(this.mContext).setLongPolicy("OOBE_RETRY_COUNT", retryCount);
        // A date of 0 marks that no retry has been spent since the reset.
        RegPolicyManager.getInstance(this.mContext).setLongPolicy("OOBE_RETRY_DATE", 0L);
    }

    public void saveCredentialsToPreferenceFile(Credential credential) {
        // A null credential leaves the stored values untouched. The MSISDN is saved as the phone
        // number.
        if (credential != null) {
            RegPolicyManager regPolicy = RegPolicyManager.getInstance(this.mContext);
            regPolicy.setOOBEEmail(credential.getEmail());
            regPolicy.setOOBEPin(credential.getPin());
            regPolicy.setOOBEPassword(credential.getPassword());
            regPolicy.setOOBEPhoneNumber(credential.getMsisdn());
            regPolicy.setActivationCode(credential.getActivationCode());
        }

    }

    public void setFlags(int flags) {
        StateManager.getInstance(this.mContext).setOOBEFlags(flags);
    }

    ResultCode verifyCredential(Credential credential) {
        ResultCode result = ResultCode.SUCCESS;
        if (credential == null) {
            result = ResultCode.ERROR_INVALID_DATA;
        } else if (!Credential.isValidPIN(credential.getPin())) {
            result = ResultCode.ERROR_PIN;
        } else if (!Credential.isValidEmailAddress(credential.getEmail())) {
            result = ResultCode.ERROR_EMAIL;
        } else if (!TextUtils.isEmpty(credential.getActivationCode())
                || !TextUtils.isEmpty(credential.getSerialKey())
                || Credential.isValidPassword(credential.getPassword())) {
            result = ResultCode.SUCCESS;
        } else {
            result = ResultCode.ERROR_PASSWORD;
        }

        return result;
    }
}
