package com.zenrivio.batteryadvisor.networkschedule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

/**
 * Get the Bluetooth device state.
 *
 */
public class BluetoothState {
    /**
     * Bluetooth disconnect state.
     */
    public static final int BLUETOOTH_DISCONNECT = 0;
    /**
     * Bluetooth connect state.
     */
    public static final int BLUETOOTH_CONNECT = 1;

    /**
     * Get the state of current Bluetooth.
     * 
     * @param context
     *            Current environment handle;
     * @return The Bluetooth state, such as #BLUETOOTH_CONNECT,
     *         #BLUETOOTH_DISCONNECT;
     */
    public static int getState(Context context) {
        // CONNECT needs the adapter in STATE_ON and at least one bonded device in BOND_BONDED. A
        // missing adapter, or one not on, gives DISCONNECT.
        int bluetoothState = BLUETOOTH_DISCONNECT;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            bluetoothState = BLUETOOTH_DISCONNECT;
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice dev : pairedDevices) {
                if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bluetoothState = BLUETOOTH_CONNECT;
                }
            }
        }
        return bluetoothState;
    }
}
