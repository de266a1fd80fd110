/*
 * Calls trigger(null) on each device unlock while started, and match() lets at most one unlock per
 * interval pass. doStart() and doStop() register and unregister a receiver for
 * ACTION_USER_PRESENT, ignoring any exception. match() measures the time since the last accepted
 * unlock, stored as "unlock_time" in the "ba.cloud.collect" storage, against mInterval, which
 * DataCollectionManager sets from its "unlock_interval" config.
 */
package com.zenrivio.newphoneutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

/**
 * Trigger for Unlock the screen of the device.
 */
public class UnlockTrigger extends BaseTrigger {

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action) && action.equals(Intent.ACTION_USER_PRESENT)) {
                    trigger(null);
                }
            }
        }
    };
    // The default value is 2 hours.
    private long mInterval = 2 * 3600 * 1000;
    
    public UnlockTrigger(Context context) {
        super(context);
    }
    
    @Override
    protected void doStart() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        try {
            mContext.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
        }
        
    }

    @Override
    protected void doStop() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }

    }

    @Override
    public boolean match(Bundle bundle) {
        boolean result = false;
        
        final Storage cloudCollectionStorage = new StorageManager(mContext).getStorage("ba.cloud.collect");
        long lastUnlockTime = cloudCollectionStorage.getLong("unlock_time", -1L);
        long currentTime = System.currentTimeMillis();
        // -1 means nothing is stored yet. With the default 7,200,000 ms, stored 1,000,000 and now
        // 5,000,000 give a gap of 4,000,000, so false; at 8,300,000 the gap is 7,300,000, so true,
        // and the current time is stored.
        if(currentTime - lastUnlockTime > mInterval || lastUnlockTime == -1L){
            result = true;
            //update the last unlock time in storage
            cloudCollectionStorage.transaction().putLong("unlock_time", currentTime).commit();
        }
        return result;
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }
}
