/*
 * Holds a device's name and observer list and supplies the observer and optimize logic shared by
 * the concrete devices. Subclasses call notifyObservers when their state changes, and optimize
 * asks the subclass's isOptimizable before calling its setState.
 */
package com.zenrivio.batteryadvisor.newdevice;

import com.intel.android.util.SnapshotList;

import java.util.Iterator;
import java.util.List;

public abstract class BaseDevice implements Device {

    private String mName;

    protected SnapshotList<DeviceObserver> mObservers = new SnapshotList<DeviceObserver>();

    public BaseDevice() {

    }

    public BaseDevice(String name) {
        mName = name;
    }

    @Override
    public void addObserver(DeviceObserver observer) {
        // Null observers are ignored rather than added.
        if (observer != null) {
            mObservers.add(observer);
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    protected void notifyObservers() {

        if (mObservers.size() > 0) {
            // Iterates the list returned by getSnapshot rather than mObservers itself.
            List<DeviceObserver> temList = mObservers.getSnapshot();
            Iterator<DeviceObserver> observers = temList.iterator();

            while (observers.hasNext()) {
                DeviceObserver observer = observers.next();
                observer.onDeviceStatusChanged(this);
            }
        }
    }

    @Override
    public synchronized Object optimize(Object state) throws Exception {

        // Stays null when the target is not optimizable; otherwise it is whatever setState returns
        // as the prior state.
        Object previousValue = null;
        if (isOptimizable(state)) {
            previousValue = setState(state);
        }
        return previousValue;
    }

    @Override
    public void removeObserver(DeviceObserver observer) {
        if (observer != null) {
            mObservers.remove(observer);
        }
    }
}
