package com.zenrivio.notificationtray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.activitystack.ActivityLauncherActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.NotificationsActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The notification centre: a tray item is posted to the status bar, whose click goes through
 * NotificationHelperService to the notifications screen (manifest action); the screen lists the
 * tray's items and the clear button takes one out of the tray.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void aTrayItemOpensTheCentreThroughTheTrayClickAndItsClearButtonRemovesIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final NotificationTray tray = NotificationTray.getInstance(app);
        tray.notify(item(4711, "Threat found"));
        tray.notify(item(4712, "Scan finished"));
        idle();

        // With more than one item, the status-bar notification's click runs
        // NotificationHelperService, which opens the centre.
        final NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            idle();
        }
        final List<android.app.Notification> posted = shadowOf(manager).getAllNotifications();
        assertFalse(posted.isEmpty());
        final Intent click = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
        assertEquals(NotificationHelperService.class.getName(), click.getComponent().getClassName());
        // A user who must still register is sent to the launcher (the registration) ...
        Robolectric.buildService(NotificationHelperService.class, click).create().startCommand(0, 1);
        assertEquals(InternalIntent.ACTION_LAUNCHER, shadowOf(app).getNextStartedActivity().getAction());
        // ... and with silent activation the centre opens, from the activity stack's trampoline.
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.SILENT_ACTIVATION_ENABLED, "true");
        Robolectric.buildService(NotificationHelperService.class, click).create().startCommand(0, 2);
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (null != opened.getComponent() && ActivityLauncherActivity.class.getName()
                .equals(opened.getComponent().getClassName())) {
            Robolectric.buildActivity(ActivityLauncherActivity.class, opened).setup();
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(InternalIntent.ACTION_NOTIFICATIONS, opened.getAction());
        assertEquals(NotificationsActivity.class.getName(),
                app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);

        final NotificationsActivity centre =
                Robolectric.buildActivity(NotificationsActivity.class, opened).setup().get();
        idle();
        final ViewGroup list = centre.findViewById(R.id.notifications_container)
                .findViewById(R.id.notifications);
        assertNotNull(list);
        // Each of the tray's items (the app's own as well) has an entry.
        final int items = tray.getNotifications().length;
        assertEquals(items, list.getChildCount());
        assertTrue(texts(list).contains("Threat found"));
        assertTrue(texts(list).contains("Scan finished"));

        View threat = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Threat found")) {
                threat = list.getChildAt(i);
            }
        }
        threat.findViewById(R.id.suspend).performClick();
        idle();
        assertEquals(items - 1, tray.getNotifications().length);
        assertEquals(items - 1, list.getChildCount());
        assertFalse(texts(list).contains("Threat found"));
        assertTrue(tray.hasUserCancelled(4711));
    }

    private static Notification item(int id, String title) {
        final Notification item = new Notification();
        item.mId = id;
        item.mPriority = Notification.PRIORITY_URGENT;
        item.mContent = new NotificationDefaultContent(0, title, "Tap to review");
        return item;
    }

    private static void idle() {
        // The tray refreshes on a worker thread, at most every 3 s of the looper's clock.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return sb.toString();
    }
}
