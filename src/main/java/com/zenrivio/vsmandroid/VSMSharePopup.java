/*
 * Opens the share popup shown after a threat is removed, then records an analytics event for it.
 * showPopup fills the dialog's title, summary, tip, content and email subject and body from
 * resources, inserting the product name into the tip and the body.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareUtils;

public class VSMSharePopup {
	
	private static void reportShareVsm(Context context){
		ReportManager rm = new ReportManagerDelegate(context);
		// Nothing is recorded when the report manager is unavailable; the popup is still shown.
		if(rm.isAvailable()){
			Report report = ReportBuilder.build("event");
			report.putField("event", "promotion_share_initiate");
			report.putField("feature", "Promotion");
			report.putField("trigger", "Threat Removed");
			report.putField("category", "Share");
			report.putField("action", "Initiate Share");
			report.putField("label", "In-App");
			
			// All fields are fixed, so every share started from this popup reports the same event.
			rm.report(report);
			Logger.d("REPORT", "reportShareVsm");
		}
	}
	
	public static void showPopup(Context context){
		ShareUtils.showPopup(context, 
				context.getString(R.string.vsm_share_dialog_title), 
				context.getString(R.string.vsm_share_dialog_summary), 
				context.getString(R.string.vsm_share_dialog_tip,Product.getString(context, "product_name")), 
				context.getString(R.string.vsm_share_dialog_content),
				context.getString(R.string.vsm_share_for_email_sl),
				context.getString(R.string.vsm_share_for_email_body, Product.getString(context, "product_name")),
				"In-App-Share-Threat-Removed");
		reportShareVsm(context);
	}
	

}
