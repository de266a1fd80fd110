package com.zenrivio.assistant;

import static com.zenrivio.batteryadvisor.BatteryDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.assistant.monitor.ThreatStatusMonitor;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.assistant.ui.FloatingIcon;
import com.zenrivio.batteryadvisor.BatteryDevice;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.resources.R;
import com.zenrivio.sc.Screens;
import com.zenrivio.standin.HomeLauncher;
import com.zenrivio.vsm.VsmTry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job: with the assistant on, the floating icon shows while the home screen is in front; a tap
 * opens the popup with its feature views; dropping the icon on the remove target turns it off.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingAssistantTest {

    @Test
    public void theIconShowsOnTheHomeScreenOpensThePopupAndIsRemovedOnTheTarget() throws Exception {
        final Application app = BatteryDevice.start(RuntimeEnvironment.getApplication());
        final AccessibilityService service = Screens.accessibilityOn(app);
        HomeLauncher.install(app);
        Robolectric.buildActivity(MainActivity.class, InternalIntent.get(app, InternalIntent.ACTION_MAIN)).setup();
        // the first privacy scan (the floating icon waits for the first scans, virus and privacy)
        AppPrivacyManager.getInstance(app).startManualScan();
        for (int i = 0; i < 90 && !AssistantManager.getInstance(app).isInitScanFinished(); i++) {
            idle(1);
        }
        idle(2);
        assertNull(window(FloatingIcon.class));

        home(app, service);
        assertNotNull("status " + com.zenrivio.floatingwindow.StatusManager.getInstance(app).getStatus(),
                window(FloatingIcon.class));
        // another app in front hides it; the home screen shows it again
        Screens.install(app, "com.example.game", 1000);
        Screens.front(service, "com.example.game", "com.example.game.MainActivity");
        idle(2);
        assertNull(window(FloatingIcon.class));
        home(app, service);
        final View icon = window(FloatingIcon.class);
        assertNotNull(icon);

        // a tap opens the popup with the feature views
        touch(icon, MotionEvent.ACTION_DOWN, 0, 0);
        touch(icon, MotionEvent.ACTION_UP, 0, 0);
        idle(2);
        View popup = null;
        for (View window : windows()) {
            popup = null == window.findViewById(R.id.normal_main_panel) ? popup : window;
        }
        assertNotNull(popup);
        // the pane of the status that needs attention opens first (the battery's); its toggle
        // shows the feature views again
        assertEquals(1, ((android.view.ViewGroup) popup.findViewById(R.id.slide_content)).getChildCount());
        popup.findViewById(R.id.toggle).performClick();
        idle(1);
        assertTrue(popup.findViewById(R.id.normal_main_panel).isShown());
        assertTrue(popup.findViewById(R.id.clean_mem).isShown());
        // a touch outside closes it
        final MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        popup.getRootView().dispatchTouchEvent(outside);
        outside.recycle();
        idle(2);

        // dragged onto the remove target, it is turned off
        final View shown = window(FloatingIcon.class);
        touch(shown, MotionEvent.ACTION_DOWN, 0, 0);
        touch(shown, MotionEvent.ACTION_MOVE, 0, -100);
        idle(1);
        View target = null;
        for (View window : windows()) {
            target = null == target ? window.findViewById(R.id.remove_container) : target;
        }
        assertNotNull(target);
        final int[] at = new int[2];
        final int[] from = new int[2];
        target.getLocationOnScreen(at);
        shown.getLocationOnScreen(from);
        final float dx = at[0] + target.getWidth() / 2f - from[0] - shown.getWidth() / 2f;
        final float dy = at[1] + target.getHeight() / 2f - from[1] - shown.getHeight() / 2f;
        touch(shown, MotionEvent.ACTION_MOVE, dx, dy);
        touch(shown, MotionEvent.ACTION_UP, dx, dy);
        idle(3);
        assertTrue(AssistantSettings.getBoolean(app, "float_window_removed", false));
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(AssistantManager.KEY_ENABLE_FLOATING_WIN, true));
        assertNull(window(FloatingIcon.class));
    }

    @Test
    public void theThreatStatusIsWrittenBeforeItsObserversAreTold() throws Exception {
        final Application app = VsmTry.licensed();
        VsmTry.signatures(app, "Test.Malw,Trojan,4d414c57\n");
        final ThreatStatusMonitor monitor = new ThreatStatusMonitor(app, StatusMonitorManager.ID_MONITOR_THREAT_STATUS);
        final List<StatusManager.Status> seen = new CopyOnWriteArrayList<StatusManager.Status>();
        monitor.addObserver(id -> seen.add(StatusManager.getInstance(app).getStatus(ThreatStatusMonitor.THREAT_NUMER_URI)));
        monitor.start();
        // it registers with the threat manager on a thread of its own
        assertTrue(VsmTry.until(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(monitor, "mRegistered")));
        VsmTry.install(app, "com.example.bad", "xxMALWxx");
        assertTrue(VsmTry.until(() -> !seen.isEmpty()));
        assertEquals(StatusManager.Status.Risk, seen.get(0));
    }

    private static void home(Application app, AccessibilityService service) throws Exception {
        final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(HomeLauncher.PACKAGE, HomeLauncher.PACKAGE + ".Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        Screens.front(service, HomeLauncher.PACKAGE, HomeLauncher.PACKAGE + ".Launcher");
        for (int i = 0; i < 20 && null == window(FloatingIcon.class); i++) {
            idle(0.5);
        }
    }

    private static Iterable<View> windows() {
        final ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private static View window(Class<?> type) {
        View found = null;
        for (View window : windows()) {
            found = type.isInstance(window) ? window : found;
        }
        return found;
    }

    /** A touch at the middle of the view moved by dx, dy, as the window manager hands it. */
    private static void touch(View view, int action, float dx, float dy) {
        final int[] at = new int[2];
        view.getLocationOnScreen(at);
        final MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0);
        event.offsetLocation(-at[0], -at[1]);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
