/*
 * Shared logic for radio-like devices. Subclasses supply the broadcast action, a raw state read,
 * an in-use test and an on/off switch. Target states are Integers whose low 16 bits must be 0 or
 * 1, and bit 16 (0x10000) means turn off even while in use. getState returns the subclass's raw
 * value, which may also be 2, 3 or TYPE_INVALID. As with the other devices, the first observer
 * registers a receiver for getAction() and the last removal unregisters it. Each broadcast rereads
 * the state on the AsyncExecutor handler, and optimize turns the previous state into 1, 0 or null.
 */
package com.zenrivio.batteryadvisor.newdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;

import java.io.IOException;

public abstract class BaseNetwork extends BaseDevice {

    /**
     * Handler from AsyncExecutor; each broadcast posts its state check onto it.
     */
    private Handler mHandler = AsyncExecutor.getHandler();
    /**
     * Raw state that subclasses report when the state can't be read or mapped.
     */
    public static final int TYPE_INVALID = -1;
    protected Context mContext;
    private BroadcastReceiver mReceiver = null;

    public BaseNetwork(Context context, String name) {

        super(name);
        mContext = context.getApplicationContext();
    }

    private void startMonitor() {
        if (!isSupported() || null != mReceiver) {
            return;
        }

        int state;
        try {
            state = (Integer) getState();
        } catch (Exception e) {
            return;
        }
        // The state read here seeds the receiver's last-seen value.
        mReceiver = new BaseNetworkObserver(state);
        IntentFilter filter = new IntentFilter(getAction());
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

        synchronized (this) {
            super.addObserver(observer);
            if (mObservers.size() > 0) {
                startMonitor();
            }
        }

    }

    protected abstract String getAction();

    protected abstract int getNetworkState();

    @Override
    public Object getState() throws IOException {
        if (!isSupported()) {
            throw new IOException("This device is not supported!");
        }

        int state = getNetworkState();
        return state;
    }

    protected abstract boolean isInUsing();

    @Override
    public boolean isOptimizable(Object state) throws IOException {

        validate(state);

        int curState = (Integer) getState();
        int newState = (Integer) state;

        // Only a device whose current value is not 0 can be optimized, and only toward off; this
        // includes 2, 3 and TYPE_INVALID. With current 1, a target of 0 is optimizable only when
        // isInUsing is false, while 0x10000 is optimizable even in use. A target of 1 or 0x10001
        // gives false because its low bits are not zero.
        if (curState != 0) {

            return (newState & ~0x10000) == 0
                    && ((newState & 0x10000) != 0 || !isInUsing());
        }
        return false;
    }

    @Override
    public Object optimize(Object state) throws Exception {

        // super.optimize returns null when nothing was changed, and that null passes through
        // unchanged; otherwise the prior raw state is normalized below.
        Integer intState = (Integer) super.optimize(state);

        if (null != intState) {

            // a device that was switching on or off counts as on
            if (intState == 3 || intState == 2) {
                intState = 1;
            } else if (intState == TYPE_INVALID) {
                intState = null;
            }
        }

        return intState;
    }

    @Override
    public void removeObserver(DeviceObserver observer) {
        synchronized (this) {
            super.removeObserver(observer);
            if (mObservers.size() <= 0) {
                stopMonitor();
            }
        }
    }

    protected abstract void setEnable(boolean enable);

    @Override
    public Object setState(Object state) throws IOException {
        validate(state);
        int curState = (Integer) getState();

        int newState = (Integer) state;
        // Clearing bit 16 leaves the on/off request. For example, 0x10000 gives mask 0 with
        // state_mask_off set, so the device is switched off without asking isInUsing. A plain 0
        // switches off only when the device is not in use, and 1 switches on.
        int mask = newState & ~0x10000;
        // bit 16 forces the device off even while it is in use
        int state_mask_off = newState & 0x10000;

        if (mask == 0) {

            if (state_mask_off != 0) {

                setEnable(false);
            } else {

                if (!isInUsing()) {
                    setEnable(false);
                }
            }
        } else if (mask == 1) {

            setEnable(true);
        }
        // Returns the state read before switching, which may be 2, 3 or TYPE_INVALID; optimize
        // normalizes these values.
        return curState;
    }

    protected void validate(Object state) throws IOException {

        if (!isSupported()) {
            throw new IOException("this network type is not supported! the action is" + getAction());
        }

        if (!(state instanceof Integer)) {
            throw new IllegalArgumentException("Please use Integer to set Wifi state!");
        }

        int newState = (Integer) state;

        // Only the low 16 bits are checked, so 0x10000 and 0x10001 pass as 0 and 1 carrying the
        // force-off flag.
        int mask = newState & 0xffff;

        if (1 != mask && mask != 0) {

            throw new IllegalArgumentException(
                    "Please use Constants.STATE_ON and Constants.STATE_OFF to set network state!");
        }

    }

    private class BaseNetworkObserver extends BroadcastReceiver {
        private int mState;

        public BaseNetworkObserver(int state) {
            mState = state;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int lastStateValue = mState;
                        int stateValue = (Integer) getState();
                        // Notifies only when the value changed to a settled 1 or 0, so
                        // transitional 2 or 3 never notify, but mState still records them. For
                        // example, 1 to 3 stays silent, and 3 to 0 then notifies.
                        if (lastStateValue != stateValue
                                && (stateValue == 1 || stateValue == 0)) {
                            notifyObservers();
                        }
                        mState = stateValue;
                    } catch (Exception e) {
                    }
                }
            });

        }
    }

}
