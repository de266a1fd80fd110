/*
 * Chooses and holds the single plugin loader for the application and wraps the app's Resources so
 * that plugin overlay resources can be swapped in. On first getInstance it moves any pending
 * download into place, then picks a loader from three sources in order: a downloaded APK, bundled
 * assets, or an installed companion app. It then pushes that loader's overlays into every live
 * wrapper. One read-write lock guards the loader and both wrapper collections, and each
 * PluginResources is given the same lock. When the current loader already has a class loader,
 * switching to another loader restarts the process instead of swapping.
 */
package com.zenrivio.plugin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.plugin.legacy.ExternalAssetsPluginLoader;
import com.zenrivio.utils.AlarmUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PluginManager {

    private static final String TAG = "PluginManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PluginManager sInstance = null;

    /**
     * The Application context is kept, so the singleton never holds an Activity.
     */
    private final Application mContext;

    private final String mAidPackage;

    /**
     * A finished download waits here until dispatchDownloadPluginContent moves or consumes it.
     */
    private final String mDownloadContent;

    /**
     * The companion app's package name: the app's own package name with ".plugin" appended.
     */
    private final String mAidApplication;

    private PluginLoader mPluginLoader;

    /**
     * Guards mPluginLoader, mOverlayResources and mConfigurationResources, and is passed into each
     * PluginResources so wrappers and manager share one lock.
     */
    private final ReentrantReadWriteLock mResourcesLock = new ReentrantReadWriteLock();

    /**
     * Weak keys let a wrapper go once its base Resources is collected, and at most one wrapper
     * exists per base.
     */
    private final WeakHashMap<Resources, PluginResources> mOverlayResources = 
        new WeakHashMap<Resources, PluginResources>();

    /**
     * Configuration wrappers are held weakly, and cleared references are pruned whenever the list
     * is walked.
     */
    private final LinkedList<WeakReference<PluginResources>> mConfigurationResources =
        new LinkedList<WeakReference<PluginResources>>();

    private PluginManager(Context context) {
        super();

        mContext = (Application) context.getApplicationContext();

        final String dir = mContext.getFilesDir().getAbsolutePath();

        mDownloadContent = dir + "/plugin/content.download";

        mAidPackage = dir + "/plugin.apk";

        mAidApplication = mContext.getPackageName() + ".plugin";
    }

    /**
     * Returns true only when mPluginLoader was replaced and overlays need refreshing; the caller
     * must hold the write lock. With no current loader and a null argument it returns false; with
     * a loader of the same URI it returns false; if the current loader has a class loader it calls
     * restart(), which kills the process. Otherwise the new loader, possibly null, is stored.
     */
    private final boolean applyPluginLoaderLocked(PluginLoader loader) {
        if (null == mPluginLoader) {
            if (null == loader) {
                return false;
            }
        } else {
            // Comparing by URI makes reloading the same source a no-op.
            if ((null != loader) && mPluginLoader.getUri().equals(loader.getUri())) {
                return false;
            }

            // A loaded plugin class loader cannot be replaced, so the process restarts
            if (null != mPluginLoader.getClassLoader()) {
                restart();
                return false;
            }
        }

        mPluginLoader = loader;

        return true;
    }

    private PluginLoader createPluginLoader() {
        // The base context's class loader becomes the parent, so plugin classes resolve against
        // the app's own classes.
        final ClassLoader parent = mContext.getBaseContext().getClassLoader();

        // Sources are tried in a fixed order, and the first non-null loader wins: downloaded APK,
        // then assets, then companion app.
        PluginLoader ret = ApkPluginLoader.getApkPluginLoader(
                mContext, mAidPackage, parent);

        if (null != ret) {
            Logger.debug(TAG, "Loaded APK plugin");
        } else {
            ret = ExternalAssetsPluginLoader.getAssetsPluginLoader(mContext);

            if (null != ret) {
                Logger.debug(TAG, "Loaded Assets plugin");
            } else {
                ret = ApkPluginLoader.getAppPluginLoader(
                        mContext, mAidApplication, parent);

                if (null != ret) {
                    Logger.debug(TAG, "Loaded APP plugin");
                } else {
                    Logger.debug(TAG, "No plugin is loaded");
                }
            }
        }

        return ret;
    }

    /**
     * The old plugin APK is deleted first. If the assets loader accepts the download as legacy
     * content, the download is deleted; otherwise it is renamed to become the new plugin APK. This
     * runs before createPluginLoader, so new content is picked up in the same load.
     */
    private final void dispatchDownloadPluginContent() {
        final File file = new File(mDownloadContent);

        if (file.exists()) {
            final File aidApkFile = new File(mAidPackage);

            aidApkFile.delete();

            if (ExternalAssetsPluginLoader.dispatchPluginContent(mContext, file)) {
                file.delete();

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Dispatched legacy download content '" + mDownloadContent + "'");
                }
            } else {
                file.renameTo(aidApkFile);

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Dispatched download content '" + mDownloadContent + "' to '" + mAidPackage + "'");
                }
            }
        }
    }

    /**
     * loadPlugin runs inside the synchronized block, so concurrent first callers block until
     * loading finishes; the context argument only matters on the first call.
     */
    public static final PluginManager getInstance(Context context) {
        if (null == sInstance) {
            synchronized (PluginManager.class) {
                if (null == sInstance) {
                    sInstance = new PluginManager(context);
                    
                    sInstance.loadPlugin();
                }
            }
        }

        return sInstance;
    }

    /**
     * Holds the write lock across dispatch, loader selection and overlay refresh, so readers never
     * see a new loader with stale overlays; thread priority is raised for the duration.
     */
    private final void loadPlugin() {
        final long start = SystemClock.elapsedRealtime();
        final Thread thread = Thread.currentThread();
        final int priority = thread.getPriority();

        thread.setPriority(Thread.MAX_PRIORITY);

        final Lock lock = mResourcesLock.writeLock();

        lock.lock();

        try {
            dispatchDownloadPluginContent();

            if (applyPluginLoaderLocked(createPluginLoader())) {
                updatePluginResourcesLocked();
            }
        } finally {
            lock.unlock();
        }

        thread.setPriority(priority);

        final long elapsed = SystemClock.elapsedRealtime() - start;

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "LoaderThread takes " + Long.toString(elapsed) + "ms.");
        }
    }

    /**
     * A relaunch is scheduled only when the activity stack reports a nonzero session start time.
     * It uses a one-shot alarm on the elapsed-realtime clock 500 ms ahead; then all activities are
     * finished and the process kills itself.
     */
    private final void restart() {
        final ActivityStack stack = new ActivityStackDelegate(mContext);
        
        if (0 != stack.getSessionStartTime()) {
            try {
                Context baseContext = mContext.getApplicationContext();

                final PendingIntent intent = PendingIntent.getActivity(baseContext, 0,
                        mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()),
                        PendingIntent.FLAG_ONE_SHOT);

                final AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

                final long delay = 500L; // 500 milliseconds delay
                
                AlarmUtils.set(manager, AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, intent);
            } catch (Exception e) {
                // A failure to schedule the relaunch is only logged; the activities are still
                // finished and the process is still killed.
                Logger.warn(TAG, "restart()", e);
            }
        }

        stack.finishActivities(ActivitySelectors.Any);

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Gives each live wrapper the current loader's overlay, or null when no plugin is loaded; the
     * caller holds the write lock.
     */
    private final void updatePluginResourcesLocked() {
        for (final PluginResources pluginResources : mOverlayResources.values()) {
            pluginResources.setOverlayResources((null == mPluginLoader) ?
                    null : mPluginLoader.getOverlayResources(pluginResources));
        }

        final Iterator<WeakReference<PluginResources>> it = mConfigurationResources.iterator();

        while (it.hasNext()) {
            final PluginResources pluginResources = it.next().get();

            if (null != pluginResources) {
                pluginResources.setOverlayResources((null == mPluginLoader) ?
                        null : mPluginLoader.getOverlayResources(pluginResources));
            } else {
                it.remove();
            }
        }
    }

    public ClassLoader getClassLoader() {
        ClassLoader ret = null;

        final Lock lock = mResourcesLock.readLock();

        lock.lock();

        try {
            // Null when no plugin is loaded.
            ret = (null != mPluginLoader) ? mPluginLoader.getClassLoader() : null;
        } finally {
            lock.unlock();
        }

        return ret;
    }

    /**
     * Each call builds a fresh AssetManager over the app's own APK and a new wrapper; nothing is
     * cached, and the wrapper is only tracked weakly so later plugin changes reach it. The write
     * lock is needed because the list is modified.
     */
    public Resources getConfigurationResources(Configuration config) {
        final AssetManager am = AssetManagerProxy.newInstance(mContext.getApplicationInfo().sourceDir);
        
        PluginResources ret = null;

        final Lock lock = mResourcesLock.writeLock();

        lock.lock();

        try {
            ret = new PluginResources(
                    mContext, 
                    am, 
                    mContext.getResources().getDisplayMetrics(), 
                    config, 
                    mResourcesLock);

            mConfigurationResources.add(new WeakReference<PluginResources>(ret));

            ret.initialize((null != mPluginLoader) ? mPluginLoader.getOverlayResources(ret) : null);
        } finally {
            lock.unlock();
        }

        return ret;
    }

    public LayoutInflater getLayoutInflater(Context context, LayoutInflater base) {
        return PluginLayoutInflater.get(context, base);
    }

    public MenuInflater getMenuInflater(Context context, MenuInflater base) {
        return PluginMenuInflater.get(context, base);
    }

    /**
     * Returns one cached wrapper per base, and a PluginResources passed in is returned as is, so
     * wrappers never nest.
     */
    public Resources getResources(Resources base) {
        if (base instanceof PluginResources) {
            return base;
        }

        PluginResources ret = null;

        final Lock lock = mResourcesLock.writeLock();

        lock.lock();

        try {
            ret = mOverlayResources.get(base);

            if (null == ret) {
                ret = new PluginResources(mContext, base, mResourcesLock);

                mOverlayResources.put(base, ret);

                ret.initialize((null != mPluginLoader) ? mPluginLoader.getOverlayResources(ret) : null);
            }
        } finally {
            lock.unlock();
        }

        return ret;
    }

    public void onLowMemory() {
        final Lock lock = mResourcesLock.writeLock();

        lock.lock();

        try {
            // Asks each live wrapper to release memory, dropping configuration entries whose
            // wrappers were collected.
            for (final PluginResources pluginResources : mOverlayResources.values()) {
                pluginResources.freeMemory();
            }

            final Iterator<WeakReference<PluginResources>> it = mConfigurationResources.iterator();

            while (it.hasNext()) {
                final PluginResources pluginResources = it.next().get();

                if (null != pluginResources) {
                    pluginResources.freeMemory();
                } else {
                    it.remove();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void onPluginChanged() {
        loadPlugin();
    }

    /**
     * Removes the assets plugin and the downloaded APK, then reloads; the companion app or no
     * plugin follows, and a restart happens if the old loader's class loader existed.
     */
    public void reset() {
        ExternalAssetsPluginLoader.clearPlugin(mContext);

        (new File(mAidPackage)).delete();

        onPluginChanged();
    }

    public void start() {
    }
}
