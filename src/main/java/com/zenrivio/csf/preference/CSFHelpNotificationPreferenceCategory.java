/*
 * A help preference category whose dialog message is contextual help for the notification feature,
 * turned from HTML into styled text. Below KitKat (API 19) it loads the full help file; from
 * KitKat on it loads the calls-only file, under the same section name.
 */
package com.zenrivio.csf.preference;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.preference.HelpPreferenceCategory;

public class CSFHelpNotificationPreferenceCategory extends HelpPreferenceCategory {

	private Context mContext = null;
	
	public CSFHelpNotificationPreferenceCategory(Context context) {
		super(context);
		// The application context is kept rather than the caller's, so this category holds no
		// reference to an activity.
		mContext = context.getApplicationContext();
	}
	
	public CSFHelpNotificationPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context.getApplicationContext();
	}
	
	public CSFHelpNotificationPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogMesageFromXml() {
		HelpGenerator gen = new HelpGenerator(mContext);
		StringBuilder sb = new StringBuilder();
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    	sb.append(gen.getContextualHelp(
					"help_contextual_csf_notification.xml",
					"contextual-feature-csf-notification"));
	    } else {
				sb.append(gen.getContextualHelp(
				"help_contextual_csf_notification_only_calls.xml",
				"contextual-feature-csf-notification"));
	    }
		// Html.fromHtml parses the generated markup into styled text that the dialog can show
		// directly.
		return Html.fromHtml(sb.toString());
	}

}
