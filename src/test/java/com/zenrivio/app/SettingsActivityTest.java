package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.intel.android.service.ServiceManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.VSMSettingsFragment;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screen: the main screen's settings menu opens it by its action with the settings
 * entries of settings_entries; a settings.<entry> sub-action selects that entry, which opens its
 * page in the sub pane when the licence has its feature (else the disabled action).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(mApp).waitInitialization();
        RegPolicyManager.getInstance(mApp).setEULAAcceptance(true);
    }

    @Test
    public void theSettingsMenuOpensTheSettingsScreenWithItsEntries() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(mApp, InternalIntent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final Menu menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_settings));
        final Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(InternalIntent.ACTION_SETTINGS, settings.getAction());
        assertEquals(SettingsActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(settings, 0).activityInfo.name);

        final SettingsActivity screen = open(settings);
        assertFalse(screen.isShowingSubPane());
        final FragmentHolder vsm = screen.getMainEntryByName("vsm");
        assertFalse(vsm.isHidden());
        assertEquals(R.id.settings_vsm, vsm.getId());
        assertTrue(null != screen.getMainEntryByName("sa") && null != screen.getMainEntryByName("iot"));
    }

    @Test
    public void aSubActionSelectsItsEntryWhichOpensItsPageOnlyWhenTheLicenceHasTheFeature() {
        // Without a subscription the virus scan is off: its entry sends to the disabled action.
        final Intent vsm = InternalIntent.get(mApp, InternalIntent.ACTION_SETTINGS + ".vsm");
        SettingsActivity screen = open(vsm);
        assertFalse(screen.isShowingSubPane());
        assertEquals(CommonPhoneUtils.getDisabledFeatureIntent(mApp).getAction(),
                shadowOf(mApp).getNextStartedActivity().getAction());

        // With the subscription the server grants, the entry opens its page in the sub pane.
        ConfigManager.getInstance(mApp).setSubscriptionInformation(3, 365,
                System.currentTimeMillis() + 365 * 86400000L, System.currentTimeMillis(), false);
        screen = open(vsm);
        assertTrue(screen.isShowingSubPane());
        assertTrue(screen.getFragmentManagerEx().findFragmentById(R.id.subPane).get()
                instanceof VSMSettingsFragment);
    }

    @Test
    public void aTitleTheScreenSetsStaysWhenItResumes() {
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                InternalIntent.get(mApp, InternalIntent.ACTION_SETTINGS)).setup();
        settings.get().setTitle("Brand Security");
        settings.pause().resume();
        assertEquals("Brand Security", settings.get().getTitle().toString());
    }

    private SettingsActivity open(Intent intent) {
        assertEquals(SettingsActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        final SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
