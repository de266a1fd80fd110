/*
 * Gives process-wide access to battery state and fans battery and power events out to registered
 * observers. getBatteryInfo reads the current sticky battery broadcast on demand. Battery
 * observers are fed by a broadcast receiver that exists only while at least one observer is
 * registered; adding and removing observers create and drop it under the instance lock. Each event
 * is handed to AsyncExecutor so observers run off the thread that delivered it, and nothing is
 * posted when the matching list is empty.
 */
package com.zenrivio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;

public final class BatteryManager
{
    public interface BatteryObserver
    {
        public void onBatteryChanged();
    }
    
    public interface PowerConnectedObserver
    {
        public void onPowerConnected();
        
        public void onPowerDisconnected();
    }
    
    public static final class BatteryInfo
    {
        public int status;

        public int plugged;

        public int health;

        public int level;

        public int scale;

        public int temperature;

        public int voltage;

        public BatteryInfo()
        {
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(128);
            sb.append("BatteryInfo { status = ");
            sb.append(status);
            sb.append(", plugged = ");
            sb.append(plugged);
            sb.append(", health = ");
            sb.append(health);
            sb.append(", level = ");
            sb.append(level);
            sb.append(", scale = ");
            sb.append(scale);
            sb.append(", temperature = ");
            sb.append(temperature);
            sb.append(", voltage = ");
            sb.append(voltage);
            sb.append(" }");
            return sb.toString();
        }
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to threads
     * that skip the lock. Only the first caller's application context is kept.
     */
    public static BatteryManager getInstance(Context context)
    {
        if (null == sInstance)
        {
            synchronized (BatteryManager.class)
            {
                if (null == sInstance)
                    sInstance = new BatteryManager(context);
            }
        }
        return sInstance;
    }

    public void addBatteryObserver(BatteryObserver observer)
    {
        mBatteryObservers.add(observer);
        synchronized (this)
        {
            // The observer is added before the lock is taken, so the size test inside it sees this
            // observer, and only the call that finds no receiver registers one.
            if (mBatteryObservers.size() > 0 && null == mBatteryChangeReceiver)
            {
                mBatteryChangeReceiver = new BatteryChangeReceiver();
                mContext.registerReceiver(mBatteryChangeReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
    }
    
    public void addPowerConnectedObserver(PowerConnectedObserver observer)
    {
        mPowerConnectionObservers.add(observer);
    }

    public BatteryInfo getBatteryInfo()
    {
        BatteryInfo info = new BatteryInfo();

        // A null receiver makes registerReceiver return the last sticky battery intent without
        // registering anything. That intent can be null, and then every field of the result stays
        // 0; any extra the intent lacks also reads as 0.
        Intent batteryIntent = mContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        if (null != batteryIntent)
        {
            info.status = batteryIntent.getIntExtra(
                    android.os.BatteryManager.EXTRA_STATUS, 0);
            
            info.plugged = batteryIntent.getIntExtra(
                    android.os.BatteryManager.EXTRA_PLUGGED, 0);
            
            info.health = batteryIntent.getIntExtra(
                    android.os.BatteryManager.EXTRA_HEALTH, 0);
            
            info.level = batteryIntent.getIntExtra(
                    android.os.BatteryManager.EXTRA_LEVEL, 0);
            
            info.scale = batteryIntent.getIntExtra(
                    android.os.BatteryManager.EXTRA_SCALE, 0);
            
            info.temperature = batteryIntent.getIntExtra(
                    android.os.BatteryManager.EXTRA_TEMPERATURE, 0);
            
            info.voltage = batteryIntent.getIntExtra(
                    android.os.BatteryManager.EXTRA_VOLTAGE, 0);
        }
        if (Logger.isLoggable(TAG, Log.DEBUG))
        {
            Logger.debug(TAG, "getBatteryInfo() returned " + info);
        }
        return info;
    }
    
    final void onBatteryChanged()
    {
        // Called from onReceive, so observer work is moved to AsyncExecutor; the size check avoids
        // posting a task with no one to tell.
        if (mBatteryObservers.size() > 0)
        {
            AsyncExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    notifyBatteryChanged();
                }
                
            });
        }
    }
    
    /**
     * Package-private entry point for power connection; observers are reached through the
     * executor, like battery events.
     */
    final void onPowerConnected()
    {
        if (mPowerConnectionObservers.size() > 0)
        {
            AsyncExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    notifyPowerConnected();
                }
                
            });
        }
    }
    
    final void onPowerDisconnected()
    {
        if (mPowerConnectionObservers.size() > 0)
        {
            AsyncExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    notifyPowerDisconnected();
                }
                
            });
        }
    }

    public void removeBatteryObserver(BatteryObserver observer)
    {
        mBatteryObservers.remove(observer);
        synchronized (this)
        {
            // Unregistering can throw, for example if the receiver is not registered with this
            // context. The error is only logged, and the field is cleared either way so that a
            // later add registers a new receiver.
            if (mBatteryObservers.size() == 0 && null != mBatteryChangeReceiver)
            {
                try
                {
                    mContext.unregisterReceiver(mBatteryChangeReceiver);
                }
                catch (Exception e)
                {
                    Logger.warn(TAG, "removeBatteryObserver()", e);
                }
                mBatteryChangeReceiver = null;
            }
        }
    }
    
    public void removePowerConnectedObserver(PowerConnectedObserver observer)
    {
        mPowerConnectionObservers.remove(observer);
    }

    /**
     * Passes nothing from the intent onward; observers are only told that something changed, and
     * getBatteryInfo reads the values.
     */
    private class BatteryChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onBatteryChanged();
        }
    }

    private final Context mContext;

    private BatteryChangeReceiver mBatteryChangeReceiver;

    private final SnapshotList<BatteryObserver> mBatteryObservers
            = new SnapshotList<BatteryObserver>();
    
    private final SnapshotList<PowerConnectedObserver> mPowerConnectionObservers
        = new SnapshotList<PowerConnectedObserver>();

    private static volatile BatteryManager sInstance = null;

    private static final String TAG = "BatteryManager";

    private BatteryManager(Context context)
    {
        // Keeps the application context so the singleton never holds an activity, and the receiver
        // is registered against a context that lives as long as the process.
        mContext = context.getApplicationContext();
    }
    
    private final void notifyBatteryChanged()
    {
        for (BatteryObserver observer : mBatteryObservers.getAll())
        {
            observer.onBatteryChanged();
        }
    }
    
    /**
     * Runs on an executor thread, calling onPowerConnected on each power observer in turn.
     */
    private final void notifyPowerConnected()
    {
        for (PowerConnectedObserver observer : mPowerConnectionObservers.getAll())
        {
            observer.onPowerConnected();
        }
    }
    
    private final void notifyPowerDisconnected()
    {
        for (PowerConnectedObserver observer : mPowerConnectionObservers.getAll())
        {
            observer.onPowerDisconnected();
        }
    }
}
