/*
 * Acts as a package verifier. When the receiver hands it a package-needs-verification intent, a
 * new thread reads the archive's package info and asks every registered observer whether to allow
 * the install. It reports one combined verdict to PackageManager.verifyPendingInstall, then tells
 * each observer the check has ended. The provider subscribes to the receiver only if its own
 * package holds the verification-agent permission and the stored config enables the system
 * verifier. Observers are kept in a SnapshotList and read through getSnapshot() in each pass.
 */
package com.zenrivio.systemprovider.pkginstall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitorCapability;
import com.zenrivio.systemprovider.storage.SysProviderConfig;

public class SystemApplicationSecurityProvider implements AppPreInstallationMonitorCapability,
        AppPreinstallReceiver.OnPreinstallBroadcastListener {
    private static final String TAG = "SystemApplicationSecruityProvider";
    private Context mContext = null;
    /**
     * Each entry wraps an observer with its priority. unregisterObserver matches entries by
     * reference on the wrapped observer.
     */
    private final SnapshotList<ObserverHolder> mObservers = new SnapshotList<ObserverHolder>();
    /**
     * Fixed at construction. isSupported combines it with a fresh read of the config flag.
     */
    private final boolean mAvailable;

    /**
     * The attributes are ignored, so this builds the same provider as the single-argument form.
     */
    public SystemApplicationSecurityProvider(Context context, AttributeSet attrs) {
        this(context);
    }

    public SystemApplicationSecurityProvider(Context context) {
        mContext = context;

        // the VERIFICATION_AGENT permission is needed to get the VERIFICATION_ID
        mAvailable = isPermissionGranted(mContext.getPackageName(), "android.permission.PACKAGE_VERIFICATION_AGENT")
                && SysProviderConfig.getInstance(mContext).isSystemVeriferEnabled();

        Logger.debug(TAG, "mAvailable: " + mAvailable);
        if (mAvailable) {
            // Only an available provider subscribes. Without the permission or the flag, no
            // verification intents reach onReceive.
            AppPreinstallReceiver.registerListener(this);
        }
    }

    private String getPkgName(String dataString) {
        if (dataString.startsWith("package:")) {
            return dataString.substring("package:".length());
        }
        return dataString;
    }

    @SuppressLint({ "NewApi", "InlinedApi" })
    private void informPackageManager(int pendingId, int verifyCode) {
        try {
            PackageManager pm = mContext.getPackageManager();
            if (pm != null) {
                pm.verifyPendingInstall(pendingId, verifyCode);
                if (Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug(TAG, "Set pendingId: " + pendingId + ", preinstall scan: " + verifyCode);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, e.getMessage());
        }
    }

    /**
     * Returns false when the context has no PackageManager; the result is logged only when one
     * exists.
     */
    private boolean isPermissionGranted(String pkgName, String permission) {
        boolean result = false;
        PackageManager pm = mContext.getPackageManager();
        if (pm != null) {
            if (pm.checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }

            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "isPermissonGranted() to " + pkgName + " return: " + result);
        }
        return result;
    }

    /**
     * Runs one verification off the broadcast thread. Each intent gets its own thread, so several
     * checks, and the observer calls they make, may overlap.
     */
    private class HandleVerificationIntentThread extends Thread {
        private final Intent mIntent;

        public HandleVerificationIntentThread(Intent intent) {
            mIntent = intent;
        }

        @SuppressLint("InlinedApi")
		@Override
        public void run() {
            // pkgName only gates the work and is logged. The observers receive the path form of
            // the data string instead.
            String pkgName = getPkgName(mIntent.getDataString());
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "Intent's package name: " + pkgName);
            if (!TextUtils.isEmpty(pkgName)) {
                ApplicationInfo appInfo = null;
                String dataString = mIntent.getDataString();
                if (dataString.startsWith("file://")) {
                    dataString = dataString.substring("file://".length());
                }

                // get the pendingId for this verification
                int pendingId = mIntent.getIntExtra(PackageManager.EXTRA_VERIFICATION_ID, -1);
                if (Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug(TAG, "Get pendingId: " + pendingId);

                int verifyCode = 1; // -1 means fail and 1 means ok; any observer that blocks makes it -1
                PackageInfo pkgInfo = null;

                // A parse failure is only logged. The observers are still asked, with a null
                // ApplicationInfo.
                try {
                	pkgInfo = mContext.getPackageManager().getPackageArchiveInfo(dataString, 0);
                } catch (Exception e) {
                	if (Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug(TAG, "Error in getting pkgInfo", e);
                }
                if (pkgInfo != null)
                	appInfo = pkgInfo.applicationInfo;
                
                if (Logger.isLoggable(TAG, Log.DEBUG))
                    Logger.debug(TAG, "mObservers size: " + mObservers.size());

                // first pass, ask if user allow this preinstallation
                for (ObserverHolder holder : mObservers.getSnapshot()) {
                    // The answers are combined and reported once after this pass, so a single
                    // block stops the install. With no observers the install is allowed.
                    boolean result = holder.observer.onAppPreInstall(dataString, appInfo);

                    // invoke verifyPendingInstall, the return result of
                    // "onAppPreInstall"
                    // will decide whether to block/allow the application
                    // installation
                    // ensure it is invoked before "onAppPreInstallEnd" is
                    // called
                    if (!result) verifyCode = -1;
                }
                // If the intent carried no verification id, pendingId is -1 and is passed on as
                // is.
                informPackageManager(pendingId, verifyCode);

                // second pass, inform the end of app pre installation
                for (ObserverHolder holder : mObservers.getSnapshot()) {
                    // getSnapshot() is called again here, so the observers told of the end can
                    // differ from those asked above if registrations changed in between.
                    holder.observer.onAppPreInstallEnd(dataString, appInfo);
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, final Intent intent) {
        // Intents with any other action are ignored.
        if (intent != null && intent.getAction().equals(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION)) {
            HandleVerificationIntentThread t = new HandleVerificationIntentThread(intent);
            // The broadcast handler returns at once; the verdict is sent later from the new
            // thread.
            t.start();
        }
    }

    @Override
    public String getName() {
        return "mfe:AppPreInstallationMonitorCapability";
    }

    @Override
    public boolean isSupported() {
        // The flag is re-read on every call, so clearing it after construction makes this return
        // false.
        return mAvailable && SysProviderConfig.getInstance(mContext).isSystemVeriferEnabled();
    }

    @Override
    public void registerObserver(AppPreInstallationObserver observer, int priority) {
        // Null observers are ignored. There is no duplicate check, so an observer added twice is
        // asked twice, and a block from either answer blocks the install.
        if (observer != null) {
            ObserverHolder holder = new ObserverHolder(observer, priority);
            mObservers.add(holder);
        }
    }

    @Override
    public void unregisterObserver(AppPreInstallationObserver observer) {
        if (observer != null) {
            // Removes every entry wrapping this exact instance, so duplicates added through
            // registerObserver all go.
            synchronized (mObservers) {
                for (ObserverHolder holder : mObservers.getSnapshot()) {
                    if (holder.observer == observer)
                        mObservers.remove(holder);
                }
            }
        }
    }
}
