package com.zenrivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.vsm.config.VsmConfig;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the app under Robolectric the
 * way Android does. Robolectric creates the Application the manifest names; then the launcher
 * activity of the manifest runs (it checks the carrier licence, whose server stand-in refuses),
 * then SplashActivity as a try of what lies behind that check. From each, the activities they
 * start are followed, and each one reached is printed with the texts its screen shows. Then the
 * steps given in -Dsteps="step;step;..." run on the screen reached (README, "Steps").
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartApp {
    /** Steps of 100 ms (of the looper's clock, 10 ms of real time each) an activity gets. */
    private static final int STEPS = 300;

    private Application mApp;
    /** The activities reached and not finished, the current one on top. */
    private final Deque<Screen> mStack = new ArrayDeque<>();
    private int mNotifications;
    private int mToasts;
    private boolean mMediaStore;

    /** An activity reached, with the intent that started it and the one that started it. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Screen parent;
        final boolean forResult;
        int dialogs;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Screen parent,
                boolean forResult) {
            this.controller = controller;
            this.intent = intent;
            this.parent = parent;
            this.forResult = forResult;
        }

        Activity get() {
            return controller.get();
        }
    }

    /** The launcher: the carrier licence check, whose server stand-in refuses. */
    @Test
    public void a_launcher() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + mApp.getClass().getName());

        final Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        System.out.println("-- the launcher");
        launch(launcher, null, false);
    }

    /**
     * A try of what lies behind the licence check, in an app of its own: it starts from what
     * SbmAuthManager stores when the check passes (result code 0), then runs the splash screen
     * up to the main screen and the steps.
     */
    @Test
    public void b_splash() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mApp.getSharedPreferences("sbm_license_file", 0).edit().putInt("sbm_license_value", 0).commit();
        VsmConfig.getInstance(mApp).setValue("APP", "AppExpiredOnLastCheck", Boolean.toString(false));

        System.out.println("-- a try behind the licence check: the splash screen");
        final Intent splash = new Intent().setClassName(mApp, "com.zenrivio.app.SplashActivity");
        launch(splash, null, false);
        if (null == top() || !MainActivity.class.getName().equals(top().get().getClass().getName())) {
            // A new user stops at the screen that waits for them (the EULA); the try goes on as
            // a user who has accepted it, recorded the way the welcome screen records it.
            RegPolicyManager.getInstance(mApp).setEULAAcceptance(true);
            System.out.println("-- the splash screen again, for a user who has accepted the EULA");
            mStack.clear();
            launch(splash, null, false);
        }

        final String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (0 < step.trim().length()) {
                System.out.println("-- step " + step.trim());
                step(step.trim());
            }
        }
    }

    /** Runs one step (README, "Steps"): its kind, a ':', its argument. */
    private void step(String step) throws Exception {
        final int colon = step.indexOf(':');
        final String kind = colon < 0 ? step : step.substring(0, colon);
        final String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (kind) {
            case "tap":
                tap(arg);
                break;
            case "open":
                launch(InternalIntent.get(mApp, arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        null, false);
                break;
            case "send":
                send(arg);
                break;
            case "back":
                final Dialog dialog = ShadowDialog.getLatestDialog();
                if (null != dialog && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else if (null != top()) {
                    top().get().onBackPressed();
                }
                follow();
                break;
            case "install":
                install(arg);
                break;
            case "file":
                file(arg);
                break;
            case "serve":
                serve(arg);
                break;
            case "wait":
                for (long ms = (long) (Double.parseDouble(arg) * 1000); 0 < ms; ms -= 100) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(10);
                }
                follow();
                break;
            default:
                System.out.println("Unknown step: " + step);
                return;
        }
    }

    /** A path as the app sees it: a relative one is on shared storage (a device's /sdcard). */
    private static java.io.File storageFile(String path) {
        return path.startsWith("/") ? new java.io.File(path)
                : new java.io.File(android.os.Environment.getExternalStorageDirectory(), path);
    }

    private static void writeText(java.io.File file, String text) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * install:<package>[=<file>]: installs the package the way Robolectric's package manager does,
     * its APK the file given (else a new file that holds the package name), and sends
     * PACKAGE_ADDED, which Android delivers to the manifest's receivers.
     */
    private void install(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final String pkg = eq < 0 ? arg : arg.substring(0, eq);
        java.io.File apk = eq < 0 ? new java.io.File(mApp.getCacheDir(), pkg + ".apk") : storageFile(arg.substring(eq + 1));
        if (eq < 0) {
            writeText(apk, pkg);
        }
        final android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        // an installed package is signed: its signer's certificate, here one of its own
        info.signatures = new android.content.pm.Signature[] {
                new android.content.pm.Signature(("signer of " + pkg).getBytes("UTF-8")) };
        shadowOf(mApp.getPackageManager()).installPackage(info);
        com.zenrivio.standin.ManifestBroadcasts.send(mApp,
                new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.fromParts("package", pkg, null)));
        follow();
    }

    /**
     * file:<path>=<text>: writes the file, which the device's media scanner then records in the
     * media store (the stand-in of stubs/robolectric, registered at the first such step).
     */
    private void file(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final java.io.File file = storageFile(eq < 0 ? arg : arg.substring(0, eq));
        writeText(file, eq < 0 ? "" : arg.substring(eq + 1));
        if (!mMediaStore) {
            com.zenrivio.capability.media.standin.MediaFilesProvider.install();
            mMediaStore = true;
        }
        com.zenrivio.capability.media.standin.MediaFilesProvider.scan(mApp, file);
        follow();
    }

    /**
     * serve:<reputation|update>[=<data file>]: starts that server stand-in (stubs/robolectric) on
     * this machine at the port the app's settings name.
     */
    private void serve(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final String name = eq < 0 ? arg : arg.substring(0, eq);
        if ("reputation".equals(name)) {
            com.zenrivio.cloudscan.standin.ReputationServer.start(com.zenrivio.cloudscan.standin.ReputationServer.PORT,
                    new java.io.File(eq < 0 ? "stubs/data/reputation.txt" : arg.substring(eq + 1)));
        } else if ("update".equals(name)) {
            com.zenrivio.engine.standin.UpdateServer.start(com.zenrivio.engine.standin.UpdateServer.PORT,
                    new java.io.File(eq < 0 ? "stubs/data/sdb_update.txt" : arg.substring(eq + 1)));
        } else {
            System.out.println("Unknown server: " + name);
        }
    }

    /** Clicks the view, dialog button or menu item that shows the text, on the current screen. */
    private void tap(String text) throws Exception {
        final Screen screen = top();
        if (null == screen) {
            System.out.println("No screen to tap on");
            return;
        }
        View view = null;
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (null != dialog && dialog.isShowing()) {
            view = find(dialog.getWindow().getDecorView(), text);
        }
        if (null == view) {
            view = find(screen.get().getWindow().getDecorView(), text);
        }
        if (null != view) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else {
            final MenuItem item = findMenuItem(screen.get(), text);
            if (null == item) {
                System.out.println("Nothing shows \"" + text + "\"");
                return;
            }
            screen.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        follow();
    }

    /** Sends a broadcast that Android would deliver to the manifest's receivers. */
    private void send(String arg) throws Exception {
        final int query = arg.indexOf('?');
        final Intent intent = new Intent(query < 0 ? arg : arg.substring(0, query));
        if (0 <= query) {
            for (String pair : arg.substring(query + 1).split("&")) {
                final int eq = pair.indexOf('=');
                intent.putExtra(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        mApp.sendBroadcast(intent);
        follow();
    }

    /** Starts the activity of the intent and follows it. */
    private void launch(Intent intent, Screen parent, boolean forResult) throws Exception {
        final ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        if (null == info) {
            System.out.println("Started, but no activity of the manifest takes it: " + intent
                    + (null == intent.getData() ? "" : " data " + intent.getDataString()));
            return;
        }
        final Class<? extends Activity> cls;
        try {
            cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("Activity " + info.activityInfo.name + " is not in the build");
            return;
        }
        final Intent explicit = new Intent(intent).setClassName(mApp, cls.getName());
        final int dialogs = ShadowDialog.getShownDialogs().size();
        final Screen started = new Screen(Robolectric.buildActivity(cls, explicit).setup(),
                intent, parent, forResult);
        started.dialogs = dialogs;
        mStack.push(started);
        follow();
    }

    /**
     * Lets the main looper and the background threads run until the current activity starts
     * another one or finishes, or the steps run out; follows each activity started, and goes back
     * to the one below each activity that finishes (handing it the result it asked for).
     */
    private void follow() throws Exception {
        while (true) {
            final Screen screen = top();
            final Activity activity = null == screen ? null : screen.get();
            Intent next = null;
            for (int step = 0; step < STEPS && null == next
                    && (null == activity || !activity.isFinishing()); step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(mApp).getNextStartedActivity();
                if (null == next) {
                    Thread.sleep(10);
                }
            }
            if (null != next) {
                if (null != screen) {
                    print(screen);
                }
                final ShadowActivity.IntentForResult result = null == activity ? null
                        : shadowOf(activity).peekNextStartedActivityForResult();
                launch(next, screen, null != result && result.intent.filterEquals(next));
                return;
            }
            if (null == activity) {
                return;
            }
            if (!activity.isFinishing()) {
                print(screen);
                return;
            }
            print(screen);
            mStack.pop();
            while (null != top() && top().get().isFinishing()) {
                mStack.pop();
            }
            if (screen.forResult && top() == screen.parent && null != top()) {
                shadowOf(top().get()).receiveResult(screen.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
        }
    }

    private Screen top() {
        return mStack.peek();
    }

    /** Prints the activity with its texts, its dialogs, its menu, the notifications and toasts. */
    private void print(Screen screen) {
        final Activity activity = screen.get();
        System.out.println("Activity: " + activity.getClass().getName());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("    shows: " + text);
        }
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(Math.min(screen.dialogs, shown.size()), shown.size())) {
            if (dialog.isShowing()) {
                for (String text : texts(dialog.getWindow().getDecorView())) {
                    System.out.println("    dialog shows: " + text);
                }
            }
        }
        final Menu menu = optionsMenu(activity);
        for (int i = 0; null != menu && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && null != menu.getItem(i).getTitle()) {
                System.out.println("    menu: " + menu.getItem(i).getTitle());
            }
        }
        final List<Notification> notifications = shadowOf((NotificationManager)
                mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : notifications.subList(
                Math.min(mNotifications, notifications.size()), notifications.size())) {
            System.out.println("    notification: "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        mNotifications = notifications.size();
        if (mToasts != ShadowToast.shownToastCount()) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("    toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("    finished");
        }
    }

    /** The activity's options menu, as the action bar would create and prepare it. */
    private static Menu optionsMenu(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        final MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static MenuItem findMenuItem(Activity activity, String text) {
        final Menu menu = optionsMenu(activity);
        for (int i = 0; null != menu && i < menu.size(); i++) {
            final CharSequence title = menu.getItem(i).getTitle();
            if (menu.getItem(i).isVisible() && null != title && text.equalsIgnoreCase(title.toString().trim())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The first view shown that shows the text (ignoring case and surrounding blanks). */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && null != ((TextView) view).getText()
                && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = find(group.getChildAt(i), text);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        final List<String> out = new ArrayList<>();
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof WebView && null != ((WebView) view).getUrl()) {
            out.add("page " + ((WebView) view).getUrl());
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (null != text && 0 < text.toString().trim().length()) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
