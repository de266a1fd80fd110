/*
 * Contract shared by the devices: a name, an Object state that can be read, set or optimized
 * toward a target, a support check, and observers told of state changes.
 */
package com.zenrivio.batteryadvisor.newdevice;

import android.provider.Settings;

import java.io.IOException;

public interface Device {

    public void addObserver(DeviceObserver observer);

    public String getName();

    public Object getState() throws Settings.SettingNotFoundException, IOException, IllegalAccessException, NoSuchFieldException;

    public boolean isOptimizable(Object state) throws Exception;

    public boolean isSupported();

    public Object optimize(Object state) throws Exception;

    public void removeObserver(DeviceObserver observer);

    public Object setState(Object state) throws Exception;

}
