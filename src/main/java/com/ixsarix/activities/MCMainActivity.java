/*
 * Hosts MCMainFragment in the subPane of the bo_main_screen layout. On first creation only, it
 * hands a task to AsyncExecutor that sets hide_memory_notification to true in mc.cfg. The task
 * then sends an event report describing a dismissed memory notification.
 * MemoryCleanNotificationReminder sets the same flag back to false.
 */
package com.ixsarix.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.android.config.ConfigValue;
import com.zenrivio.android.config.ConfigLoader;
import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.mc.fragments.MCMainFragment;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

public class MCMainActivity extends BaseActivity {
	/**
	 * Builds an "event" report with fixed feature, category, action and label fields, the
	 * affiliate/SKU pair from ConfigManager, and userInitiated set to "true". It sends the report
	 * through a ReportManagerDelegate. It is called only from the background task in onCreate.
	 */
	private void reportMemoryNotificationDismissed(Context ctx) {
		if (Logger.isLoggable("MCMainActivity", Log.DEBUG)) {
			Logger.debug("MCMainActivity",
					"Send notification dismissed event to GA");
		}
		ReportManager reporter = new ReportManagerDelegate(ctx);

		Report report = ReportBuilder.build("event");
		report.putField("event", "memory_notification_dismissed");
		report.putField("feature", "Performance");
		report.putField("category", "Memory");
		report.putField("action", "Notification dismissed");
		report.putField("label", "User clicks Memory notification");
		report.putField("Product_Affiliate",
				ConfigManager.getInstance(getApplicationContext()).getStringConfig(
						ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED));
		report.putField("userInitiated", String.valueOf(true));

		reporter.report(report);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(getIntent() == null)
			return;

		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.bo_main_screen);
        
        // A non-null bundle means the activity is being recreated. The fragment is not added again
        // and the dismissal is not recorded again, so a rotation sends no second event.
        if (savedInstanceState == null) {
	    	MCMainFragment fragment = new MCMainFragment();

	    	FragmentTransactionEx transaction = getFragmentManagerEx().beginTransaction();
	    	transaction.add(R.id.subPane, fragment);
	    	transaction.commit();

	    	final Context ctx = this.getApplicationContext();
	    	Runnable recordMemoryNotificationDismissed = new Runnable() {
	    		public void run() {
	    		    ConfigLoader loader = new ConfigLoader(ctx);
	    		    ConfigValue configValue = (ConfigValue) loader.getConfig("mc.cfg");

		            // The flag is committed before the report is built. A failure while reporting
		            // therefore leaves the flag already written.
		            configValue.edit()
	    			    .putBoolean("hide_memory_notification", true)
	    			    .commit();

		            reportMemoryNotificationDismissed(ctx);
	    		}
	    	 };
	     AsyncExecutor.submit(recordMemoryNotificationDismissed);
        }
	}
}
