/*
 * Security scan tile whose tutorial dialog shows the securityscan group of its help file with the
 * base dark theme CSS. The tile icons, title and summary are set in onInitializeAttributes, which
 * also stores the context the help path lookup needs.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.R;

/**
 *  Show the vsm tutorial feature introduction page.
 */
public class VSMTutorialFragment extends TutorialFragment {
	private Context mContext = null;
	
	@Override
    protected String getTutorialContentPath() {
		HelpGenerator help = new HelpGenerator(mContext);
		
		return help.getTutorialHelpPath(
				"help_tutorial_securityscan.xml",
				"tutorial-group-securityscan",
				TUTORIAL_BODY_CSS_STYLE);    		
    }
    
	@Override
    protected CharSequence getTutorialTitle() {
    	// This uses the fragment's own getText, so the fragment must be attached when the dialog
    	// is built.
    	return getText(R.string.securityscan_string);
    }
    
	@Override
    protected void onInitializeAttributes(Context context) {
    	super.onInitializeAttributes(context);
        
        mAttrDisabledIcon = R.drawable.vsm_mss_scan_disabled;
        mAttrIcon = R.drawable.vsm_mss_scan;
        mAttrTitle = context.getText(R.string.securityscan_string);
        mAttrSummary = context.getText(R.string.ws_menu_vsm_scan_sub);
        // getTutorialContentPath builds its HelpGenerator from this field, so this method must run
        // before the dialog is created.
        mContext = context.getApplicationContext();
    }
}
