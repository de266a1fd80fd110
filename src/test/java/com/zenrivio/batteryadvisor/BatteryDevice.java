package com.zenrivio.batteryadvisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;

import java.time.Duration;

/**
 * The device around the battery tests: the app started past its EULA (the features the licence
 * gives a new user are on), the battery as the battery service reports it, and time passing.
 */
public final class BatteryDevice {
    private BatteryDevice() {
    }

    /**
     * The app started as the try behind the licence check starts it (StartApp): the EULA
     * accepted and the trial a new user gets on the first start (ActivationCheckFragment).
     */
    public static Application start(Application app) throws Exception {
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        ConfigManager.getInstance(app).setSubscriptionInformation(5, 3650, Long.MAX_VALUE,
                System.currentTimeMillis(), false);
        // The licence change reaches the features' components (StateManager tells them on a
        // thread of its own; then once more here, once that is done).
        idle(2);
        new LicenseManagerDelegate(app).notifyLicenseChanged();
        idle(1);
        return app;
    }

    /** The sticky battery broadcast: level in percent, charger (a BatteryManager.BATTERY_PLUGGED_* or 0). */
    public static void battery(Application app, int level, int plugged) throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, 0 == plugged ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : BatteryManager.BATTERY_STATUS_CHARGING));
        idle(1);
    }

    /** The main looper's clock and the background threads run for a while. */
    public static void idle(double seconds) throws Exception {
        for (long ms = (long) (seconds * 1000); 0 < ms; ms -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The first view shown in the activity whose text is the given one, or null. */
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The first view shown under the view whose text is the given one, or null. */
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    /** Taps what shows the text in the activity's window. */
    public static void tap(Activity activity, String text) throws Exception {
        tap(activity.getWindow().getDecorView(), text);
    }

    /**
     * Taps what shows the text under the view: the clickable view it sits in, or its row of a
     * list.
     */
    public static void tap(View root, String text) throws Exception {
        View view = find(root, text);
        if (null == view) {
            throw new AssertionError("nothing shows " + text);
        }
        while (!view.isClickable() && view.getParent() instanceof View
                && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) view.getParent();
            final int position = list.getFirstVisiblePosition() + list.indexOfChild(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle(1);
    }
}
