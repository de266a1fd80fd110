/*
 * Exposes whether SyncDataManager's data sync is running as a device state: 1 when started and 0
 * otherwise. setState switches the sync on or off. Optimizing here means starting the sync, and it
 * applies only when sync is stopped and the requested state is 1.
 */
package com.zenrivio.batteryadvisor.newdevice;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.networkschedule.SyncDataManager;

import java.io.IOException;

public class SmartData extends BaseDevice{
	private static final String TAG = "SmartData";
	
	private Context mContext;
	public SmartData(Context context, String name) {
		super(name);
		mContext = context.getApplicationContext();
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public Object getState() {
		return SyncDataManager.getInstance(mContext).isStarted()
				? 1 : 0;
	}

	@Override
	public boolean isOptimizable(Object param) {
		// Casts directly, so a non-Integer param throws ClassCastException rather than going
		// through the validation used by setState.
		return ((Integer) getState() == 0) && (((Integer) param == 1));
	}
	
	@Override
    public synchronized Object optimize(Object param) throws IOException {
		Object backupState = null;
        if (((Integer) getState() == 0) && ((Integer) param == 1)) {
        		Logger.d(TAG, "----badebug----isOptimizable state="+param+",getState()="+getState());
            // Returns the previous state, 0; when nothing is changed the result is null.
            backupState = setState(param);
        }
        return backupState;
    }

	@Override
	public synchronized Object setState(Object state) throws IOException {
		validate(state);
		Object previous = getState();
		// Only the low 16 bits are compared, so 0x10001 starts sync just like 1, and every other
		// value stops it.
		int s = (Integer)state & 0xFFFF;
		if(s == 1) {
			Logger.d(TAG, "----badebug----setState startSyncData");
			SyncDataManager.getInstance(mContext).startSyncData();
		} else {
			SyncDataManager.getInstance(mContext).stopSyncData();
		}
		return previous;
	}
	
	protected void validate(Object state) throws IOException {
        if (!isSupported()) {
            throw new IOException("The wifi is not supported!");
        }
        if (!(state instanceof Integer)) {
           throw new IllegalArgumentException("Please use Integer to set Wifi state!");
        }
    }
}
