/*
 * Performance tutorial tile: sets its icons and texts and points the help page at the
 * optimize-device content with the shared dark theme.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.R;

public class PerformanceTutorialFragment extends TutorialFragment {
	/**
	 * Set only in onInitializeAttributes and used by getTutorialContentPath to build
	 * HelpGenerator.
	 */
	private Context mContext = null;
	@Override
	protected String getTutorialContentPath() {
        HelpGenerator helpGenerator = new HelpGenerator(mContext);
        return helpGenerator.getTutorialHelpPath("help_tutorial_optimizedevice.xml",
                "tutorial-group-optimizedevice",
                "body{color:#bdbdbd; background-color:#272727;}"
                + " a{word-break:break-all;}"
                + " a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}"
        );
	}
	@Override
	protected CharSequence getTutorialTitle(){
		return getText(R.string.tutorial_performance_title);
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrDisabledIcon = R.drawable.performance_icon_disabled;
		mAttrIcon = R.drawable.performance_icon_enabled;
		mAttrTitle = context.getText(R.string.tutorial_performance_title);
		mAttrSummary = context.getText(R.string.tutorial_performance_summary);
		// Keeps the application context so HelpGenerator does not hold the activity.
		mContext = context.getApplicationContext();
	}

}
