// Stand-in for the phone's telecom service ending the current call (a Robolectric shadow of
// TelecomManager, test sources only): Robolectric's own answers false and leaves the call as it is.
package com.zenrivio.utils.phone.standin;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * {@link TelecomManager#endCall()} ends a ringing or active call of the phone (the telephony of the
 * context the service was had from): the phone goes idle (its listeners hear CALL_STATE_IDLE)
 * and the answer is true; with no call it answers false.
 */
@Implements(TelecomManager.class)
public class ShadowTelecomEndCall extends ShadowTelecomManager {
    @RealObject
    private TelecomManager mTelecom;

    @Implementation
    @Override
    public boolean endCall() {
        final Context context = ReflectionHelpers.getField(mTelecom, "mContext");
        final TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (TelephonyManager.CALL_STATE_IDLE == phone.getCallState()) {
            return false;
        }
        Shadows.shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        return true;
    }
}
