package com.quavevex.suite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.service.ServiceManager;
import com.zenrivio.activity.MainActivity;
import com.zenrivio.app.InternalIntent;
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
 * The dashboard's expired-with-threat banner: shown over the main scan card once the subscription
 * has run out (a free licence), hidden while it is paid and no threat waits.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiredBannerJobTest {

    @Test
    public void anExpiredSubscriptionShowsTheBanner() throws Exception {
        final View banner = banner(2);
        assertTrue(banner.isShown());
        assertEquals("Your trial has expired|Subscribe now to turn your protection back on.|", texts(banner));
    }

    @Test
    public void aPaidSubscriptionWithoutThreatsHidesIt() throws Exception {
        assertFalse(banner(3).isShown());
    }

    private static View banner(int licenceType) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        RegPolicyManager.getInstance(app).setEULAAcceptance(true);
        // a product that sells in the app (its branding's ODT_ALLOWED, as the branding: step sets it)
        ConfigManager.getInstance(app).setConfig(ConfigManager.Configuration.ODT_ALLOWED, "true");
        ConfigManager.getInstance(app).setSubscriptionInformation(licenceType, 365,
                System.currentTimeMillis() - 86400000L, System.currentTimeMillis() - 366 * 86400000L, false);
        new LicenseManagerDelegate(app).notifyLicenseChanged();
        final MainActivity dashboard = Robolectric.buildActivity(MainActivity.class,
                InternalIntent.get(app, "mcafee.intent.action.mainscreen")).setup().get();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.expired_banner).getView();
    }

    private static String texts(View view) {
        String texts = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "|" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
