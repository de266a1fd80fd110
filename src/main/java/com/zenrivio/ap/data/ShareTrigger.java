/*
 * Offers the in-app share popup once no risky apps remain. handleShareTrigger checks the risky-app
 * count in the database and the stored share trigger. When both pass, it shows the popup on the UI
 * thread and logs a share-initiate analytics event.
 */
package com.zenrivio.ap.data;

import android.content.Context;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareUtils;

public class ShareTrigger {

	private static final String TAG = "ShareTrigger";

	private Context mContext;

	public ShareTrigger(Context context) {
		mContext = context;
	}

	private void reportEventNotableRemoved(Context context) {
		final ReportManager rpm = new ReportManagerDelegate(context);
		// The event is sent only when a report backend is available; otherwise it is silently
		// skipped.
		if (rpm.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "promotion_share_initiate");
			report.putField("feature", "Promotion");
			report.putField("trigger", "Notable App Removed");
			report.putField("category", "Share");
			report.putField("action", "Initiate Share");
			report.putField("label", "In-App");
			rpm.report(report);
			Logger.debug("REPORT", "reportEventNotableRemoved");
		}
	}

	private void showPopup() {
		ShareUtils.showPopup(mContext, mContext.getString(R.string.ap_share_dialog_title),
				mContext.getString(R.string.ap_share_dialog_summary), mContext.getString(R.string.ap_share_dialog_tip,
						Product.getString(mContext, "product_name")),
				mContext.getString(R.string.ap_share_dialog_content), mContext.getString(R.string.ap_share_notable_apps_sl),
				mContext.getString(R.string.ap_share_notable_apps_body,
						Product.getString(mContext, "product_name")), "In-App-Share-Notable-App-Removed");
		reportEventNotableRemoved(mContext);
	}

	/**
	 * Handle the trigger for Share
	 */
	public void handleShareTrigger() {
		// Both conditions must hold: a count of zero or below, and the share trigger set for the
		// app privacy key.
		if (AppPrivacyManager.getInstance(mContext).getRiskyAppCountFromDb() <= 0
				&& ShareUtils.isTriggered(mContext, Constants.AP_SHARE_TRIGGER_KEY)) {
			// Posted to the UI thread because showPopup creates a dialog, and this method may be
			// called from a worker thread.
			UiThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showPopup();
				}
			});

		}
	}
}
