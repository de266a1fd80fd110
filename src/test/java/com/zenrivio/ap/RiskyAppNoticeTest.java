package com.zenrivio.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenrivio.ap.fragments.RiskyAppActivity;
import com.zenrivio.cloudscan.standin.ReputationServer;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * A new app the reputation server rates risky raises the privacy notice; the notice opens the
 * apps to review, where removing the app (the system's uninstaller) empties the list and closes
 * the screen, and so does keeping the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskyAppNoticeTest {

    private static Notification notice(Application app) {
        for (Notification notification : NotificationTray.getInstance(app).getNotifications()) {
            if (notification.mId == app.getResources().getInteger(com.zenrivio.resources.R.integer.ap_ntf_new_app_id)) {
                return notification;
            }
        }
        return null;
    }

    /** The notice, once the count of risky apps is taken again after the rating (on a worker). */
    private static Notification awaitNotice(Application app) {
        for (int i = 0; i < 10 && null == notice(app); i++) {
            ApTestApp.idle();
        }
        return notice(app);
    }

    private static ActivityController<RiskyAppActivity> openNotice(Application app) throws Exception {
        final Intent open = ApTestApp.tapNotice(app, awaitNotice(app));
        assertEquals(RiskyAppActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        final ActivityController<RiskyAppActivity> risky = Robolectric.buildActivity(RiskyAppActivity.class, open).setup();
        ApTestApp.idle();
        return risky;
    }

    @Test
    public void aNewRiskyAppRaisesTheNoticeAndRemovingOrKeepingItEmptiesTheList() throws Exception {
        final Application app = ApTestApp.start();
        final ReputationServer server = ApTestApp.serve(
                "com.example.flashlight,priv,H,true,Reads your contacts",
                "com.example.torch,priv,M,true,Knows where you are");
        try {
            ApTestApp.install(app, "com.example.flashlight");
            assertEquals("1 app to review", ((NotificationDefaultContent) awaitNotice(app).mContent).mTitle.toString());

            ActivityController<RiskyAppActivity> risky = openNotice(app);
            final List<String> shown = ApTestApp.texts(risky.get());
            assertTrue(shown.toString(), shown.containsAll(List.of("1 app may expose your data",
                    "com.example.flashlight", "Reads your contacts")));
            ApTestApp.tap(risky.get(), "Select all");
            ApTestApp.tap(risky.get(), "Remove");
            assertEquals("package:com.example.flashlight", shadowOf(app).getNextStartedActivity().getDataString());
            ApTestApp.uninstall(app, "com.example.flashlight");
            assertTrue(risky.get().isFinishing());
            assertEquals(null, notice(app));

            ApTestApp.install(app, "com.example.torch");
            risky = openNotice(app);
            ApTestApp.tap(risky.get(), "Select all");
            ApTestApp.tap(risky.get(), "Keep");
            ApTestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
            assertTrue(risky.get().isFinishing());
            assertEquals(null, notice(app));
        } finally {
            server.stop();
        }
    }
}
