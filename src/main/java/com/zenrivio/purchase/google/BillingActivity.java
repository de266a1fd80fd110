/*
 * Hosts the billing service's purchase screen for one buy and routes its result back to the
 * waiting buy request. startBillingActivity packs a parcelable stub and the service's
 * PendingIntent into the launch intent. onResume fires that intent for a result under RC_REQUEST.
 * onActivityResult then hands the outcome to onBillingDone, which rebuilds the BuyRequest from the
 * stub, delivers the result and closes the activity.
 */
package com.zenrivio.purchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcelable;

import com.intel.android.debug.Tracer;
import com.zenrivio.purchase.google.BillingRequests.BuyRequest;
import com.zenrivio.utils.RuntimeRepository.Stub;

public class BillingActivity extends Activity {
    private static final String TAG = "BillingActivity";

    /**
     * Extra keys linking startBillingActivity to the activity's own lifecycle methods: one carries
     * the stub that identifies the buy request, the other the PendingIntent to launch.
     */
    private static final String EXTRA_STUB = "mfe.ba.stub";
    private static final String EXTRA_INTENT = "mfe.ba.pi";

    /**
     * Request code passed to startIntentSenderForResult and checked in onActivityResult, so
     * results from any other launch are ignored.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * Reads the stub back from the launch intent and resolves it to its BuyRequest; a missing stub
     * or unresolved request simply drops the result. Any exception is only logged, so finish() is
     * still reached.
     */
    private final void onBillingDone(final int resultCode,
            final Intent purchaseData) {
        try {
            final Intent intent = getIntent();
            final Stub stub = intent.getParcelableExtra(EXTRA_STUB);
            if (stub != null) {
                final BuyRequest req = BuyRequest.fromStub(stub);
                if (req != null) {
                    req.onReceivePurchaseResult(resultCode, purchaseData);
                }
            }
        } catch (Exception e) {
            Tracer.w(TAG, "onBillingDone()", e);
        }

        finish();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such as an
     * application context. The cast selects the Parcelable overload of putExtra.
     */
    public static final void startBillingActivity(final Context context, final Stub stub, final PendingIntent intent) {
        final Intent aint = new Intent(context, BillingActivity.class);
        aint.putExtra(EXTRA_STUB, (Parcelable) stub);
        aint.putExtra(EXTRA_INTENT, intent);
        aint.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(aint);
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        if (Tracer.isLoggable(TAG, 3)) {
            Tracer.d(TAG, "onActivityResult(" + requestCode + ","
                    + resultCode + "," + data);
        }

        if (RC_REQUEST == requestCode) {
            onBillingDone(resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final PendingIntent intent = getIntent().getParcelableExtra(EXTRA_INTENT);
        if (intent != null) {
            try {
                // An empty fill-in Intent and zero flag values launch the PendingIntent unchanged.
                // The return skips the cancel path below.
                startIntentSenderForResult(intent.getIntentSender(),
                        RC_REQUEST, new Intent(), 0, 0, 0);

                return;
            } catch (final IntentSender.SendIntentException e) {
                Tracer.e(TAG, "startIntentSenderForResult()", e);
            }
        }

        // Reached when no PendingIntent was supplied or sending it failed, so the buy request
        // still gets a result (RESULT_CANCELED with no data) and the activity closes.
        onBillingDone(Activity.RESULT_CANCELED, null);
    }
}
