/*
 * Base for firewall logs that store entries in a LogDB and notify listeners of changes. add() does
 * not write directly: it posts an AddLogTask to a LooperHandler, so the write and the onAdded
 * callbacks happen on that handler's thread. clear(), delete() and setLimit() run on the caller's
 * thread. A LogSettingsMonitor watches the "csf.settings" preferences and pushes the configured
 * entry limit into setLimit(). open() wires storage, handler and monitor and registers the
 * feature; close() unregisters it and stops the monitor.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.intel.android.concurrent.LooperHandler;
import com.intel.android.log.Logger;
import com.zenrivio.utils.feature.FeatureBase;
import com.zenrivio.utils.feature.FeatureManager;
import com.zenrivio.utils.log.LogDB;
import com.zenrivio.utils.log.LogData;
import com.zenrivio.utils.log.LogStorage;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

abstract class AbsFirewallLog extends FeatureBase implements FirewallLog, FirewallService
{
    private static final String TAG = "AbsFirewallLog";

    /**
     * Created in open(); each method that reads or writes logs assumes open() has run.
     */
    protected LogStorage mLogStorage;

    /**
     * Runs AddLogTask instances one after another on the looper thread.
     */
    protected Handler mHandler;

    private SettingsMonitor mSettingsMonitor;

    /**
     * Guarded by its own monitor; read through getAllOnChangeListeners().
     */
    protected final List<OnChangeListener> mListeners = new LinkedList<OnChangeListener>();

    /**
     * Captures a log request so that it can be written later on the handler thread.
     */
    private class AddLogTask implements Runnable
    {
        private final long mTime;

        private final int mCatalog;

        private final int mLevel;

        private final int mFormat;

        private final Object[] mArgs;

        AddLogTask(final int catalog, final int level, final int format, final Object... args)
        {
            // The timestamp is taken when add() is called, not when the task runs, so queue delay
            // does not shift the logged time.
            this.mTime = System.currentTimeMillis();
            this.mCatalog = catalog;
            this.mLevel = level;
            this.mFormat = format;
            this.mArgs = args;
        }

        AddLogTask(final long time, final int catalog, final int level, final int format,
                final Object... args)
        {
            this.mTime = time;
            this.mCatalog = catalog;
            this.mLevel = level;
            this.mFormat = format;
            this.mArgs = args;
        }

        /**
         * Listeners hear of the entry only when storage returns a LogData. Any exception is logged
         * as a warning and swallowed, because the caller of add() has already returned and cannot
         * receive it.
         */
        public void run()
        {
            LogData data = null;
            try
            {
                data = mLogStorage.add(mTime, mCatalog, mLevel, mFormat, mArgs);
                if (data != null)
                {
                    OnChangeListener[] listeners = getAllOnChangeListeners();
                    if (listeners != null)
                    {
                        for (OnChangeListener listener : listeners)
                        {
                            listener.onAdded(data);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                if (Logger.isLoggable(TAG, Log.WARN))
                {
                    Logger.warn(TAG, "LogWriter::run(" + getStorageDBName() + ")", e);
                }
            }
        }
    }

    /**
     * Static, and holding the log only through a WeakReference, so the preference listener does
     * not keep a discarded log alive.
     */
    private static class LogSettingsMonitor extends SettingsMonitor
    {
        private final WeakReference<AbsFirewallLog> mLog;

        private final String mKeyLimit;

        public LogSettingsMonitor(AbsFirewallLog log, SharedPreferences preferences,
                String keyOfLogLimit)
        {
            super(preferences);

            mLog = new WeakReference<AbsFirewallLog>(log);
            mKeyLimit = keyOfLogLimit;

            // Starting here means that constructing the monitor is enough to begin watching
            // preferences.
            start();
        }

        /**
         * Skips the update when the log is gone or not configurable; otherwise setLimit() would
         * throw IllegalAccessException.
         */
        protected void applyLogLimit(SharedPreferences shared)
        {
            AbsFirewallLog log = mLog.get();
            if (log != null && log.isFeatureConfigurable())
            {
                try
                {
                    // The limit is stored as a string and defaults to 100. A value such as "abc"
                    // fails to parse, and the exception is only logged, so the current limit stays
                    // unchanged.
                    int limit = Integer.parseInt(shared.getString(mKeyLimit, "100"));
                    log.setLimit(limit);
                }
                catch (Exception e)
                {
                    if (Logger.isLoggable(TAG, Log.WARN))
                    {
                        Logger.warn(TAG, "SettingsSync(" + mKeyLimit + ")", e);
                    }
                }
            }
        }

        @Override
        protected void applySettings(SharedPreferences preferences)
        {
            applyLogLimit(preferences);
        }

        /**
         * Only a change to the log's own limit key is applied; changes to other keys in the shared
         * file are ignored.
         */
        @Override
        protected void applySettings(SharedPreferences preferences, String key)
        {
            if (key.equals(mKeyLimit))
            {
                applyLogLimit(preferences);
            }
        }
    }

    public AbsFirewallLog(String id)
    {
        super(id, true, true);
    }

    public void add(int catalog, int level, int format, Object... args)
            throws IllegalAccessException
    {
        // Only the enable check runs here, while the mutators below check configurability instead.
        checkFeatureEnable();

        mHandler.post(new AddLogTask(catalog, level, format, args));
    }

    public void add(long time, int catalog, int level, int format, Object... args)
            throws IllegalAccessException
    {
        checkFeatureEnable();

        mHandler.post(new AddLogTask(time, catalog, level, format, args));

    }

    /**
     * Unlike add(), this runs synchronously, so listeners get onCleared on the caller's thread.
     */
    public void clear() throws IllegalAccessException
    {
        checkFeatureConfigurable();

        mLogStorage.clear();

        OnChangeListener[] listeners = getAllOnChangeListeners();
        if (listeners != null)
        {
            for (OnChangeListener listener : listeners)
            {
                listener.onCleared();
            }
        }
    }

    public void close()
    {
        FeatureManager.getInstance().unregisterFeature(this);

        mSettingsMonitor.stop();
    }

    public void delete(LogData logs) throws IllegalAccessException
    {
        checkFeatureConfigurable();

        mLogStorage.delete(logs.mId);

        OnChangeListener[] listeners = getAllOnChangeListeners();
        if (listeners != null)
        {
            for (OnChangeListener listener : listeners)
            {
                listener.onDeleted(logs);
            }
        }
    }

    /**
     * Returns a copy taken under the lock, or null when the list is empty, so callbacks run
     * without holding the lock.
     */
    protected OnChangeListener[] getAllOnChangeListeners()
    {
        OnChangeListener[] array = null;
        synchronized (this.mListeners)
        {
            if (!this.mListeners.isEmpty())
            {
                array = this.mListeners.toArray(new OnChangeListener[this.mListeners.size()]);
            }
        }
        return array;
    }

    public int getCount()
    {
        return mLogStorage.getCount();
    }

    public int getLimit()
    {
        return mLogStorage.getLimit();
    }

    public List<LogData> getLogs()
    {
        return mLogStorage.getLogs();
    }

    protected abstract String getSettingKey();

    protected abstract String getStorageDBName();

    /**
     * Storage is created before the monitor because the monitor starts in its constructor, and
     * applying a limit writes to mLogStorage. The preferences file is opened in private mode.
     */
    public void open(FirewallFrame frame)
    {
        Context context = frame.getApplicationContext();

        mLogStorage = new LogDB(context, getStorageDBName());
        mHandler = new LooperHandler();
        mSettingsMonitor = new LogSettingsMonitor(this, context.getSharedPreferences(
                "csf.settings", Context.MODE_PRIVATE), getSettingKey());

        FeatureManager.getInstance().registerFeature(this);
    }

    public void registerOnChangeListener(OnChangeListener listener)
    {
        synchronized (this.mListeners)
        {
            this.mListeners.add(listener);
        }
    }

    /**
     * Starting or stopping the monitor turns the syncing of the limit preference on or off. It
     * does nothing before open() has created the monitor.
     */
    public void setFeatureConfigurable(boolean enable)
    {
        if (mSettingsMonitor != null)
        {
            if (enable)
            {
                mSettingsMonitor.start();
            }
            else
            {
                mSettingsMonitor.stop();
            }
        }
    }

    /**
     * Listeners receive the limit that was requested, as passed in, not a value read back from
     * storage.
     */
    public void setLimit(int limit) throws IllegalAccessException
    {
        checkFeatureConfigurable();

        mLogStorage.setLimit(limit);

        OnChangeListener[] listeners = getAllOnChangeListeners();
        if (listeners != null)
        {
            for (OnChangeListener listener : listeners)
            {
                listener.onLimitChanged(limit);
            }
        }
    }

    public void unregisterOnChangeListener(OnChangeListener listener)
    {
        synchronized (this.mListeners)
        {
            this.mListeners.remove(listener);
        }
    }

}
