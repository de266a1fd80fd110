/*
 * A help preference category for filter rules whose title and help text both depend on the
 * platform version. Below KitKat (API 19) it uses the plain title and the full help file. From
 * KitKat on it uses the title resource ending in with_no_sms and the calls-only help file. The
 * title is fixed at construction, while the help text is rebuilt each time the dialog message is
 * requested.
 */
package com.zenrivio.csf.preference;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.resources.R;

public class CSFHelpPreferenceCategory extends HelpPreferenceCategory {

	private Context mContext = null;
	
	public CSFHelpPreferenceCategory(Context context) {
		super(context);
		// Each constructor sets the title as soon as the parent is built, from the running
		// platform version.
		setSettingsTitle(context);
		mContext = context.getApplicationContext();
	}
	
	public CSFHelpPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSettingsTitle(context);
		mContext = context.getApplicationContext();
	}
	
	public CSFHelpPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSettingsTitle(context);
		mContext = context.getApplicationContext();
	}
	
	private void setSettingsTitle(Context context) {
		 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        	setTitle(R.string.csf_filter_rules_title);
		     } else {
	           setTitle(R.string.csf_filter_rules_title_with_no_sms);
	      }
	 }

	@Override
	protected CharSequence getDialogMesageFromXml() {
		// HelpGenerator gets the application context stored by the constructors, not the one
		// passed in.
		HelpGenerator gen = new HelpGenerator(mContext);
		StringBuilder sb = new StringBuilder();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			sb.append(gen.getContextualHelp("help_contextual_csf.xml", "contextual-feature-csf"));
	      } else  {
	   		// Both branches use the same section id, contextual-feature-csf; only the help file
	   		// name changes.
	   		sb.append(gen.getContextualHelp("help_contextual_csf_only_calls.xml", "contextual-feature-csf"));
	      }
		return Html.fromHtml(sb.toString());
	}

}
