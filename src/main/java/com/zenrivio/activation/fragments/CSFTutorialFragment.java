/*
 * CSF tutorial tile whose title, summary and help content switch on API level 19. At 19 and above
 * it uses the no-texts strings and hides the low-version help section; below 19 it uses the other
 * strings and hides the high-version section.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.R;

public class CSFTutorialFragment extends TutorialFragment {
	private Context mContext = null;
	@Override
	protected String getTutorialContentPath() {
	    StringBuilder helpString = new StringBuilder();
	    // Exactly one of the two version sections is hidden, so the page always shows one of them.
	    if(Build.VERSION.SDK_INT >= 19)
            helpString.append(" .tutorial-feature-csf-low-version{display:none;}");
        else
            helpString.append(" .tutorial-feature-csf-high-version{display:none;}");
        HelpGenerator helpGenerator = new HelpGenerator(mContext);
        return helpGenerator.getTutorialHelpPath("help_tutorial_csf.xml",
                "tutorial-group-csf",
                "body{color:#bdbdbd; background-color:#272727;}"
                + " a{word-break:break-all;}"
                + " a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}"
                + helpString.toString());
	}
	
	@Override
	protected CharSequence getTutorialTitle() {
	    // Uses the same API 19 boundary as the tile text below, so the tutorial title and the tile
	    // wording match.
	    return Build.VERSION.SDK_INT < 19 ? getText(R.string.ws_welcome_csf_1): getText(R.string.ws_welcome_csf_with_no_sms_1);
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = "csf";
		mAttrDisabledIcon = R.drawable.ws_csf_disabled;
		mAttrIcon = R.drawable.ws_csf;
		if(Build.VERSION.SDK_INT < 19) {
			mAttrTitle = context.getText(R.string.ws_menu_csf);
			mAttrSummary = context.getText(R.string.ws_menu_csf_sub);
		} else {
			mAttrTitle = context.getText(R.string.ws_menu_csf_no_texts);
			mAttrSummary = context.getText(R.string.ws_menu_csf_sub_no_texts);
		}
		mContext = context.getApplicationContext();
	}	

}
