/*
 * Keeps one process-wide manager that owns three scheduled cloud clients, for lookup, report and
 * battery drain. Each client is created once by ScheduleCloudClientFactory under its name and
 * stored in a map. getClient hands a client out by name, and setEnabled switches all clients on or
 * off. Turning them on also queues a one-off run of the lookup and battery-drain clients, but only
 * when each one's storage says the feature is on and its first-run flag is not yet set. Map reads
 * and the enable loop lock on the instance.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.util.HashMap;
import java.util.Map;

public class BACloudClientMgr {

    private Context mContext;

    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null value also sees a fully built manager.
     */
    private static volatile BACloudClientMgr sInstance = null;

    /**
     * Keyed by the client name strings used in the constructor; the map is only filled there, so
     * getClient returns null for any other name.
     */
    private Map<String, ScheduleCloudClient> mClients;

    private BACloudClientMgr(Context context)
    {
        mClients = new HashMap<String, ScheduleCloudClient>(2);

        // Keeps the application context rather than the caller's, since this singleton lives as
        // long as the process.
        this.mContext = context.getApplicationContext();

        // lookup
        mClients.put("ba.cloud.client.lookup",
                ScheduleCloudClientFactory.createClient(mContext, "ba.cloud.client.lookup"));
        // report
        mClients.put("ba.cloud.client.report",
                ScheduleCloudClientFactory.createClient(mContext, "ba.cloud.client.report"));
        // battery drain lookup
        mClients.put("ba.cloud.client.batterydrain",
                ScheduleCloudClientFactory.createClient(mContext, "ba.cloud.client.batterydrain"));

    }

    /**
     * Only the context from the first call is used to build the clients; contexts passed on later
     * calls are ignored.
     */
    public static BACloudClientMgr getInstance(Context context){

        if(sInstance == null){
            synchronized (BACloudClientMgr.class){
                if(sInstance == null){
                    sInstance = new BACloudClientMgr(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs the first cloud lookup once and stores the first run flag.
     */
    private void runFirstLookup()
    {
        if (Logger.isLoggable("BatteryDrain", 0)) {
            Logger.log("BatteryDrain", "runFirstLookup execute run!");
        }
        // Cloud lookup is first run ?
        StorageManager storageProvider = new StorageManager(mContext);
        Storage storage = storageProvider.getStorage(BaLookupConfigSettings.STORAGE_NAME);
        // The lookup storage's enabled key is read with a fallback of false here, so an absent
        // value blocks the run. The first-run flag is committed before the task is queued, so a
        // later setEnabled(true) finds it set and queues nothing, even if this run fails.
        if(storage.getBoolean(BaLookupConfigSettings.BA_CLOUD_LOOKUP_ENABLED, false)) {
            if (!storage.getBoolean(BaLookupConfigSettings.BA_CLOUD_LOOKUP_FIRST, false)) {
                storage.transaction().putBoolean(BaLookupConfigSettings.BA_CLOUD_LOOKUP_FIRST, true).commit();
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        BACloudClientMgr.this.mClients.get("ba.cloud.client.lookup").execute();
                    }
                };
                // Runs on AsyncExecutor, so the caller, which holds the manager's lock, does not
                // wait for the network work.
                AsyncExecutor.execute(task);
            }
        }
    }

    private void runFirstLookupBattery()
    {
        if (Logger.isLoggable("BatteryDrain", 0)) {
            Logger.log("BatteryDrain", "runFirstLookupBattery execute run!");
        }
        // Battery drain lookup is first run ?
        StorageManager storageProvider = new StorageManager(mContext);
        Storage storage = storageProvider.getStorage("ba.drainrate.lookup");
        // Uses the same gate as runFirstLookup but against the ba.drainrate.lookup storage: the
        // battery-drain client is queued when enabled is true and ba_drain_rate_lookup_first is
        // unset or false.
        if(storage.getBoolean("enabled", false)) {
            if (!storage.getBoolean("ba_drain_rate_lookup_first", false)) {
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        BACloudClientMgr.this.mClients.get("ba.cloud.client.batterydrain").execute();
                    }
                };
                AsyncExecutor.execute(task);
            }
        }
    }

    /**
     * To get the client by name
     * @param clientName cloud client name
     * @return the client instance
     */
    public ScheduleExecutable getClient(String clientName)
    {
        ScheduleExecutable result = null;
        // Null or empty names return null without taking the lock.
        if (TextUtils.isEmpty(clientName)) {
            return result;
        }

        synchronized (this) {
            result = mClients.get(clientName);
        }

        return result;
    }

    /**
     * To set the enable status to clients.
     * @param enable enable/disable
     */
    public void setEnabled(boolean enable)
    {
        // Holding the monitor makes getClient callers wait until every client has been toggled and
        // the first-run checks have queued their work.
        synchronized (this) {
            for(Map.Entry<String, ScheduleCloudClient> entry : mClients.entrySet()) {
                entry.getValue().setEnabled(enable);
            }

            // Disabling only passes false to each client; no first-run work is checked.
            if(enable)
            {
                runFirstLookup();

                runFirstLookupBattery();
            }
        }
    }

}
