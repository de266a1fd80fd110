/*
 * Models screen brightness, with a state that is a manual level from 0 to 255, or 1000 for
 * automatic mode, read and written through Settings.System. getState reports 1000 whenever the
 * mode is automatic and otherwise the stored level. setState turns automatic mode off before
 * writing a level and returns the previous state. isSupported needs either the WRITE_SETTINGS
 * permission check or Settings.System.canWrite through reflection, plus a readable brightness mode
 * setting. The first observer registers one ContentObserver on both the level and mode settings,
 * and the last removal unregisters it. Each change rereads the state on AsyncExecutor and notifies
 * observers when it differs.
 */
package com.zenrivio.batteryadvisor.newdevice;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;

import java.lang.reflect.Method;

public class Brightness extends BaseDevice {
    private static final String TAG = "Brightness";
    private Context mContext;
    /**
     * Non-null from startMonitor until stopMonitor; one instance is registered for both settings
     * URIs.
     */
    private ContentObserver mBrightnessObserver = null;
    private ContentResolver mResolver;

    public Brightness(Context context, String name) {
        super(name);
        mContext = context.getApplicationContext();
        mResolver = mContext.getContentResolver();
    }

    private void checkStateIsValid(Object state) throws Exception {
        if (!(state instanceof Integer)) {
            throw new Exception("Invalid state");
        }
        int targetState = (Integer) state;
        // 1000 stands for automatic brightness
        if (targetState != 1000 && (targetState > 255 || targetState < 0)) {
            throw new Exception("Invalid state value");
        }

    }

    private int getBrightness() throws Settings.SettingNotFoundException {

        boolean isAuto = isAutoBrightness();
        // In automatic mode the manual level is not read, so any stored level is reported as 1000.
        int state = isAuto ? 1000 : sysGetBrightness();
        return state;
    }

    private boolean hasSettingsPermission() {
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        return mContext.checkPermission("android.permission.WRITE_SETTINGS",
                android.os.Process.myPid(), android.os.Process.myUid()) == 0;
    }

    private boolean isAutoBrightness() throws Settings.SettingNotFoundException {
        return SCREEN_BRIGHTNESS_MODE_AUTOMATIC == Settings.System.getInt(
                mResolver,
                SCREEN_BRIGHTNESS_MODE);
    }

    private void setBrightness(int target) {
        // Choosing automatic only flips the mode and leaves the stored level as it was, while
        // choosing a level turns automatic mode off first.
        if (target == 1000) {
            sysSetAutoBrightness(true);
        } else {
            sysSetAutoBrightness(false);
            sysSetBrightness(target);
        }
    }

    private void startMonitor() {
        if (!isSupported() || null != mBrightnessObserver) {
            return;
        }

        int state;
        try {
            state = (Integer) getState();
        } catch (Exception e) {
            Logger.d(TAG, "Brightness is not supported!");
            return;
        }
        // Observer callbacks arrive on the UI thread handler, and onChange then hands the state
        // check to AsyncExecutor.
        mBrightnessObserver = new BrightnessObserver(UiThreadUtils.getHandler(), state);
        try {
            mResolver.registerContentObserver(Settings.System
                    .getUriFor(SCREEN_BRIGHTNESS), true, mBrightnessObserver);
            mResolver.registerContentObserver(Settings.System
                    .getUriFor(SCREEN_BRIGHTNESS_MODE), true, mBrightnessObserver);
        } catch (Exception e) {

        }
    }

    private void stopMonitor() {
        if (null == mBrightnessObserver) {
            return;
        }
        try {
            // One unregister call removes the observer from both URIs it was registered for.
            mResolver.unregisterContentObserver(mBrightnessObserver);
        } catch (Exception e) {
        }
        mBrightnessObserver = null;
    }

    private int sysGetBrightness() {
        int value = -1;
        // Yields -1 when the level setting is absent, because the overload with a default is used.
        value = android.provider.Settings.System.getInt(mResolver, SCREEN_BRIGHTNESS, -1);
        return value;
    }

    private void sysSetAutoBrightness(boolean auto) {
        Settings.System.putInt(
                mResolver, SCREEN_BRIGHTNESS_MODE,
                auto ?
                        SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                        : SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    private void sysSetBrightness(int brightness) {
        Uri uri = Settings.System
                .getUriFor(SCREEN_BRIGHTNESS);

        android.provider.Settings.System.putInt(mResolver, SCREEN_BRIGHTNESS,
                brightness);
        // Notifies listeners of the level URI after writing, which also reaches BrightnessObserver
        // while monitoring is active.
        mResolver.notifyChange(uri, null);
    }

    @Override
    public void addObserver(DeviceObserver observer) {
        synchronized (this) {
            super.addObserver(observer);
            if (mObservers.size() > 0) {
                startMonitor();
            }
        }
    }

    boolean canWriteSettings() {
        Object writeValue = null;
        boolean result = false;
        try {
            // canWrite is looked up reflectively; if it isn't found or fails, the exception is
            // logged and false is returned.
            Method writeSetting = Settings.System.class.getMethod("canWrite",
                    Context.class);
            writeValue = writeSetting.invoke(null, mContext);
            result = (Boolean) writeValue;

        } catch (Exception e) {

            Logger.d("canWriteSettings", "exception:", e);

        }
        return result;
    }

    @Override
    public Object getState() throws Settings.SettingNotFoundException {
        int state = getBrightness();
        return state;
    }

    @Override
    public boolean isOptimizable(Object state) throws Exception {

        checkStateIsValid(state);
        int currentState = getBrightness();
        int targetState = (Integer) state;
        boolean result = true;
        // The branch is skipped only when moving from a level to automatic, which leaves result
        // true. Every other case requires a lower target. For example, 200 to 100 gives true, 100
        // to 200 gives false, 1000 to 50 gives true and 1000 to 1000 gives false.
        if (currentState == 1000 || targetState != 1000) {
            result = targetState < currentState;
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "the curBrightness is " + currentState);
                Logger.d(TAG, "the targetBrightness is " + targetState);
            }
        }

        return result;
    }

    @Override
    public boolean isSupported() {
        boolean supported = false;
        try {
            if (hasSettingsPermission() || canWriteSettings()) {
                // The read only proves that the mode setting exists; a SettingNotFoundException
                // leaves supported false.
                int brightness = getBrightness();
                supported = true;
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.d(TAG, "brightness settings is not supported");
        }
        return supported;
    }

    @Override
    public void removeObserver(DeviceObserver observer) {
        synchronized (this) {
            super.removeObserver(observer);
            if (mObservers.size() <= 0) {
                stopMonitor();
            }
        }
    }

    @Override
    public synchronized Object setState(Object state) throws Exception {

        checkStateIsValid(state);

        int curState = getBrightness();
        int targetState = (Integer) state;
        // Writes only when the target differs, so repeating the same level, or choosing automatic
        // again, changes nothing.
        if (targetState != curState) {
            setBrightness(targetState);
        }

        return curState;
    }

    private class BrightnessObserver extends ContentObserver {

        private int mState;

        public BrightnessObserver(Handler handler, int state) {
            super(handler);
            mState = state;
        }

        @Override
        public void onChange(boolean selfChange) {
            AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // mState is replaced after each successful read, so the next change is
                        // compared against the latest value; failed reads are dropped.
                        int lastStateValue = mState;
                        int stateValue = (Integer) getState();
                        if (lastStateValue != stateValue) {
                            notifyObservers();
                        }
                        mState = stateValue;
                    } catch (Exception e) {
                    }
                }
            });
        }

    }
}
