/*
 * Keeps the in-memory set of locked apps, backed by AppLockDB and kept in step with package
 * installs and removals. One process-wide instance loads every stored package when it is created,
 * marks which are installed, then listens for package added and removed broadcasts to update those
 * flags. Changes write to the database first, then update the map and counter under the map's own
 * lock. Observers get dispatchChange only after the locks are released, and only when something
 * actually changed. size reports how many locked apps are installed, not how many are stored.
 */
package com.zenrivio.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.intel.android.log.Logger;
import com.zenrivio.applock.core.LockedApp;
import com.zenrivio.applock.core.LockedAppSet;
import com.zenrivio.utils.AsyncChangeObservable;
import com.zenrivio.utils.ChangeObserver;

import java.util.HashMap;
import java.util.List;

public final class AppLockDataSet extends AsyncChangeObservable<ChangeObserver>
        implements LockedAppSet {

    private static final String TAG = "AppLockDataSet";

    /**
     * volatile so that the double-checked lazy creation in getInstance hands a fully constructed
     * instance to other threads.
     */
    private static volatile AppLockDataSet sInstance;
    private final Context mContext;
    private final HashMap<String, AppLockData> mLockedApps;
    private final AppLockDB mDatabase;
    /**
     * Number of entries in mLockedApps whose installed flag is true; every path that adds, removes
     * or flips an entry adjusts it, so size needs no scan of the map.
     */
    private int mInstalledLockedApps;

    public static AppLockDataSet getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppLockDataSet.class) {
                if (sInstance == null) {
                    sInstance = new AppLockDataSet(context);
                }
            }
        }
        return sInstance;
    }

    private AppLockDataSet(Context context) {
        super(4);
        mLockedApps = new HashMap<String, AppLockData>();
        mInstalledLockedApps = 0;
        mContext = context.getApplicationContext();
        mDatabase = new AppLockDB(mContext);
        // Stored entries are loaded before package broadcasts are listened for, so the receiver
        // only adjusts flags on entries that are already loaded.
        loadLockedApps();
        startMonitoringPackageManager();
    }

    /**
     * Asks the package manager for the package; a missing package counts as not installed, while
     * any other failure is logged and treated as installed.
     */
    private final boolean isPackageInstalled(String pkg) {
        try {
            mContext.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception ignored) {
            Logger.logException(TAG, "isPackageInstalled()", ignored);
            return (true);
        }
    }

    /**
     * Marks every stored entry as not installed, then walks the installed application list once
     * and flags matches. The walk stops as soon as every locked app has been found: with 3 locked
     * apps, the third match brings mInstalledLockedApps to 3 and returns. It runs only from the
     * constructor, so it takes no map lock.
     */
    private final void loadLockedApps() {
        try {
            for (AppLockData app : mDatabase.getAll()) {
                app.installed = false;
                mLockedApps.put(app.packageName, app);
            }
            if (mLockedApps.isEmpty()) {
                return;
            }
            PackageManager pm = mContext.getPackageManager();
            List<ApplicationInfo> infos = pm.getInstalledApplications(0);
            for (ApplicationInfo info : infos) {
                AppLockData app = mLockedApps.get(info.packageName);
                // The installed check ensures each entry is counted at most once.
                if ((null != app) && !app.installed) {
                    app.installed = true;
                    if (mLockedApps.size() == ++mInstalledLockedApps) {
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
            Logger.logException(TAG, "loadLockedApps()", ignored);
        }
    }

    /**
     * Listens for package added and removed broadcasts filtered on the package data scheme, so the
     * intent data carries the affected package name.
     */
    private final void startMonitoringPackageManager() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                // Any action other than added is a removal, since the filter holds only these two
                // actions.
                boolean installed = Intent.ACTION_PACKAGE_ADDED.equals(action);
                Uri uri = intent.getData();
                String packageName = (null != uri) ? uri.getSchemeSpecificPart() : null;
                boolean changed = false;
                synchronized (mLockedApps) {
                    AppLockData app = mLockedApps.get(packageName);
                    if (null != app) {
                        // Only a real transition changes the counter, so a repeated broadcast for
                        // the same state neither double counts nor notifies.
                        if (installed != app.installed) {
                            app.installed = installed;
                            mInstalledLockedApps += (installed ? 1 : -1);
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    dispatchChange();
                }
            }
        }, filter);
    }

    /**
     * Stores the package, then records whether it is installed and updates the count; a package
     * already present is ignored and causes no notification. The database lock serializes writers,
     * while the map lock covers the map and counter for readers such as contains and size. A
     * failed database insert is logged, and the entry is still kept in memory with id -1.
     */
    @Override
    public void add(String packageName) {
        boolean changed = false;
        synchronized (mDatabase) {
            if (!mLockedApps.containsKey(packageName)) {
                AppLockData app = new AppLockData(packageName);
                try {
                    mDatabase.add(app);
                } catch (Exception ignored) {
                    Logger.logException(TAG, "add(one)", ignored);
                }
                app.installed = isPackageInstalled(packageName);
                synchronized (mLockedApps) {
                    mLockedApps.put(packageName, app);
                    if (app.installed) {
                        ++mInstalledLockedApps;
                    }
                    changed = true;
                }
            }
        }
        if (changed) {
            dispatchChange();
        }
    }

    /**
     * Same steps as the single add, done for each name under one database lock, with at most one
     * notification for the whole batch.
     */
    @Override
    public void add(String[] packageNames) {
        boolean changed = false;
        synchronized (mDatabase) {
            for (String packageName : packageNames) {
                if (!mLockedApps.containsKey(packageName)) {
                    AppLockData app = new AppLockData(packageName);
                    try {
                        mDatabase.add(app);
                    } catch (Exception ignored) {
                        Logger.logException(TAG, "add(multi)", ignored);
                    }
                    app.installed = isPackageInstalled(packageName);
                    synchronized (mLockedApps) {
                        mLockedApps.put(packageName, app);
                        if (app.installed) {
                            ++mInstalledLockedApps;
                        }
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            dispatchChange();
        }
    }

    /**
     * Empties the table and the map and resets the counter; observers are notified only if the map
     * had entries, though the table is cleared in either case.
     */
    @Override
    public void clear() {
        boolean changed = false;
        synchronized (mDatabase) {
            try {
                mDatabase.clear();
            } catch (Exception ignored) {
                Logger.logException(TAG, "unlockApp()", ignored);
            }
            synchronized (mLockedApps) {
                changed = (!mLockedApps.isEmpty());
                mLockedApps.clear();
                mInstalledLockedApps = 0;
            }
        }
        if (changed) {
            dispatchChange();
        }
    }

    /**
     * True for stored packages whether or not they are installed, unlike size, which counts only
     * installed ones.
     */
    @Override
    public boolean contains(String packageName) {
        synchronized (mLockedApps) {
            return mLockedApps.containsKey(packageName);
        }
    }

    @Override
    public LockedApp get(String packageName) {
        synchronized (mLockedApps) {
            return mLockedApps.get(packageName);
        }
    }

    /**
     * Deletes the row for a known package, then drops it from the map and lowers the count if it
     * was installed; unknown names do nothing. A database failure is logged and the entry is still
     * removed from memory.
     */
    @Override
    public void remove(String packageName) {
        boolean changed = false;
        synchronized (mDatabase) {
            AppLockData app = mLockedApps.get(packageName);
            if (null != app) {
                try {
                    mDatabase.delete(app);
                } catch (Exception ignored) {
                    Logger.logException(TAG, "remove(one)", ignored);
                }
                synchronized (mLockedApps) {
                    mLockedApps.remove(packageName);
                    if (app.installed) {
                        --mInstalledLockedApps;
                    }
                    changed = true;
                }
            }
        }
        if (changed) {
            dispatchChange();
        }
    }

    /**
     * Batch form of remove, with a single notification when at least one name was found.
     */
    @Override
    public void remove(String[] packageNames) {
        boolean changed = false;
        synchronized (mDatabase) {
            for (String packageName : packageNames) {
                AppLockData app = mLockedApps.get(packageName);
                if (null != app) {
                    try {
                        mDatabase.delete(app);
                    } catch (Exception ignored) {
                        Logger.logException(TAG, "remove(multi)", ignored);
                    }
                    synchronized (mLockedApps) {
                        mLockedApps.remove(packageName);
                        if (app.installed) {
                            --mInstalledLockedApps;
                        }
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            dispatchChange();
        }
    }

    @Override
    public int size() {
        synchronized (mLockedApps) {
            return mInstalledLockedApps;
        }
    }

}
