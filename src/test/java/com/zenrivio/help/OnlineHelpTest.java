package com.zenrivio.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;
import com.intel.android.service.ServiceManager;
import com.zenrivio.app.HelpMenu;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

/**
 * Help: for the standard help address (build_config) the main screen's help menu opens the help
 * built into the app, files/help.html, at the anchor of the caller's context; the legacy help
 * loads the configured address for the locale.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineHelpTest {

    @Test
    public void theHelpMenuOpensTheBuiltHelpPageAtTheAnchorOfTheContext() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, InternalIntent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final Menu menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_help));
        final Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(InternalIntent.ACTION_HELP, help.getAction());
        assertEquals(OnlineHelp.class.getName(),
                app.getPackageManager().resolveActivity(help, 0).activityInfo.name);

        // A screen's context (here the virus scan's) opens the page at its section.
        help.putExtra(HelpMenu.HELP_CONTEXT, OnlineHelp.HELP_AC_VSM);
        final OnlineHelp page = Robolectric.buildActivity(OnlineHelp.class, help).setup().get();
        final File file = new File(app.getFilesDir(), "help.html");
        assertTrue(file.exists());
        assertEquals("file://" + file.getAbsolutePath() + "#vsm",
                ((WebView) page.findViewById(R.id.helpWebView)).getUrl());
    }

    @Test
    public void theLegacyHelpLoadsTheConfiguredAddressForTheLocale() {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        Locale.setDefault(Locale.US);
        final OldOnlineHelp page = Robolectric.buildActivity(OldOnlineHelp.class,
                InternalIntent.get(app, InternalIntent.ACTION_OLDHELP)).setup().get();
        assertEquals("http://www.helpsite.example/mobile/mms/help/android/en-US/default.aspx",
                ((WebView) page.findViewById(R.id.helpWebView)).getUrl());
    }
}
