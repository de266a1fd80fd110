/*
 * Starts engine updates from a file or from URLs and relays their progress to registered
 * observers. Each public update method builds an array of ConfigAtom settings, then doUpdate wraps
 * the work in a command handed to the shared McsScanEngine, and the engine reports back through
 * mUpdateCB, whose progress and cancel calls fan out to observers. The mIsUpdating flag is set
 * when a command is submitted and cleared only in notifyFinished, so requests made while one is in
 * flight are dropped without notice. Cancellation is a shared flag that cancel() or any observer
 * can raise, and the engine polls it through reportCancel.
 */
package com.zenrivio.mcs.engine;

import android.text.TextUtils;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.engine.android.MCSEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class McsEngineUpdate
{
    private static final String TAG = "McsEngineUpdate";

    /**
     * Created lazily by getInstance; constructing it binds the instance to McsScanEngine's own
     * singleton.
     */
    private static McsEngineUpdate sInstance = null;

    /**
     * Set by doUpdate and cleared by notifyFinished; each update method checks it to refuse
     * overlapping requests.
     */
    private final AtomicBoolean mIsUpdating = new AtomicBoolean(false);
    /**
     * Cleared at the start of each update, so a cancel() made before an update begins has no
     * effect on it; once set, it stays set until the next doUpdate.
     */
    private final AtomicBoolean mIsCanceled = new AtomicBoolean(false);
    private final SnapshotList<UpdateObserver> mUpdateObservers = new SnapshotList<UpdateObserver>();

    /**
     * Atoms for the current request, replaced by each accepted update call and read by the command
     * when it runs, so it must be assigned before doUpdate is called.
     */
    private ConfigAtom[] mUpdateConfig;
    /**
     * Last byte counts reported by the engine, reset to zero when an update finishes; getProgress
     * divides them.
     */
    private int mBytesCurrent = 0;
    private int mBytesTotal = 0;

    private final MCSEngineBase.UpdateCB mUpdateCB = new MCSEngineBase.UpdateCB()
    {
        @Override public int reportCancel()
        {
            // notifyCancel returns -1 once cancellation has been requested and 0 otherwise.
            return notifyCancel();
        }

        @Override public int reportStatus(int bytesCurrent, int bytesTotal, int status)
        {
            notifyProgress(bytesCurrent, bytesTotal, status);

            // Returns 0 regardless of status, so progress reports never ask the engine to cancel.
            return 0;
        }
    };

    private final McsScanEngine mScanEngine;

    public interface UpdateObserver
    {
        boolean cancel();
        void finished(boolean result, boolean canceled, boolean updated);
        void progress(int current, int total, int status);
        void report(UpdateProfile profile);
        void started();
    }

    private McsEngineUpdate()
    {
        mScanEngine = McsScanEngine.getInstance();
    }

    /**
     * Resets both flags and submits a one-shot command, returning as soon as it is queued; every
     * result arrives later through the command's callbacks.
     */
    private void doUpdate()
    {
        mIsUpdating.set(true);
        mIsCanceled.set(false);

        McsScanEngine.Command command = new McsScanEngine.Command()
        {
            // Set only in execute, when the version read after scanUpdate differs from the one
            // captured in onStarted.
            boolean updated = false;
            String version = null;

            private String getEngineVersion(MCSEngine engine)
            {
                String version = null;

                try
                {
                    MCSVersion mcsVersion = engine.getVersion();
                    // Joins the three version parts with dots, e.g. parts 1, 2 and 3 give "1.2.3";
                    // any exception is logged and null is returned.
                    version = new StringBuilder(mcsVersion.getMCSVer()).
                    append(".").
                    append(mcsVersion.getXLMVer()).
                    append(".").
                    append(mcsVersion.getSDBVer()).toString();
                }
                catch (Exception e)
                {
                    Logger.error(TAG, e.getMessage(), e);
                }

                return version;
            }

            @Override
            public boolean engineUpdated()
            {
                Logger.debug(TAG, "engineUpdated " + updated);

                return updated;
            }

            @Override
            public void execute(MCSEngine engine)
                    throws EngineException
            {
                // Runs the update with the atoms chosen by the caller; mUpdateCB receives the
                // progress reports and cancel polls during it.
                engine.scanUpdate(mUpdateConfig, mUpdateCB);

                String currentVersion = getEngineVersion(engine);

                // TextUtils.equals treats two nulls as equal, so updated stays false when neither
                // version could be read, while one null and one non-null counts as a change.
                if (!TextUtils.equals(version, currentVersion))
                {
                    updated = true;
                }
            }

            @Override
            public String getDescription()
            {
                // Uses the first atom's value: the path for file updates, and for URL updates the
                // sdb URL if one was given, otherwise whichever atom comes next.
                return new StringBuilder("Update from ").append(mUpdateConfig[0].getValue()).toString();
            }

            @Override
            public void onFinished(boolean succeeded)
            {
                Logger.debug(TAG, "onFinished succeeded is " + succeeded);

                // Passes the command's own success flag; whether the run was canceled is read from
                // shared state inside notifyFinished.
                notifyFinished(succeeded, updated);
            }

            @Override
            public void onStarted()
            {
                // Captures the version before the update runs so execute has a value to compare
                // against.
                version = McsEngineUpdate.this.getVersion();

                notifyStarted();
            }
        };

        mScanEngine.command(command);

        Logger.info(TAG, "update request submitted");
    }

    public static synchronized McsEngineUpdate getInstance()
    {
        if (null == sInstance)
        {
            sInstance = new McsEngineUpdate();
        }

        return sInstance;
    }

    /**
     * Returns -1 if cancellation was already requested or if an observer's cancel() returns true;
     * in the latter case the flag is latched so later polls skip the observers. Observers are
     * asked in order and polling stops at the first that says yes; otherwise 0 is returned.
     */
    private int notifyCancel()
    {
        if (!mIsCanceled.get())
        {
            for (UpdateObserver observer : mUpdateObservers.getSnapshot())
            {
                if (observer.cancel())
                {
                    mIsCanceled.set(true);

                    return -1;
                }
            }
        }
        else
        {
            return -1;
        }

        return 0;
    }

    private void notifyFinished(boolean succeeded, boolean updated)
    {
        // Read before the reset so observers learn whether this run was canceled.
        boolean canceled = mIsCanceled.get();

        mBytesCurrent = 0;
        mBytesTotal = 0;
        // Cleared before observers are told, so an observer may start a new update from within
        // finished().
        mIsUpdating.set(false);

        for (UpdateObserver observer : mUpdateObservers.getSnapshot())
        {
            observer.finished(succeeded, canceled, updated);
        }
    }

    private void notifyProgress(int current, int total, int status)
    {
        // Stored so getProgress can report the latest fraction outside the callback.
        mBytesCurrent = current;
        mBytesTotal = total;

        for (UpdateObserver observer : mUpdateObservers.getSnapshot())
        {
            observer.progress(current, total, status);
        }
    }

    private void notifyStarted()
    {
        for (UpdateObserver observer : mUpdateObservers.getSnapshot())
        {
            observer.started();
        }
    }

    public void addObserver(UpdateObserver observer)
    {
        mUpdateObservers.add(observer);
    }

    /**
     * Only raises the flag; the update stops once the engine next polls reportCancel, and a call
     * made before an update starts is undone by doUpdate.
     */
    public void cancel()
    {
        mIsCanceled.set(true);
    }

    /**
     * Returns current over total as a fraction, e.g. 512 of 2048 bytes gives 0.25; returns 0 when
     * total is 0, which also covers the idle state after notifyFinished resets both counts.
     */
    public float getProgress()
    {
        float progress = 0;

        // Copied to locals so the zero test and the division use the same total.
        int current = mBytesCurrent;
        int total = mBytesTotal;

        if (total != 0)
        {
            progress = (float)current / total;
        }

        return progress;
    }

    public String getVersion()
    {
        return mScanEngine.getVersion();
    }

    public boolean isUpdating()
    {
        return mIsUpdating.get();
    }

    public void removeObserver(UpdateObserver observer)
    {
        mUpdateObservers.remove(observer);
    }

    /**
     * Passed as atom 41 in URL updates; null profiles are dropped and every other profile goes to
     * each observer's report().
     */
    public class MCSUpdateProfileCB implements MCSEngineBase.UpdateProfileCB
    {
        @Override public void reportUpdateProfile(UpdateProfile updateProfile)
        {
            if (updateProfile != null)
            {
                for (UpdateObserver observer : mUpdateObservers.getSnapshot())
                {
                    observer.report(updateProfile);
                }
            }
        }
    }

    /**
     * Ignored while another update runs; otherwise sends a single atom 9 holding the path.
     */
    public synchronized void updateFromFile(String path)
    {
        if (Logger.isLoggable(TAG, Log.DEBUG))
        {
            Logger.debug(TAG, "updateFromFile path is " + path);
        }

        if (!mIsUpdating.get())
        {
            mUpdateConfig = new ConfigAtom[1];
            mUpdateConfig[0] = new ConfigAtom(9, path);

            doUpdate();
        }
    }

    public synchronized void updateFromFile(String path, boolean forceUpdate) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "updateFromFile path is " + path);
        }

        if (!mIsUpdating.get()) {

            List<ConfigAtom> configAtomList = new ArrayList<ConfigAtom>();

            configAtomList.add(new ConfigAtom(9, path));

            // Without forcing, atom 39 is added with the value UPDATE_BETTER_VERSION (0); with
            // forceUpdate only the path atom is sent.
            if (!forceUpdate) {
                int UPDATE_BETTER_VERSION = 0x0;
                configAtomList.add(new ConfigAtom(39, UPDATE_BETTER_VERSION));
            }

            mUpdateConfig = new ConfigAtom[configAtomList.size()];
            configAtomList.toArray(mUpdateConfig);

            doUpdate();
        }
    }

    /**
     * Layout: with sdburl only, [18 sdb, 41 callback]. With mcsurl, 19 mcs follows the sdb atom
     * when one is given, and the callback always comes last.
     */
    public synchronized void updateFromURL(String sdburl, String mcsurl)
    {
        if (Logger.isLoggable(TAG, Log.DEBUG))
        {
            Logger.debug(TAG,
                    String.format("updateFromURL sdbUrl %s mcsUrl %s", sdburl, mcsurl));
        }

        // Neither URL is required; with both null only the callback atom is sent, and
        // getDescription then reads that atom's value.
        if (!mIsUpdating.get())
        {
            List<ConfigAtom> configAtomList = new ArrayList<ConfigAtom>();

            if (sdburl != null)
            {
                configAtomList.add(new ConfigAtom(18,
                        sdburl));
            }

            if (mcsurl != null)
            {
                configAtomList.add(new ConfigAtom(19, mcsurl));
            }

            configAtomList.add(new ConfigAtom(41,
                    new MCSUpdateProfileCB()));

            // toArray fills the presized array in list order, so the engine sees the atoms in
            // insertion order.
            mUpdateConfig = new ConfigAtom[configAtomList.size()];
            configAtomList.toArray(mUpdateConfig);
            doUpdate();
        }
    }
}
