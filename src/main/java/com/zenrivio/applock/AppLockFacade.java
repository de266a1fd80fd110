/*
 * Single entry point to the app-lock feature. The first getInstance call builds the helper and an
 * AppLockManager around it, and later calls reuse that instance. The helper is inflated from the
 * framework XML for this component, with AppLockDefaultHelper as the fallback when inflation
 * throws or returns null. Start, stop, recheck and unlock go to the manager, while clearing user
 * data empties the helper's locked-app set.
 */
package com.zenrivio.applock;

import android.content.Context;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.zenrivio.resources.R;

public final class AppLockFacade {

    private static final String TAG = "AppLockFacade";
    private static AppLockFacade sInstance;

    /**
     * Lifetime passed to the manager with each unlock request.
     */
    private static final long PIN_TTL = 3000L;

    private static AppLockHelper createHelper(Context context) {
        AppLockHelper helper = null;

        try {
            helper = (AppLockHelper) Inflater.inflate(context, R.xml.framework, "helper", new String[] {
                    "framework", "component",
                    AppLockComponent.class.getName() });
        } catch (Exception ignored) {
            Logger.logException(TAG, "createHelper()", ignored);
            helper = null;
        }

        // Covers both an inflation exception and an inflater that returns null.
        if (null == helper) {
            helper = new AppLockDefaultHelper(context, null);
        }

        return (helper);
    }

    private final Context mContext;
    private final AppLockHelper mHelper;
    private final AppLockManager mManager;

    private AppLockFacade(Context context) {
        mContext = context.getApplicationContext();
        mHelper = createHelper(mContext);
        mManager = new AppLockManager(mContext, mHelper);
    }

    public static synchronized AppLockFacade getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new AppLockFacade(context);
        }
        return (sInstance);
    }

    public void clearUserData() {
        mHelper.getLockedAppSet().clear();
    }

    public void recheck() {
        mManager.scheduleLockCheck(500L);
    }

    public void start() {
        mManager.start();
    }

    public void stop() {
        mManager.stop();
    }

    public void unlock(String id) {
        mManager.unlock(id, PIN_TTL);
    }

}
