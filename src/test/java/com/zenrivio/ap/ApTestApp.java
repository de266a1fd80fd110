package com.zenrivio.ap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.activitystack.ActivityLauncherActivity;
import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.cloudscan.standin.ReputationServer;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.standin.HomeLauncher;
import com.zenrivio.standin.ManifestBroadcasts;
import com.zenrivio.vsm.ext.SBMGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app of the privacy and device-control tests as the start leaves it for a user past the EULA
 * (the try behind the carrier licence check, as StartApp's), on a phone with its home screen; the
 * phone's side of installing apps; the reputation server stand-in; taps on what a screen shows.
 */
public final class ApTestApp {
    private ApTestApp() {
    }

    public static Application start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        HomeLauncher.install(app);
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        app.getSharedPreferences("sbm_license_file", 0).edit().putInt("sbm_license_value", 0).commit();
        SBMGlobal.startSubscription(app);
        // The components take the licence on the executor's threads; the privacy component then
        // enables the privacy SDK.
        for (int i = 0; i < 100 && !AppPrivacyMgr.getInstance(app).isEnabled(); i++) {
            idle();
            if (19 == i % 20) {
                new LicenseManagerDelegate(app).notifyLicenseChanged();
            }
        }
        idle();
        return app;
    }

    /** Lets the looper's clock and the background threads run for two seconds. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The reputation server stand-in on its port, answering from these data file lines. */
    public static ReputationServer serve(String... lines) throws Exception {
        final File data = File.createTempFile("reputation", ".txt");
        Files.write(data.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return ReputationServer.start(ReputationServer.PORT, data);
    }

    /** Installs the package, its permissions requested and granted, as StartApp's install step. */
    public static void install(Application app, String pkg, String... permissions) throws Exception {
        final File apk = new File(app.getCacheDir(), pkg + ".apk");
        Files.write(apk.toPath(), pkg.getBytes(StandardCharsets.UTF_8));
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.signatures = new Signature[] {new Signature(("signer of " + pkg).getBytes("UTF-8"))};
        info.requestedPermissions = new String[permissions.length];
        info.requestedPermissionsFlags = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            info.requestedPermissions[i] = "android.permission." + permissions[i];
            info.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        ManifestBroadcasts.send(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)));
        idle();
    }

    /** The user removes the package in the system's uninstaller. */
    public static void uninstall(Application app, String pkg) throws Exception {
        shadowOf(app.getPackageManager()).removePackage(pkg);
        ManifestBroadcasts.send(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)));
        idle();
    }

    /** The intent the notice starts when tapped (through ActivityLauncherService's trampoline). */
    public static Intent tapNotice(Application app, Notification notice) throws Exception {
        final Intent service = shadowOf(notice.mContentIntent).getSavedIntent();
        Robolectric.buildService(ActivityLauncherService.class, service).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        if (null != started.getComponent()
                && ActivityLauncherActivity.class.getName().equals(started.getComponent().getClassName())) {
            Robolectric.buildActivity(ActivityLauncherActivity.class, started).setup();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /** The texts the views of the screen show, in order. */
    public static List<String> texts(View view) {
        final List<String> out = new ArrayList<String>();
        if (view.isShown()) {
            if (view instanceof TextView && 0 < ((TextView) view).getText().toString().trim().length()) {
                out.add(((TextView) view).getText().toString().trim());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Taps what shows the text: the view, or the row of a list, as a user's finger does. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (null == view) {
            throw new AssertionError("Nothing shows \"" + text + "\" in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View
                && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            final AdapterView<?> list = (AdapterView<?>) view.getParent();
            final int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
    }

    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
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
}
