/*
 * Builds the help text for this preference category's dialog by joining HTML sections from one
 * contextual help file. Two fixed sections come first. Two license checks then pick which optional
 * sections follow, and the joined string is parsed into styled text once at the end.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.resources.R;

/**
 * Help preference category whose dialog message is built from the contextual
 * help of the licensed Web and Wi-Fi security features.
 */
public class SaHelpPreferenceCategory extends HelpPreferenceCategory {
	/**
	 * Application context, kept so the license and help lookups do not hold on to the calling
	 * activity.
	 */
	private Context mContext = null;
	
	public SaHelpPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context.getApplicationContext();
	}

	public SaHelpPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context.getApplicationContext();
	}

	public SaHelpPreferenceCategory(Context context) {
		super(context);
		mContext = context.getApplicationContext();
	}

	@Override
	protected CharSequence getDialogMesageFromXml() {

		// A new license delegate is created on every call, so the sections chosen reflect the
		// license state at the moment the message is requested.
		LicenseManager _licenseMng = new LicenseManagerDelegate(mContext);
		
		boolean isWifiEnable = _licenseMng.isFeatureEnabled(mContext
				.getString(R.string.feature_wifi_protection));
		boolean isSaEnable = _licenseMng.isFeatureEnabled(mContext
				.getString(R.string.feature_sa));

		HelpGenerator generator = new HelpGenerator(mContext);
		
		StringBuilder sb = new StringBuilder();

		sb.append(generator.getContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-sa-desc"));
		sb.append(generator.getContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-web-security"));
		
		// With both features enabled, both optional sections are added. Otherwise only one is
		// added. If feature_sa is disabled, the Wi-Fi section is added, and this also covers the
		// case where both are disabled. If feature_sa is enabled and Wi-Fi is disabled, the
		// web-security-sa section is added.
		if (isWifiEnable && isSaEnable) {
			sb.append(generator.getContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-web-security-sa"));
			sb.append(generator.getContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-wifi-security"));
		} else {
			if (!isSaEnable) {
				sb.append(generator.getContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-wifi-security"));
			} else if (!isWifiEnable) {
				sb.append(generator.getContextualHelp("help_contextual_sa_wp.xml", "contextual-feature-web-security-sa"));
			}
		}
		
		// Parsing happens once on the whole joined string, not per section.
		return Html.fromHtml(sb.toString());
	}
}
