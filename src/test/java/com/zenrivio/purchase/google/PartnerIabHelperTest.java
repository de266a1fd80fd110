package com.zenrivio.purchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The partner Google Play purchase check: with no billing service on the device the setup fails
 * (so nothing counts as paid), the outcome goes out as a local broadcast, and only a payload made
 * on this install verifies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PartnerIabHelperTest {

    @Test
    public void setupFailsWithoutBillingServiceAndStatusIsBroadcastUnpaid() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Boolean> results = new ArrayList<Boolean>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getBooleanExtra("SUCCESS", true));
            }
        }, new IntentFilter("com.quavevex.suite.PARTNER_PURCHASE_STATUS_RESULT"));

        final PartnerIabHelper helper = new PartnerIabHelper(context);
        final PartnerIabResult[] setup = new PartnerIabResult[1];
        helper.startSetup(new PartnerIabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(PartnerIabResult result) {
                setup[0] = result;
                helper.sendPartnerPurchaseStatusResultIntent(result.isSuccess());
            }
        });

        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(setup[0].isFailure());
        assertEquals(PartnerIabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, setup[0].getResponse());
        assertEquals(1, results.size());
        assertFalse(results.get(0));
    }

    @Test
    public void onlyPayloadOfThisInstallVerifies() throws Exception {
        PartnerIabHelper helper = new PartnerIabHelper(RuntimeEnvironment.getApplication());
        String payload = helper.generatePayloadByRequestId("42-1");
        assertTrue(helper.verifyDeveloperPayload(new PartnerPurchase("subs",
                "{\"productId\":\"sku\",\"developerPayload\":\"" + payload + "\"}", "sig")));
        assertFalse(helper.verifyDeveloperPayload(new PartnerPurchase("subs",
                "{\"productId\":\"sku\",\"developerPayload\":\"42-1|other\"}", "sig")));
        assertFalse(helper.verifyDeveloperPayload(null));
    }
}
