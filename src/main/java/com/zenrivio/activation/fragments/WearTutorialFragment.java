/*
 * Wearable tile whose tutorial dialog shows the wearable group of its help file with the base dark
 * theme CSS. onInitializeAttributes sets the icons, title, summary and feature key, and stores the
 * context used for the help path.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.resources.R;

/**
 *  Show the wear tutorial feature introduction page.
 */
public class WearTutorialFragment extends TutorialFragment {
    private Context mContext = null;

    @Override
    protected String getTutorialContentPath() {
        HelpGenerator help = new HelpGenerator(mContext);

        return help.getTutorialHelpPath(
                "help_tutorial_wearable.xml",
                "tutorial-group-wearable",
                TUTORIAL_BODY_CSS_STYLE);
    }

    @Override
    protected CharSequence getTutorialTitle() {
        // This reads through the fragment, so it needs the fragment to be attached when the dialog
        // is created.
        return getText(R.string.wear_main_title);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrDisabledIcon = R.drawable.ic_wear_disabled;
        mAttrIcon = R.drawable.ic_wear;
        mAttrTitle = context.getText(R.string.wear_main_title);
        mAttrSummary = context.getText(R.string.ws_menu_Wearable_sub);
        mContext = context.getApplicationContext();
        // The feature key comes from a string resource rather than a literal, unlike the site
        // advisor tile.
        mAttrFeature = context.getString(R.string.feature_wear_mainpage);
    }
}
