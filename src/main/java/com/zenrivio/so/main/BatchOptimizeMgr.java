/*
 * Runs one batch optimization on a background thread that can apply a battery mode, clean memory
 * and clean storage, then tells listeners and other components that it finished.
 * startBatchOptimize builds a request and a progress record, which the worker thread then reads;
 * the worker claims the run through an atomic flag. Start, progress and end events are posted
 * through AsyncExecutor, first to the request's own listener and then to each registered listener.
 * The storage step blocks the worker on a monitor until the cleaner's finish callback releases it,
 * and after the end event the worker notifies a wearable and records the finish time in several
 * stores.
 */
package com.zenrivio.so.main;

import android.content.Context;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.intel.android.log.Logger;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.observer.ManualExtendTeller;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryadvisor.time.TimeCalculatorProxy;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.mc.data.MCSettings;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.sc.SCManager;
import com.zenrivio.sc.StorageCleanManager;
import com.lorberia.sync.WearSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatchOptimizeMgr {

    public static final String TAG = "BatchOptimizeMgr";

    private Context mContext = null;
    private static BatchOptimizeMgr sInstance = null;
    private SnapshotList<BatchOptimizeListener> mListeners = null;
    /**
     * Set to true by the worker thread when it begins and back to false after the end event;
     * startBatchOptimize only reads it, so the actual claim happens inside the thread.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    /**
     * Maps item names (device names of mode items plus the memory and storage ids) to string
     * resource ids; it is filled once in the constructor.
     */
    private Map<String, Integer> mNamesMap = null;
    /**
     * Replaced on each start; the posted notification runnables read these fields when they run,
     * not when they are posted, so they see the latest request and progress.
     */
    private BatchOptimizeRequest mRequest = null;
    private BatchOptimizeProgress mProgress = null;

    /**
     * Guards mWaitForResult: the worker sets the flag before storage cleaning starts and waits
     * while it is true, and the cleaner's finish callback clears it and wakes the worker.
     */
    private Object mSync = new Object();
    private boolean mWaitForResult = false;

    /**
     * Number of one-second polling rounds used to confirm that mode items took effect, so the wait
     * is about five seconds at most.
     */
    private static final int TIME_OUT_OPTIMIZE = 5;//seconds.


    /**
     * Lazily creates the single instance and keeps the application context rather than the
     * caller's; with a null context and no instance yet it returns null. The synchronized modifier
     * stops two callers from creating two instances.
     */
    public static synchronized BatchOptimizeMgr getInstance(Context context) {
        if(sInstance == null) {
            if(context != null) {
                sInstance = new BatchOptimizeMgr();
                sInstance.mContext = context.getApplicationContext();
            }
        }
        return sInstance;
    }

    private BatchOptimizeMgr() {
        mListeners = new SnapshotList<BatchOptimizeListener>();
        mNamesMap = new HashMap<String, Integer>();
        mNamesMap.put("bt", R.string.ba_item_name_bt);
        mNamesMap.put("data", R.string.ba_item_name_data);
        mNamesMap.put("sync", R.string.ba_item_name_sync);
        mNamesMap.put("wifi", R.string.ba_item_name_wifi);
        mNamesMap.put("vibrate", R.string.ba_item_name_vibrate);
        mNamesMap.put("timeout", R.string.ba_item_name_timeout);
        mNamesMap.put("brightness", R.string.ba_item_name_brightness);
        mNamesMap.put(Constants.SO_ITEM_MC, R.string.mc_item_name_memory);
        mNamesMap.put(Constants.SO_ITEM_SC, R.string.sc_item_name_storage);
    }

    /**
     * Returns 0 for a null or empty name, otherwise the resource id stored for that name in the
     * constructor.
     */
    public int getNameInRes (String itemName) {
        if (TextUtils.isEmpty(itemName))
            return 0;

        return mNamesMap.get(itemName);
    }

    /**
     * Returns false while a run is active; otherwise it replaces the current request and progress
     * and starts a worker, returning true before any work is done.
     */
    public boolean startBatchOptimize(boolean optimizeBattery, boolean optimizeMemory, boolean optimizeStorage, BatchOptimizeListener listener) {
        if(mIsRunning.get() == true) {
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "auto optimize already in progress.");
            }
            return false;
        }

        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "auto optimize started.");
        }

        mRequest = new BatchOptimizeRequest(optimizeBattery, optimizeMemory, optimizeStorage, listener);
        mProgress = new BatchOptimizeProgress(mRequest);

        new AutoOptimizeThread().start();

        return true;
    }

    public boolean isOptimizeInProgress() {
        return mIsRunning.get();
    }

    /**
     * Returns null when no run is active, so callers never get the progress of a finished run.
     */
    public BatchOptimizeProgress getCurrentProgress() {
        return isOptimizeInProgress() ? mProgress : null;
    }

    /**
     * Null is ignored; a registered listener receives events from every run, in addition to each
     * request's own listener.
     */
    public void registerListener(BatchOptimizeListener listener) {
        if(listener != null) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(BatchOptimizeListener listener) {
        if(listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Performs the selected steps in a fixed order (battery, then memory, then storage) and then
     * sends the completion notifications.
     */
    class AutoOptimizeThread extends Thread {
        public AutoOptimizeThread() {

        }

        public void run() {
            // Only the thread that flips the flag from false to true does any work; a thread that
            // finds it already true exits at once.
            if(mIsRunning.compareAndSet(false, true)) {
                notifyStarted();

                if(Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "optimize started.");
                }

                //bingo, we can start it safely.
                final BatchOptimizeResult result = new BatchOptimizeResult(0, 0, 0);

                if(mRequest != null) {
                    // The battery step is skipped while the battery reports the charging status.
                    if(mRequest.mOptimzeBattery && (isCharging(mContext) == false)) {
                        ModeManager manager = OptimizationManager.getInstance(mContext).getModemanager();
                        Mode optimized = OptimizationManager.getInstance(mContext).getOptimizables("semi_manual");
                        if (optimized != null) {
                            result.newMode = optimized;
                            // The value returned by optimizeTo after applying the new mode is kept
                            // as oldMode.
                            result.oldMode = manager.optimizeTo(result.newMode, false);

                            // Each item is reported as a progress event one second apart, and its
                            // target state is collected for the extend-time estimate.
                            List<ModeItem> items = optimized.getConfig();
                            Map<String, Object> states = new HashMap<>();
                            for (ModeItem item: items) {
                                states.put(item.name, item.state);
                                notifyProgress(item.name);
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {

                                }
                            }

                            List<String> performed = new ArrayList<String>();
                            List<ModeItem> remain = result.newMode.getConfig();
                            // An item counts as performed once its device no longer reports being
                            // optimizable toward the target state; an exception leaves the item
                            // unperformed, so it is checked again next round. With three items, if
                            // two settle in round one and the third in round two, the loop breaks
                            // in round two before sleeping.
                            for (int i = 0; i < TIME_OUT_OPTIMIZE; i++) {
                                for(ModeItem item: remain) {
                                    if (performed.contains(item.name) == false) {
                                        try {
                                            if (DeviceManager.getInstance(mContext).getDevice(item.name).isOptimizable(item.state) == false) {
                                                performed.add(item.name);
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }

                                if (performed.size() == remain.size()) {
                                    break;
                                }

                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {

                                }
                            }

                            // Only items confirmed within the polling rounds appear here.
                            result.optimizedDevices = performed;

                            final TimeCalculatorProxy proxy = TimeCalculatorProxy.getProxy(mContext);
                            // The extend time, cast to int, is divided by 3600000, giving whole
                            // hours; for example, 5400000 yields 1.
                            int hours = (int) proxy.getExtendTime(states) / 3600000;
                        }
                    }

                    // Memory cleaning runs synchronously on this thread, and its progress event is
                    // sent only after finishCleanMemory returns.
                    if(mRequest.mOptimizeMemory) {
                        final ProcessKiller freedMem = ProcessKiller.getInstance(mContext);
                        freedMem.cleanMemory();
                        freedMem.finishCleanMemory();
                        notifyProgress(Constants.SO_ITEM_MC);
                    }

                    if(mRequest.mOptimizeStorage) {
                        // onFinish copies the cleaned size into the shared result and then
                        // releases the waiting worker.
                        final StorageCleanManager.ScanObserver mObserver = new StorageCleanManager.ScanObserver() {

                            public void onFinish(ScanTask scanTask) {
                                result.freedStorage = scanTask.getStatistic().cleanSize;
                                setResultGotten();

                                Logger.d(TAG, "storage clean ended.");
                                if(Logger.isLoggable(TAG, Log.DEBUG)) {
                                    Logger.d(TAG, "Freed: " + scanTask.getStatistic().cleanSize);
                                }
                            }

                            public void onProgress(ScanTask task, com.zenrivio.cleaner.storage.Report.Statistic statistic) {

                            }

                            public void onStart(ScanTask task) {
                                Logger.d(TAG, "storage clean started.");
                            }
                        };

                        // The flag must be set before startAutoClean, so that a finish callback
                        // arriving before waitForResult still clears it and the wait returns at
                        // once.
                        mWaitForResult = true;
                        SCManager.getInstance(mContext).getManualMCManager().addAutoCleanObserver(mObserver);
                        SCManager.getInstance(mContext).getManualMCManager().startAutoClean();
                        waitForResult();
                        notifyProgress(Constants.SO_ITEM_SC);
                        // The observer is removed only after the wait, so it stays attached until
                        // the finish callback has fired.
                        SCManager.getInstance(mContext).getManualMCManager().removeAutoCleanObserver(mObserver);
                    }
                }

                try {
                    // Pauses two seconds before the end event is sent.
                    Thread.sleep(2000);
                } catch (Exception e) {

                }

                // Besides posting the end event, notifyEnded sends the analytics report
                // synchronously on this thread.
                notifyEnded(result);

                // The flag is cleared after the end event is posted, so a new run can start while
                // the bookkeeping below is still running.
                if(mIsRunning.compareAndSet(true, false)) {
                    if(Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "optimize ended.");
                    }
                }

                sendWearNotification();
                // Stores the finish time in milliseconds, as a string, in the ba.cfg store.
                BaStorageAgent.setString(mContext,
                        "ba.cfg",
                        Constants.SO_KEY_LAST_BATCH_OPTIMIZE,
                        String.valueOf(System.currentTimeMillis()));

                MCSettings.setLastMCTime(mContext, System.currentTimeMillis());

                // Gives the extend observer the finish time and then notifies its observers.
                ManualExtendTeller teller = ManualExtendTeller.getInstance(mContext);
                teller.setExtendTime(System.currentTimeMillis());
                teller.notifyObservers();
            }
        }
    };

    /**
     * Builds and sends an event report only when the report manager is available. The battery
     * level and the used-memory percentage are rounded down to a multiple of ten (47 becomes 40),
     * and the hours figure is days times 24 plus hours, so 1 day 3 hours gives 27.
     */
    private void sendEventReport() {
        final ReportManager reportMgr = new ReportManagerDelegate(mContext);
        if(reportMgr.isAvailable()) {
            int remain = BatteryRemainTime.getInstance(mContext).getBatteryLevel();
            remain = (remain / 10) * 10;//show in 10% level

            TimeFormatter formatter = new TimeFormatter(0);
            formatter.setTime(BatteryRemainTime.getInstance(mContext).getBatteryRemainingTime());
            int hours = (int)(formatter.getTimeDays() * 24L + formatter.getTimeHours());

            //report
            int memLevel = (ProcessKiller.getInstance(mContext).getUsedMemPercent()/10) * 10;
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "remaining percent: " + remain + ", hours: " + hours + ", memoryPercent: " + memLevel);
            }

            final Report report = ReportBuilder.build("event");
            report.putField("event", "performance_optimize");
            report.putField("category", "Performance");
            report.putField("action", "Optimize");
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("desired", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd16", String.valueOf(remain));
            report.putField("&cd17", String.valueOf(hours));
            report.putField("&cd18", String.valueOf(memLevel));
            reportMgr.report(report);
        }
    }

    /**
     * The loop re-checks the flag after every wake-up, and an interrupt is only logged, so the
     * worker leaves only once setResultGotten has cleared the flag.
     */
    private void waitForResult() {
        synchronized (mSync) {
            while(mWaitForResult == true) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                    Logger.d(TAG, "", e);
                }
            }
        }
    }

    /**
     * Called from the storage cleaner's finish callback, possibly on another thread, which is why
     * it works under the same lock as waitForResult.
     */
    private void setResultGotten() {
        synchronized (mSync) {
            mWaitForResult = false;
            mSync.notifyAll();
        }
    }

    /**
     * Appends the item to the progress record and notifies the request listener and then each
     * registered listener, all inside a runnable posted to AsyncExecutor.
     */
    private void notifyProgress(final String currentDevice) {
        AsyncExecutor.post(new Runnable() {

            public void run() {
                mProgress.updateStatus(currentDevice);

                if(mRequest.mListener != null) {
                    mRequest.mListener.onOptimizeProgress(mRequest, currentDevice);
                }

                if(mListeners.size() > 0) {
                    List<BatchOptimizeListener> itemList = mListeners.getAll();
                    Iterator<BatchOptimizeListener> it = itemList.iterator();

                    BatchOptimizeListener listener = null;

                    while(it.hasNext()) {
                        listener = it.next();
                        listener.onOptimizeProgress(mRequest, currentDevice);
                    }
                }
            }
        });
    }

    /**
     * Posts the start event, first to the request's own listener and then to a snapshot of the
     * registered listeners.
     */
    private void notifyStarted() {
        AsyncExecutor.post(new Runnable() {

            public void run() {
                if(mRequest.mListener != null) {
                    mRequest.mListener.onOptimizeStart(mRequest);
                }

                if(mListeners.size() > 0) {
                    List<BatchOptimizeListener> itemList = mListeners.getAll();
                    Iterator<BatchOptimizeListener> it = itemList.iterator();

                    BatchOptimizeListener listener = null;

                    while(it.hasNext()) {
                        listener = it.next();
                        listener.onOptimizeStart(mRequest);
                    }
                }
            }
        });
    }

    /**
     * Notifies the request's own listener and then each registered listener through a posted
     * runnable, and sends the analytics report on the calling thread.
     */
    private void notifyEnded(final BatchOptimizeResult result) {
        AsyncExecutor.post(new Runnable() {

            public void run() {
                if(mRequest.mListener != null) {
                    mRequest.mListener.onOptimizeEnd(mRequest, result);
                }

                if(mListeners.size() > 0) {
                    List<BatchOptimizeListener> itemList = mListeners.getAll();
                    Iterator<BatchOptimizeListener> it = itemList.iterator();

                    BatchOptimizeListener listener = null;

                    while(it.hasNext()) {
                        listener = it.next();
                        listener.onOptimizeEnd(mRequest, result);
                    }
                }
            }
        });

        sendEventReport();
    }

    /**
     * Holds the caller's choice of steps and its listener; all of its fields are final.
     */
    public class BatchOptimizeRequest {
        public final BatchOptimizeListener mListener;
        public final boolean mOptimzeBattery;
        public final boolean mOptimizeMemory;
        public final boolean mOptimizeStorage;

        public BatchOptimizeRequest(boolean optimizeBattery, boolean optimizeMemory, boolean optimizeStorage, BatchOptimizeListener listener) {
            mOptimzeBattery = optimizeBattery;
            mOptimizeMemory = optimizeMemory;
            mOptimizeStorage = optimizeStorage;
            mListener = listener;
        }
    }

    /**
     * Keeps every reported item name in arrival order; the last one is the current device, which
     * is null before the first progress event.
     */
    public class BatchOptimizeProgress {
        public final BatchOptimizeRequest optimizeRequest;
        private List<String> mStatus = new LinkedList<String>();

        public BatchOptimizeProgress(BatchOptimizeRequest request) {
            optimizeRequest = request;
        }

        public String getCurrentDevice() {
            return mStatus.isEmpty() ? null : mStatus.get(mStatus.size() - 1);
        }

        public void updateStatus(String device) {
            mStatus.add(device);
        }
    }

    /**
     * The two int fields are fixed at construction, while the others are filled in by the worker
     * and the storage callback.
     */
    public class BatchOptimizeResult {
        public final int extendedBattery;
        public final int extendedMemory;
        public long freedStorage;
        public Mode newMode;
        public Mode oldMode;
        public List<String> optimizedDevices;

        public BatchOptimizeResult(int battery, int memory, int freedstorage) {
            extendedBattery = battery;
            extendedMemory = memory;
            freedStorage = freedstorage;
        }
    }

    public interface BatchOptimizeListener {
        public void onOptimizeStart(BatchOptimizeRequest request);
        public void onOptimizeProgress(BatchOptimizeRequest request, String devicename);
        public void onOptimizeEnd(BatchOptimizeRequest request, BatchOptimizeResult result);
    }

    /**
     * Only BATTERY_STATUS_CHARGING counts as charging; every other status, including full or
     * discharging, returns false.
     */
    private boolean isCharging(Context context) {
        boolean charging = true;
        BatteryRemainTime batteryRemainTime = BatteryRemainTime.getInstance(context);
        final int status = batteryRemainTime.getBatteryStatus();

        if (status != BatteryManager.BATTERY_STATUS_CHARGING) {
            charging = false;
        }

        return charging;
    }

    /**
     * Formats the remaining battery time as detailed text through TimeFormatter.
     */
    private String getBatteryTime() {
        String time;
        long seconds = BatteryRemainTime.getInstance(mContext).getBatteryRemainingTime();

        TimeFormatter formatter = new TimeFormatter(0);
        formatter.setTime(seconds);
        time = formatter.getDetailedTimeWithoutZero(mContext);
        return time;
    }

    /**
     * Sends a data map to the wearable at path /notification/ with an action code and the
     * remaining-time text as its title.
     */
    private void sendWearNotification() {
        WearSyncManager sync = WearSyncManager.getInstance();
        PutDataMapRequest configRequest = PutDataMapRequest.create("/notification/");
        configRequest.getDataMap().putInt("action", 5);
        configRequest.getDataMap().putString("title", getBatteryTime());
        sync.sendDataMap(mContext, configRequest);
        Logger.d(TAG,"sending Data");
    }
}
