/*
 * Process-wide registry that builds one instance of each device at first use and looks devices up
 * by name. getInstance creates the singleton with double-checked locking on the volatile
 * sInstance. The constructor registers wifi, bt, data, brightness, timeout, sync, vibrate and
 * smartdata under those keys. Every addition, lookup and removal locks the map.
 */
package com.zenrivio.batteryadvisor.newdevice;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceManager {

    private static volatile DeviceManager sInstance = null;
    private Map<String, Device> mAllDevices = new HashMap<String, Device>();

    private DeviceManager(Context context) {
        
        init(context.getApplicationContext());
    }

    public static DeviceManager getInstance(Context context) {
        if (null == sInstance) {

            synchronized (DeviceManager.class) {
                if (null == sInstance) {
                    // Only the first caller's context is used; contexts passed in later calls are
                    // ignored.
                    sInstance = new DeviceManager(context);
                }
            }

        }
       
        return sInstance;
    }

    private void init(Context context) {
        addDevice(new Wifi(context, "wifi"));
        addDevice(new Bluetooth(context, "bt"));
        addDevice(new MobileData(context, "data"));
        addDevice(new Brightness(context, "brightness"));
        addDevice(new ScreenTimeout(context, "timeout"));
        addDevice(new AutoSync(context, "sync"));

        addDevice(new Vibrator(context, "vibrate"));
        addDevice(new SmartData(context, "smartdata"));
    }

    public void addDevice(Device device) {
        if (null != device) {
            String name = device.getName();
            // Devices with a null or empty name are dropped; a device whose name already exists
            // replaces the earlier one.
            if (!TextUtils.isEmpty(name)) {
                synchronized (mAllDevices) {
                    mAllDevices.put(name, device);
                }

            }
        }
    }
    
    public Device getDevice(String name){
        Device device = null;
        // A null or empty name returns null without touching the map.
        if (!TextUtils.isEmpty(name)) {
           
            synchronized (mAllDevices) {
               device = mAllDevices.get(name);
            }
        }
        return device;
    }
    
    public Device removeDevice(String name){
        Device device = null;
        if (!TextUtils.isEmpty(name)) {
            
            synchronized (mAllDevices) {
               device = mAllDevices.remove(name);
            }
        }
        return device;
    }
}
