package com.zenrivio.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;

import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.fragments.ScanActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.cloudscan.standin.ReputationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The privacy scan from the privacy pane: the review entry scans the installed apps on the
 * reputation server and opens the review screen, with the risky apps in their tab and all apps
 * sorted by rating; its rescan shows the scan's progress until the scan is done.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyScanTest {

    @Test
    public void theAppsAreRatedOnTheServerAndListedForReview() throws Exception {
        final Application app = ApTestApp.start();
        final ReputationServer server = ApTestApp.serve(
                "com.example.flashlight,priv,H,true,Reads your contacts",
                "com.example.notes,priv,G,false");
        try {
            ApTestApp.install(app, "com.example.flashlight");
            ApTestApp.install(app, "com.example.notes");
            final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".privacy")).setup().get();
            ApTestApp.idle();
            assertTrue(ApTestApp.texts(main).contains("Apps not scanned yet"));

            ApTestApp.tap(main, "Review apps");
            ApTestApp.idle();
            assertEquals(4, AppPrivacyMgr.getInstance(app).getPrivacyReputation("com.example.flashlight").rating);
            assertEquals(1, AppPrivacyMgr.getInstance(app).getPrivacyReputation("com.example.notes").rating);
            ApTestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Get started");
            final List<String> review = ApTestApp.texts(main);
            assertTrue(review.toString(), review.containsAll(List.of("To review (1)", "All apps")));
            // the risky app in its tab with the summary the server gave, then all apps by rating
            final int risky = review.indexOf("com.example.flashlight");
            assertEquals("Reads your contacts", review.get(risky + 1));
            final int all = review.indexOf("Rating");
            assertEquals(List.of("com.example.flashlight", "Reads your contacts", "com.example.notes", "Safe"),
                    review.subList(all + 1, all + 5));

            main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(Menu.FIRST));
            final Intent rescan = shadowOf(app).getNextStartedActivity();
            assertEquals(ScanActivity.class.getName(),
                    app.getPackageManager().resolveActivity(rescan, 0).activityInfo.name);
            final ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, rescan).setup();
            assertTrue(ApTestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains("Privacy scan"));
            ApTestApp.idle();
            assertTrue(scan.get().isFinishing());
            assertEquals(ScanActivity.ACTIVITY_RESULT_FINISH, shadowOf(scan.get()).getResultCode());
        } finally {
            server.stop();
        }
    }
}
