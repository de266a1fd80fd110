// Stand-in for the phone's telecom service ending the current call (a Robolectric shadow of
// TelecomManager, test sources only): Robolectric's own answers false and leaves the call as it is.
package com.zenrivio.utils.phone.standin;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * {@link TelecomManager#endCall()} ends a ringing or active call: the phone goes idle (its
 * listeners hear CALL_STATE_IDLE) and the answer is true; with no call it answers false.
 */
@Implements(TelecomManager.class)
public class ShadowTelecomEndCall extends ShadowTelecomManager {
    @Implementation
    @Override
    public boolean endCall() {
        final TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (TelephonyManager.CALL_STATE_IDLE == phone.getCallState()) {
            return false;
        }
        Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        return true;
    }
}
