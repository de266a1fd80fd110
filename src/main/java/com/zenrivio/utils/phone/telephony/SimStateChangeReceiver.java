package com.zenrivio.utils.phone.telephony;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.android.framework.PostponableReceiver;

/**
 * <p>SIM State Change broadcast receiver.</p>
 */
public class SimStateChangeReceiver extends PostponableReceiver {

        private static final String TAG = "SimStateChangeReceiver";

        @Override
        protected void handleBroadcast( final Context context, final Intent intent ) {
            if( Logger.isLoggable(TAG, Log.DEBUG) ){
                                Logger.d(TAG, "handleBroadcast SIM_STATE_CHANGED" );
                        }
            // On each SIM state change, the incoming call hook is asked to register its
            // intercepters again.
            IncomingCallHook incallHook = IncomingCallHook.getInstance(context).get();
            incallHook.redoRegisterIntercepter();
        }
}
