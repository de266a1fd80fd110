package com.zenrivio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.SurveyActivity;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tile dashboard (the mainscreen action): the main scan card and the tiles of the features in
 * the build, a tile opening its feature's pane on the main screen, the drawer's items, and the
 * messaging extras that open what they name.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest {

    private static final String MAINSCREEN = "mcafee.intent.action.mainscreen";

    @Test
    public void theDashboardShowsTheTilesAndATileOpensItsFeature() throws Exception {
        // the EULA accepted and the subscription the carrier check starts (the try's pass): the
        // features are on
        RegPolicyManager.getInstance(app()).setEULAAcceptance(true);
        ConfigManager.getInstance(app()).setSubscriptionInformation(3, 365,
                System.currentTimeMillis() + 365 * 86400000L, System.currentTimeMillis(), false);
        new LicenseManagerDelegate(app()).notifyLicenseChanged();
        final MainActivity dashboard = open(InternalIntent.get(app(), MAINSCREEN));
        final View root = dashboard.getWindow().getDecorView();
        assertNotNull(await(root, "Your phone is safe"));
        assertNotNull(await(root, "Update virus signatures"));
        assertNotNull(find(root, "Privacy check"));
        assertNotNull(find(root, "Storage cleaner"));

        // each tile's sub-action opens its feature's pane on the main screen
        assertTileOpens(root, "Battery", "mcafee.intent.action.main.bo", "Optimize");
        assertTileOpens(root, "Privacy check", "mcafee.intent.action.main.ap", "Review apps");
        assertTileOpens(root, "Update virus signatures", "mcafee.intent.action.main.av", "Update now");
    }

    private static void assertTileOpens(View root, String tile, String action, String paneText) throws Exception {
        clickTile(find(root, tile));
        final Intent started = nextStarted();
        assertEquals(action, started.getAction());
        assertEquals(com.zenrivio.app.MainActivity.class.getName(),
                app().getPackageManager().resolveActivity(started, 0).activityInfo.name);
        final com.zenrivio.app.MainActivity main =
                Robolectric.buildActivity(com.zenrivio.app.MainActivity.class, started).setup().get();
        assertNotNull(tile, await(main.getWindow().getDecorView(), paneText));
        while (null != shadowOf(app()).getNextStartedActivity()) {
            // what the pane started (the optimise pane's permission guide)
        }
    }

    @Test
    public void theDrawerListsItsItemsAndOpensTheSettings() {
        final MainActivity dashboard = open(InternalIntent.get(app(), MAINSCREEN));
        final DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.END);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView items = list(dashboard.findViewById(R.id.navigation_drawer));
        assertEquals(4, items.getCount());
        assertEquals("Help", items.getItemAtPosition(1).toString());
        assertEquals("Sign out", items.getItemAtPosition(3).toString());

        items.performItemClick(null, 0, 0);
        assertEquals("mcafee.intent.action.settings", nextStarted().getAction());
        assertTrue(!drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void messagingExtrasOpenTheActionOrTheScreenTheyName() {
        open(InternalIntent.get(app(), MAINSCREEN).putExtra("TRIGGER", "MESSAGING")
                .putExtra("ACTION", "mcafee.intent.action.main.bo"));
        Intent started = nextStarted();
        assertEquals("mcafee.intent.action.main.bo", started.getAction());
        assertTrue(started.getBooleanExtra("launched from messaging", false));

        open(InternalIntent.get(app(), MAINSCREEN).putExtra("TRIGGER", "messaging")
                .putExtra("SCREEN", SurveyActivity.class.getName() + ";from=push"));
        started = nextStarted();
        assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("push", started.getStringExtra("from"));

        open(InternalIntent.get(app(), MAINSCREEN).putExtra("TRIGGER", "messaging")
                .putExtra("SCREEN", SurveyActivity.class.getName() + ";push"));
        assertEquals(SurveyActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static Application app() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        return app;
    }

    private static MainActivity open(Intent intent) {
        assertEquals(MainActivity.class.getName(),
                app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next activity started, past the broadcasts' and services' own starts. */
    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** Clicks the tile that holds the view: its nearest clickable parent. */
    private static void clickTile(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The view that shows the text, waited for up to 5 s (the card reads the scan state on a worker). */
    private static View await(View root, String text) throws InterruptedException {
        for (int i = 0; i < 50 && null == find(root, text); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return find(root, text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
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

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final ListView found = list(((ViewGroup) view).getChildAt(i));
            if (null != found) {
                return found;
            }
        }
        return null;
    }
}
