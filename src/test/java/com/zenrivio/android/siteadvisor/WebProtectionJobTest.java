package com.zenrivio.android.siteadvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrivio.android.WebTry;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.android.salive.SDKClient;
import com.zenrivio.android.salive.SDKQueryResponse;
import com.zenrivio.android.salive.UpdateManager;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorApplicationContext;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorReceiver;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorService;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorViewer;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;
import com.zenrivio.standin.ManifestBroadcasts;
import com.zenrivio.standin.rating.RatingServer;
import com.zenrivio.standin.rating.UpdateListServer;
import com.zenrivio.utils.ProductScheme;
import com.zenrivio.wp.sdk.WPReputation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Web protection: turned on from its pane through the accessibility guide; the sites the browser
 * opens rated by the rating service (its stand-in, at the address of the SA settings); the
 * answers kept and the lists that answer without asking; the lists' update and the daily clean-up.
 */
@RunWith(RobolectricTestRunner.class)
public class WebProtectionJobTest {

    @Test
    public void thePaneTurnsWebProtectionOnThroughTheAccessibilityGuide() throws Exception {
        final Application app = WebTry.licensed();
        WebTry.accessibilityOff(app);
        // Off in the settings: web protection is torn down and its service stopped.
        SAStorageAgent.getSettings(app).transaction().putBoolean("protection", false).commit();
        WebTry.until(app, () -> !WebTry.isRunning(SiteAdvisorService.class));
        assertFalse(SiteAdvisorApplicationContext.isInitialized());

        // The pane turns it on and sends the user to the accessibility guide.
        final ActivityController<MainActivity> main =
                WebTry.open(MainActivity.class, InternalIntent.get(app, InternalIntent.ACTION_MAIN + ".sa"));
        final Intent[] guide = {null};
        WebTry.until(app, () -> {
            for (Intent next; null != (next = WebTry.nextStartedActivity(app)); ) {
                guide[0] = InternalIntent.ACTION_AS_GUIDE.equals(next.getAction()) ? next : guide[0];
            }
            return null != guide[0] && WebTry.isRunning(SiteAdvisorService.class);
        });
        assertNotNull(guide[0]);
        assertTrue(SAStorageAgent.getSettings(app).getBoolean("protection", false));
        final TextView state = (TextView) main.get().findViewById(R.id.sa_state);
        assertEquals("Current status: Off", state.getText().toString().trim());

        // With the service turned on the pane, back in front, shows web protection on.
        main.pause().stop();
        WebTry.accessibilityOn(app);
        shadowOf(main.get()).receiveResult(guide[0], android.app.Activity.RESULT_OK, null);
        main.restart().start().resume();
        assertEquals("Current status: On", state.getText().toString().trim());
    }

