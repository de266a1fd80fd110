package com.zenrivio.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.lorberia.sync.WearSyncManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.mmc.MMCMainFragment;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Wear: the sync asks the Wearable stand-in for the watch (no Play services: none is found) and
 * the main screen's wear entry stays hidden; once a watch has been connected, the entry and its
 * pane show its state and follow the sync's connectivity broadcast. Web portal: its tile shows
 * only when the build turns the portal on; the portal screen shows the configured login address
 * (this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class WearAndPortalTest {

    @Test
    public void theWearEntryAndPaneShowTheWatchState() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        ConfigManager.getInstance(app).setSubscriptionInformation(3, 365,
                System.currentTimeMillis() + 365 * 86400000L, System.currentTimeMillis(), false);
        final StateManager state = StateManager.getInstance(app);
        WearSyncManager.getInstance().checkConnectedNodes(app);
        idle();
        assertFalse(state.isWearConnectedOnce());
        assertEquals(View.GONE, main(app).findViewById(R.id.main_entry_wear).getVisibility());

        // A watch the sync has found: its name and connection.
        state.setWearConnectedOnce(true);
        state.setWearConnected(true);
        state.setWearableName("Watch 42", null);
        final MainActivity main = main(app);
        final View wear = main.findViewById(R.id.main_entry_wear);
        assertEquals(View.VISIBLE, wear.getVisibility());
        assertTrue(texts(wear).contains(app.getString(R.string.state_connected)));

        // The watch goes away: the sync's broadcast updates the entry.
        state.setWearConnected(false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zenrivio.wear.Connectivity_Changed"));
        idle();
        assertTrue(texts(wear).contains(app.getString(R.string.state_disconnected)));

        // The pane lists the watch.
        clickable(wear).performClick();
        idle();
        assertTrue(texts(main.findViewById(R.id.wear_entry)).contains("Watch 42"));
    }

    @Test
    public void thePortalTileFollowsTheBuildAndThePortalShowsTheLoginAddress() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        assertEquals(View.GONE, main(app).findViewById(R.id.main_entry_mmc).getVisibility());

        final Intent portal = InternalIntent.get(app, "com.zenrivio.mmc.mmcMainView");
        assertEquals(MMCMainFragment.class.getName(),
                app.getPackageManager().resolveActivity(portal, 0).activityInfo.name);
        final MMCMainFragment screen = Robolectric.buildActivity(MMCMainFragment.class, portal).setup().get();
        final String url = ((WebView) screen.findViewById(R.id.mmcLayoutView)).getUrl();
        assertTrue(url, url.startsWith(ConfigManager.getInstance(app)
                .getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL)));
        assertTrue(url, url.startsWith("http://localhost:8080/"));
    }

    private static MainActivity main(Application app) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN)).setup().get();
        idle();
        return main;
    }

    /** The view a tap on the entry reaches. */
    private static View clickable(View view) {
        if (view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = clickable(((ViewGroup) view).getChildAt(i));
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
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
