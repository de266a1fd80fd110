/*
 * Keeps one process-wide registry of status monitors keyed by single-bit ids, creating each
 * monitor by reflection from a class name held in the Monitor enum. Callers pass bit masks, and
 * each public method walks the Monitor entries and acts on those whose bit is set, so mask bits
 * with no entry are ignored. addMonitor and registerStatusObserver create monitors but do not
 * start them; enable starts and disable stops every stored one. All access to the id-to-monitor
 * map is serialized on the map itself, while free tears down the shared instance under the class
 * lock.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class StatusMonitorManager {
    public static final String TAG = "StatusMonitorManager";

    /**
     * Each id is a distinct power of two so ids can be OR-ed into one mask; for example 1 | 4 = 5
     * selects the memory and AP monitors.
     */
    public static final int ID_MONITOR_MEMORY_STATUS = 1;
    public static final int ID_MONITOR_THREAT_STATUS = 2;
    public static final int ID_MONITOR_AP_STATUS = 4;
    public static final int ID_MONITOR_BO_STATUS = 8;
    public static final int ID_MONITOR_SHARE_STATUS = 16;
    public static final int ID_MONITOR_BA_SYSTEM_SETTINGS = 32;
    public static final int ID_MONITOR_SC_STORAGE_PERMISSION = 64;
    /**
     * Union of every bit above, 127; passing it selects every Monitor entry that exists.
     */
    public static final int ID_MONITOR_ALL = ID_MONITOR_MEMORY_STATUS
            | ID_MONITOR_THREAT_STATUS | ID_MONITOR_AP_STATUS
            | ID_MONITOR_BO_STATUS | ID_MONITOR_SHARE_STATUS
            | ID_MONITOR_BA_SYSTEM_SETTINGS | ID_MONITOR_SC_STORAGE_PERMISSION;

    /**
     * Volatile so the double-checked reads in getInstance and free see either a fully built
     * instance or null.
     */
    private static volatile StatusMonitorManager sInstance;

    private Context mContext;
    /**
     * Maps a monitor id to its live instance, holding at most one monitor per id; it is also the
     * lock for every method that touches it.
     */
    private SparseArray<StatusMonitor> mMonitors = new SparseArray<StatusMonitor>();

    private StatusMonitorManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // activity or service.
        mContext = context.getApplicationContext();
    }

    /**
     * Stops all monitors before clearing the map, since clear only drops references; after this
     * the next getInstance builds a fresh, empty manager.
     */
    public static void free() {
        if (sInstance != null) {
            synchronized (StatusMonitorManager.class) {
                if (sInstance != null) {
                    sInstance.disable();
                    sInstance.clear();
                    sInstance = null;
                }
            }
        }
    }

    /**
     * The context is used only on first creation; later calls return the existing instance and
     * ignore ctx.
     */
    public static StatusMonitorManager getInstance(Context ctx) {
        if (sInstance == null) {
            synchronized (StatusMonitorManager.class) {
                if (sInstance == null) {
                    sInstance = new StatusMonitorManager(ctx);
                }
            }
        }

        return sInstance;
    }

    public void addMonitor(int monitors) {

        synchronized (mMonitors) {
            // add new monitor, but not start them
            for (Monitor m : Monitor.values()) {
                int id = m.getId();
                if ((monitors & id) != 0) {
                    // An id already present is skipped, so repeated calls never replace a monitor
                    // that is already stored.
                    if (mMonitors.get(id, null) == null) {
                        StatusMonitor instance = null;
                        try {
                            // Any failure is logged and leaves instance null, so nothing is stored
                            // for that id. This includes the NullPointerException thrown when the
                            // enum could not load its class.
                            instance = m.newInstance(mContext);
                        } catch (Exception e) {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.error(TAG, " " + e);
                            }
                        }

                        if (instance != null) {
                            mMonitors.put(id, instance);
                        }
                    }
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "addMonitor, monitors count :" + mMonitors.size());
        }
    }

    public void removeMonitor(int monitors) {
        synchronized (mMonitors) {
            for (Monitor m : Monitor.values()) {
                int id = m.getId();
                if ((monitors & id) != 0) {
                    StatusMonitor monitor = mMonitors.get(id, null);
                    if (monitor != null) {
                        // Stopped before deletion so a removed monitor does not keep running while
                        // unreachable from the map.
                        monitor.stop();
                        mMonitors.delete(id);
                    }
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "removeMonitor, monitors count :" + mMonitors.size());
        }
    }

    public void clear() {
        synchronized (mMonitors) {
            // Drops the references without stopping the monitors; call disable first, as free
            // does, if they are running.
            mMonitors.clear();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "reset, monitors count :" + mMonitors.size());
            }
        }
    }

    public void enable() {

        synchronized (mMonitors) {
            // Iterates by index over the map's ascending keys and calls start on every stored
            // monitor, including ones already started.
            for (int i = 0; i < mMonitors.size(); i++) {
                int id = mMonitors.keyAt(i);
                StatusMonitor monitor = mMonitors.get(id, null);
                if (monitor != null) {
                    monitor.start();
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "enable, monitors count :" + mMonitors.size());
        }
    }

    public void disable() {
        synchronized (mMonitors) {
            for (int i = 0; i < mMonitors.size(); i++) {
                int id = mMonitors.keyAt(i);
                StatusMonitor monitor = mMonitors.get(id, null);
                if (monitor != null) {
                    monitor.stop();
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "disable, monitors count :" + mMonitors.size());
        }
    }

    /**
     * Adds the observer to each selected monitor, creating and storing any that are missing; newly
     * created monitors are not started here. Returns true only if at least one monitor was newly
     * created, and false at once for a null observer. Adding to an existing monitor leaves the
     * result false. For mask 3 with only memory present: memory gets the observer, threat is
     * created with it, and the result is true.
     */
    public boolean registerStatusObserver(int monitors,
            StatusMonitor.StatusObserver observer) {
        boolean bRegistered = false;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "registerStatusObserver id :" + monitors);
        }

        if (observer == null) {
            Logger.error(TAG, "registerStatusObserver, invalid param");
            return bRegistered;
        }

        synchronized (mMonitors) {
            for (Monitor m : Monitor.values()) {
                int id = m.getId();
                if ((monitors & id) != 0) {
                    StatusMonitor monitor = mMonitors.get(id, null);
                    if (monitor != null) {
                        monitor.addObserver(observer);
                    } else {

                        StatusMonitor instance = null;
                        try {
                            instance = m.newInstance(mContext);
                        } catch (Exception e) {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.error(TAG, " " + e);
                            }
                        }

                        if (instance != null) {
                            instance.addObserver(observer);
                            mMonitors.put(id, instance);
                            bRegistered = true;
                        }
                    }
                }
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG,
                        "registerStatusObserver, monitors count :"
                                + mMonitors.size());
            }
        }

        return bRegistered;
    }

    /**
     * Returns true if the observer was passed to at least one stored monitor's removeObserver.
     * Monitors are neither removed nor stopped here, even when they lose their last observer.
     */
    public boolean unRegisterStatusObserver(int monitors,
            StatusMonitor.StatusObserver observer) {
        boolean bRegistered = false;

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "unRegisterStatusObserver id :" + monitors);
        }

        if (observer == null) {
            Logger.error(TAG, "unRegisterStatusObserver, invalid param");
            return bRegistered;
        }

        synchronized (mMonitors) {
            for (Monitor m : Monitor.values()) {
                int id = m.getId();
                if ((monitors & id) != 0) {
                    StatusMonitor monitor = mMonitors.get(id, null);
                    if (monitor != null) {
                        monitor.removeObserver(observer);
                        bRegistered = true;
                    }
                }
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG,
                        "unRegisterStatusObservermonitors, count :"
                                + mMonitors.size());
            }
        }

        return bRegistered;
    }

    /**
     * Matches id against single entries, so a combined mask such as 3 yields null; null also comes
     * back when the monitor has not been added.
     */
    public StatusManager.Status getStatus(int id) {
        synchronized (mMonitors) {
            for (Monitor m : Monitor.values()) {
                int monitor_id = m.getId();
                if (id == monitor_id) {
                    StatusMonitor monitor = mMonitors.get(monitor_id, null);
                    if (monitor != null) {
                        return monitor.getStatus();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Binds each id to a monitor class name; only these entries can be created by the manager.
     */
    enum Monitor {

        APStatusMonitor(ID_MONITOR_AP_STATUS,
                "com.zenrivio.assistant.monitor.NotableAppStatusMonitor"), ThreatStatusMonitor(
                ID_MONITOR_THREAT_STATUS,
                "com.zenrivio.assistant.monitor.ThreatStatusMonitor"), MemoryStatusMonitor(
                ID_MONITOR_MEMORY_STATUS,
                "com.zenrivio.assistant.monitor.MemoryStatusMonitor"), BOStatusMonitor(
                ID_MONITOR_BO_STATUS,
                "com.zenrivio.assistant.monitor.BOStatusMonitor"), ShareStatusMonitor(
                ID_MONITOR_SHARE_STATUS,
                "com.zenrivio.assistant.monitor.ShareStatusMonitor");

        /**
         * Stays null when Class.forName fails in the constructor; newInstance then throws, and
         * callers store nothing.
         */
        private Class<? extends StatusMonitor> mClass = null;
        private int mId = -1;

        Monitor(int id, String cls) {
            mId = id;
            try {
                // The cast is unchecked, so the loaded type is only verified when newInstance
                // casts the created object.
                mClass = (Class<? extends StatusMonitor>) Class.forName(cls);
            } catch (ClassNotFoundException e) {
                Logger.debug(TAG, "may be is proguarded!" + cls);
            }
        }

        /**
         * Requires the monitor class to have a public constructor taking (Context, int), since
         * getConstructor finds only public ones. The id is passed as the int argument, so each
         * monitor receives its own bit.
         */
        private StatusMonitor newInstance(Context c)
                throws IllegalAccessException, InstantiationException,
                NoSuchMethodException, InvocationTargetException {

            Class<?> parameters[] = new Class[2];
            parameters[0] = Context.class;
            parameters[1] = Integer.TYPE;
            Constructor<?> ctor = mClass.getConstructor(parameters);
            return (StatusMonitor) ctor.newInstance(new Object[] { c, mId });
        }

        public int getId() {
            return mId;
        }
    }
}
