/*
 * Shows the battery screen by putting a battery fragment, with the from_widget flag set, into the
 * layout's sub pane. On a fresh start it also does two things in the background: it stores a flag
 * that hides the battery notification, and it sends an event report saying the notification was
 * dismissed. onCreate does the fragment work on the calling thread and hands the storage write and
 * the report to AsyncExecutor. sendDismissedEvent fills the event fields, adds the unified
 * affiliate and SKU pair from ConfigManager, and submits the report through a
 * ReportManagerDelegate.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.debug.Tracer;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.fragment.BAMainFragment;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

public class BOMainActivity extends BaseActivity {
    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything here, including the superclass setup, runs only when the activity has an
        // intent.
        if (null != getIntent()) {
            super.onCreate(savedInstanceState);

            // fragment setup
            setContentView(R.layout.assistant_csf_screen);

            // Held as a final local so the anonymous Runnable can use it. It is the application
            // context, not the activity itself.
            final android.content.Context appContext = getApplicationContext();

            // Runs only on a fresh start. After recreation, savedInstanceState is non-null, so the
            // fragment is not added a second time and the dismissal is not stored or reported
            // again.
            if (savedInstanceState == null) {
                BAMainFragment fragment = new BAMainFragment();
                FragmentTransactionEx transaction = getFragmentManagerEx().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putBoolean("from_widget", true);
                fragment.setArguments(bundle);
                transaction.add(R.id.subPane, fragment);
                transaction.commit();

                // Runs after onCreate returns and off the calling thread. The hide flag is written
                // before the report is sent.
                AsyncExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // set notification dismiss flag
                        BaStorageAgent.putBoolean(appContext, "ba.cfg", "hide_battery_notification", true);

                        // report dismiss notification to ga
                        sendDismissedEvent(appContext);
                    }
                });
            }
        }
    }

    private void sendDismissedEvent(android.content.Context context){
        if (Tracer.isLoggable("BOMainActivity", Log.DEBUG)) {
            Tracer.d("BOMainActivity", "Send notification dismissed event to GA");
        }
        ReportManager reporter = new ReportManagerDelegate(context);
        Report report = ReportBuilder.build("event");
        report.putField("event", "battery_notification_dismissed");
        report.putField("feature", "Performance");
        report.putField("category", "Battery");
        report.putField("action", "Notification dismissed");
        report.putField("label", "User clicks Battery notification");

        // Reads config through getApplicationContext() rather than the context passed in.
        ConfigManager config = ConfigManager.getInstance(getApplicationContext());
        String affId_skuCode = config.getStringConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED);
        report.putField("Product_Affiliate", affId_skuCode);
        // The flag is sent as the string "true", not as a boolean.
        report.putField("userInitiated", String.valueOf(true));

        reporter.report(report);
    }
}
