package com.quavevex.suite.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.cloudscan.standin.ReputationServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main scan card's summary: a risky app the privacy scan rated (the reputation stand-in) is
 * listed with Trust and Uninstall; Trust keeps it and it leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScanSummaryTest {

    @Test
    public void theSummaryListsARiskyAppThatTrustKeeps() throws Exception {
        final Application app = ApTestApp.start();
        final ReputationServer server = ApTestApp.serve(
                "com.example.flashlight,priv,H,true,Reads your contacts");
        try {
            ApTestApp.install(app, "com.example.flashlight");
            // the running app's own receivers get the new package too (its privacy realtime scan)
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                    Uri.fromParts("package", "com.example.flashlight", null)));
            for (int i = 0; i < 10 && null == AppPrivacyMgr.getInstance(app)
                    .getPrivacyReputation("com.example.flashlight"); i++) {
                ApTestApp.idle();
            }
            final MainActivity dashboard = Robolectric.buildActivity(MainActivity.class,
                    InternalIntent.get(app, "mcafee.intent.action.mainscreen")).setup().get();
            ApTestApp.idle();
            assertTrue(ApTestApp.texts(dashboard).toString(), ApTestApp.texts(dashboard).contains("1 issue found"));

            ApTestApp.tap(dashboard, "View results");
            ApTestApp.idle();
            final List<String> summary = ApTestApp.texts(dashboard);
            assertTrue(summary.toString(), summary.containsAll(
                    List.of("com.example.flashlight", "Reads your contacts", "Trust", "Uninstall")));
            ApTestApp.tap(dashboard, "Trust");
            ApTestApp.idle();
            // the trust warning tells first what keeping means; closing it keeps the app
            final View warning = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(ApTestApp.texts(warning).contains("Keep these apps?"));
            ApTestApp.tap(warning, "Close");
            ApTestApp.idle();
            assertFalse(ApTestApp.texts(dashboard).contains("com.example.flashlight"));
        } finally {
            server.stop();
        }
    }

}
