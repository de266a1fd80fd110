/*
 * Runs a full background registration on the calling thread. It reads the PIN and the optional
 * email from the JSON, runs activation through BackgroundActivationState and, only if that
 * succeeds, runs dynamic branding synchronously. When branding also succeeds it starts the
 * post-activation services and broadcasts. After a successful activation it always reports
 * registration finished, and it sends a UU command when a PIN, or a dummy-account email, is
 * available. The returned code is the activation result if activation failed, otherwise the
 * branding result.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: BackgroundRegistrationImpl.java
 * Description:
 * Background registration: activation, dynamic branding and PIN upload.
 */
final class BackgroundRegistrationImpl implements IBackgroundRegistration {

    private static String TAG = "BackgroundRegImpl";
    private final Context mContext;
    /**
     * Set by each startRegistartion call and read later by sendIxsarixPin; a key missing from the
     * JSON leaves the value from an earlier call on this instance in place.
     */
    private String mUserPin;
    private String mEmail;

    public BackgroundRegistrationImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public boolean isOOBERegRunning() {
        // Reports false regardless of any registration in progress.
        return false;
    }

    @Override
    public ResultCode startRegistartion(JSONObject json) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "startRegistartion");
        }
        // A missing PIN is logged rather than thrown, so registration goes on without one.
        try {
            mUserPin = json.getString("PIN");
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }

        // Read email if present
        if (json.has("DEFAULT_EMAIL_ADDRESS")) {
            try {
                mEmail = json.getString("DEFAULT_EMAIL_ADDRESS");
            } catch (JSONException e) {
                Logger.error(TAG, "", e);
            }
        }

        BackgroundActivationState backgroundActivationState = new BackgroundActivationState(
                mContext);
        // Activation runs first, and its result gates everything below.
        ResultCode lResultCode = backgroundActivationState
                .populateDataAndExecute(json);

        if (ResultCode.SUCCESS == lResultCode) {
            Logger.debug(TAG, "startRegistartion - Downloading branding");
            // On successful registration, download branding assets
            // in same thread.
            lResultCode = BackgroundDynamicBranding.getInstance(mContext).startDynamicBranding();
            // Post-activation services start only when both activation and branding succeed; a
            // branding ERROR_TIMEOUT, for example, skips them but is still returned.
            if (lResultCode == ResultCode.SUCCESS) {
                onRegAndICBSSuccess();
            }
            // Runs whenever activation succeeded, whatever the branding result.
            CommonPhoneUtils.onRegistrationFinished(mContext);

            // Upload the PIN if available.
            RegPolicyManager regPolicyManager = RegPolicyManager
                    .getInstance(mContext);
            // Because && binds tighter than ||, the command is sent when a PIN is present, or when
            // the account is a dummy account and an email is present.
            if (!TextUtils.isEmpty(mUserPin)
                    || (regPolicyManager.isDummyMcAfeeAccount())
                    && !TextUtils.isEmpty(mEmail)) {
                sendIxsarixPin(json);
            }
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "startRegistartion lResultCode:" + lResultCode);
        }
        return lResultCode;
    }

    private void onRegAndICBSSuccess() {
        BackgroundPostDynamicBrandingUtil.startServicesAfterActivation(mContext);
        BackgroundPostDynamicBrandingUtil.sendingBGActivationDone(mContext);
    }

    public void sendIxsarixPin(JSONObject json) {

        //Save the IxsaRix PIN.
        RegPolicyManager.getInstance(mContext).setUserPINHash(mUserPin);

        // Nothing is sent if the command manager returns no command, although the PIN has already
        // been stored above.
        Command lCommand = CommandManager.getInstance(mContext).createCommand(Commands.UU.toString());

        if (lCommand != null) {
            //User PIN.
            if (!TextUtils.isEmpty(mUserPin)) {
                lCommand.putField("p", mUserPin);
            }
            //Email ID in case of Dummy Accounts.
            if (RegPolicyManager.getInstance(mContext).isDummyMcAfeeAccount() && !TextUtils.isEmpty(mEmail)) {
                // Email and the "fa" field are added only for a dummy account that has an email.
                lCommand.putField("e", mEmail);
                lCommand.putField("fa", "1");
            }
            // Check if C2DM Registration ID has been sent in the Initial
            // Activation UU command.
            if (!StateManager.getInstance(mContext).hasC2DMTokenBeenSentInUU()) {
                ActivationManager.setCSPData(mContext);
            }

            CommandManager.getInstance(mContext).sendCommand(lCommand, null);
        }
    }

}
