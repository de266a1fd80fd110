package com.zenrivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.zenrivio.activation.WelcomeActivity;
import com.zenrivio.cleaner.memory.standin.ShadowDeviceActivityManager;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.utils.phone.standin.PhoneProviders;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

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
    /**
     * The time the app's code reads (System.currentTimeMillis): where the app's classes are
     * instrumented (b_splash run as a test), the looper's clock, as in this class of the same
     * package, else the JVM's.
     */
    private static class AppClock {
        static long now() {
            return System.currentTimeMillis();
        }
    }

    /** Steps of 100 ms (of the looper's clock, 10 ms of real time each) an activity gets. */
    private static final int STEPS = 300;

    private Application mApp;
    /** The activities reached and not finished, the current one on top. */
    private final Deque<Screen> mStack = new ArrayDeque<>();
    private int mNotifications;
    private int mToasts;
    /** The command server stand-in, once a step started it, and the lines of it printed. */
    private com.ixsarix.standin.CommandServer mServer;
    private int mServerLines;
    /** The phone's position, once a step set it. */
    private android.location.Location mLocation;
    private boolean mMediaStore;
    private int mVerifications;
    /** The app's accessibility service while the user has it on (the system keeps it bound). */
    private android.accessibilityservice.AccessibilityService mAccessibility;
    /** The app's services started and not stopped, by class name. */
    private final java.util.Map<String, android.app.Service> mServices = new java.util.HashMap<>();
    /** The id of each service's last start, as Android numbers them. */
    private final java.util.Map<android.app.Service, Integer> mLastStart = new java.util.HashMap<>();
    private int mStartId;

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

    /**
     * The launcher: the carrier licence check, whose server stand-in refuses. It runs in a JVM of
     * its own (StartApp.Launcher through main), as the framework's singletons keep the first
     * Application of a JVM and the try below needs an app of its own.
     */
    @Test
    @org.robolectric.annotation.Config(application = Application.class)
    public void a_launcher() throws Exception {
        final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                StartApp.class.getName()).redirectErrorStream(true).start();
        try (java.io.BufferedReader out = new java.io.BufferedReader(
                new java.io.InputStreamReader(process.getInputStream()))) {
            for (String line; null != (line = out.readLine());) {
                System.out.println(line);
            }
        }
        process.waitFor();
    }

    /** Runs the launcher in this JVM. */
    public static void main(String[] args) {
        System.exit(org.junit.runner.JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    /** The launcher's run in a JVM of its own (a_launcher). */
    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void launcher() throws Exception {
            new StartApp().launcher();
        }
    }

    private void launcher() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + mApp.getClass().getName());

        final Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        System.out.println("-- the launcher");
        launch(launcher, null, false);
    }

    /**
     * A try of what lies behind the licence check, in an app (and a JVM) of its own: it starts from what
     * SbmAuthManager stores when the check passes (result code 0). A new user reaches the welcome
     * screen and accepts the EULA there, as a user taps; then the app starts again and its check
     * passes for a user past the EULA (SbmAuthManager then starts the subscription), up to the
     * main screen, where the steps run.
     */
    @Test
    @org.robolectric.annotation.Config(instrumentedPackages = {"com.zenrivio", "com.ixsarix", "com.alvavo",
            "com.intel", "com.jalmelio", "com.lorberia", "com.quavevex"})
    @org.robolectric.annotation.experimental.LazyApplication(
            org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON)
    public void b_splash() throws Exception {
        // The phone's wall clock: the app's classes, instrumented, read the time
        // (System.currentTimeMillis) from the looper's clock (its uptime), which starts at the
        // start's time; the time since boot (elapsedRealtime) still starts at 0
        // (SystemClock.setCurrentTimeMillis would move both).
        if (null == RuntimeEnvironment.application) {
            org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowPausedSystemClock.class,
                    "currentUptimeNs", java.time.Instant.now().toEpochMilli() * 1000000);
        }
        mApp = RuntimeEnvironment.getApplication();
        // the carrier build ships in the phone's image: it holds the manifest's privileged permissions
        shadowOf(mApp).grantPermissions("android.permission.PACKAGE_VERIFICATION_AGENT", "android.permission.GET_APP_OPS_STATS",
                "android.permission.UPDATE_APP_OPS_STATS", "android.permission.CHANGE_COMPONENT_ENABLED_STATE");
        // a phone's shared storage is mounted (Robolectric's reads as removed)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PhoneProviders.install();
        com.zenrivio.standin.HomeLauncher.install(mApp);
        browser();
        passLicenceCheck();

        System.out.println("-- a try behind the licence check: the splash screen");
        final Intent splash = new Intent().setClassName(mApp, "com.zenrivio.app.SplashActivity");
        launch(splash, null, false);
        if (null != top() && top().get() instanceof WelcomeActivity) {
            System.out.println("-- the new user accepts the EULA");
            tap(mApp.getString(R.string.welcome_accept));
        }
        mStack.clear();
        passLicenceCheck();
        System.out.println("-- the next start: the splash screen after the licence check passed");
        launch(splash, null, false);

        endProcessOnExit();
        try {
            final String steps = System.getProperty("steps", "");
            for (String step : steps.split(";")) {
                if (0 < step.trim().length()) {
                    System.out.println("-- step " + step.trim());
                    step(step.trim());
                }
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * The app ends its process with System.exit (an expired licence, a disconnect): the runner
     * prints it and goes on with the next step, as Android would start the app's process anew.
     */
    @SuppressWarnings("removal")
    private static void endProcessOnExit() {
        System.setSecurityManager(new ProcessEnd());
    }

    /** Not instrumented: it checks the calls of Robolectric's own shadow lookup too. */
    @org.robolectric.annotation.internal.DoNotInstrument
    private static class ProcessEnd extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            System.out.println("    the app's process ends (exit " + status + ")");
            throw new SecurityException("the app's process ends");
        }
    }

    /** The phone's browser, which takes the web links the app opens (printed as another app's). */
    private void browser() throws Exception {
        final android.content.ComponentName browser = new android.content.ComponentName("com.android.chrome",
                "com.android.chrome.Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        final android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** What SbmAuthManager's AuthResultHandler does when the carrier check passes (result 0). */
    private void passLicenceCheck() {
        mApp.getSharedPreferences("sbm_license_file", 0).edit().putInt("sbm_license_value", 0).commit();
        SBMGlobal.startSubscription(mApp);
        VsmConfig.getInstance(mApp).setValue("APP", "AppExpiredOnLastCheck", Boolean.toString(false));
        // SbmAuthLicenseAdmin's listener starts the 68-hour re-check on a pass
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                com.zenrivio.vsm.ext.SbmAuthLicenseAdmin.getInstance(mApp), "startScheduledCheck");
    }

    /**
     * drawer: the user swipes the screen's navigation drawers open (the panels of its DrawerLayout).
     */
    private void drawer() throws Exception {
        final java.util.ArrayDeque<View> views = new java.util.ArrayDeque<View>();
        views.add(top().get().getWindow().getDecorView());
        while (!views.isEmpty()) {
            final View view = views.poll();
            if (view instanceof android.support.v4.widget.DrawerLayout) {
                final android.support.v4.widget.DrawerLayout layout = (android.support.v4.widget.DrawerLayout) view;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    final ViewGroup.LayoutParams lp = layout.getChildAt(i).getLayoutParams();
                    if (lp instanceof android.support.v4.widget.DrawerLayout.LayoutParams
                            && 0 != ((android.support.v4.widget.DrawerLayout.LayoutParams) lp).gravity) {
                        layout.openDrawer(layout.getChildAt(i), false);
                    }
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        follow();
    }

    /**
     * partner:<key>=<value>&...: a partner app binds the app's registration service (OOBEService,
     * by its component in the manifest) and asks for registration with these values (a value
     * true/false is a boolean, e.g. EULA_ACCEPTED=true&EMAIL=ann@example.com&PIN=123456); prints
     * the result the service returns.
     */
    private void partner(String arg) throws Exception {
        final Intent bind = new Intent().setClassName(mApp, "com.zenrivio.oobe.OOBEService");
        final ResolveInfo info = mApp.getPackageManager().resolveService(bind, 0);
        if (null == info) {
            System.out.println("    no service of the manifest takes " + bind);
            return;
        }
        final android.os.Bundle param = new android.os.Bundle();
        for (String pair : arg.split("&")) {
            final int eq = pair.indexOf('=');
            if (0 < eq) {
                final String value = pair.substring(eq + 1);
                if ("true".equals(value) || "false".equals(value)) {
                    param.putBoolean(pair.substring(0, eq), Boolean.parseBoolean(value));
                } else {
                    param.putString(pair.substring(0, eq), value);
                }
            }
        }
        final android.app.Service service = Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), bind).create().get();
        final com.zenrivio.oobe.aidl.RegResult result = com.zenrivio.oobe.aidl.IMMSOOBERegistration.Stub
                .asInterface(service.onBind(bind)).initiateRegistration(param);
        service.onUnbind(bind);
        System.out.println("    partner registration: " + result.getResultCode() + " " + result.getResultDesc());
        follow();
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
                launch(extras(InternalIntent.get(mApp, action(arg.split("\\?")[0])), arg)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, false);
                break;
            case "send":
                send(arg);
                break;
            case "push":
                push(arg);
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
            case "drawer":
                drawer();
                break;
            case "call":
                call(arg);
                break;
            case "dial":
                dial(arg);
                break;
            case "view":
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse(arg))
                        .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        null, false);
                break;
            case "contact":
                contact(arg);
                break;
            case "inbox":
                inbox(arg);
                break;
            case "show":
                show(arg);
                break;
            case "type":
                type(arg);
                break;
            case "hold":
                hold(arg);
                break;
            case "row":
                row(arg);
                break;
            case "battery":
                battery(arg);
                break;
            case "schedule":
                schedule(arg);
                break;
            case "device":
                device();
                break;
            case "csp":
                csp();
                break;
            case "process":
                // An app's process starts on the device and takes memory: package, megabytes
                ShadowDeviceActivityManager.startProcess(mApp, arg.split(",")[0].trim(),
                        Integer.parseInt(arg.split(",")[1].trim()));
                follow();
                break;
            case "grant":
                for (String permission : arg.split(",")) {
                    shadowOf(mApp).grantPermissions(permission.contains(".") ? permission
                            : "android.permission." + permission);
                    if (permission.endsWith("SYSTEM_ALERT_WINDOW")) {
                        // Drawing over other apps is granted on its own system page.
                        ShadowSettings.setCanDrawOverlays(true);
                    }
                }
                answerPermissionRequest();
                if (null != top()) {
                    // The user comes back from the system settings to the screen left.
                    top().controller.pause().stop().restart().start().resume();
                }
                follow();
                break;
            case "deny":
                answerPermissionRequest();
                follow();
                break;
            case "sharer":
                sharer(arg);
                break;
            case "install":
                install(arg);
                break;
            case "uninstall":
                uninstall(arg);
                break;
            case "screen":
                screen(!"off".equals(arg));
                break;
            case "file":
                file(arg);
                break;
            case "verify":
                verify(arg);
                break;
            case "clock":
                clock(arg);
                break;
            case "serve":
                serve(arg);
                break;
            case "accessibility":
                accessibility(!"off".equals(arg));
                break;
            case "visit":
                visit(arg);
                break;
            case "wifi":
                wifi(arg);
                break;
            case "arp":
                arp(arg);
                break;
            case "traffic":
                // the device receives that many bytes (over Wi-Fi, the only network up)
                org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(
                        (int) Math.max(0, android.net.TrafficStats.getTotalRxBytes()) + Integer.parseInt(arg));
                follow();
                break;
            case "sms":
                sms(arg);
                break;
            case "activated":
                activated(arg);
                break;
            case "location":
                location(arg);
                break;
            case "watch":
                watch(arg);
                break;
            case "branding":
                branding(arg);
                break;
            case "uninstaller":
                uninstaller(arg);
                break;
            case "gps":
                gps("on".equals(arg));
                break;
            case "camera":
                // camera:front: the phone has a front camera (Robolectric's phone has none)
                shadowOf(mApp.getPackageManager()).setSystemFeature(
                        android.content.pm.PackageManager.FEATURE_CAMERA_FRONT, true);
                follow();
                break;
            case "admin":
                admin("on".equals(arg));
                break;
            case "managespace":
                manageSpace();
                break;
            case "sim":
                sim(arg);
                break;
            case "server":
                server(arg);
                break;
            case "alarm":
                alarm(arg);
                break;
            case "front":
                front(arg);
                break;
            case "home":
                home();
                break;
            case "float":
                if ("outside".equals(arg)) {
                    outside();
                } else {
                    floatingIcon("remove".equals(arg));
                }
                break;
            case "app":
                app(arg);
                break;
            case "fill":
                fill(arg);
                break;
            case "pick":
                pick(arg);
                break;
            case "data":
                data(Long.parseLong(arg));
                break;
            case "scroll":
                if (null != top()) {
                    scroll(top().get().getWindow().getDecorView());
                }
                follow();
                break;
            case "partner":
                partner(arg);
                break;
            case "wait":
                pass((long) (Double.parseDouble(arg) * 1000));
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
     * install:<package>[=<file>][@<permission>,...]: installs the package the way Robolectric's
     * package manager does, its APK the file given (else a new file that holds the package name),
     * with the permissions given requested and granted, and sends PACKAGE_ADDED, which Android
     * delivers to the manifest's receivers.
     */
    private void install(String arg) throws Exception {
        final int at = arg.indexOf('@');
        final String[] permissions = at < 0 ? null : arg.substring(at + 1).split(",");
        arg = at < 0 ? arg : arg.substring(0, at);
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
        if (null != permissions) {
            info.requestedPermissions = new String[permissions.length];
            info.requestedPermissionsFlags = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                info.requestedPermissions[i] = permissions[i].contains(".") ? permissions[i]
                        : "android.permission." + permissions[i];
                info.requestedPermissionsFlags[i] = android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        shadowOf(mApp.getPackageManager()).installPackage(info);
        com.zenrivio.standin.ManifestBroadcasts.send(mApp,
                new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.fromParts("package", pkg, null)));
        follow();
    }

    /** screen:<on|off>: the user turns the screen on or off, as Android tells the app. */
    private void screen(boolean on) throws Exception {
        shadowOf((android.os.PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        mApp.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        follow();
    }

    /**
     * uninstall:<package>: the user confirms the system's uninstaller (ACTION_DELETE): the package
     * goes the way Robolectric's package manager removes it, PACKAGE_REMOVED reaches the receivers,
     * and the screen that asked for the uninstall gets its result.
     */
    private void uninstall(String pkg) throws Exception {
        shadowOf(mApp.getPackageManager()).removePackage(pkg);
        // its launcher activity goes with it
        shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), pkg);
        com.zenrivio.standin.ManifestBroadcasts.send(mApp,
                new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.fromParts("package", pkg, null)));
        final ShadowActivity.IntentForResult asked = null == top() ? null
                : shadowOf(top().get()).peekNextStartedActivityForResult();
        if (null != asked && Intent.ACTION_DELETE.equals(asked.intent.getAction())
                && pkg.equals(asked.intent.getData().getSchemeSpecificPart())) {
            shadowOf(top().get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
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
     * verify:<package>=<file>: the package waits to be installed from the file (a path as in
     * file:): Android sends PACKAGE_NEEDS_VERIFICATION to the verifiers among the manifest's
     * receivers (the package manager reads the file's manifest as Robolectric's does); prints
     * their answer.
     */
    private void verify(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final java.io.File apk = storageFile(arg.substring(eq + 1));
        final android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = arg.substring(0, eq);
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        final int id = ++mVerifications;
        com.zenrivio.standin.ManifestBroadcasts.send(mApp, new Intent(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION)
                .setDataAndType(android.net.Uri.fromFile(apk), "application/vnd.android.package-archive")
                .putExtra(android.content.pm.PackageManager.EXTRA_VERIFICATION_ID, id));
        for (int step = 0; step < STEPS && 0 == shadowOf(mApp.getPackageManager()).getVerificationResult(id); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        final int result = shadowOf(mApp.getPackageManager()).getVerificationResult(id);
        System.out.println("    verification of " + info.packageName + ": "
                + (android.content.pm.PackageManager.VERIFICATION_ALLOW == result ? "allowed"
                : android.content.pm.PackageManager.VERIFICATION_REJECT == result ? "rejected" : "no answer"));
        follow();
    }

    /**
     * clock[:<n>|<action>]: the clock runs to the next (n) alarms the app has set (or to the next
     * one for the action, named as in alarm:), and AlarmManager delivers each at its time. The
     * alarms are those of the application the framework runs in.
     */
    private void clock(String arg) throws Exception {
        final Context app = (Context) org.robolectric.util.ReflectionHelpers.getField(
                com.intel.android.service.ServiceManager.getInstance(mApp), "context");
        final android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        final boolean named = !arg.isEmpty() && !Character.isDigit(arg.charAt(0));
        for (int n = arg.isEmpty() || named ? 1 : Integer.parseInt(arg); 0 < n; n--) {
            // The alarm due first: an elapsed-time alarm counts from the looper's clock, a wall-clock
            // (RTC) one from the wall clock the app's code sets it by.
            org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = null;
            long wait = Long.MAX_VALUE;
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (named && !names(alarm, arg)) {
                    continue;
                }
                final boolean elapsed = android.app.AlarmManager.ELAPSED_REALTIME == alarm.type
                        || android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP == alarm.type;
                final long due = alarm.triggerAtTime
                        - (elapsed ? android.os.SystemClock.elapsedRealtime() : AppClock.now());
                if (due < wait) {
                    next = alarm;
                    wait = due;
                }
            }
            if (null == next) {
                System.out.println("    no alarm set");
                break;
            }
            if (0 < wait) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            }
            System.out.println("    alarm at " + new java.util.Date(AppClock.now()));
            shadowOf(alarms).fireAlarm(next);
            follow();
        }
    }

    /**
     * Lets the looper's clock, and with it the time the app reads, run on for ms, and the
     * background threads run: steps of 100 ms (10 ms of real time each), after the first minute
     * steps of a minute.
     */
    private static void pass(long ms) throws InterruptedException {
        for (long passed = 0, step; passed < ms; passed += step) {
            step = Math.min(ms - passed, passed < 60000 ? 100 : 60000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(10);
        }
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
        } else if ("shortener".equals(name)) {
            com.zenrivio.standin.shortener.ShortenerServer.start(com.zenrivio.standin.shortener.ShortenerServer.PORT,
                    new java.io.File(eq < 0 ? "stubs/data/short_links.txt" : arg.substring(eq + 1)));
        } else if ("rating".equals(name)) {
            com.zenrivio.standin.rating.RatingServer.start(com.zenrivio.standin.rating.RatingServer.PORT,
                    new java.io.File(eq < 0 ? "stubs/data/ratings.txt" : arg.substring(eq + 1)));
        } else if ("salists".equals(name)) {
            com.zenrivio.standin.rating.UpdateListServer.start(
                    new java.io.File(eq < 0 ? "stubs/data/sa_updates" : arg.substring(eq + 1)));
        } else if ("activation".equals(name)) {
            // the activation server, a part of the command server stand-in
            mServer = com.ixsarix.standin.CommandServer.start(8080, new java.io.File(mApp.getCacheDir(), "command-server"),
                    com.zenrivio.wsstorage.ConfigManager.getInstance(mApp).getStringConfig(
                            com.zenrivio.wsstorage.ConfigManager.Configuration.BUILD_TAG), SERVER_KEY_ID, SERVER_KEY);
            final java.io.File accounts = new java.io.File(mServer.getReceivedFile().getParentFile(), "accounts.txt");
            java.nio.file.Files.copy(java.nio.file.Paths.get(eq < 0 ? "stubs/data/activation.txt" : arg.substring(eq + 1)),
                    accounts.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            mServer.setAccounts(accounts);
        } else if ("catalog".equals(name)) {
            com.jalmelio.standin.CatalogServer.start(com.jalmelio.standin.CatalogServer.PORT,
                    new java.io.File(eq < 0 ? "stubs/data/sbm_catalog.properties" : arg.substring(eq + 1)));
        } else if ("battery".equals(name)) {
            com.zenrivio.batteryadvisor.standin.BatteryCloudServer.start(com.zenrivio.batteryadvisor.standin.BatteryCloudServer.PORT,
                    new java.io.File(eq < 0 ? "stubs/data/battery_cloud.json" : arg.substring(eq + 1)));
        } else if ("csp".equals(name)) {
            com.zenrivio.csp.standin.CloudPlatformServer.start(com.zenrivio.csp.standin.CloudPlatformServer.PORT,
                    new java.io.File(eq < 0 ? "stubs/data/csp_policy.json" : arg.substring(eq + 1)));
        } else if ("branding".equals(name)) {
            com.zenrivio.dynamicbranding.standin.BrandingServer.start(com.zenrivio.dynamicbranding.standin.BrandingServer.PORT,
                    new java.io.File(eq < 0 ? "stubs/data/branding" : arg.substring(eq + 1)));
        } else if ("collector".equals(name)) {
            com.zenrivio.report.standin.ReportCollector.start(com.zenrivio.report.standin.ReportCollector.PORT);
        } else if ("backup".equals(name)) {
            // the command server stand-in, holding the backups of the data file (BackupStore)
            server("");
            com.ixsarix.standin.BackupStore.hold(mServer.getReceivedFile().getParentFile(),
                    new java.io.File(eq < 0 ? "stubs/data/backup.xml" : arg.substring(eq + 1)));
        } else {
            System.out.println("Unknown server: " + name);
        }
    }

    /**
     * sharer:<package>=<label>: the phone has an app of that package and label that takes shared
     * text (an activity for ACTION_SEND, text/plain).
     */
    private void sharer(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final String pkg = eq < 0 ? arg : arg.substring(0, eq);
        final android.content.ComponentName share = new android.content.ComponentName(pkg, pkg + ".Share");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(share).nonLocalizedLabel =
                eq < 0 ? pkg : arg.substring(eq + 1);
        final android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /**
     * The system's permission dialog answers the current screen's request, if one waits (grant:,
     * deny:): each permission it asked for as the app now holds it or not.
     */
    private void answerPermissionRequest() {
        final Screen screen = top();
        final ShadowActivity.IntentForResult request = null == screen ? null
                : shadowOf(screen.get()).peekNextStartedActivityForResult();
        if (null != request && "android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())) {
            shadowOf(screen.get()).getNextStartedActivityForResult();
            final String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            final int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                results[i] = mApp.checkSelfPermission(names[i]);
            }
            shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }
    }

    /**
     * front:<package>: the user brings the app to the front; the app's accessibility service (when
     * the accessibility step turned it on) sees its window come up.
     */
    private void front(String pkg) throws Exception {
        if (null == mAccessibility) {
            System.out.println("    the app's accessibility service is off: the app in front is not seen");
        } else {
            final android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent
                    .obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(pkg);
            event.setClassName(pkg + ".MainActivity");
            mAccessibility.onAccessibilityEvent(event);
        }
        follow();
    }

    /**
     * home: the user presses Home: the phone's home screen (HomeLauncher) comes to the front, as the
     * system's list of running tasks and the app's accessibility service (once on) see it; prints
     * the windows the app shows over it.
     */
    private void home() throws Exception {
        final android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.baseActivity = new android.content.ComponentName(com.zenrivio.standin.HomeLauncher.PACKAGE,
                com.zenrivio.standin.HomeLauncher.PACKAGE + ".Launcher");
        task.topActivity = task.baseActivity;
        shadowOf((android.app.ActivityManager) framework().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        if (null != mAccessibility) {
            final android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent
                    .obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(task.topActivity.getPackageName());
            event.setClassName(task.topActivity.getClassName());
            mAccessibility.onAccessibilityEvent(event);
        }
        printWindows("home screen");
    }

    /**
     * float:tap|remove: the user taps the app's floating icon, or drags it onto the remove target
     * that shows while it is dragged and lets go there: the touch events the window manager hands
     * the icon's window (screen and window coordinates); prints the windows the app then shows.
     */
    private void floatingIcon(boolean remove) throws Exception {
        final ShadowWindowManagerImpl windows = Shadow.extract(framework().getSystemService(Context.WINDOW_SERVICE));
        View icon = null;
        for (View window : windows.getViews()) {
            icon = window instanceof com.zenrivio.floatingwindow.BaseFloatingIcon ? window : icon;
        }
        if (null == icon) {
            System.out.println("    no floating icon shows");
            return;
        }
        final int[] at = new int[2];
        icon.getLocationOnScreen(at);
        final float x = at[0] + icon.getWidth() / 2f;
        final float y = at[1] + icon.getHeight() / 2f;
        final long down = android.os.SystemClock.uptimeMillis();
        touch(icon, down, android.view.MotionEvent.ACTION_DOWN, x, y);
        if (remove) {
            // a move past the touch slop starts the drag, which shows the remove target
            touch(icon, down, android.view.MotionEvent.ACTION_MOVE, x, y - 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View target = null;
            for (View window : windows.getViews()) {
                target = null == target ? window.findViewById(R.id.remove_container) : target;
            }
            if (null == target) {
                System.out.println("    no remove target shows");
                touch(icon, down, android.view.MotionEvent.ACTION_UP, x, y - 100);
            } else {
                target.getLocationOnScreen(at);
                touch(icon, down, android.view.MotionEvent.ACTION_MOVE, at[0] + target.getWidth() / 2f,
                        at[1] + target.getHeight() / 2f);
                touch(icon, down, android.view.MotionEvent.ACTION_UP, at[0] + target.getWidth() / 2f,
                        at[1] + target.getHeight() / 2f);
            }
        } else {
            touch(icon, down, android.view.MotionEvent.ACTION_UP, x, y);
        }
        printWindows("floating icon " + (remove ? "dropped" : "tapped"));
    }

    /**
     * row:<text>=<what>: the user taps what shows the second text (or an icon of that description)
     * in the row that shows the first, e.g. the arrow of one profile's row in a list of profiles.
     */
    private void row(String arg) throws Exception {
        final int eq = arg.lastIndexOf('=');
        View row = find(top().get().getWindow().getDecorView(), arg.substring(0, eq));
        View view = null;
        while (null == view && null != row && row.getParent() instanceof View) {
            row = (View) row.getParent();
            view = find(row, arg.substring(eq + 1));
        }
        if (null == view) {
            System.out.println("Nothing shows \"" + arg + "\"");
            return;
        }
        view.performClick();
        follow();
    }

    /**
     * float:outside: the user touches the screen outside the windows the app put over it; those
     * that watch outside touches get it (ACTION_OUTSIDE), as the window manager hands it.
     */
    private void outside() throws Exception {
        final ShadowWindowManagerImpl windows = Shadow.extract(framework().getSystemService(Context.WINDOW_SERVICE));
        for (View window : new ArrayList<>(windows.getViews())) {
            if (window.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && 0 != (((android.view.WindowManager.LayoutParams) window.getLayoutParams()).flags
                            & android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)) {
                final long now = android.os.SystemClock.uptimeMillis();
                final android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now,
                        android.view.MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
                window.dispatchTouchEvent(event);
                event.recycle();
            }
        }
        printWindows("touched outside");
    }

    /** A touch at a point of the screen, as the window manager hands it to the view's window. */
    private static void touch(View window, long down, int action, float x, float y) {
        final int[] at = new int[2];
        window.getLocationOnScreen(at);
        final android.view.MotionEvent event = android.view.MotionEvent.obtain(down,
                android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        event.offsetLocation(-at[0], -at[1]);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the app run a while (as follow() does), then prints the windows it shows over the screen. */
    private void printWindows(String what) throws Exception {
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
            Thread.sleep(10);
        }
        System.out.println("    " + what);
        final ShadowWindowManagerImpl windows = Shadow.extract(framework().getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            if (!window.getClass().getName().endsWith(".DecorView") && View.VISIBLE == window.getVisibility()
                    && 0 < window.getWidth()) {
                System.out.println("    window " + window.getClass().getSimpleName() + ": " + texts(window));
            }
        }
        if (mToasts != ShadowToast.shownToastCount()) {
            mToasts = ShadowToast.shownToastCount();
            final String text = ShadowToast.getTextOfLatestToast();
            System.out.println("    toast: " + (null != text ? text : texts(ShadowToast.getLatestToast().getView())));
        }
    }

    /**
     * The application the framework runs in: its singletons (the components and what they start)
     * keep the application of the first test of this JVM, the launcher's.
     */
    private Application framework() {
        return (Application) org.robolectric.util.ReflectionHelpers.getField(
                com.intel.android.service.ServiceManager.getInstance(mApp), "context");
    }

    /** The next activity started, by this application or by the one the framework runs in. */
    private Intent nextStarted() {
        Intent next = shadowOf(mApp).getNextStartedActivity();
        if (null == next && framework() != mApp) {
            final Object thread = org.robolectric.util.ReflectionHelpers.getField(
                    framework().getBaseContext(), "mMainThread");
            next = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                    shadowOf(((android.app.ActivityThread) thread).getInstrumentation()), "getNextStartedActivity");
        }
        return next;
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
            // a window the app put over the screen (a prompt) comes before the screen
            final ShadowWindowManagerImpl windows = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
            for (View window : windows.getViews()) {
                if (null == view && !window.getClass().getName().endsWith(".DecorView")) {
                    view = find(window, text);
                }
            }
        }
        if (null == view) {
            view = find(screen.get().getWindow().getDecorView(), text);
        }
        if (null != view) {
            while (!view.isClickable() && view.getParent() instanceof View
                    && !(view.getParent() instanceof AdapterView)) {
                view = (View) view.getParent();
            }
            if (!view.isEnabled()) {
                // a disabled view takes no touch
                System.out.println("\"" + text + "\" is disabled");
                return;
            }
            if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                // a row of a list: the list clicks its item
                final AdapterView<?> list = (AdapterView<?>) view.getParent();
                final int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        } else {
            final MenuItem item = findMenuItem(screen.get(), text);
            if (null == item) {
                System.out.println("Nothing shows \"" + text + "\"");
                return;
            }
            if (!item.isEnabled()) {
                System.out.println("\"" + text + "\" is disabled");
                return;
            }
            screen.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        follow();
    }

    /**
     * Sets the battery as the device's battery service does: the sticky battery broadcast with the
     * level in percent and, after a comma, the charger it is plugged into (ac or usb).
     */
    private void battery(String arg) throws Exception {
        final String[] parts = arg.split(",");
        final int level = Integer.parseInt(parts[0].trim());
        final int plugged = parts.length < 2 ? 0 : "ac".equals(parts[1].trim())
                ? BatteryManager.BATTERY_PLUGGED_AC : BatteryManager.BATTERY_PLUGGED_USB;
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, 0 == plugged
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING : 100 == level
                        ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING));
        follow();
    }

    /**
     * schedule:<uri>: the app's schedule of that URI goes off, as the schedule manager fires it:
     * its reminder runs, and when the reminder puts itself off the clock runs on for that long and
     * it runs again.
     */
    private void schedule(String uri) throws Exception {
        final Context app = (Context) org.robolectric.util.ReflectionHelpers.getField(
                com.intel.android.service.ServiceManager.getInstance(mApp), "context");
        final com.zenrivio.schedule.ScheduleManager.Schedule schedule =
                new com.zenrivio.schedule.ScheduleManagerDelegate(app).get(uri);
        if (null == schedule) {
            System.out.println("    no schedule " + uri);
            return;
        }
        final long[] postponed = {0};
        final com.zenrivio.schedule.ScheduleCallback callback = new com.zenrivio.schedule.ScheduleCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onPostpone(long timeGap) {
                postponed[0] = timeGap;
            }
        };
        for (int count = 0; count < 5; count++) {
            postponed[0] = 0;
            schedule.reminder.fire(app, count, callback);
            if (0 == postponed[0]) {
                break;
            }
            pass(postponed[0]);
        }
        System.out.println("    schedule " + uri + " went off");
        follow();
    }

    /**
     * push:<key>=<value>[&...]: a push message arrives as Play services delivers it: the ordered
     * broadcast com.google.android.c2dm.intent.RECEIVE to the app's package, its data as string
     * extras (message_type gcm); prints the result each receiver gave.
     */
    private void push(String arg) throws Exception {
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(mApp.getPackageName()).putExtra("message_type", "gcm");
        for (String pair : arg.split("&")) {
            final int eq = pair.indexOf('=');
            intent.putExtra(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        // each receiver of the manifest gets it in turn, with an intent of its own, as across
        // processes (Robolectric hands one intent to all of them)
        for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            final BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                    .getDeclaredConstructor().newInstance();
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(receiver, "setPendingResult",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(BroadcastReceiver.PendingResult.class,
                            org.robolectric.util.ReflectionHelpers.callStaticMethod(
                                    org.robolectric.shadows.ShadowBroadcastPendingResult.class, "create",
                                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 0),
                                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, null),
                                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null),
                                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true))));
            receiver.onReceive(mApp, new Intent(intent));
            System.out.println("    push message to " + info.activityInfo.name + ": result " + receiver.getResultCode());
            runServices();
        }
        follow();
    }

    /**
     * csp: prints what the app keeps of its cloud platform enrolment: the client id it got
     * (CSPPolicyManager) and each policy the SDK stored (its database csp.db); an enrolment under
     * way is waited for (up to a minute).
     */
    private void csp() throws Exception {
        for (int i = 0; i < 600 && android.text.TextUtils.isEmpty(
                com.alvavo.policy.CSPPolicyManager.getPolicyManager(mApp).getClientId()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("    csp client id: " + com.alvavo.policy.CSPPolicyManager.getPolicyManager(mApp).getClientId());
        try (android.database.Cursor policies = mApp.openOrCreateDatabase("csp.db", 0, null)
                .rawQuery("SELECT appId, config FROM tb_policy", null)) {
            while (policies.moveToNext()) {
                System.out.println("    csp policy for " + policies.getString(0) + ": " + policies.getString(1));
            }
        }
        follow();
    }

    /**
     * Prints the device's settings that the battery's modes change, as the device holds them:
     * Wi-Fi, auto-sync, screen brightness and timeout, vibration.
     */
    private void device() throws Exception {
        final android.content.ContentResolver cr = mApp.getContentResolver();
        final android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)
                mApp.getSystemService(Context.WIFI_SERVICE);
        System.out.println("    device: Wi-Fi " + (wifi.isWifiEnabled() ? "on" : "off")
                + ", auto-sync " + (android.content.ContentResolver.getMasterSyncAutomatically() ? "on" : "off")
                + ", brightness " + android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS, -1)
                + ", screen timeout " + android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_OFF_TIMEOUT, -1) / 1000 + " s"
                + ", vibration " + (0 < android.provider.Settings.System.getInt(cr, android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) ? "on" : "off"));
    }

    /** Sends a broadcast that Android would deliver to the manifest's receivers. */
    private void send(String arg) throws Exception {
        final int query = arg.indexOf('?');
        final Intent intent = new Intent(action(query < 0 ? arg : arg.substring(0, query)));
        if (0 <= query) {
            for (String pair : arg.substring(query + 1).split("&")) {
                final int eq = pair.indexOf('=');
                intent.putExtra(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        mApp.sendBroadcast(intent);
        follow();
    }

    /**
     * An incoming call rings the phone the way Robolectric's telephony does (its listeners hear
     * it); a call the app does not end rings unanswered until the caller gives up. The phone logs
     * the call, as rejected or as missed.
     */
    private void call(String number) throws Exception {
        final TelephonyManager phone = (TelephonyManager) framework().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(Looper.getMainLooper()).idle();
        final boolean ended = TelephonyManager.CALL_STATE_IDLE == phone.getCallState();
        if (!ended) {
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, number);
        }
        System.out.println("    call from " + number + (ended ? ": ended by the app" : ": rang unanswered"));
        logCall(number, ended ? CallLog.Calls.REJECTED_TYPE : CallLog.Calls.MISSED_TYPE);
        follow();
    }

    /** The user dials a number: the ordered NEW_OUTGOING_CALL broadcast, whose receivers may cancel it. */
    private void dial(String number) throws Exception {
        final String[] placed = {null};
        final Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        mApp.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                placed[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("    call to " + number + (null == placed[0] ? ": cancelled" : ": placed to " + placed[0]));
        if (null != placed[0]) {
            logCall(placed[0], CallLog.Calls.OUTGOING_TYPE);
        }
        follow();
    }

    /** The phone's call log gets the call (PhoneProviders stands in for it). */
    private void logCall(String number, int type) {
        final ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, AppClock.now());
        call.put(CallLog.Calls.DURATION, 0);
        call.put(CallLog.Calls.TYPE, type);
        framework().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** The user types text into the field that shows the hint: type:hint=text. */
    private void type(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final Dialog dialog = ShadowDialog.getLatestDialog();
        View field = null;
        if (null != dialog && dialog.isShowing()) {
            field = findField(dialog.getWindow().getDecorView(), arg.substring(0, eq));
        }
        if (null == field && null != top()) {
            field = findField(top().get().getWindow().getDecorView(), arg.substring(0, eq));
        }
        if (null == field) {
            System.out.println("No field shows \"" + arg.substring(0, eq) + "\"");
            return;
        }
        ((TextView) field).setText(arg.substring(eq + 1));
        follow();
    }

    /** The user long-presses the row of a list that shows the text: its menu opens. */
    private void hold(String text) throws Exception {
        View view = null == top() ? null : find(top().get().getWindow().getDecorView(), text);
        while (null != view && !(view.getParent() instanceof AdapterView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (null == view) {
            System.out.println("No row shows \"" + text + "\"");
            return;
        }
        view.performLongClick();
        follow();
    }

    /** The first field shown whose hint is the text. */
    private static View findField(View view, String hint) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.widget.EditText && null != ((TextView) view).getHint()
                && hint.equalsIgnoreCase(((TextView) view).getHint().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findField(((ViewGroup) view).getChildAt(i), hint);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * An SMS the phone holds, sender:text: the phone's SMS app has stored it in its inbox
     * (content://sms; PhoneProviders stands in for it).
     */
    private void inbox(String arg) throws Exception {
        final int colon = arg.indexOf(':');
        final ContentValues sms = new ContentValues();
        sms.put("address", arg.substring(0, colon));
        sms.put("body", arg.substring(colon + 1));
        sms.put("date", AppClock.now());
        sms.put("read", 0);
        framework().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        // a phone that holds SMS has telephony and SMS
        shadowOf(mApp.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        // its SMS app, the default one, which the user can open
        final android.content.ComponentName messages = new android.content.ComponentName("com.android.messaging",
                "com.android.messaging.ui.conversationlist.ConversationListActivity");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(messages);
        final android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(messages, launcher);
        android.provider.Settings.Secure.putString(mApp.getContentResolver(), "sms_default_application", "com.android.messaging");
        follow();
    }

    /**
     * show:contacts|sms|calls: the user looks at the phone's contacts, messages or call log (the
     * phone's own apps); prints each.
     */
    private void show(String what) throws Exception {
        final boolean contacts = "contacts".equals(what);
        final boolean sms = "sms".equals(what);
        final android.database.Cursor rows = framework().getContentResolver().query(contacts
                ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : sms ? Uri.parse("content://sms")
                : CallLog.Calls.CONTENT_URI, contacts ? new String[] {"display_name", "data1"} : sms
                ? new String[] {"type", "address", "body"} : new String[] {"type", "number", "duration"}, null, null, "_id");
        while (rows.moveToNext()) {
            System.out.println("    " + (contacts ? "contact " + rows.getString(0) + ": " + rows.getString(1) : sms
                    ? "sms " + (1 == rows.getInt(0) ? "from " : "to ") + rows.getString(1) + ": " + rows.getString(2)
                    : "call " + rows.getString(1) + " (type " + rows.getInt(0) + ", " + rows.getInt(2) + " s)"));
        }
        rows.close();
    }

    /** The user saves a contact, name=number, in the phone's contacts. */
    private void contact(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final ContentValues contact = new ContentValues();
        contact.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, arg.substring(0, eq));
        contact.put(ContactsContract.CommonDataKinds.Phone.NUMBER, arg.substring(eq + 1));
        contact.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        framework().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
        follow();
    }

    /**
     * accessibility:on|off: the user turns the app's accessibility service on or off in the
     * system settings; the system binds the service (or unbinds it) and tells it.
     */
    private void accessibility(boolean on) throws Exception {
        android.provider.Settings.Secure.putInt(mApp.getContentResolver(),
                android.provider.Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
        android.provider.Settings.Secure.putString(mApp.getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, on ? mApp.getPackageName()
                        + "/" + com.zenrivio.monitor.MMSAccessibilityService.class.getName() : "");
        if (on && null == mAccessibility) {
            mAccessibility = Robolectric.buildService(com.zenrivio.monitor.MMSAccessibilityService.class).create().get();
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(mAccessibility, "onServiceConnected");
        } else if (!on && null != mAccessibility) {
            mAccessibility.onUnbind(new Intent());
            mAccessibility.onDestroy();
            mAccessibility = null;
        }
        follow();
    }

    /**
     * visit:<url>: the user opens the URL in the browser (Chrome): its address bar shows the URL,
     * and the system hands the accessibility event of that text change to the app's accessibility
     * service if the user has turned it on.
     */
    private void visit(String url) throws Exception {
        if (null == mAccessibility) {
            System.out.println("    the app's accessibility service is off: the visit is not seen");
        } else {
            final android.view.accessibility.AccessibilityNodeInfo bar =
                    android.view.accessibility.AccessibilityNodeInfo.obtain();
            bar.setPackageName("com.android.chrome");
            bar.setViewIdResourceName("com.android.chrome:id/url_bar");
            bar.setText(url);
            bar.addAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_FOCUS);
            final android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent
                    .obtain(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
            event.setPackageName("com.android.chrome");
            org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowAccessibilityRecord>extract(event)
                    .setSourceNode(bar);
            mAccessibility.onAccessibilityEvent(event);
        }
        follow();
    }

    /**
     * An SMS arrives, sender:text: Android's ordered SMS_RECEIVED broadcast with the message's
     * 3GPP PDU (an SMS-DELIVER, the text in UCS-2), which a receiver may abort.
     */
    private void sms(String arg) throws Exception {
        final int colon = arg.indexOf(':');
        final String from = arg.substring(0, colon);
        final byte[] text = arg.substring(colon + 1).getBytes("UTF-16BE");
        final String digits = from.replace("+", "");
        final String padded = 0 == digits.length() % 2 ? digits : digits + "F";
        final java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x04, (byte) digits.length(), (byte) (from.startsWith("+") ? 0x91 : 0x81)});
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(new byte[] {0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) text.length});
        pdu.write(text);
        shadowOf(mApp.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(mApp.getPackageManager()).setSystemFeature("android.hardware.telephony.messaging", true);
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        mApp.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"),
                "android.permission.RECEIVE_SMS");
        follow();
    }

    /**
     * The activation server accepted the device with this PIN (the activation wizard reaches it
     * through its screens): the PIN, the device key and key index the server hands out (the
     * command server stand-in's), activated, the SIM in the phone safe; as the activation states
     * store them.
     */
    private void activated(String pin) throws Exception {
        com.zenrivio.wsstorage.StateManager.getInstance(mApp).setUserPIN(pin);
        final com.zenrivio.wsstorage.ConfigManager config = com.zenrivio.wsstorage.ConfigManager.getInstance(mApp);
        config.setConfig(com.zenrivio.wsstorage.ConfigManager.Configuration.ENC_KEY, SERVER_KEY);
        config.setConfig(com.zenrivio.wsstorage.ConfigManager.Configuration.ENC_KEY_ID, SERVER_KEY_ID);
        com.zenrivio.wsstorage.StateManager.getInstance(mApp).setActivated(true);
        com.zenrivio.wsstorage.StateManager.getInstance(mApp).setServerActivated(true);
        final String imsi = ((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        if (null != imsi && 0 < imsi.length()) {
            // the SIM in the phone at activation is its safe SIM
            com.zenrivio.wsstorage.StateManager.getInstance(mApp).addSafeSIM(imsi);
        }
        // then the app starts what waits on activation, as the activation screen does once the
        // server accepted the phone: the licence's observers are told, the state receiver is told
        // that activation is done (state 1)
        new com.zenrivio.license.LicenseManagerDelegate(mApp).notifyLicenseChangedAsync();
        mApp.sendBroadcast(new Intent(com.ixsarix.utils.QuaveVexIntents.STATE_RECEIVER.toString())
                .putExtra("state", 1));
        follow();
    }

    /**
     * watch:<n> the paired watch sends its command n (9 sound the alarm, 10 stop it, 11 lock), which
     * the app's watch listener (Play services, not in the tree) hands to CommandService as
     * wear_command_type; watch:[{...}] the watch reports its status (a JSON array), which the
     * listener hands to the location client's listener (WearableStatusMonitor). A watch that
     * talks to the phone is connected, as the wear sync records it.
     */
    private void watch(String arg) throws Exception {
        final com.zenrivio.wsstorage.StateManager state = com.zenrivio.wsstorage.StateManager.getInstance(mApp);
        state.setWearConnectedOnce(true);
        state.setWearConnected(true);
        if (arg.startsWith("[")) {
            ((com.lorberia.location.LocationClient.LocationListener) org.robolectric.util.ReflectionHelpers.getField(
                    com.lorberia.location.LocationClient.getInstance(mApp), "listener"))
                    .onStatusChange(new org.json.JSONArray(arg));
        } else {
            mApp.startService(new Intent(mApp, com.ixsarix.core.services.CommandService.class)
                    .putExtra("wear_command_type", Integer.parseInt(arg)));
        }
        follow();
    }

    /**
     * branding:<NAME>=<value>: the build's branding sets the setting NAME (a
     * ConfigManager.Configuration), as the branding server's configuration is stored: in the
     * storage legacy.config_manager.
     */
    private void branding(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        new com.intel.android.storage.StorageManager(mApp)
                .getStorage("legacy.config_manager").transaction()
                .putString(arg.substring(0, eq), arg.substring(eq + 1)).commit();
        follow();
    }

    /**
     * uninstaller:<package>: the user asks the system to uninstall the package (Settings, Apps):
     * the system's uninstaller starts, and the system logs its start in the device's log, the file
     * DEVICE_LOG that the device's logcat (stubs/bin/logcat) follows.
     */
    private void uninstaller(String pkg) throws Exception {
        final String line = new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new java.util.Date())
                + " I/ActivityManager(  512): START u0 {act=android.intent.action.DELETE dat=package:" + pkg
                + " cmp=com.android.packageinstaller/.UninstallerActivity} from uid 1000\n";
        java.nio.file.Files.write(java.nio.file.Paths.get(System.getenv("DEVICE_LOG")), line.getBytes("UTF-8"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        Thread.sleep(1500);
        follow();
    }

    /** The device key and key index the command server stand-in gives an activated device. */
    static final String SERVER_KEY = "3C4F8A21D09B6E57A1F2C3D4E5F60718";
    static final String SERVER_KEY_ID = "01";

    /**
     * The phone is at lat,lon: its GPS is on and reports this fix now and whenever the app asks
     * for one (deliverLocation).
     */
    private void location(String arg) throws Exception {
        final String[] latLon = arg.split(",");
        final android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(latLon[0]));
        fix.setLongitude(Double.parseDouble(latLon[1]));
        fix.setAccuracy(10);
        fix.setTime(AppClock.now());
        shadowOf(locationManager()).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        mLocation = fix;
        shadowOf(locationManager()).simulateLocation(fix);
        follow();
    }

    /**
     * gps:on|off: the phone has GPS, and the user turns it on or off in the system's location
     * settings, then comes back to the screen left.
     */
    private void gps(boolean on) throws Exception {
        shadowOf(mApp.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(locationManager()).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, on);
        shadowOf((android.location.LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, on);
        if (null != top()) {
            top().controller.pause().stop().restart().start().resume();
        }
        follow();
    }

    /**
     * admin:on|off: the user makes the app a device administrator on the system's screen that asks
     * it (which then returns to the app as accepted), or removes it in the system's settings; the
     * system tells the app's admin receiver (the manifest's receiver for DEVICE_ADMIN_ENABLED).
     */
    private void admin(boolean on) throws Exception {
        final android.content.ComponentName receiver = new android.content.ComponentName(mApp,
                com.quavevex.suite.core.WSDeviceReceiver.class);
        final java.lang.reflect.Field context = com.intel.android.service.GenericDelegable.class.getDeclaredField("mContext");
        context.setAccessible(true);
        for (Context app : new Context[] {mApp, (Context) context.get(com.zenrivio.command.CommandManager.getInstance(mApp))}) {
            final android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager)
                    app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (on) {
                shadowOf(dpm).setActiveAdmin(receiver);
            } else {
                dpm.removeActiveAdmin(receiver);
            }
        }
        mApp.sendBroadcast(new Intent(on ? android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED
                : android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(receiver));
        final Screen screen = top();
        final ShadowActivity.IntentForResult request = null == screen ? null
                : shadowOf(screen.get()).peekNextStartedActivityForResult();
        if (null != request && android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(request.intent.getAction())) {
            shadowOf(screen.get()).getNextStartedActivityForResult();
            shadowOf(screen.get()).receiveResult(request.intent, on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        } else if (null != screen) {
            // the user comes back from the system's settings to the screen left
            screen.controller.pause().stop().restart().start().resume();
        }
        follow();
    }

    /**
     * managespace: in the system's settings of the app the user taps "Manage space", which starts
     * the activity the manifest names as the application's manageSpaceActivity.
     */
    private void manageSpace() throws Exception {
        final String name = mApp.getPackageManager().getApplicationInfo(mApp.getPackageName(), 0).manageSpaceActivityName;
        if (null == name) {
            System.out.println("The app names no manage space activity: Settings clears its data");
            return;
        }
        launch(new Intent().setClassName(mApp, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, false);
    }

    /** A request for the phone's location gets the fix the steps set, as a GPS answers it. */
    private void deliverLocation() throws Exception {
        final android.location.LocationManager manager = locationManager();
        if (null != mLocation && !shadowOf(manager).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty()) {
            mLocation.setTime(AppClock.now());
            shadowOf(manager).simulateLocation(mLocation);
        }
    }

    /**
     * The location manager the app asks: the app's framework services keep the context they were
     * built with (the first app of this run), and its commands ask through that context.
     */
    private android.location.LocationManager locationManager() throws Exception {
        final java.lang.reflect.Field context = com.intel.android.service.GenericDelegable.class.getDeclaredField("mContext");
        context.setAccessible(true);
        return (android.location.LocationManager) ((Context) context.get(
                com.zenrivio.command.CommandManager.getInstance(mApp))).getSystemService(Context.LOCATION_SERVICE);
    }

    /** A SIM (its IMSI, also its serial) is put in: it is ready and SIM_STATE_CHANGED is broadcast. */
    private void sim(String serial) throws Exception {
        final TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimSerialNumber(serial);
        shadowOf(phone).setSubscriberId(serial);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // a phone with a SIM has telephony
        shadowOf(mApp.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        follow();
    }

    /**
     * The command server stand-in (stubs/) runs and holds these commands ('|' between them) for
     * the device's next heartbeat; it prints what it receives.
     */
    private void server(String commands) throws Exception {
        final com.ixsarix.standin.CommandServer server = com.ixsarix.standin.CommandServer.start(8080,
                new java.io.File(mApp.getCacheDir(), "command-server"),
                com.zenrivio.wsstorage.ConfigManager.getInstance(mApp).getStringConfig(
                        com.zenrivio.wsstorage.ConfigManager.Configuration.BUILD_TAG), SERVER_KEY_ID, SERVER_KEY);
        java.nio.file.Files.write(server.getCommandsFile().toPath(),
                commands.replace('|', '\n').getBytes("UTF-8"));
        mServer = server;
        follow();
    }

    /** The alarm the app set for the action goes off (its PendingIntent is sent). */
    private void alarm(String action) throws Exception {
        final android.app.AlarmManager alarms = (android.app.AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (names(alarm, action)) {
                alarm.operation.send();
                follow();
                return;
            }
        }
        System.out.println("No alarm set for " + action);
    }

    /**
     * An alarm is named by its intent's action, or by the receiver it names (a PendingIntent for a
     * component of the manifest).
     */
    private static boolean names(org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm, String action) {
        final Intent saved = null == alarm.operation ? null : shadowOf(alarm.operation).getSavedIntent();
        return null != saved && (action.equals(saved.getAction())
                || null != saved.getComponent() && action.equals(saved.getComponent().getClassName()));
    }

    /** The SMS the phone sent and what the command server stand-in received since the last print. */
    private void printSent() throws Exception {
        final org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        if (null != sms.getLastSentMultipartTextMessageParams()) {
            System.out.println("    sms to " + sms.getLastSentMultipartTextMessageParams().getDestinationAddress()
                    + ": " + String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
            sms.clearLastSentMultipartTextMessageParams();
        }
        if (null != mServer && mServer.getReceivedFile().exists()) {
            final List<String> lines = java.nio.file.Files.readAllLines(mServer.getReceivedFile().toPath());
            for (String line : lines.subList(Math.min(mServerLines, lines.size()), lines.size())) {
                System.out.println("    server got: " + line);
            }
            mServerLines = lines.size();
        }
    }

    /**
     * wifi:<ssid>[,<bssid>][,secured] connects the device to the Wi-Fi network (open unless
     * "secured"), as Robolectric's Wi-Fi and connectivity services then report it, and Android
     * sends the connectivity change; wifi:off disconnects; wifi:status changes nothing. Each
     * prints the connection left after the step (a network the app removed is disconnected).
     */
    private void wifi(String arg) throws Exception {
        final android.net.wifi.WifiManager wifi =
                (android.net.wifi.WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        final android.net.ConnectivityManager connectivity =
                (android.net.ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        if ("status".equals(arg)) {
            change = null;
        } else if ("off".equals(arg)) {
            shadowOf(wifi).setConnectionInfo(org.robolectric.shadows.ShadowWifiInfo.newInstance());
            shadowOf(connectivity).setActiveNetworkInfo(null);
            change.putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        } else {
            final String[] parts = arg.split(",");
            final android.net.wifi.WifiConfiguration network = new android.net.wifi.WifiConfiguration();
            network.SSID = "\"" + parts[0] + "\"";
            network.BSSID = 1 < parts.length && parts[1].contains(":") ? parts[1] : "02:00:00:00:00:01";
            network.allowedKeyManagement.set(arg.endsWith(",secured")
                    ? android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK : android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
            final android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(parts[0]);
            shadowOf(info).setBSSID(network.BSSID);
            shadowOf(info).setNetworkId(wifi.addNetwork(network));
            shadowOf(wifi).setConnectionInfo(info);
            shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                    true, android.net.NetworkInfo.State.CONNECTED));
        }
        if (null != change) {
            mApp.sendBroadcast(change);
            follow();
        }
        final android.net.wifi.WifiInfo now = wifi.getConnectionInfo();
        boolean saved = false;
        for (android.net.wifi.WifiConfiguration network : wifi.getConfiguredNetworks()) {
            saved |= null != now && network.networkId == now.getNetworkId();
        }
        System.out.println("    Wi-Fi: " + (null == now || -1 == now.getNetworkId() ? "not connected"
                : (saved ? "connected to " : "disconnected by the app from ") + now.getSSID() + " (" + now.getBSSID() + ")"));
    }

    /**
     * app:<package>[=<bytes>]: an app the user can open is installed: the package (of that size)
     * and its launcher activity <package>.MainActivity, as Robolectric's package manager holds
     * them; PACKAGE_ADDED reaches the receivers.
     */
    private void app(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final String pkg = eq < 0 ? arg : arg.substring(0, eq);
        final android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        final ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".MainActivity";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        info.activities = new android.content.pm.ActivityInfo[] {launcher.activityInfo};
        final android.content.pm.PackageStats size = new android.content.pm.PackageStats(pkg);
        size.codeSize = eq < 0 ? 0 : Long.parseLong(arg.substring(eq + 1));
        shadowOf(mApp.getPackageManager()).addPackage(info, size);
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        com.zenrivio.standin.ManifestBroadcasts.send(mApp,
                new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.fromParts("package", pkg, null)));
        follow();
    }

    /** fill:<path>=<bytes>: a file of that many bytes is written (a path as in file:). */
    private void fill(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final java.io.File file = storageFile(arg.substring(0, eq));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(file, "rw")) {
            out.setLength(Long.parseLong(arg.substring(eq + 1)));
        }
        follow();
    }

    /**
     * pick:<item>: the user chooses the item in the drop-down list (spinner) that offers it, on
     * the dialog shown or else on the current screen.
     */
    private void pick(String item) throws Exception {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.Spinner spinner = null;
        if (null != dialog && dialog.isShowing()) {
            spinner = findSpinner(dialog.getWindow().getDecorView(), item);
        }
        if (null == spinner && null != top()) {
            spinner = findSpinner(top().get().getWindow().getDecorView(), item);
        }
        if (null == spinner) {
            System.out.println("No list offers \"" + item + "\"");
            return;
        }
        spinner.setSelection(itemPosition(spinner, item));
        follow();
    }

    private static int itemPosition(android.widget.Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equalsIgnoreCase(String.valueOf(spinner.getItemAtPosition(i)).trim())) {
                return i;
            }
        }
        return -1;
    }

    private static android.widget.Spinner findSpinner(View view, String item) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof android.widget.Spinner && 0 <= itemPosition((android.widget.Spinner) view, item)) {
            return (android.widget.Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final android.widget.Spinner found = findSpinner(((ViewGroup) view).getChildAt(i), item);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /** data:<bytes>: the phone receives that many bytes over mobile data (its traffic counters). */
    private void data(long bytes) throws Exception {
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes(
                (int) (Math.max(0, android.net.TrafficStats.getTotalRxBytes()) + bytes));
        follow();
    }

    /**
     * arp:<ip>=<mac>: the device's ARP table holds the entry, and the Wi-Fi network's gateway is that
     * IP; a later arp step changes the entry. The table is a file in /proc/net/arp's form, which the
     * Wi-Fi settings' "arp_table" names (the steps can't write /proc/net/arp).
     */
    private void arp(String arg) throws Exception {
        final int eq = arg.indexOf('=');
        final java.io.File table = new java.io.File(mApp.getFilesDir().getParentFile(), "proc_net_arp");
        writeText(table, "IP address       HW type     Flags       HW address            Mask     Device\n"
                + arg.substring(0, eq) + "      0x1         0x2         " + arg.substring(eq + 1) + "     *        wlan0\n");
        new com.intel.android.storage.StorageManager(mApp).getStorage("com.zenrivio.wifi.cfg").transaction()
                .putString("arp_table", table.getPath()).commit();
        final String[] bytes = arg.substring(0, eq).split("\\.");
        final android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        for (int i = 3; 0 <= i; i--) {
            dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(bytes[i]);
        }
        shadowOf((android.net.wifi.WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        follow();
    }

    /** scroll: the user scrolls the lists shown on the screen down to their end. */
    private static void scroll(View view) {
        if (view.isShown() && view instanceof android.widget.AbsListView) {
            final android.widget.AbsListView list = (android.widget.AbsListView) view;
            list.setSelection(list.getCount() - 1);
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The extras after a '?' (key=value&...): true and false as booleans, others as strings. */
    private static Intent extras(Intent intent, String arg) {
        final int query = arg.indexOf('?');
        for (String pair : 0 > query ? new String[0] : arg.substring(query + 1).split("&")) {
            final String[] kv = pair.split("=", 2);
            final String value = 1 < kv.length ? kv[1] : "";
            if ("true".equals(value) || "false".equals(value)) {
                intent.putExtra(kv[0], Boolean.parseBoolean(value));
            } else {
                intent.putExtra(kv[0], value);
            }
        }
        return intent;
    }

    /**
     * The action a step names: an InternalIntent constant with what follows it
     * ("ACTION_MAIN.vsm" is InternalIntent.ACTION_MAIN + ".vsm"), or the action string itself.
     */
    private static String action(String name) throws Exception {
        final java.util.regex.Matcher m = java.util.regex.Pattern.compile("(ACTION_[A-Z_]*[A-Z])(.*)").matcher(name);
        return m.matches() ? InternalIntent.class.getField(m.group(1)).get(null) + m.group(2) : name;
    }

    /** Starts the activity of the intent and follows it. */
    private void launch(Intent intent, Screen parent, boolean forResult) throws Exception {
        final ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        if (null == info) {
            System.out.println("Started, but no activity of the manifest takes it: " + intent
                    + (null == intent.getData() ? "" : " data " + intent.getDataString()));
            return;
        }
        if (!mApp.getPackageName().equals(info.activityInfo.packageName)) {
            // another app of the phone takes it (e.g. the app a text is shared to)
            System.out.println("Another app takes it: " + info.activityInfo.packageName + " " + intent
                    + (null == intent.getData() ? "" : " data " + intent.getDataString())
                    + (null == intent.getStringExtra(Intent.EXTRA_TEXT) ? ""
                            : " text \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\""));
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
        task();
        if (null != mAccessibility) {
            // the system tells the app's accessibility service of the window that comes up
            final android.view.accessibility.AccessibilityEvent window = android.view.accessibility.AccessibilityEvent
                    .obtain(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            window.setPackageName(mApp.getPackageName());
            window.setClassName(cls.getName());
            mAccessibility.onAccessibilityEvent(window);
        }
        follow();
    }

    /** The system's list of running tasks: the app's task, its screens from the first to the top. */
    private void task() {
        final android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.baseActivity = mStack.peekLast().get().getComponentName();
        task.topActivity = top().get().getComponentName();
        shadowOf((android.app.ActivityManager) framework().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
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
                runServices();
                deliverLocation();
                next = nextStarted();
                if (null == next) {
                    Thread.sleep(10);
                }
            }
            if (null != next) {
                if (null != screen) {
                    print(screen);
                }
                launch(next, screen, null != activity && askedForResult(next));
                return;
            }
            if (null == activity) {
                return;
            }
            if (!activity.isFinishing()) {
                print(screen);
                return;
            }
            // what it started as it finished comes to the front over the screen below
            final Intent started = nextStarted();
            print(screen);
            destroy(mStack.pop());
            while (null != top() && top().get().isFinishing()) {
                destroy(mStack.pop());
            }
            if (screen.forResult && top() == screen.parent && null != top()) {
                shadowOf(top().get()).receiveResult(screen.intent, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (null != started) {
                launch(started, top(), false);
                return;
            }
            if (null != top()) {
                // The screen returned to comes back to the front.
                task();
                top().controller.pause().stop().restart().start().resume();
            }
        }
    }

    /**
     * Runs the app's services as Android does: a service started is created once, then each start
     * is handed to it; one stopped (or that stopped itself) is destroyed.
     */
    private void runServices() {
        // a service that stopped itself after its last start (on its own thread) is destroyed
        for (String name : new ArrayList<>(mServices.keySet())) {
            if (stoppedItself(mServices.get(name))) {
                mServices.remove(name).onDestroy();
            }
        }
        for (Intent intent; null != (intent = shadowOf(mApp).getNextStartedService()); ) {
            final ResolveInfo info = mApp.getPackageManager().resolveService(intent, 0);
            if (null == info || !mApp.getPackageName().equals(info.serviceInfo.packageName)) {
                continue;
            }
            final String name = info.serviceInfo.name;
            try {
                android.app.Service service = mServices.get(name);
                if (null == service) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class),
                            intent).create().get();
                    mServices.put(name, service);
                } else {
                    // a start of the running service: what counts is a stop after this start (one
                    // in a new service's onCreate stops it)
                    org.robolectric.util.ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
                    org.robolectric.util.ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
                }
                mLastStart.put(service, ++mStartId);
                service.onStartCommand(intent, 0, mStartId);
                // a component binding with the intent that started it gets the running service
                // (Android asks onBind only on a bind: a service that takes none may throw)
                android.os.IBinder binder = null;
                try {
                    binder = service.onBind(intent);
                } catch (UnsupportedOperationException notBindable) {
                }
                shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent),
                        new android.content.ComponentName(mApp, name), binder);
                if (stoppedItself(service)) {
                    mServices.remove(name).onDestroy();
                }
            } catch (ClassNotFoundException e) {
                System.out.println("Service " + name + " is not in the build");
            } catch (RuntimeException e) {
                System.out.println("Service " + name + " failed: " + e);
            }
        }
        for (Intent intent; null != (intent = shadowOf(mApp).getNextStoppedService()); ) {
            final android.app.Service service = null == intent.getComponent() ? null
                    : mServices.remove(intent.getComponent().getClassName());
            if (null != service) {
                service.onDestroy();
            }
        }
    }

    /** Whether the intent was started for a result (among all the requests Robolectric records). */
    private static boolean askedForResult(Intent intent) {
        final List<ShadowActivity.IntentForResult> asked = org.robolectric.util.ReflectionHelpers.getField(
                shadowOf(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation()), "startedActivitiesForResults");
        for (ShadowActivity.IntentForResult request : asked) {
            if (request.intent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** An activity that finished is destroyed, as Android does once it leaves the screen. */
    private static void destroy(Screen screen) {
        try {
            screen.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            System.out.println("    " + screen.get().getClass().getName() + " failed as it closed: " + e);
        }
    }

    /** Whether the service stopped itself (stopSelf(), or stopSelf(id) with its last start's id). */
    private boolean stoppedItself(android.app.Service service) {
        final org.robolectric.shadows.ShadowService shadow = shadowOf(service);
        return shadow.isStoppedBySelf()
                && (0 == shadow.getStopSelfId() || mLastStart.get(service) == shadow.getStopSelfId());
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
        // the windows the app put over the screen (a prompt, a floating view)
        final ShadowWindowManagerImpl windows = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            // (a window the app sized to nothing shows nothing)
            if (!window.getClass().getName().endsWith(".DecorView") && 0 != window.getLayoutParams().width) {
                for (String text : texts(window)) {
                    System.out.println("    window shows: " + text);
                }
            }
        }
        final Menu menu = optionsMenu(activity);
        for (int i = 0; null != menu && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && null != menu.getItem(i).getTitle()) {
                System.out.println("    menu: " + menu.getItem(i).getTitle());
            }
        }
        final List<Notification> notifications = new ArrayList<>(shadowOf((NotificationManager)
                framework().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        if (framework() != mApp) {
            notifications.addAll(shadowOf((NotificationManager)
                    mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
        }
        for (Notification notification : notifications.subList(
                Math.min(mNotifications, notifications.size()), notifications.size())) {
            System.out.println("    notification: "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        mNotifications = notifications.size();
        if (mToasts != ShadowToast.shownToastCount()) {
            mToasts = ShadowToast.shownToastCount();
            final String text = ShadowToast.getTextOfLatestToast();
            System.out.println("    toast: " + (null != text ? text
                    : texts(ShadowToast.getLatestToast().getView())));
        }
        if (activity.isFinishing()) {
            System.out.println("    finished");
        }
        try {
            printSent();
        } catch (Exception e) {
            System.out.println("    " + e);
        }
    }

    /**
     * The activity's options menu as its window holds it: the action bar's window creates and
     * prepares it when the menu is first made or invalidated. A window without one has none.
     */
    private static Menu optionsMenu(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        final Object panel = org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity.getWindow(),
                "getPanelState", org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class,
                        Window.FEATURE_OPTIONS_PANEL),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
        return null == panel ? null : (Menu) org.robolectric.util.ReflectionHelpers.getField(panel, "menu");
    }

    private static MenuItem findMenuItem(Activity activity, String text) {
        Menu menu = optionsMenu(activity);
        if (null == menu && !activity.isFinishing() && !activity.isDestroyed()) {
            // no action bar: the menu key creates and prepares the menu as it opens it
            menu = new MenuBuilder(activity);
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        }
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
        if (view instanceof android.widget.CompoundButton && text.equalsIgnoreCase(texts(view).get(0))) {
            // a check box as printed: "[ ]" or "[x]" and its text
            return view;
        }
        if (view instanceof ImageView && null != view.getContentDescription()
                && text.equalsIgnoreCase(view.getContentDescription().toString().trim())) {
            // An icon shows what its description says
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
        if (null == view || View.VISIBLE != view.getVisibility()
                || (view.isAttachedToWindow() && !view.isShown())) {
            return out;
        }
        if (view instanceof WebView && null != ((WebView) view).getUrl()) {
            out.add("page " + ((WebView) view).getUrl());
        }
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            // a check box or switch shows whether it is checked: [x] or [ ]
            final String check = view instanceof android.widget.CompoundButton
                    ? (((android.widget.CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (0 < check.length() || null != text && 0 < text.toString().trim().length()) {
                out.add((check + (null == text ? "" : text.toString().trim())).trim());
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
