package com.zenrivio.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.purchase.google.PartnerPurchaseActivity;
import com.zenrivio.sc.Screens;
import com.zenrivio.subscription.app.SubscriptionQueryMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The subscription query: the resident icon's notification (mcafee.intent.action.partner) opens
 * the carrier build's main screen, whose first resume asks the carrier's rights management; the
 * licence server refuses (no answer), the Play billing check finds no purchase, and the screen
 * shows the out-of-range answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionQueryJobTest {

    @Test
    public void theRefusedQueryShowsTheOutOfRangeDialog() throws Exception {
        final Application app = Screens.started();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        final Intent partner = InternalIntent.get(app, InternalIntent.ACTION_PARTNER);
        assertEquals(SubscriptionQueryMainActivity.class.getName(),
                app.getPackageManager().resolveActivity(partner, 0).activityInfo.name);
        final Activity activity = Robolectric.buildActivity(SubscriptionQueryMainActivity.class, partner).setup().get();
        AlertDialog dialog = null;
        for (int i = 0; i < 200 && null == dialog; i++) {
            Screens.run(0.2);
            Thread.sleep(100);
            for (Intent next; null != (next = shadowOf(app).getNextStartedService()); ) {
                if (null != next.getComponent() && SubscriptionQueryIntentService.class.getName().equals(next.getComponent().getClassName())) {
                    // Android runs the query service the trigger receiver started
                    Robolectric.buildService(SubscriptionQueryIntentService.class, next).create().get().onStartCommand(next, 0, 1);
                }
            }
            for (Intent next; null != (next = shadowOf(app).getNextStartedActivity()); ) {
                if (null != next.getComponent() && PartnerPurchaseActivity.class.getName().equals(next.getComponent().getClassName())) {
                    // the Play billing status check, which finds no billing service
                    Robolectric.buildActivity(PartnerPurchaseActivity.class, next).setup();
                }
            }
            final AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            dialog = null != latest && latest.isShowing() ? latest : null;
        }
        assertNotNull(dialog);
        final TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Your subscription can't be checked outside the service area.", message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.run(0.5);
        assertTrue(activity.isFinishing());
    }
}
