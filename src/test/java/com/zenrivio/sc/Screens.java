package com.zenrivio.sc;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.ext.SBMGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the user sees and taps on a screen of the storage, data and app lock tests. */
public final class Screens {
    private Screens() {
    }

    /**
     * The app as it starts after the carrier licence check passed (StartApp's try behind the
     * check) for a user who has accepted the EULA; the framework is up.
     */
    public static Application started() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        app.getSharedPreferences("sbm_license_file", 0).edit().putInt("sbm_license_value", 0).commit();
        SBMGlobal.startSubscription(app);
        VsmConfig.getInstance(app).setValue("APP", "AppExpiredOnLastCheck", Boolean.toString(false));
        return app;
    }

    /** The main screen opened by the action (a notification or another app does so). */
    public static MainActivity open(Application app, String action) throws InterruptedException {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, action)).setup().get();
        run(1);
        return main;
    }

    /** An app the user can open (its launcher activity <package>.MainActivity), of that size. */
    public static void install(Application app, String pkg, long size) throws Exception {
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        final ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".MainActivity";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {launcher.activityInfo};
        final PackageStats stats = new PackageStats(pkg);
        stats.codeSize = size;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)));
        run(1);
    }

    /** The package is removed with its launcher activity; PACKAGE_REMOVED is broadcast. */
    public static void uninstall(Application app, String pkg) throws Exception {
        shadowOf(app.getPackageManager()).removePackage(pkg);
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)));
        run(1);
    }

    /** The user turns the app's accessibility service on: the system binds it. */
    public static AccessibilityService accessibilityOn(Application app) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        final MMSAccessibilityService service = Robolectric.buildService(MMSAccessibilityService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /** The window of the activity comes to the front; the system tells the accessibility service. */
    public static void front(AccessibilityService service, String pkg, String activity) throws Exception {
        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(activity);
        service.onAccessibilityEvent(event);
        run(1);
    }

    /** Lets the looper's clock and the background threads run for that many seconds. */
    public static void run(double seconds) throws InterruptedException {
        for (long ms = (long) (seconds * 1000); 0 < ms; ms -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The texts shown on the activity and its dialog. */
    public static List<String> texts(Activity activity) {
        final List<String> out = texts(activity.getWindow().getDecorView());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (null != dialog && dialog.isShowing()) {
            out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** Taps what shows the text (a dialog's first), as a user does: a list row through its list. */
    public static void tap(Activity activity, String text) throws InterruptedException {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null == dialog || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
        view = null != view ? view : find(activity.getWindow().getDecorView(), text);
        if (null == view) {
            throw new AssertionError("nothing shows " + text + ": " + texts(activity));
        }
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            final AdapterView<?> list = (AdapterView<?>) view.getParent();
            final int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        run(1);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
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

    private static List<String> texts(View view) {
        final List<String> out = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && 0 < ((TextView) view).getText().length()) {
            out.add(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