    @Test
    public void aRiskyPageSendsTheBrowserToTheBlockPageAndTheViewerOpensItAnyway() throws Exception {
        final Application app = WebTry.licensed();
        WebTry.accessibilityOn(app);
        final RatingServer server = RatingServer.start(RatingServer.PORT, new File("stubs/data/ratings.txt"));
        try {
            WebTry.visit("http://shop.example/cart");
            WebTry.visit("http://malware.example/page");
            final Intent[] browser = {null};
            WebTry.until(app, () -> {
                for (Intent next; null != (next = WebTry.nextStartedActivity(app)); ) {
                    if (null != next.getComponent() && "com.android.chrome".equals(next.getComponent().getPackageName())) {
                        browser[0] = next;
                    }
                }
                return null != browser[0];
            });
            assertEquals(Arrays.asList("http://shop.example/cart", "http://malware.example/page"), server.getLookups());
            // Only the risky page gets the block page (https, the SA settings' block page, the
            // product scheme for its links back).
            assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
            assertTrue(browser[0].getDataString(), browser[0].getDataString().startsWith("https://www.blockpage.example/mprot2.html?"));
            assertTrue(browser[0].getDataString().contains("&vascheme=com.zenrivio.vsmandroidsbm&"));
            assertNull(WebTry.nextStartedActivity(app));

            // "Visit anyway" on the block page links back in the product scheme: the viewer shows
            // the page.
            final Intent anyway = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("com.zenrivio.vsmandroidsbm:" + Uri.encode("http://malware.example/page")));
            assertEquals(SiteAdvisorViewer.class.getName(),
                    app.getPackageManager().resolveActivity(anyway, 0).activityInfo.name);
            final SiteAdvisorViewer viewer = WebTry.open(SiteAdvisorViewer.class, anyway).get();
            final FrameLayout frame = (FrameLayout) ((FrameLayout) viewer.findViewById(android.R.id.content)).getChildAt(0);
            final WebView page = (WebView) frame.getChildAt(0);
            assertEquals("http://malware.example/page", shadowOf(page).getLastLoadedUrl());
            // A link there to another site, whose name merely holds this one's, goes to the browser.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://malware.example.phishing.example/");
            assertTrue(viewer.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void repeatsAndListedSitesAreAnsweredWithoutALookup() throws Exception {
        WebTry.licensed();
        final RatingServer server = RatingServer.start(RatingServer.PORT, new File("stubs/data/ratings.txt"));
        final SDKQueryResponse first;
        final SDKQueryResponse again;
        try {
            first = SDKClient.singleURLQuery("http://phishing.example/login");
            again = SDKClient.singleURLQuery("http://phishing.example/login");
            // the exploit list (asset sa_elist.txt) and the good list (sa_glist.txt)
            final SDKQueryResponse exploit = SDKClient.singleURLQuery("http://exploit-kit.example/x");
            final SDKQueryResponse good = SDKClient.singleURLQuery("http://en.wikipedia.org/wiki/Main");
            assertEquals(WPReputation.Risk.High, exploit.urlRisk);
            // a listed host typed without a scheme, with a path after it
            assertEquals(WPReputation.Risk.High, SDKClient.singleURLQuery("exploit-kit.example/x").urlRisk);
            assertFalse(exploit.redirectUrl.isEmpty());
            assertEquals(WPReputation.Risk.Minimal, good.urlRisk);
            assertEquals("", good.redirectUrl);
            assertEquals(Collections.singletonList("http://phishing.example/login"), server.getLookups());
        } finally {
            server.stop();
        }
        assertFalse(first.fromCache);
        assertTrue(again.fromCache);
        assertFalse(first.redirectUrl.isEmpty());
        assertEquals(first.redirectUrl, again.redirectUrl);
        // With the service down, a site not asked before gets no answer, so nothing is blocked.
        assertNull(SDKClient.singleURLQuery("http://unknown.example/"));
        assertNotNull(SDKClient.singleURLQuery("http://phishing.example/login"));
    }

    @Test
    public void theListUpdateIsFetchedAndTheDailyAlarmCleansTheCache() throws Exception {
        final Application app = WebTry.licensed();
        final Context sa = SiteAdvisorApplicationContext.getInstance().getApplicationContext();
        final UpdateListServer server = UpdateListServer.start(new File("stubs/data/sa_updates"));
        final File versions = new File(sa.getFilesDir(), "update_version");
        versions.delete();
        try {
            // The update alarm's receiver checks for an update (called as it does: the receivers an
            // earlier test's app registered are gone): the index, then the package of the list it
            // names newer.
            UpdateManager.getInstance().checkUpdate();
            WebTry.until(app, () -> server.getServed().contains("elist.pkg") && versions.exists()
                    && new String(Files.readAllBytes(versions.toPath()), "UTF-8").contains("\"elist\":{\"hash\":\"initial\""));
            assertEquals(Arrays.asList("index", "elist.pkg"), server.getServed());
        } finally {
            server.stop();
        }
        // Its data can't be opened with the app's list key, so every list is back to the one
        // shipped (assets) and recorded as such.
        final JSONObject recorded = new JSONObject(new String(Files.readAllBytes(versions.toPath()), "UTF-8"));
        assertEquals("initial", recorded.getJSONObject("elist").getString("hash"));
        assertEquals("initial", recorded.getJSONObject("urlresolver").getString("hash"));
        assertFalse(new String(Files.readAllBytes(new File(sa.getFilesDir(), "elist/sa_elist.txt").toPath()), "UTF-8")
                .contains("new-exploit.example"));

        // The daily alarm: the cache's pages older than a minute go.
        final File stale = new File(sa.getCacheDir(), "stale.js");
        final File fresh = new File(sa.getCacheDir(), "fresh.js");
        assertTrue(stale.createNewFile() && fresh.createNewFile());
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 2 * 60 * 1000L));
        ManifestBroadcasts.send(app, new Intent(SiteAdvisorApplicationContext.ACTION_DAILY,
                ProductScheme.getSchemeUri(app)).setClass(app, SiteAdvisorReceiver.class));
        WebTry.until(app, () -> !stale.exists());
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }
}
