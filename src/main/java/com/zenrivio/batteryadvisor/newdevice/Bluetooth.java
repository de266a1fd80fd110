/*
 * Models Bluetooth over the default BluetoothAdapter, mapping adapter states to 1 for on, 0 for
 * off, 2 for turning on, 3 for turning off and TYPE_INVALID otherwise. The adapter is looked up on
 * a separate thread started by the constructor. Every method that touches the adapter first blocks
 * in waitAdapter until that thread has set mIsInited. Bluetooth counts as in use when SCO audio is
 * on, or when A2DP is on while music plays, which keeps a plain off request from disabling it.
 */
package com.zenrivio.batteryadvisor.newdevice;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.intel.android.log.Logger;

/**
 * @description BT
 */
@TargetApi(14)
public class Bluetooth extends BaseNetwork {

    private static final String TAG = "Bluetooth";

    /**
     * Assigned once by InitThread; it stays null when the system lacks the Bluetooth feature, and
     * isSupported reports exactly that.
     */
    private volatile BluetoothAdapter mBluetoothAdapter;

    private volatile boolean mIsInited = false;

    /**
     * Monitor that waitAdapter waits on and InitThread notifies on, guarding the handoff of
     * mBluetoothAdapter and mIsInited.
     */
    private Object mAdapterLock = new Object();

    public Bluetooth(Context context, String name) {
        super(context, name);
        initAdapter();
    }

    private void initAdapter() {

        InitThread thread = new InitThread();
        thread.start();
    }

    private void waitAdapter() {

        synchronized (mAdapterLock) {

            // Loops because wait can return without a notify; an interruption is swallowed and the
            // wait continues.
            while (!mIsInited) {
                try {
                    mAdapterLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    protected String getAction() {

        return BluetoothAdapter.ACTION_STATE_CHANGED;
    }

    @Override
    protected int getNetworkState() {
        int state;
        waitAdapter();
        switch (mBluetoothAdapter.getState()) {
        case BluetoothAdapter.STATE_ON:
            state = 1;
            break;
        case BluetoothAdapter.STATE_OFF:
            state = 0;
            break;
        case BluetoothAdapter.STATE_TURNING_OFF:
            state = 3;
            break;
        case BluetoothAdapter.STATE_TURNING_ON:
            state = 2;
            break;
        default:
            state = TYPE_INVALID;
        }
        return state;
    }

    @Override
    protected boolean isInUsing() {
        boolean isInUsing = false;
        waitAdapter();

        // Only an adapter that is fully on is inspected; any other state returns false.
        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {

            AudioManager audioManager = (AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE);

            boolean bluetoothSco = audioManager.isBluetoothScoOn();
            boolean bluetoothA2dp = audioManager.isBluetoothA2dpOn();
            boolean isMusicActive = audioManager.isMusicActive();

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "----bluetoothSco=" + bluetoothSco);
                Logger.d(TAG, "----bluetoothA2dp=" + bluetoothA2dp);
                Logger.d(TAG, "----isMusicActive=" + isMusicActive);
            }

            isInUsing |= bluetoothSco;
            // A2DP counts only while music is active, whereas SCO counts on its own.
            isInUsing |= bluetoothA2dp && isMusicActive;

        }

        return isInUsing;

    }

    @Override
    public boolean isSupported() {
        waitAdapter();
        return !(null == mBluetoothAdapter);
    }

    @Override
    protected void setEnable(boolean enable) {
        waitAdapter();
        if (enable) {
            mBluetoothAdapter.enable();
        } else {
            mBluetoothAdapter.disable();
        }

    }

    private class InitThread extends Thread {

        public InitThread() {
        }

        @Override
        public void run() {
            // A looper is prepared on this thread before the adapter lookup and quit once the
            // lookup is done.
            Looper.prepare();
            BluetoothAdapter adapter = null;
            synchronized (mAdapterLock) {
                try {
                    boolean isBtSupported = mContext.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_BLUETOOTH);

                    if (isBtSupported) {
                        adapter = BluetoothAdapter.getDefaultAdapter();
                    }
                    mBluetoothAdapter = adapter;
                    // mIsInited is set and waiters are woken inside the lock after
                    // mBluetoothAdapter is assigned, so callers leaving waitAdapter see the
                    // adapter or null.
                    mIsInited = true;
                    mAdapterLock.notifyAll();
                } catch (Exception e) {

                }
            }

            Looper.myLooper().quit();
        }
    }

}
