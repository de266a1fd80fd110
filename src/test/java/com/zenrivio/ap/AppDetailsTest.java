package com.zenrivio.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.fragments.AppDetailsActivity;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.cloudscan.mc20.ActionReportSender;
import com.zenrivio.cloudscan.standin.ReputationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

/**
 * An app's privacy details from the review screen: its rating caption, what it exposes and its
 * risky ad libraries, as the reputation server rated it; Remove asks the system to uninstall it,
 * Keep trusts it (recorded for the action report) and it leaves the apps to review.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailsTest {

    @Test
    public void theDetailsShowTheRatingAndKeepOrRemoveActOnTheApp() throws Exception {
        final Application app = ApTestApp.start();
        final ReputationServer server = ApTestApp.serve(
                "com.example.flashlight,priv,H,true,Reads your contacts",
                "com.example.flashlight,desc,CONTACTS,R,Reads your contacts list",
                "com.example.flashlight,desc,LOCATION,O,Knows where you are",
                "com.example.flashlight,adlib,AdPush,H,Sends your location to advertisers");
        try {
            ApTestApp.install(app, "com.example.flashlight");
            final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".privacy")).setup().get();
            ApTestApp.idle();
            ApTestApp.tap(main, "Review apps");
            ApTestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Get started");
            ApTestApp.tap(main, "com.example.flashlight");

            final List<String> details = ApTestApp.texts(main);
            assertEquals(List.of("com.example.flashlight", "Version 1.0", "Privacy rating", "Reads your contacts",
                    "What this app can do", "Reads your contacts list", "Knows where you are", "Ad libraries",
                    "\u2022  AdPush", "\u2022  Sends your location to advertisers", "Keep", "Remove"),
                    details.subList(0, 12));

            ApTestApp.tap(main, "Remove");
            final Intent uninstall = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals("package:com.example.flashlight", uninstall.getDataString());

            ApTestApp.tap(main, "Keep");
            ApTestApp.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close");
            assertTrue(AppPrivacyMgr.getInstance(app).isAppKept("com.example.flashlight"));
            assertEquals(0, AppPrivacyManager.getInstance(app).getRiskyAppCount());
            // the keep goes out with the next action report, over the phone's Wi-Fi
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            ActionReportSender.sendRequest(app);
            ApTestApp.idle();
            assertTrue(server.getReports().toString(), server.getReports().get(0).contains("com.example.flashlight"));
            assertFalse(ApTestApp.texts(main).contains("Ad libraries"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theRecreatedDetailsScreenClosesWhenItsAppLeavesTheReputationData() throws Exception {
        final Application app = ApTestApp.start();
        final AppData data = new AppData();
        data.pkgName = "com.example.flashlight";
        final AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class,
                InternalIntent.get(app, AppDetailsActivity.START_ACTION).putExtra("App_Data", data))
                .setup().recreate().get();
        details.onPrivacyReputationRemoved(Arrays.asList("com.example.flashlight"));
        assertTrue(details.isFinishing());
    }
}
