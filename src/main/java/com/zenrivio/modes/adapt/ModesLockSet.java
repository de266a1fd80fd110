/*
 * Provides one process-wide locked-app set that draws on two sources. While an app profile (mode)
 * is active, membership comes from CredentialManager and LockedApp objects are cached per package.
 * Otherwise every query goes to AppLockDataSet. Observers of this set are notified when the
 * app-lock data changes, when the credential content URI changes (the cache is cleared first) and
 * on every license change. add and remove do nothing, and clear wipes both the app-lock data and
 * the stored mode state.
 */
package com.zenrivio.modes.adapt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;

import com.zenrivio.applock.AppLockDataSet;
import com.zenrivio.applock.core.LockedApp;
import com.zenrivio.applock.core.LockedAppSet;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.modes.managers.AccessManager;
import com.zenrivio.modes.managers.CredentialManager;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AsyncChangeObservable;
import com.zenrivio.utils.ChangeObserver;

import java.util.HashMap;

public class ModesLockSet extends AsyncChangeObservable<ChangeObserver> implements LockedAppSet {

    /**
     * Created lazily and guarded by the synchronized getInstance.
     */
    private static ModesLockSet sInstance = null;
	private final Context mContext;
	private final AppLockDataSet mAppLockSet;
	private final FeaturesUri mAppLockUri;
	/**
	 * Guarded by synchronizing on the map itself, because the content-observer callback can clear
	 * it while get runs on another thread.
	 */
	private final HashMap<String, LockedApp> mCachedApps = new HashMap<String, LockedApp>();;
	/**
	 * Refreshed only at construction and when AppLockDataSet reports a change, and read only by
	 * size.
	 */
	private boolean mIsAppLockEnabled;

	private ModesLockSet(Context context) {
		// The application context is kept because this singleton lives as long as the process,
		// longer than any activity.
		mContext = context.getApplicationContext();
		mAppLockSet = AppLockDataSet.getInstance(mContext);
		mAppLockUri = new FeaturesUri(mContext,
				mContext.getString(R.string.feature_applock_only));
		mIsAppLockEnabled = mAppLockUri.isEnable();

		mAppLockSet.addObserver(new ChangeObserver() {

			@Override
			public void onChanged() {
				mIsAppLockEnabled = mAppLockUri.isEnable();
				dispatchChange();
			}
		});

		// The second argument, true, also reports changes to URIs below the credential URI. With a
		// null Handler, onChange is not posted to any looper thread.
		mContext.getContentResolver().registerContentObserver(
				CredentialManager.getContentUri(mContext), true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						// The cache is cleared before observers are told, so any get they make
						// afterwards builds fresh entries for the new mode.
						clearCache();
						ModesLockSet.this.dispatchChange();
					}
				});

		LicenseManagerDelegate ld = new LicenseManagerDelegate(mContext);

		ld.registerLicenseObserver(new LicenseObserver() {

			@Override
			public void onLicenseChanged() {
				LicenseManager ls = new LicenseManagerDelegate(
						mContext);

				// The reset runs only when all three hold: feature "mm" is not enabled, a mode
				// name is currently stored (not empty), and the subscription type equals 2.
				if (ls.isFeatureEnabled("mm") == false
						&& !CredentialManager.getCurrModeName(mContext).equals(
								"")
						&& ls.getSubscriptionType() == 2) {
					clear();
					Intent setIntent = new Intent(Intent.ACTION_MAIN);
					// NEW_TASK is needed because the stored context is the application context,
					// not an activity. CLEAR_TASK drops whatever task the home activity would
					// otherwise join.
					setIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					setIntent.addCategory(Intent.CATEGORY_HOME);
					mContext.startActivity(setIntent);
				}
				// Observers are notified on every license change, whether or not the reset ran.
				dispatchChange();
			}
		});
	}

	private void clearCache() {
		synchronized(mCachedApps) {
			mCachedApps.clear();
		}
	}
	
	/**
	 * The lookup and the insert happen inside one synchronized block, so two threads cannot create
	 * two different LockedApp objects for the same package.
	 */
	private LockedApp getCachedApp(String packageName) {
		LockedApp app = null;
		synchronized (mCachedApps) {
			app = mCachedApps.get(packageName);
			if (app == null) {
				app = new LockedApp();
				app.packageName = packageName;
				mCachedApps.put(packageName, app);
			}
		}
		return app;
	}
	
    /**
     * Only the first caller's context matters, and only its application context is kept.
     */
    public synchronized static ModesLockSet getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ModesLockSet(context);
        }
        return sInstance;
    }
	/**
	 * The add and remove methods are empty because membership is derived from the active mode or
	 * from AppLockDataSet, not stored here.
	 */
	@Override
	public void add(String packageName) {

	}

	@Override
	public void add(String[] packageName) {

	}

	@Override
	public void clear() {
		// Order of the reset: clear the app-lock data, remove the current mode and favourites keys
		// from the "Credentials" preferences with a synchronous commit, call disableINtent, delete
		// the modes database file, then drop the cache. Because the file is removed, the next open
		// through AppProtectDatabaseHelper runs onCreate again and reseeds the predefined modes.
		mAppLockSet.clear();
		SharedPreferences preferences = mContext.getSharedPreferences(
				"Credentials",
				Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.remove("currModeName").remove("prefFavoriteApps").commit();
		AccessManager aMgr = new AccessManager(mContext);
		aMgr.disableINtent();
		mContext.deleteDatabase("AppManagerdata.db");
		clearCache();
	}

	@Override
	public boolean contains(String packageName) {
		// A null package gives false. With a mode active, CredentialManager decides; otherwise
		// AppLockDataSet decides. The app-lock enabled flag is not consulted here.
		return packageName == null ? false 
				: CredentialManager.isAppProfileActive(mContext) ? 
					CredentialManager.isLockNeededforModeApp(packageName, mContext)
					: mAppLockSet.contains(packageName);
	}

	@Override
	public LockedApp get(String packageName) {
		// With a mode active, the method returns the cached object only for packages the mode
		// locks and null for the rest. Without a mode, it returns whatever AppLockDataSet holds.
		LockedApp app = null;
		if (packageName != null) {
			if (CredentialManager.isAppProfileActive(mContext)) {
				if (CredentialManager.isLockNeededforModeApp(packageName,
						mContext)) {
					app = getCachedApp(packageName);
				}
			} else {
				app = mAppLockSet.get(packageName);
			}
		}

		return app;
	}

	@Override
	public void remove(String packageName) {

	}

	@Override
	public void remove(String[] packageName) {
	}

	@Override
	public int size() {
		// With a mode active this is always 1, whatever the number of apps. Without a mode and
		// with app lock disabled it is 0. For example, no mode, flag false and 5 stored apps gives
		// 0.
		return CredentialManager.isAppProfileActive(mContext) ? 1
				: mIsAppLockEnabled ? mAppLockSet.size() : 0;
	}
}
