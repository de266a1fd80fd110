/*
 * Exposes the system-wide master auto-sync switch as a Device whose state is the Integer 1 for on
 * or 0 for off. getState reads the switch through ContentResolver. setState writes it only when it
 * differs and returns the prior value, and isOptimizable allows only a move from on to off. Adding
 * the first observer registers a broadcast receiver for sync status changes, and removing the last
 * one unregisters it. Each broadcast rereads the state on AsyncExecutor and notifies observers
 * when it differs from the last seen value.
 */
package com.zenrivio.batteryadvisor.newdevice;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.AsyncExecutor;

import java.io.IOException;

public class AutoSync extends BaseDevice {
    private static final String TAG = "AutoSync";
    /**
     * Broadcast action the receiver is registered for; onReceive also ignores any intent whose
     * action is different.
     */
    private static final String SYNC_ACTION = "com.android.sync.SYNC_CONN_STATUS_CHANGED";
    private Context mContext;
    private BroadcastReceiver mReceiver = null;

    public AutoSync(Context context, String name) {
        super(name);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "AutoSync created.");
        }
        // The application context is stored, and the receiver is registered and unregistered on
        // it.
        mContext = context.getApplicationContext();
    }

    /**
     * Accepts only the Integers 0 and 1; for example 2 or the Boolean true both throw. The
     * isSupported check always passes here because isSupported returns true.
     */
    private void checkStateIsValid(Object state) throws Exception {
        if (!isSupported()) {
            throw new IOException("The auto syn is not supported!");
        }
        if (!(state instanceof Integer)) {
            throw new Exception("Invalid state");
        }

        if (1 != (Integer) state && (Integer) state != 0) {
            throw new Exception("Invalid state");
        }
    }

    private boolean isAutoSyncEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    private void setEnabled(boolean enable) {
        ContentResolver.setMasterSyncAutomatically(enable);
    }

    private void startMonitor() {
        // Returns early if a receiver already exists, so repeated addObserver calls register at
        // most one receiver.
        if (!isSupported() || null != mReceiver) {
            return;
        }

        int state;
        try {
            // The current value seeds the receiver's last-seen state, so the first broadcast
            // notifies only on a real change.
            state = (Integer) getState();
        } catch (Exception e) {
            Logger.d(TAG, "auto sync is not supported!");
            return;
        }

        mReceiver = new AutoSyncObserver(state);
        IntentFilter filter = new IntentFilter(SYNC_ACTION);
        try {
            mContext.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
        }
    }

    private void stopMonitor() {
        if (!isSupported() || null == mReceiver) {
            return;
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        mReceiver = null;
    }

    @Override
    public void addObserver(DeviceObserver observer) {

        // Locking on this makes adding an observer and starting the monitor one step with respect
        // to removeObserver, which locks on this as well.
        synchronized (this) {
            super.addObserver(observer);
            if (mObservers.size() > 0) {
                startMonitor();
            }
        }

    }

    @Override
    public Object getState() {
        Logger.d("TestThread", "getState from " + Thread.currentThread().getName());
        boolean syncState = isAutoSyncEnabled();
        // Maps the boolean switch to 1 or 0 so that it matches the Integer states
        // checkStateIsValid accepts.
        return syncState ? 1 : 0;
    }

    @Override
    public boolean isOptimizable(Object state) throws Exception {

        checkStateIsValid(state);

        int targeState = (Integer) state;
        int currentState = (Integer) getState();

        // True only for a target of 0 while the switch is on: current 1 and target 0 gives true,
        // while current 0 and target 0 gives false.
        return currentState != 0 && targeState == 0;
    }

    @Override
    public boolean isSupported() {

        return true;
    }

    @Override
    public void removeObserver(DeviceObserver observer) {
        synchronized (this) {
            super.removeObserver(observer);
            // Stops monitoring once no observers remain; stopMonitor does nothing if no receiver
            // is registered.
            if (mObservers.size() <= 0) {
                stopMonitor();
            }
        }
    }

    @Override
    public synchronized Object setState(Object state) throws Exception {
        Logger.d("TestThread", "setState from " + Thread.currentThread().getName());
        checkStateIsValid(state);

        int curState = (Integer) getState();
        int targetState = (Integer) state;
        if (targetState != curState) {
            setEnabled(1 == targetState ? true : false);
        }
        // Returns the state read before the change, which BaseDevice.optimize hands back to its
        // caller as the previous value.
        return curState;
    }

    private class AutoSyncObserver extends BroadcastReceiver {
        private int mState;

        public AutoSyncObserver(int state) {
            mState = state;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !SYNC_ACTION.equals(intent.getAction())) {
                return;
            }
            // The state is read and compared on AsyncExecutor rather than inside onReceive. mState
            // is updated after every successful read, whether or not observers were notified.
            AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int lastStateValue = mState;
                        int stateValue = (Integer) getState();
                        if (lastStateValue != stateValue) {
                            notifyObservers();
                        }
                        mState = stateValue;
                    } catch (Exception e) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG, "onChange but auto sync is not supported", e);
                        }
                    }
                }
            });
        }
    }
}
