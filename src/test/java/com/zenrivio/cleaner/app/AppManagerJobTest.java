package com.zenrivio.cleaner.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;

import com.zenrivio.app.MainActivity;
import com.zenrivio.sc.Screens;
import com.zenrivio.sc.storage.SCConfigSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The storage cleaner's app manager tab: the apps by size, or once the app manager has watched
 * the apps for three days, by last use (AppManager records the app in front); installs and
 * removals update it. (A tall screen, so that the whole list shows.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AppManagerJobTest {

    @Test
    public void theAppsAreListedLargestFirstAndARemovedAppLeaves() throws Exception {
        final Application app = Screens.started();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.install(app, "com.example.maps", 5000000);
        Screens.install(app, "com.example.game", 30000000);
        final MainActivity main = Screens.open(app, "mcafee.intent.action.main.sysoptimize");
        Screens.tap(main, "Storage");
        Screens.run(20);
        List<String> shown = Screens.texts(main);
        assertTrue(shown.toString(), shown.indexOf("com.example.game") < shown.indexOf("com.example.maps"));
        assertTrue(shown.contains("Size: 28.6 MB") && shown.contains("Size: 4.8 MB"));
        assertFalse(shown.contains("Last used"));

        Screens.uninstall(app, "com.example.game");
        Screens.run(3);
        shown = Screens.texts(main);
        assertFalse(shown.toString(), shown.contains("com.example.game"));
        assertTrue(shown.contains("com.example.maps"));
    }

    @Test
    public void afterThreeDaysTheAppsCanBeListedByTheirLastUseSeenInFront() throws Exception {
        final Application app = Screens.started();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.install(app, "com.example.game", 30000000);
        Screens.install(app, "com.example.maps", 5000000);
        final AccessibilityService service = Screens.accessibilityOn(app);
        Screens.front(service, "com.example.maps", "com.example.maps.MainActivity");
        Screens.run(10);
        Screens.front(service, "com.example.game", "com.example.game.MainActivity");
        new SCConfigSettings(app).transaction().putLong("sc_app_manager_enable_time",
                System.currentTimeMillis() - 4 * 86400000L).commit();
        final MainActivity main = Screens.open(app, "mcafee.intent.action.main.sysoptimize");
        Screens.tap(main, "Storage");
        Screens.run(20);
        final List<String> shown = Screens.texts(main);
        // The sort by last use is offered and chosen; each app shows the day it was last used.
        assertTrue(shown.toString(), shown.contains("Last used"));
        assertTrue(shown.toString(), 0 < countStartingWith(shown, "Last used: "));
    }

    private static int countStartingWith(List<String> texts, String prefix) {
        int n = 0;
        for (String text : texts) {
            n += text.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }
}
