package com.zenrivio.vsmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.Menu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.zenrivio.ap.ApTestApp;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The virus scan's entry on the main screen opens its pane in the sub pane: the summary (threats,
 * last scan, auto scan), scan now, update now, and the activity log in
 * its menu; the trusted list and the quarantine show only when they hold something.
 */
@RunWith(RobolectricTestRunner.class)
public class VsmPaneJobTest {

    @Test
    public void theEntryOpensThePaneWithTheStateTheFragmentsCompute() throws Exception {
        final Application app = VsmUiTry.start();
        final MainActivity main = VsmUiTry.pane(app);
        assertEquals(com.zenrivio.main.MainFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.subPane).getClass());

        final List<String> pane = ApTestApp.texts(main);
        assertTrue(pane.toString(), pane.containsAll(List.of("No threats found", "Auto scan: On", "Scan now",
                "Update now")));
        assertTrue(pane.toString(), pane.stream().anyMatch(text -> text.startsWith("Last scan: ")));
        assertTrue(pane.toString(), !pane.contains("Trusted list") && !pane.contains("Quarantine"));
        final Menu menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals("Activity log", menu.findItem(R.id.vsm_menu_log).getTitle().toString());
    }
}
