/*
 * Runs malware scans on a pool of worker threads, each owning its own MCSEngine and fed from three
 * queues: urgent scans ordered by urgency, engine commands, and normal scans. Callers reach the
 * singleton through getInstance after initEnv has stored a context and an engine config. Calls to
 * scan and command enqueue work, flag a rebuild so that a running normal scan yields and requeues
 * itself, and then resize the pool. Each worker takes urgent items first, then commands, then
 * normal items. It reports progress and results through per-object and global ScanObserver
 * callbacks and caches app scan results in DeltaAppScan under a key that includes the engine
 * version string.
 */
package com.zenrivio.mcs.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;
import com.zenrivio.dsf.deltaappscan.DeltaAppScan;
import com.zenrivio.dsf.deltaappscan.ScannedAppInfo;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.Profile;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.engine.android.MCSEngine;
import com.zenrivio.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class McsScanEngine {

    private static final String TAG = "McsScanEngine";

    /**
     * Token key under which a ScanObj carries the ConfigAtom array that scan() passes to the
     * engine call; without the token the config is null.
     */
    public static final String SCAN_TOKEN_ConfigAtoms = "McsScanEngine.ConfigAtoms";

    /**
     * Token key for a per-object ScanObserver, which notifyScanning and notifyFinished call before
     * the global observers.
     */
    public static final String SCAN_TOKEN_ScanCB = "McsScanEngine.ScanCB";

    /**
     * Unit of work run on a scan thread against that thread's engine. The thread calls onStarted,
     * then execute, then engineUpdated, and always ends with onFinished, which gets true only when
     * onStarted and execute both returned without throwing.
     */
    public interface Command {

        public void execute(MCSEngine engine) throws EngineException;

        public boolean engineUpdated();

        public String getDescription();

        public void onStarted();
        
        public void onFinished(boolean success);
    }

    /**
     * Receives per-item progress and completion; both methods run on the scan thread that handles
     * the item.
     */
    public interface ScanObserver {

        public void finished(ScanObj object, ScanResult result);

        public void scanning(ScanObj object, String fileName, long itemsScanned);
    }

    /**
     * Chooses mMaxScanThreadsCountByPolicy in setSysResPolicy as a share of mMaxScanThreadsCount.
     */
    public enum SysResPolicy {
        MIN, CONSERV, COOP, MAX
    }

    /**
     * Worker with a fixed number starting at 1. Numbers above mMaxScanThreadsCountByPolicy mark an
     * overload thread, which serves only urgent scans and commands and never polls the normal
     * queue.
     */
    private class ScanThread extends Thread {

    	
        /**
         * Engine callback for the item currently in mScanObj; its return values tell the engine
         * whether to go on with that item.
         */
        private class ScanCB implements MCSEngineBase.ScanCB {

            /**
             * Count of reportScanning calls since the last reset; scan() resets it before a
             * package scan and stores it in the DeltaAppScan record.
             */
            private long subitems = 0L;

            @Override
            public void reportCleanData(byte[] data) {
            }

            /**
             * Records each detection in mVirsBits. It returns -1 only when bit 0 of the purpose is
             * clear, the type is not 9 and the object does not need a thorough scan; otherwise it
             * returns 0. Example: purpose 2, type 3, no thorough scan gives -1; purpose 3 gives 0.
             */
            @Override
            public int reportDetected(Infection infection) {
                mVirsBits.add(infection);
                boolean abort = ((infection.getPurpose() & 1) == 0);
                if (infection.getType() == 9) {
                    abort = false;
                } else if (abort && mScanObj.needThoroughScan()) {
                    abort = false;
                }
                return (abort ? -1 : 0);
            }

            /**
             * Times the progress notification so that reportStatistics can subtract it from scan
             * time. It then returns -1 in three cases: the object expired, a rebuild was requested
             * while this scan is abortable, or an abort was requested. Otherwise it returns 0. On
             * a rebuild the flag is cleared so that later callbacks go on scanning. The object
             * goes back onto mScanQ, which makes scan() skip its finished notification and its
             * cache entry.
             */
            @Override
            public int reportScanning(String fileName) {
                int retval = -1;
                long start = System.currentTimeMillis();
                notifyScanning(mScanObj, fileName, 1L);
                long end = System.currentTimeMillis();
                mTimeSpentInScanningNotification += (end - start);
                subitems += 1L;
                if (!mScanObj.isAlive()) {
                    if (Logger.isLoggable(TAG, Log.INFO)) {
                        Logger.info(getName(), mScanObj.getDisplayName() + " expired and canceled");
                    }
                } else if (mRebuildEnabled && mCanAbort.get() && mRebuild.get()) {
                    mRebuild.set(false);
                    mScanQ.add(mScanObj);
                    if (Logger.isLoggable(TAG, Log.WARN)) {
                        Logger.warn(getName(), mScanObj.getDisplayName() + " rebuilt");
                    }
                } else if (mCanAbort.get() && mAbortCurrentScan.get()) {
                    // do nothing
                } else {
                    retval = 0;
                }
                return retval;
            }

            /**
             * Returns 0 whatever the error.
             */
            @Override
            public int reportSWI(MCSEngineBase.SwiCtx swiCtx, int error) {
                return 0;
            }

            public void resetSubitemCount() {
                this.subitems = 0L;
            }

            public long subItemCount() {
                return this.subitems;
            }
        }

        private final int mThreadNo;

        private final ScanCB mScanCB = new ScanCB();

        /**
         * Loop condition of run(). goAway and engine failures clear it; stay sets it again.
         */
        private final AtomicBoolean mRunning = new AtomicBoolean(true);

        /**
         * False while an urgent item is scanned, so rebuild and abort requests leave that scan
         * running.
         */
        private final AtomicBoolean mCanAbort = new AtomicBoolean(true);

        /**
         * Set by abortCurrentScan and cleared before each normal scan starts, so an abort only
         * affects the scan in progress at that time.
         */
        private final AtomicBoolean mAbortCurrentScan = new AtomicBoolean(false);

        /**
         * Engine owned by this thread. It is created in run(), replaced when its version string no
         * longer matches getVersion(), and closed when the thread ends.
         */
        private MCSEngine mEngine = null;

        private ScanObj mScanObj = null;

        /**
         * Detections reported during the current item. The list is cleared at each loop pass and
         * used as the result when the engine call throws EngineException.
         */
        private final List<Infection> mVirsBits = new LinkedList<Infection>();

        /**
         * Version of mEngine, read in initDru and at each loop pass; constructAppInfo builds the
         * cache key from it.
         */
        private MCSVersion mCurrentVersion = null;

        // statistics
        private int mItemsScanned = 0;

        /**
         * Milliseconds spent in scan() for live objects, including time spent in scanning
         * notifications.
         */
        private long mTimeSpentInScan = 0L;

        private long mTimeSpentInFinishNotification = 0L;

        private long mTimeSpentInScanningNotification = 0L;

        public ScanThread(int threadNo) {
            super("MCS Scan Thread " + threadNo);
            mThreadNo = threadNo;
        }

        /**
         * Runs a command on this thread's engine and swallows any exception from onStarted or
         * execute. When the command reports an engine update, the shared mMcsVersion is refreshed
         * from this engine and DeltaAppScan records are cleared, because cached records carry the
         * old version string. Other threads see the changed version on their next loop pass and
         * recreate their engines.
         */
        private void command(Command cmd) {
            if (Logger.isLoggable(TAG, Log.INFO)) {
                Logger.info(getName(), "command : " + cmd.getDescription());
            }
            boolean success = false;
            try {
                cmd.onStarted();
                cmd.execute(mEngine);
                success = true;
            } catch (Exception ex) {
            }
            try {
                if (cmd.engineUpdated()) {
                    mMcsVersion = mEngine.getVersion();
                    clearAppRecords();
                }
            } catch (Exception ex) {
            }
            cmd.onFinished(success);
        }

        /**
         * Builds the DeltaAppScan lookup record from the package name, the size and modification
         * time of the file at the object's URI, and this engine's version string in the form
         * MCS.XLM.SDB. It returns null when the URI is null and requires mCurrentVersion to have
         * been set by initDru or the loop.
         */
        private ScannedAppInfo constructAppInfo(AppScanObj obj) {
            String appPath = obj.getURI();
            if (appPath == null) return null;
            File f = new File(appPath);

            // process number is irrelevant for app scan
            String crVersion = new StringBuilder(mCurrentVersion.getMCSVer()).append(".")
                .append(mCurrentVersion.getXLMVer()).append(".").append(mCurrentVersion.getSDBVer()).toString();
            ScannedAppInfo app = new ScannedAppInfo(obj.getPkgName(), f.length(), f.lastModified(),
                crVersion);

            return app;
        }

        /**
         * Runs under the engine instance lock, so only one thread does this at a time. It reads
         * this engine's version and, when the SDB version is "0", copies the bundled asset to a
         * temporary file in the app data directory and passes that file to scanUpdate. Failures
         * are only logged, and the finally block removes the temporary file in every case.
         */
        private void initDru() {
            synchronized (McsScanEngine.this) {
                final String PKG_DIR = sContext.getApplicationInfo().dataDir + "/";
                final String tmpSdbPath = PKG_DIR + "initDru.tmp";
                try {
                    mCurrentVersion = mEngine.getVersion();
                    if (Logger.isLoggable(TAG, Log.INFO)) {
                        Logger.info(getName(), "Loader ver" + mCurrentVersion.getLdrVer()
                            + ", MCS ver:" + mCurrentVersion.getMCSVer() + ", Eng ver:"
                            + mCurrentVersion.getMCSVer() + ", SDB version: "
                            + mCurrentVersion.getSDBVer());
                    }

                    if (mCurrentVersion.getSDBVer().equals("0")) {
                        ConfigAtom[] engineConfig;
                        Logger.info(getName(), "Install initial sdb.");
                        FileUtils.dumpAssetFile(sContext, PKG_DIR, "initDru.tmp",
                            "vsm_init_dru.dat");
                        engineConfig = new ConfigAtom[] {
                            new ConfigAtom(9, tmpSdbPath),
                        };
                        mEngine.scanUpdate(engineConfig, null);
                    }
                } catch (Exception e) {
                    Logger.warn(getName(), "Error initializing SDB", e);
                } finally {
                    FileUtils.removePath(tmpSdbPath);
                }
            }
        }

        /**
         * Dispatches one object by type: DATA goes to scanData, app URIs go through the
         * DeltaAppScan cache or scanPackage, and other URIs go to scanFile. Expired objects are
         * not scanned and finish with a null result. Timing and the item count cover only live
         * objects. The finished notification is skipped when a rebuild has put the object back in
         * mScanQ, because it will be scanned again and finish then.
         */
        private void scan(ScanObj object) {
            ScanResult result = null;
            
            Logger.info(getName(), "Scanning "+object.getDisplayName());
            // is item expired?
            if (object.isAlive()) {
                long start = System.currentTimeMillis();
                ConfigAtom[] config = (ConfigAtom[]) object.getToken(SCAN_TOKEN_ConfigAtoms);               
                if (object.getObjType() == ScanObj.DataType.DATA) {
                    result = scanData(object.getData(), config);
                } else if (object.getObjType() == ScanObj.DataType.URI) {
                    if (object instanceof AppScanObj) { // app scan
                        DeltaAppScan deltaAppScan = DeltaAppScan.getInstance(sContext);

                        ScannedAppInfo appQ = constructAppInfo((AppScanObj) object);
                        // A true return means a stored record matches this key. Its infections and
                        // sub-item count stand in for a real scan, and progress is reported as one
                        // step of appQ.subItems items.
                        boolean scanned = deltaAppScan.getScannedAppInfo(appQ);
                        if (scanned) {
                            object.attachToken("DeltaAppScan.IsDeltaScan", true);
                            // fabricated scan result
                            result = new ScanResult(appQ.infection, null);
                            // update progress
                            notifyScanning(object, object.getURI(), appQ.subItems);
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "app already scanned. pkg:" + appQ.pkg + "  subitems:" + appQ.subItems);
                            }
                        } else {
                            // The reset makes subItemCount reflect only this package's
                            // reportScanning calls.
                            mScanCB.resetSubitemCount();
                            result = scanPackage(object.getID(), config);
                            // The record is queued only when the object is still alive, was not
                            // aborted and was not requeued by a rebuild, so a scan cut short by
                            // expiry, abort or rebuild is not stored.
                            if (appQ != null) {
                                appQ.infection = ((result == null) ? null : result.getInfections());
                                appQ.subItems = mScanCB.subItemCount();
                                
                                // If aborted, we should not save scanned result.
                                if (object.isAlive() && (!mCanAbort.get() || !mAbortCurrentScan.get())
                                    && !mScanQ.contains(object)) {
                                    deltaAppScan.queueScannedApp(appQ);
                                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                        Logger.debug(TAG, "queue scanned. pkg:" + appQ.pkg + "  subitems:" + appQ.subItems);
                                    }                                   
                                }
                            }
                        }
                    } else { // file system scan
                        result = scanFile(object.getURI(), config);
                    }
                } else {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.error(getName(), object.getDisplayName() + " : Object Type not supported.");
                    }
                }
                long end = System.currentTimeMillis();
                mTimeSpentInScan += (end - start);
                mItemsScanned += 1;
            } else {
                if (Logger.isLoggable(TAG, Log.INFO)) {
                    Logger.info(getName(), object.getDisplayName() + " expired and ignored");
                }
            }
            if (!mScanQ.contains(object)) { // ignore if rebuild forced
                long start = System.currentTimeMillis();
                notifyFinished(object, result);
                long end = System.currentTimeMillis();
                mTimeSpentInFinishNotification += (end - start);
            }
        }

        /**
         * Scans a byte array with ScanOptions(1) and trims the result. On EngineException, the
         * detections already reported through mScanCB become the result, with no profiles. Any
         * other exception gives null, and so does null data.
         */
        private ScanResult scanData(byte[] data, ConfigAtom[] config) {
            ScanResult result = null;
            if (data == null) {
                Logger.error(getName(), "Invalid scan data");
                return result;
            } else {
                ScanOptions optionsMalwareOnly = null;
                Infection[] infections = null;
                Profile[] profiles = null;
                try {
                    optionsMalwareOnly = new ScanOptions(1);
                    result = mEngine.scanData(data, config, mScanCB, optionsMalwareOnly);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch (EngineException ex) { // in case of exceptions
                    infections = mVirsBits.toArray(new Infection[mVirsBits.size()]);
                } catch (Exception ex) {
                    Logger.error(getName(), "Got exception while scanning data ", ex);
                }
                return trimScanResult(infections, profiles);
            }
        }

        /**
         * Uses the same error handling as scanData for a file path; a null path returns null.
         */
        private ScanResult scanFile(String fileName, ConfigAtom[] config) {
            ScanResult result = null;
            if (fileName == null) {
                Logger.error(getName(), "Invalid scan file");
                return result;
            } else {
                ScanOptions optionsMalwareOnly = null;
                Infection[] infections = null;
                Profile[] profiles = null;
                try {
                    optionsMalwareOnly = new ScanOptions(1);
                    result = mEngine.scanFile(fileName, config, mScanCB, optionsMalwareOnly);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch (EngineException ex) { // in case of exceptions
                    infections = mVirsBits.toArray(new Infection[mVirsBits.size()]);
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.error(getName(), "Got exception while scanning file " + fileName, ex);                        
                    }
                }
                return trimScanResult(infections, profiles);
            }
        }

        /**
         * Uses the same flow for a package ID, which scan() takes from the object's ID; the
         * callback's sub-item count after this call is what the DeltaAppScan record stores.
         */
        private ScanResult scanPackage(String pkgID, ConfigAtom[] config) {
            ScanResult result = null;
            if (pkgID == null) {
                Logger.error(getName(), "Invalid scan package");
                return result;
            } else {
                ScanOptions optionsMalwareOnly = null;
                Infection[] infections = null;
                Profile[] profiles = null;
                try {
                    optionsMalwareOnly = new ScanOptions(1);
                    result = mEngine.scanPackage(pkgID, config, mScanCB, optionsMalwareOnly);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch (EngineException ex) { // in case of exceptions
                    infections = mVirsBits.toArray(new Infection[mVirsBits.size()]);
                } catch (Exception ex) {
                    if (Logger.isLoggable(TAG, Log.ERROR)) {
                        Logger.error(getName(), "Got exception while scanning package " + pkgID, ex);                        
                    }
                }
                return trimScanResult(infections, profiles);
            }
        }

        /**
         * Drops infections of type 9 and wraps the rest with the profiles. It returns null when
         * there are no infections at all, even if profiles exist. When every entry is type 9, the
         * result keeps the profiles with null infections. Example: types [9, 3] give a result
         * holding only the type 3 infection; [9] gives ScanResult(null, profiles).
         */
        private final ScanResult trimScanResult(Infection[] infections, Profile[] profiles) {
            ScanResult result = null;
            if ((infections == null) || (infections.length == 0)) {
                return result;
            }

            List<Infection> infectionList = new ArrayList<Infection>(infections.length);
            for (Infection inf : infections) {
                if (inf.getType() != 9) {
                    infectionList.add(inf);
                } else if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Trimed Infection{ path = " + inf.getPath() + ", name = " + inf.getName()
                        + ", variant = " + inf.getVariant() + ", type = " + inf.getType()
                        + ", purpos = " + inf.getPurpose() + " }");
                }
            }

            // The array is rebuilt only when something was dropped, so an untouched input is
            // passed through as it is.
            if (infectionList.size() != infections.length) {
                if (infectionList.isEmpty()) {
                    infections = null;
                } else {
                    infections = infectionList.toArray(new Infection[infectionList.size()]);
                }
            }

            result = new ScanResult(infections, profiles);

            return result;
        }

        /**
         * Takes effect at the next reportScanning of a normal scan and is ignored while mCanAbort
         * is false.
         */
        public void abortCurrentScan() {
            mAbortCurrentScan.set(true);
        }

        /**
         * Logs this thread's statistics when the thread object is collected.
         */
        @Override
        public void finalize() {
            reportStatistics();
            Logger.warn(getName(), "garbage collected");
        }

        /**
         * Lets run() leave its loop after the current pass; stay() can undo this before that
         * happens.
         */
        public void goAway() {
            if (mRunning.get()) {
                Logger.info(getName(), "I will go away soon!");
            }
            mRunning.set(false);
        }

        /**
         * Scan time is reported net of scanning-notification time, because the notifications are
         * measured inside the scan window. Example: 12500 ms in scan with 2500 ms in notifications
         * prints 10.00s.
         */
        public void reportStatistics() {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(getName(), "Items scanned: " + Integer.toString(mItemsScanned));
                Logger.warn(getName(), "Time spent in scan: "
                    + String.format("%.2f", (mTimeSpentInScan - mTimeSpentInScanningNotification)
                        / 1000.F)
                    + "s");
                Logger.warn(getName(), "Time spent in finish notification: "
                    + String.format("%.2f", (mTimeSpentInFinishNotification) / 1000.F) + "s");
                Logger.warn(getName(), "Time spent in scanning notification: "
                    + String.format("%.2f", (mTimeSpentInScanningNotification) / 1000.F) + "s");
            }
        }

        /**
         * Zeroes the counters that reportStatistics prints.
         */
        public void resetStatistics() {
            mItemsScanned = 0;
            mTimeSpentInScan = 0;
            mTimeSpentInFinishNotification = 0;
            mTimeSpentInScanningNotification = 0;
        }

        /**
         * Creates the engine and installs the initial SDB if needed. It then loops: recreate the
         * engine on a version mismatch, then take one urgent item, else one command, else one
         * normal item, else save one DeltaAppScan record, else resize the pool and idle. After the
         * loop it leaves mScanThreads, closes the engine and saves any DeltaAppScan records still
         * queued.
         */
        @Override
        public void run() {
            /*
             * Give rebuild sometime before trying to create an overload MCS engine
             */
            if ((mThreadNo > mMaxScanThreadsCountByPolicy) && (mRebuildEnabled)) {
                // An overload thread waits 100 ms. If mRebuild was cleared meanwhile, an existing
                // thread has reached its loop top and will take the pending urgent item or
                // command. This thread then removes itself and exits without creating an engine.
                try {
                    sleep(100L);
                } catch (InterruptedException ex) {
                }
                if (mRebuild.get() == false) {
                    synchronized (mScanThreads) {
                        mScanThreads.remove(mThreadNo);
                    }
                    Logger.warn(getName(), "Overload thread canceled, item already picked up.");
                    return;
                }
            }

            Logger.info(getName(), "Thread started");
            try {
                // A failure here clears mRunning, so the loop never runs and the thread goes
                // straight to its cleanup.
                mEngine = new MCSEngine(sContext.getApplicationContext(), sEngineConfigAtom);
                Tracer.watch(mEngine, "McsScanEngine");
                initDru();
            } catch (EngineException ex) {
                mRunning.set(false);
                Logger.error(getName(), "Error creating MCS engine", ex);
            }
            while (mRunning.get()) {
                // mMcsVersion is set by refreshMcsVersion and by commands that update an engine;
                // comparing each thread's own version string against it lets every thread pick up
                // an update.
                if (mMcsVersion != null) {
                    String crVersion;
                    try {
                        mCurrentVersion = mEngine.getVersion();
                        crVersion = new StringBuilder(mCurrentVersion.getMCSVer()).append(".")
                            .append(mCurrentVersion.getXLMVer()).append(".").append(mCurrentVersion.getSDBVer())
                            .toString();
                    } catch (Exception ex) {
                        mRunning.set(false);
                        break;
                    }
                    // A mismatch means an engine was updated elsewhere. The replacement is built
                    // with the current sEngineConfigAtom, and any failure here ends the thread.
                    if (!getVersion().equals(crVersion)) {
                        Logger.info(getName(), "Recreating MCS Engine");
                        try {
                            mEngine.close();
                            mEngine = new MCSEngine(sContext.getApplicationContext(), sEngineConfigAtom);
                            Tracer.watch(mEngine, "McsScanEngine");
                        } catch (Exception ex) {
                            mRunning.set(false);
                            break;
                        }
                    }
                }

                // Clearing mRebuild here answers any pending rebuild request, because this pass
                // checks urgent items and commands first. It also tells a waiting overload thread
                // that it is not needed.
                mRebuild.set(false);
                mVirsBits.clear();
                // check for urgent scans
                mScanObj = mUrgentScanQ.poll();
                if (mScanObj != null) {
                    // Urgent items run with mCanAbort false, so rebuild and abort requests cannot
                    // cut them short; continue restarts the loop so the urgent queue is checked
                    // first again.
                    mCanAbort.set(false);
                    if (Logger.isLoggable(TAG, Log.INFO)) {
                        Logger.info(getName(), mScanObj.getDisplayName() + " : urgency="
                            + Integer.toString(mScanObj.getUrgency()));
                    }
                    scan(mScanObj);
                    mCanAbort.set(true);
                    continue;
                }
                // check for commands
                Command command = mCommandQ.poll();
                if (command != null) {
                    command(command);
                    continue;
                }
                // check for normal scans
                if (mThreadNo <= mMaxScanThreadsCountByPolicy) {
                    // Only threads numbered within the policy count take normal items.
                    mScanObj = mScanQ.poll();
                    if (mScanObj != null) {
                        // Clearing the flag before the scan means only aborts requested during
                        // this scan take effect.
                        mAbortCurrentScan.set(false);
                        scan(mScanObj);
                        continue;
                    }
                }
                
                // When no scan or command is pending, one queued DeltaAppScan record is saved per
                // pass.
                DeltaAppScan deltaAppScan = DeltaAppScan.getInstance(sContext);
                if (!deltaAppScan.isQueueEmpty()) {
                    deltaAppScan.saveScannedApp();
                    Logger.debug(TAG, "saved a scanned app");
                    continue;
                }
                // adjust thread count
                autoAdjustScanThreads();
                // break down all threads after user-defined idle ms
                if (mThreadNo <= mMaxScanThreadsCountByPolicy) {
                    // Idles in 50 ms steps, at most mThreadDestructionDelay / 50 steps (100 with
                    // the default 5000), and ends the wait after the first step in which mRunning
                    // reads true. Overload threads skip this and loop straight back.
                    int intervals = mThreadDestructionDelay / 50;
                    for (int i = 0; i < intervals; ++i) {
                        try {
                            sleep(50L);
                        } catch (InterruptedException ex) {
                        }
                        if (mRunning.get() == true) {
                            break;
                        }
                    }
                }
            }
            synchronized (mScanThreads) {
                if (mScanThreads.get(mThreadNo) == null) {
                    throw new IllegalStateException("Too many overload threads created!");
                }
                mScanThreads.remove(mThreadNo);
            }
            try {
                mEngine.close();
            } catch (Exception ex) {
            }
            // Saves every record still queued in DeltaAppScan before the thread ends.
            DeltaAppScan deltaAppScan = DeltaAppScan.getInstance(sContext);
            while (!deltaAppScan.isQueueEmpty()) {
                deltaAppScan.saveScannedApp();
                Logger.debug(TAG, "saved a scanned app (redressement)");
            }
            Logger.info(getName(), "Thread terminated");
        }

        /**
         * Called by adjustScanThreads to keep a thread that was told to go away; it only has an
         * effect if run() has not yet left its loop.
         */
        public void stay() {
            if (mRunning.get() == false) {
                Logger.info(getName(), "But instead I stayed!");
            }
            mRunning.set(true);
        }
    }

    private static McsScanEngine sInstance = null;

    /**
     * Config passed to each new MCSEngine; updateEnv replaces it for engines created afterwards.
     */
    private static ConfigAtom[] sEngineConfigAtom = null;

    /**
     * Application context stored by initEnv; getInstance fails until both this and
     * sEngineConfigAtom are set.
     */
    private static Context sContext = null;

    /**
     * Commands waiting for a scan thread; each one is run once, by whichever thread polls it.
     */
    private final ConcurrentLinkedQueue<Command> mCommandQ = new ConcurrentLinkedQueue<Command>();

    /**
     * Holds items with urgency above 0, highest urgency first (urgency 5 before 2); the initial
     * capacity of 20 grows as needed.
     */
    private final PriorityBlockingQueue<ScanObj> mUrgentScanQ = new PriorityBlockingQueue<ScanObj>(
        20, new Comparator<ScanObj>() {
            @Override
            public int compare(ScanObj object1, ScanObj object2) {
                return object2.getUrgency() - object1.getUrgency();
            }
        });

    /**
     * Normal items in FIFO order; items requeued by a rebuild go to the tail.
     */
    private final ConcurrentLinkedQueue<ScanObj> mScanQ = new ConcurrentLinkedQueue<ScanObj>();

    /**
     * Global observers, notified after the per-object callback.
     */
    private final SnapshotList<ScanObserver> mScanObservers = new SnapshotList<ScanObserver>();

    /**
     * Number of threads allowed to take normal items; threads numbered above it are overload
     * threads. The setters keep it at 1 or more.
     */
    private int mMaxScanThreadsCountByPolicy = 1;

    private int mThreadPriority = Thread.NORM_PRIORITY;

    private SysResPolicy mSysResPolicy = SysResPolicy.COOP;

    /**
     * Total queue size above which autoAdjustScanThreads asks for the full policy count instead of
     * one thread.
     */
    private int mSingleThreadCap = 20;

    /**
     * Idle wait in milliseconds that run() uses between passes.
     */
    private int mThreadDestructionDelay = 5000;

    /**
     * When false, scan and command leave mRebuild alone, and overload threads start serving at
     * once instead of waiting.
     */
    private boolean mRebuildEnabled = true;

    /**
     * Set when an urgent item or a command arrives. A scan thread clears it at its loop top, and
     * reportScanning clears it when a normal scan yields.
     */
    private final AtomicBoolean mRebuild = new AtomicBoolean(false);
    
    /**
     * Shared engine version behind getVersion and the other getters; scan threads recreate their
     * engines when their own version string differs from it.
     */
    private MCSVersion mMcsVersion = null;

    /**
     * Upper limit on threads: the processor count plus one, so thread numbers run from 1 to this
     * value.
     */
    private final int mMaxScanThreadsCount = availableProcessors() + 1;

    /**
     * Live scan threads keyed by thread number; also the lock guarding every change to the pool.
     */
    private final SparseArray<ScanThread> mScanThreads = new SparseArray<ScanThread>(
        mMaxScanThreadsCount);

    /**
     * Sets the default policy, then blocks until a first scan thread has read the engine version
     * into mMcsVersion.
     */
    private McsScanEngine() {
        setSysResPolicy(SysResPolicy.COOP);
        refreshMcsVersion();
    }

    /**
     * Makes threads 1 to threadCount run and tells the rest to go away; counts below 0 or above
     * mMaxScanThreadsCount are ignored. New threads start inside the mScanThreads lock before
     * being registered, and run() touches the map only under that lock, so it finds its entry.
     * Running threads get priority 7 while urgent items wait, otherwise mThreadPriority.
     */
    private synchronized void adjustScanThreads(int threadCount) {
        if ((threadCount < 0) || (threadCount > mMaxScanThreadsCount)) {
            return;
        }
        synchronized (mScanThreads) {
            for (int i = 1; i <= mMaxScanThreadsCount; ++i) {
                ScanThread scanThread = mScanThreads.get(i);
                if (i <= threadCount) {
                    if (scanThread == null) {
                        scanThread = new ScanThread(i);
                        scanThread.start();
                        mScanThreads.put(i, scanThread);
                    } else {
                        scanThread.stay();
                    }
                    int threadPriority = mThreadPriority;
                    if (mUrgentScanQ.size() > 0) {
                        threadPriority = 7;
                    }
                    if (threadPriority != scanThread.getPriority()) {
                        scanThread.setPriority(threadPriority);
                        if (Logger.isLoggable(TAG, Log.INFO)) {
                            Logger.info(TAG, "Changed thread priority for [" + scanThread.getName()
                                + "] to " + threadPriority);
                        }
                    }
                } else {
                    if (scanThread != null) {
                        scanThread.goAway();
                    }
                }
            }
        }
    }

    /*
     * Try and decide what's best, but avoid too many switches
     */
    private synchronized void autoAdjustScanThreads() {
        // More than mSingleThreadCap queued items asks for the policy count, 1 up to the cap asks
        // for one thread, and none asks for zero so all threads go away. A nonzero target smaller
        // than the current pool is raised to the smaller of the pool size and the policy count.
        // One overload thread is added when urgent items or commands wait alongside normal items
        // while threads exist. Example with policy 1: one thread, one urgent item and three normal
        // items give 1 + 1 = 2, so thread 2 starts as an overload thread.
        int totalQsize = mScanQ.size() + mUrgentScanQ.size() + mCommandQ.size();
        int currentThreadCount = getActiveScanThreadCount();
        int newThreadCount = 0;

        if (totalQsize > mSingleThreadCap) {
            newThreadCount = mMaxScanThreadsCountByPolicy;
        } else if (totalQsize > 0) {
            newThreadCount = 1;
        }

        if ((newThreadCount > 0) && (newThreadCount < currentThreadCount)) {
            newThreadCount = (currentThreadCount > mMaxScanThreadsCountByPolicy) ? mMaxScanThreadsCountByPolicy
                : currentThreadCount;
        }

        if ((mUrgentScanQ.size() + mCommandQ.size() > 0) && (mScanQ.size() > 0)
            && (currentThreadCount > 0)) {
            ++newThreadCount;
            Logger.info(TAG, "Overload thread will start.");
        }
        adjustScanThreads(newThreadCount);
    }

    /**
     * From API 17 on, it asks the runtime. Earlier versions count the cpuN entries under
     * /sys/devices/system/cpu/, and any failure, such as listFiles returning null, leaves the
     * count at 1.
     */
    public static int availableProcessors() {
        int apCount = 1;
        if (Build.VERSION.SDK_INT >= 17) {
            apCount = Runtime.getRuntime().availableProcessors();
        } else {
            try {
                apCount = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return Pattern.matches("cpu[0-9]+", pathname.getName());

                    }
                }).length;
            } catch (Exception e) {
            }
        }
        return apCount;
    }
    
    /**
     * Counts registered threads, including ones told to go away that have not yet left the map.
     */
    private synchronized int getActiveScanThreadCount() {
        int count = 0;
        synchronized (mScanThreads) {
            for (int i = 1; i <= mMaxScanThreadsCount; ++i) {
                if (mScanThreads.get(i) != null) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Creates the singleton on the first call, which throws IllegalStateException unless initEnv
     * has stored a context and a config. Creation blocks until the engine version has been read.
     */
    public static synchronized McsScanEngine getInstance() {
        if (sInstance == null) {
            if ((sEngineConfigAtom == null) || (sContext == null)) {
                throw new IllegalStateException("Call initEnv first");
            }
            sInstance = new McsScanEngine();
        }
        return sInstance;
    }

    /**
     * Formats bytes in 1024-based units using the default locale. Values below 1024 print as "N
     * B"; otherwise the value is divided by 1024^exp, where exp is the floor of log base 1024 of
     * bytes. Examples: 1536 gives "1.50 KB", 5000000 gives "4.77 MB". Negative input takes the
     * first branch.
     */
    @SuppressLint("DefaultLocale") public static String humanReadableByteCount(long bytes) {
        try {
            if (bytes < 1024)
                return bytes + " B";
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = ("KMGTPE").charAt(exp - 1) + "B";
            return String.format("%.2f %s", bytes / Math.pow(1024, exp), pre);
        } catch (Exception e) {
            return Long.toString(bytes);
        }
    }

    /**
     * Has an effect only while sContext is unset, and loads the config from
     * McsEnv.getScanEngineEnv.
     */
    public static void initEnv(Context context) {
        if (sContext == null) {            
            initEnv(context, McsEnv.getScanEngineEnv(context));
        }
    }

    /**
     * Creates the directory from McsEnv.getXMHome, then stores the application context and config
     * only when both arguments are non-null; a later call replaces them.
     */
    public static void initEnv(Context context, ConfigAtom[] engineConfigAtom) {
        FileUtils.createDir(McsEnv.getXMHome(context));
        if ((context != null) && (engineConfigAtom != null)) {
            synchronized (McsScanEngine.class) {
                sContext = context.getApplicationContext();
                sEngineConfigAtom = engineConfigAtom;
            }
        }
    }

    /**
     * Calls the object's own observer from its SCAN_TOKEN_ScanCB token first, then every
     * registered observer, on the calling scan thread.
     */
    private void notifyFinished(ScanObj object, ScanResult result) {
        ScanObserver cb = (ScanObserver) object.getToken(SCAN_TOKEN_ScanCB);
        if (cb != null) {
            cb.finished(object, result);
        }
        for (ScanObserver observer : mScanObservers.getAll()) {
            observer.finished(object, result);
        }
    }

    /**
     * Uses the same order as notifyFinished. The count is 1 per engine callback, or the cached
     * sub-item total for a delta app scan.
     */
    private void notifyScanning(ScanObj object, String fileName, long count) {
        ScanObserver cb = (ScanObserver) object.getToken(SCAN_TOKEN_ScanCB);
        if (cb != null) {
            cb.scanning(object, fileName, count);
        }
        for (ScanObserver observer : mScanObservers.getAll()) {
            observer.scanning(object, fileName, count);
        }
    }

    /**
     * Queues a command that reads the engine version into mMcsVersion. If the version is still
     * unset, it then waits on syncObj until onFinished sets finished[0]. The flag is guarded by
     * syncObj, so a notify that comes before the wait is not lost.
     */
    private void refreshMcsVersion() {
        final Object syncObj = new Object();
        final boolean[] finished = new boolean[1];
        command(new Command() {

            @Override
            public void execute(MCSEngine engine) throws EngineException {
                mMcsVersion = engine.getVersion();
            }

            @Override
            public String getDescription() {
            	return "Refresh MCS Version";
            }

            @Override
            public void onFinished(boolean success) {
                if(!success) {
                    Logger.error(TAG, "Failed to get MCS Version");
                }
                synchronized (syncObj) {
                    finished[0] = true;
                    syncObj.notify();
                }
            }

            @Override
            public void onStarted() {
            }

            @Override
            public boolean engineUpdated() {
                return false;
            }
        });
    	if(mMcsVersion == null) {
    	    synchronized(syncObj) {
    	        try {
    	            while (!finished[0]) {
    	                syncObj.wait();
    	            }
    	        } catch (InterruptedException e) { 
    	        }
    	    }
    	}
    }

    /**
     * Affects only engines created afterwards, either at thread start or on a version mismatch in
     * run().
     */
    public static void updateEnv(ConfigAtom[] engineConfigAtom) {
        synchronized (McsScanEngine.class) {
            sEngineConfigAtom = engineConfigAtom;
        }
    }

    /**
     * Drops all queued commands and scans, then aborts normal scans in progress; an urgent scan in
     * progress runs to its end.
     */
    public void abort() {
        mCommandQ.clear();
        mUrgentScanQ.clear();
        mScanQ.clear();
        abortNormalScan();
    }

    /**
     * Clears only the normal queue and flags every registered thread; each flag takes effect at
     * that thread's next reportScanning during a normal scan.
     */
    public void abortNormalScan() {
        mScanQ.clear();
        synchronized (mScanThreads) {
            for (int i = 1; i <= mMaxScanThreadsCount; ++i) {
                ScanThread scanThread = mScanThreads.get(i);
                if (scanThread != null) {
                    scanThread.abortCurrentScan();
                }
            }
        }
    }

    public void addObserver(ScanObserver observer) {
        mScanObservers.add(observer);
    }

    /**
     * Called from a scan thread after a command reports an engine update.
     */
    public void clearAppRecords() {
        // clear records
        DeltaAppScan deltaAppScan = DeltaAppScan.getInstance(sContext);
        deltaAppScan.clearAppRecords();
        Logger.debug(TAG, "clear scanned app records.");
    }

    /**
     * Queues a command for the next thread that polls, requests a rebuild so that a running normal
     * scan yields at its next callback, and resizes the pool.
     */
    public synchronized void command(Command command) {
        mCommandQ.add(command);
        if (mRebuildEnabled) {
            mRebuild.set(true);
        }
        autoAdjustScanThreads();
    }

    public void enableRebuild(boolean enable) {
        mRebuildEnabled = enable;
    }

    @Override
    public void finalize() {
        Logger.warn(TAG, "garbage collected");
    }

    /**
     * Returns "XLM.SDB" from mMcsVersion, or an empty string while the version or either part is
     * unset.
     */
    public String getDatabaseVersion() {
        String sdbVersion = "";
        if (mMcsVersion != null && mMcsVersion.getXLMVer() != null
                && mMcsVersion.getSDBVer() != null)
            sdbVersion = new StringBuilder(mMcsVersion.getXLMVer()).append(".").append(mMcsVersion.getSDBVer()).toString();
        return sdbVersion;
    }

    public String getEngineVersion() {
        String engineVersion = "";
        if (mMcsVersion != null && mMcsVersion.getMCSVer() != null)
            engineVersion = mMcsVersion.getMCSVer();
        return engineVersion;
    }

    /**
     * Returns "MCS.XLM.SDB", the same format scan threads build from their own engines to detect
     * an update and constructAppInfo uses in the cache key. It returns an empty string while any
     * part is unset.
     */
    public String getVersion() {
        String engineVersion = "";
        if (mMcsVersion != null && mMcsVersion.getMCSVer() != null 
                && mMcsVersion.getXLMVer() != null && mMcsVersion.getSDBVer() != null)
            engineVersion =
                new StringBuilder(mMcsVersion.getMCSVer()).append(".").append(mMcsVersion.getXLMVer())
                    .append(".").append(mMcsVersion.getSDBVer()).toString();
        return engineVersion;
    }

    public void removeObserver(ScanObserver observer) {
        mScanObservers.remove(observer);
    }

    /**
     * Logs statistics for each registered thread.
     */
    public void reportStatistics() {
        synchronized (mScanThreads) {
            for (int i = 1; i <= mMaxScanThreadsCount; ++i) {
                ScanThread scanThread = mScanThreads.get(i);
                if (scanThread != null) {
                    scanThread.reportStatistics();
                }
            }
        }
    }

    public void resetStatistics() {
        synchronized (mScanThreads) {
            for (int i = 1; i <= mMaxScanThreadsCount; ++i) {
                ScanThread scanThread = mScanThreads.get(i);
                if (scanThread != null) {
                    scanThread.resetStatistics();
                }
            }
        }
    }

    /**
     * Items with urgency above 0 go to the urgent queue and request a rebuild, so a normal scan in
     * progress yields. The rest go to the normal queue. Either way the pool is resized at once.
     */
    public synchronized void scan(ScanObj object) {
        if (object.getUrgency() > 0) {
            mUrgentScanQ.add(object);
            if (mRebuildEnabled) {
                mRebuild.set(true);
            }
        } else {
            mScanQ.add(object);
        }
        autoAdjustScanThreads();
    }

    /**
     * Values of 0 or below are ignored.
     */
    public void setSingleThreadCap(int cap) {
        if (cap > 0) {
            mSingleThreadCap = cap;
        }
    }

    /**
     * Derives the normal-thread count from mMaxScanThreadsCount, with a minimum of 1. Example with
     * 4 processors (limit 5): MIN 1, CONSERV 5/4 = 1, COOP 5/2 = 2, MAX 4. The new count applies
     * the next time the pool is resized.
     */
    public void setSysResPolicy(SysResPolicy policy) {
        mSysResPolicy = policy;
        int origCount = 0;
        switch (mSysResPolicy) {
            case MIN:
                origCount = 1;
                break;
            case CONSERV:
                origCount = mMaxScanThreadsCount / 4;
                break;
            case COOP:
                origCount = mMaxScanThreadsCount / 2;
                break;
            case MAX:
                origCount = mMaxScanThreadsCount - 1;
                break;
            default:
                break;
        }
        mMaxScanThreadsCountByPolicy = (origCount >= 1) ? origCount : 1;
    }

    /**
     * Sets the policy count directly, with a minimum of 1; adjustScanThreads ignores any resize
     * request above mMaxScanThreadsCount.
     */
    public void setThreadCount(int threadCount) {
        mMaxScanThreadsCountByPolicy = (threadCount >= 1) ? threadCount : 1;
    }

    public void setThreadDestructionDelay(int delay) {
        mThreadDestructionDelay = delay;
    }

    /**
     * Applied to running threads at the next resize while no urgent item waits.
     */
    public void setThreadPriority(int priority) {
        mThreadPriority = priority;
    }
}
