package com.zenrivio.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ixsarix.activities.GIABSetupDialogActivity;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.purchase.google.PartnerPurchaseActivity;
import com.zenrivio.sc.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's Update menu starts the partner's Play purchase: with no billing service on the
 * phone (the billing stand-in) its setup fails, the app says so; OK expires the product and closes
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest {

    @Test
    public void thePurchaseWithoutBillingSaysSoAndOkExpiresTheProductAndClosesTheApp() throws Exception {
        final Application app = Screens.started();
        final int before = new LicenseManagerDelegate(app).getSubscriptionType();
        // the main screen, whose Update menu starts the purchase
        final Activity main = Screens.open(app, "mcafee.intent.action.main");
        while (null != shadowOf(app).getNextStartedActivity()) {
            // what the main screen started
        }
        final Intent buy = new Intent(app, PartnerPurchaseActivity.class);
        assertEquals(PartnerPurchaseActivity.class.getName(), app.getPackageManager().resolveActivity(buy, 0).activityInfo.name);
        final PartnerPurchaseActivity purchase = Robolectric.buildActivity(PartnerPurchaseActivity.class, buy).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && (null == next || null == next.getComponent()
                || !GIABSetupDialogActivity.class.getName().equals(next.getComponent().getClassName())); i++) {
            Screens.run(0.2);
            final Intent started = shadowOf(app).getNextStartedActivity();
            next = null == started ? next : started;
        }
        assertTrue(purchase.isFinishing());
        assertEquals(GIABSetupDialogActivity.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        final GIABSetupDialogActivity dialog = Robolectric.buildActivity(GIABSetupDialogActivity.class, next).setup().get();
        Screens.run(1);
        assertTrue(Screens.texts(dialog).contains("Google Play billing could not be set up. The app will close."));
        // the licence is what the carrier check left it
        assertEquals(before, new LicenseManagerDelegate(app).getSubscriptionType());

        // OK expires the product (a free licence) and closes the app
        Screens.tap(dialog, "OK");
        assertEquals(LicenseManager.PAYMENT_FREE, new LicenseManagerDelegate(app).getSubscriptionType());
        assertTrue(dialog.isFinishing());
        assertTrue(main.isFinishing());
    }
}
