/*
 * Tracks which entry of a device's ordered state stack the device currently matches, and steps the
 * device to the next entry on request. init stores the stack and direction, then subscribes to the
 * device. Each device change, and each second of a toggle's wait, re-runs the matcher on a copy of
 * the stack through updateCurrent. setCurrent then publishes any new index to Observable observers
 * together with a recomputed extend time. mOptimizeStack also serves as the lock for the index
 * fields, and stepping climbs to the last entry, then restarts at 0.
 */
package com.zenrivio.batteryadvisor.adapter;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newdevice.Device;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.newdevice.DeviceObserver;
import com.zenrivio.remaintimelib.BatteryRemainTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class BOSensorItem extends Observable implements DeviceObserver {

    private final static String TAG = "BOSensorItem";

    /**
     * the loop mode means when the devices status in the highest one, then the
     * device would turn to be the lowest one from when next state to be set
     */
    private static final boolean IS_LOOP_MODE = true;

    private String mDeviceName;

    private Device mDevice;

    /**
     * Index of the matched stack entry; it is 0 until the first match changes it.
     */
    private int mCurrent = 0;

    /**
     * -1 while no toggle is pending; toggleDevice sets it, and setCurrent or the end of the
     * toggle's wait clears it.
     */
    private int mNext = -1;

    /**
     * Becomes false when mCurrent reaches the last entry and true again at 0; it decides whether
     * the next step adds one or wraps to 0.
     */
    private boolean canGrow = true;

    private long mLastToggleTime;

    private List<Object> mOptimizeStack = new ArrayList<Object>();

    private Context mContext;

    /**
     * Written on worker threads and read on the UI thread through getExtendTime.
     */
    private volatile long mExtendTime = 0;

    private final DeviceStateMatcherFactory.DeviceStateMatcher mMatcher;

    /**
     * 0 keeps the stack's normal order; any other value swaps which end isMaxState and isMinState
     * treat as max.
     */
    private int mDirection;

    public BOSensorItem(Context context, String deviceName, DeviceStateMatcherFactory.DeviceStateMatcher matcher) {
        mDeviceName = deviceName;
        mContext = context.getApplicationContext();
        mDevice = DeviceManager.getInstance(mContext).getDevice(mDeviceName);
        mMatcher = matcher;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "debug sensor memory leak, create sensor item of " + this);
        }
    }

    public int getCurrentIndex() {
        return mCurrent;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "debug sensor memory leak, finalize sensor item of " + this);
        }
    }

    /**
     * For a stack of 3: current 1 gives 2; at current 2, canGrow is false, so 0 is returned.
     */
    public int getNext() {
        synchronized (mOptimizeStack) {
            int nextState = 0;
            if (canGrow) {
                nextState = mCurrent + 1;
            }
            return nextState;
        }
    }

    /**
     * Returns a copy so the matcher can walk the stack without holding the lock.
     */
    public List<Object> getOptimizeStack() {
        synchronized (mOptimizeStack) {
            return new ArrayList<Object>(mOptimizeStack);
        }
    }

    private void doToggleDevice() throws Exception {
        Object state;
        synchronized (mOptimizeStack) {
            state = mOptimizeStack.get(mNext);
        }
        mDevice.setState(state);
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public long getExtendTime() {
        return mExtendTime;
    }

    public long getLastToggleTime() {
        return mLastToggleTime;
    }

    public int getNextIndex() {
        return mNext;
    }

    /**
     * The stack is filled before the device subscription, so change callbacks see the full stack.
     * If the first match is 0, setCurrent sees no change, so no observer is told and mExtendTime
     * stays 0.
     */
    public void init(List<Object> stateStack ,int direction) {
        synchronized (mOptimizeStack) {
            mOptimizeStack.addAll(stateStack);
        }
        mDirection = direction;
        mDevice.addObserver(this);
        updateCurrent();
    }

    /**
     * Stops observing the device that init started observing.
     */
    public void deInit() {
        mDevice.removeObserver(this);
    }

    /**
     * For a stack of 3, direction 0 makes index 2 the max; any other direction makes index 0 the
     * max.
     */
    public boolean isMaxState() {
        synchronized (mOptimizeStack) {
            boolean isMax = false;
            int maxState = mOptimizeStack.size() - 1;
            if (mDirection != 0) {
                maxState = 0;
            }
            if (mCurrent == maxState) {
                isMax = true;
            }
            return isMax;
        }
    }

    public boolean isMinState() {
        synchronized (mOptimizeStack) {
            boolean isMin = false;
            int minState = 0;
            if (mDirection != 0) {
            	minState += mOptimizeStack.size() - 1;
            }
            if (mCurrent == minState) {
                isMin = true;
            }
            return isMin;
        }
    }

    public boolean isSupported() {
        return mDevice.isSupported();
    }

    /**
     * The direction is passed on so the matcher scans from the matching end of the stack.
     */
    protected int match(List<Object> homeStack) {
        // reverse mode home state list.
        if (mDirection != 0) {
            return  mMatcher.match(mDevice,homeStack,mDirection);
        }

        return mMatcher.match(mDevice, homeStack, mDirection);
    }

    @Override
    public void onDeviceStatusChanged(Device device) {
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    updateCurrent();
                } catch (Exception e) {
                    ;
                }

            }
        });
    }

    public void resetLastToggleTime() {
        mLastToggleTime = 0;
    }

    /**
     * Picks the next index under the lock and returns its state at once. A worker sets the device
     * state, then calls updateCurrent once per second while time remains; a timeout of 2500 ms
     * gives three polls. It then clears a still-pending mNext and notifies observers. An
     * interrupted sleep ends the polling early.
     */
    public Object toggleDevice(final long timeout) {
        Object state;
        synchronized (mOptimizeStack) {
            if (canGrow) {
                mNext = mCurrent + 1;
            } else {
                mNext = 0;
            }
            state = mOptimizeStack.get(mNext);
            mLastToggleTime = System.currentTimeMillis();
        }

        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doToggleDevice();
                } catch (Exception e) {
                    ;
                }
                long totalWaitTime = timeout;
                while (totalWaitTime > 0) {
                    totalWaitTime -= 1000;
                    try {
                        Thread.sleep(1000);
                        updateCurrent();
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    synchronized (mOptimizeStack) {
                        // A still-pending mNext means no index change arrived during the wait;
                        // clearing it marks a change so the final notify reaches observers.
                        if (mNext != -1) {
                            mNext = -1;
                            setChanged();
                        }
                    }

                } catch (Exception e) {
                    ;
                }
                notifyObservers();
            }
        });
        // Notifies observers right away, while mNext still holds the pending index.
        setChanged();
        notifyObservers();
        return state;
    }

    /**
     * For a stack of 3, index 2 sets canGrow false, index 0 sets it true, and index 1 leaves it
     * unchanged.
     */
    private void setCurrent(int index) {
        boolean changed = false;
        synchronized (mOptimizeStack) {
            if (mCurrent != index) {
                mCurrent = index;
                changed = true;
                if (mCurrent == mOptimizeStack.size() - 1) {
                    canGrow = false;
                } else if (mCurrent == 0) {
                    canGrow = true;
                }
                mNext = -1;
            }
        }
        // Observers are called outside the lock.
        if (changed) {
            updateExtendTime();
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Uses the state that getNext would move to, keeps its low 16 bits, and asks BatteryRemainTime
     * for the extend time of that state. An entry that is not an Integer throws
     * ClassCastException.
     */
    private void updateExtendTime() {
        Object temp = mOptimizeStack.get(getNext());
        int newState = ((int) temp) & 0x0000ffff;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(mDeviceName, newState);
        mExtendTime = BatteryRemainTime.getInstance(mContext)
                .getRawExtendTime(map);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "the device is " + mDeviceName);
            Logger.debug(TAG, "the new battery state is " + newState);
            Logger.debug(TAG, "the extends time is " + mExtendTime);
        }

    }

    void updateCurrent() {
        setCurrent(match(getOptimizeStack()));
    }

	/**
	 * Built by loadStateStack from one sensors_mode entry; stackDirection holds the parsed value,
	 * 0 or 1 in the constants below.
	 */
	public static class DeviceStackConfig {
		public String name;
		public List<Object> stateStack;
		public int stackDirection;
        public static final  int STACK_DIRECTION_NORMAL = 0;  //normal
        public static final  int STACK_DIRECTION_REVERSE = 1;  //reverse
		public DeviceStackConfig(String name,int stackDirection, List<Object> stateStack){
			this.name = name;
			this.stateStack = stateStack;
			this.stackDirection =stackDirection;
		}
	}
}
