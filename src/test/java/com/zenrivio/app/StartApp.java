package com.zenrivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.registration.storage.RegPolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the app under Robolectric the
 * way Android does. Robolectric creates the Application the manifest names; then the launcher
 * activity of the manifest runs (it checks the carrier licence, whose server stand-in refuses),
 * then SplashActivity as a try of what lies behind that check. From each, the activities they
 * start are followed, and each one reached is printed with the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Steps of 100 ms (of the looper's clock, 10 ms of real time each) an activity gets. */
    private static final int STEPS = 300;

    private Application mApp;

    @Test
    public void start() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + mApp.getClass().getName());

        final Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        System.out.println("-- the launcher");
        follow(launcher);

        System.out.println("-- a try behind the licence check: the splash screen");
        final Intent splash = new Intent().setClassName(mApp, "com.zenrivio.app.SplashActivity");
        if (!MainActivity.class.getName().equals(follow(splash))) {
            // A new user stops at the screen that waits for them (the EULA); the try goes on as
            // a user who has accepted it, recorded the way the welcome screen records it.
            RegPolicyManager.getInstance(mApp).setEULAAcceptance(true);
            System.out.println("-- the splash screen again, for a user who has accepted the EULA");
            follow(splash);
        }
    }

    /**
     * Runs the activity of the intent, then each activity it starts, one after another.
     *
     * @return the class name of the last activity reached
     */
    private String follow(Intent intent) throws Exception {
        String last = null;
        while (null != intent) {
            final ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
            if (null == info) {
                System.out.println("Started, but no activity of the manifest takes it: " + intent);
                return last;
            }
            final Class<? extends Activity> cls;
            try {
                cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("Activity " + info.activityInfo.name + " is not in the build");
                return last;
            }
            intent = new Intent(intent).setClassName(mApp, cls.getName());
            final int dialogs = ShadowDialog.getShownDialogs().size();
            final ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(cls, intent).setup();
            final Activity activity = controller.get();
            final Intent next = settle(activity);

            System.out.println("Activity: " + cls.getName());
            for (String text : texts(activity.getWindow().getDecorView())) {
                System.out.println("    shows: " + text);
            }
            final List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (Dialog dialog : shown.subList(dialogs, shown.size())) {
                if (dialog.isShowing()) {
                    for (String text : texts(dialog.getWindow().getDecorView())) {
                        System.out.println("    dialog shows: " + text);
                    }
                }
            }
            if (activity.isFinishing()) {
                System.out.println("    finished");
            }
            last = cls.getName();
            intent = next;
        }
        return last;
    }

    /**
     * Lets the main looper and the background threads run (the looper's clock advances by 100 ms
     * a step) until the activity starts another one or finishes, or the steps run out.
     */
    private Intent settle(Activity activity) throws InterruptedException {
        for (int step = 0; step < STEPS; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            final Intent next = shadowOf(mApp).getNextStartedActivity();
            if (null != next) {
                return next;
            }
            if (activity.isFinishing()) {
                return null;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static List<String> texts(View view) {
        final List<String> out = new ArrayList<>();
        if (!view.isShown()) {
            return out;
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
