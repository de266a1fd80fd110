/*
 * Feature tile and tutorial dialog for the site advisor and Wi-Fi protection pair, whose summary,
 * help page and title change with which of the two features is enabled. onInitializeAttributes
 * fills the tile fields and stores the application context. The dialog built by TutorialFragment
 * later calls getTutorialContentPath and getTutorialTitle, which use that stored context.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.MSSComponentConfig;

/**
 *  Show the sa tutorial feature introduction page.
 */
public class SATutorialFragment extends TutorialFragment {
	private Context mContext = null;
	
	/**
	 * Both features on gives the combined text. Otherwise site advisor off (including both off)
	 * gives the Wi-Fi protection text, and the remaining case, site advisor on with Wi-Fi
	 * protection off, gives the site advisor text.
	 */
	private CharSequence getSATutorialSummary(Context context) {
		boolean wpIsEnabled = MSSComponentConfig.EWiFiProtection.isEnabled(context.getApplicationContext());
		boolean saIsEnabled = MSSComponentConfig.ESiteAdvisor.isEnabled(context.getApplicationContext());
		CharSequence summary = "";
		
		if (wpIsEnabled && saIsEnabled) {
			summary = context.getText(R.string.ws_menu_site_advisor_wifi_protection_sub);
			
		} else if (!saIsEnabled) {
			summary = context.getText(R.string.ws_menu_wifi_protection_sub);
			
		} else if (!wpIsEnabled) {
			summary = context.getText(R.string.ws_menu_site_advisor_sub);
			
		}
		
		return summary;
	}

	@Override
	protected String getTutorialContentPath() {
		boolean wpIsEnabled = MSSComponentConfig.EWiFiProtection.isEnabled(mContext);
		boolean saIsEnabled = MSSComponentConfig.ESiteAdvisor.isEnabled(mContext);
		String path = null;
		HelpGenerator help = new HelpGenerator(mContext);
		
		// All branches load the same help file and group, and each appends CSS that hides two of
		// the three sections. Both on leaves the sa-wp section, site advisor off leaves the wp
		// section, and Wi-Fi protection off leaves the sa section.
		if (wpIsEnabled && saIsEnabled) {
			path = help.getTutorialHelpPath("help_tutorial_websecurity.xml",
											"tutorial-group-websecurity",
											TUTORIAL_BODY_CSS_STYLE + " .tutorial-websecurity-sa{display: none;} .tutorial-websecurity-wp{display: none;}");
		} else if (!saIsEnabled) {
			path = help.getTutorialHelpPath("help_tutorial_websecurity.xml",
											"tutorial-group-websecurity",
											TUTORIAL_BODY_CSS_STYLE + " .tutorial-websecurity-sa-wp{display: none;} .tutorial-websecurity-sa{display: none;}");
		} else if (!wpIsEnabled) {
			path = help.getTutorialHelpPath("help_tutorial_websecurity.xml",
											"tutorial-group-websecurity",
											TUTORIAL_BODY_CSS_STYLE + " .tutorial-websecurity-sa-wp{display: none;} .tutorial-websecurity-wp{display: none;}");
		}
		
		return path;
	}
	
	@Override
	protected CharSequence getTutorialTitle() {
		boolean wpIsEnabled = MSSComponentConfig.EWiFiProtection.isEnabled(mContext);
		boolean saIsEnabled = MSSComponentConfig.ESiteAdvisor.isEnabled(mContext);
		CharSequence summary = "";
		
		// The site advisor title is used when both features are on, when both are off, and when
		// only site advisor is on. The Wi-Fi protection title is used only when site advisor is
		// off and Wi-Fi protection is on.
		if ((wpIsEnabled && saIsEnabled) || (!wpIsEnabled && !saIsEnabled)) {
			summary = mContext.getText(R.string.ws_welcome_sa_1);
			
		} else if (!saIsEnabled) {
			summary = mContext.getText(R.string.ws_welcome_wp_1);
			
		} else if (!wpIsEnabled) {
			summary = mContext.getText(R.string.ws_welcome_sa_1);
		}
		
		return summary;
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		
		mAttrFeature = "sa|wp";
		mAttrDisabledIcon = R.drawable.ws_site_advisor_disabled;
		mAttrIcon = R.drawable.ws_site_advisor;
		mAttrTitle = context.getText(R.string.ws_menu_site_advisor);
		// The summary is computed from the passed context because mContext is not assigned until
		// the next line.
		mAttrSummary = getSATutorialSummary(context);
		// getTutorialContentPath and getTutorialTitle read this field, so they depend on this
		// method having run first.
		mContext = context.getApplicationContext();
	}

}
