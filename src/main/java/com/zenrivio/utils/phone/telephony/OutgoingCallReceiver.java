package com.zenrivio.utils.phone.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OutgoingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OutgoingCallHook hook = OutgoingCallHook.getInstance(context).get();
        if (null != hook) {
            String phoneNumber;

            // Get the outgoing number of the phone call being dialed
            phoneNumber = intent.getStringExtra(android.content.Intent.EXTRA_PHONE_NUMBER);

            // The flag must be set before dispatch and cleared after it, because endCall() acts
            // only while it is set.
            hook.setHandlingBroadcast(true);
            hook.onCallDialing(this, phoneNumber);
            hook.setHandlingBroadcast(false);
        }
    }
}
