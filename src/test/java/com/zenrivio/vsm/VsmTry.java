package com.zenrivio.vsm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.zenrivio.engine.standin.ShadowMCSEngineBase;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.standin.ManifestBroadcasts;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The try behind the licence check for the virus scan's tests: the app as the manifest starts it,
 * for a user who accepted the EULA and holds a licence (set by code, as the tests may), so that
 * the virus scan component is enabled; and the device events the tests give it.
 */
public final class VsmTry {
    private VsmTry() {
    }

    /** Waits (the looper's clock and the background threads running) until the condition holds. */
    public static boolean until(Callable<Boolean> condition) throws Exception {
        for (int step = 0; step < 300; step++) {
            if (condition.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return condition.call();
    }

    /**
     * The application the framework runs in: the framework and the components' singletons are
     * process-wide, so after an earlier test in this JVM it is that test's application.
     */
    public static Application running(Application app) throws Exception {
        final java.lang.reflect.Field context = ServiceManager.class.getDeclaredField("context");
        context.setAccessible(true);
        return (Application) context.get(ServiceManager.getInstance(app));
    }

    /** The next activity the running application started (its own instrumentation records it). */
    public static Intent nextStartedActivity(Application running) {
        final Object thread = org.robolectric.util.ReflectionHelpers.getField(running.getBaseContext(), "mMainThread");
        return org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                shadowOf(((android.app.ActivityThread) thread).getInstrumentation()), "getNextStartedActivity");
    }

    /**
     * The screens earlier tests left started run and are closed, as a user would close them (the
     * threat alerts keep the threat they show until their screen ends).
     */
    private static void closeStarted(Application running) {
        for (Intent intent; null != (intent = nextStartedActivity(running));) {
            try {
                org.robolectric.Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class),
                        intent).setup().pause().stop().destroy();
            } catch (Exception | Error e) {
                // a screen that cannot open here has nothing to close
            }
        }
    }

    public static Application licensed() throws Exception {
        final Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        // a lifetime licence (type 4); starting the subscription tells the components
        ConfigManager.getInstance(app).setSubscriptionInformation(4, 0, 0L, System.currentTimeMillis(), false);
        // the component's enable path ends with the cloud scan set up and the schedules started
        until(() -> VirusScanMgr.getInstance(app).isEnabled()
                && com.zenrivio.cloudscan.mc20.CloudScanManager.getInstance(app).isEnabled());
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        closeStarted(running(app));
        return app;
    }

    public static void write(File file, String text) throws Exception {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The engine's signature list: name,type,hexbytes lines. */
    public static void signatures(Application app, String lines) throws Exception {
        write(new File(app.getFilesDir(), ShadowMCSEngineBase.SIGNATURE_FILE), lines);
    }

    /**
     * An install waiting for verification: the package file (whose manifest the package manager
     * reads as Robolectric's does) goes to the verifiers with PACKAGE_NEEDS_VERIFICATION.
     */
    public static void verify(Application app, String pkg, String apkContent, int id) throws Exception {
        final File apk = new File(app.getCacheDir(), pkg + ".apk");
        write(apk, apkContent);
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
        ManifestBroadcasts.send(app, new Intent(Intent.ACTION_PACKAGE_NEEDS_VERIFICATION)
                .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .putExtra(android.content.pm.PackageManager.EXTRA_VERIFICATION_ID, id));
    }

    /** Installs a signed package whose APK holds the bytes given, and sends PACKAGE_ADDED. */
    public static void install(Application app, String pkg, String apkContent) throws Exception {
        final File apk = new File(app.getCacheDir(), pkg + ".apk");
        write(apk, apkContent);
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.signatures = new Signature[] { new Signature(("signer of " + pkg).getBytes("UTF-8")) };
        shadowOf(app.getPackageManager()).installPackage(info);
        ManifestBroadcasts.send(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)));
    }
}
