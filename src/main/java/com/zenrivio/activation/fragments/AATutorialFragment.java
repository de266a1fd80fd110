/*
 * Builds the privacy tutorial tile and its help page. getTutorialContentPath appends CSS rules
 * that hide sections for features the license does not enable, then asks HelpGenerator for the
 * page path. It relies on onInitializeAttributes having set mContext first.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;

public class AATutorialFragment extends TutorialFragment {
	private Context mContext = null;
	@Override
	protected String getTutorialContentPath(){
		StringBuilder helpString = new StringBuilder();
		// The profile section is hidden when the manufacturer string matches exactly or when
		// feature "mm" is off; either condition alone is enough.
		if(Build.MANUFACTURER.equals("Amazon") || !(new LicenseManagerDelegate(mContext)).isFeatureEnabled("mm"))
			helpString.append(" .tutorial-privacy-setting-profile{display:none;}");
		if(!(new LicenseManagerDelegate(mContext)).isFeatureEnabled("la"))
			helpString.append(" .tutorial-privacy-lock-unlock-apps{display:none;}");

        // Hide rules come after the base dark-theme rules. An empty builder leaves every section
        // visible.
        HelpGenerator helpGenerator = new HelpGenerator(mContext);
        return helpGenerator.getTutorialHelpPath("help_tutorial_privacy.xml",
                "tutorial-group-privacy",
                "body{color:#bdbdbd; background-color:#272727;}"
                + " a{word-break:break-all;}"
                + " a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}"
                + helpString.toString());
	}
	
	@Override
	protected CharSequence getTutorialTitle(){
		return getText(R.string.privacy_string);
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrDisabledIcon = R.drawable.ws_aa_disabled;
		mAttrIcon = R.drawable.ws_aa;
		mAttrTitle = context.getText(R.string.privacy_string);
		mAttrSummary = context.getText(R.string.ws_menu_appalert_sub);
		mContext = context.getApplicationContext();
	}
	
}
