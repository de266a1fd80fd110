/*
 * Missing-device tutorial tile whose help content and summary adapt to the device and the license.
 * onInitializeAttributes computes hideLocate and hideMugshotTutorial, and getTutorialContentPath
 * then turns those flags into CSS that hides the matching sections. Unregistered users get a
 * clickable tile, and a tap sends them to activation with extras asking for the lock screen
 * afterward. setActivateNowReminder runs after view creation and after every license change.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class MDTutorialFragment extends TutorialFragment {
	private Context mContext;
	/**
	 * Set when the config reports a first-generation Kindle Fire. It hides the locate sections and
	 * switches the summary text.
	 */
	private boolean hideLocate = false;
	/**
	 * Set when the license does not enable the feature named by the feature_mugshot string
	 * resource.
	 */
	private boolean hideMugshotTutorial = false;
	@Override
	protected String getTutorialContentPath() {
        HelpGenerator helpGenerator = new HelpGenerator(mContext);
        StringBuilder helpString = new StringBuilder();
        if(hideMugshotTutorial)
            helpString.append(" .tutorial-feature-md-mugshot{display: none;}");
        // Exactly one of the two description variants is always hidden: the normal one when
        // locating is hidden, otherwise the hide-location one.
        if(hideLocate) {
            helpString.append(" .tutorial-feature-md-locate-device{display: none;}");
            helpString.append(" .tutorial-feature-md-desc-normal{display: none;}");
        } else {
        	helpString.append(" .tutorial-feature-md-desc-hidelocation{display: none;}");
        }
        return helpGenerator.getTutorialHelpPath("help_tutorial_md.xml",
                "tutorial-group-md",
                "body{color:#bdbdbd; background-color:#272727;}"
                + " a{word-break:break-all;}"
                + " a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}"
                + helpString.toString());
	}
	
	@Override
	protected CharSequence getTutorialTitle() {
		return getText(R.string.ws_missing_device_title);
	}
	
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mContext = context.getApplicationContext();
		LicenseManagerDelegate lMgr	= new LicenseManagerDelegate(context.getApplicationContext());
		
    	// Both flags only ever go from false to true here, so a later call with a changed license
    	// would not clear them.
    	if(ConfigManager.getInstance(mContext.getApplicationContext()).isKindleFireFirstGen())
    		hideLocate = true;
    	if(!lMgr.isFeatureEnabled(context.getString(R.string.feature_mugshot)))
    		hideMugshotTutorial = true;
		mAttrFeature = "ws.view.secure|ws.lock|ws.track.location|ws.mugshot";
		mAttrDisabledIcon = R.drawable.ws_missing_device_disabled;
		mAttrIcon = R.drawable.ws_missing_device;
		mAttrTitle = context.getText(R.string.ws_missing_device_title);
		// The title stays the same; only the summary changes for devices without locating.
		if(hideLocate)
			mAttrSummary = context.getText(R.string.ws_feature_lw);
		else
			mAttrSummary = context.getText(R.string.ws_missing_device_sub);
	}

    @Override
    public void onLicenseChanged() {
        // Registered users get the base behaviour. Others keep the tile clickable and enabled so
        // that a tap reaches the activation path in takeAction.
        if(User.getBoolean(getActivity(), "user_registered")) {
            super.onLicenseChanged();
        }
        else {
            setClickable(true);
            setEnabled(true);
            updatePremium();
        }
        setActivateNowReminder();
    }

    @Override
    public void onViewCreated(View v, Bundle args) {
        super.onViewCreated(v, args);
        setActivateNowReminder();
    }
    @Override
    public boolean takeAction() {
        boolean handled = false;
        if(User.getBoolean(getActivity(), "user_registered")) {
            handled = super.takeAction();
        }
        else {
            // Trigger 1 and the lock action are stored in mAttrExtras before the activation action
            // is started.
            Bundle activationExtras = new Bundle();
            activationExtras.putInt("trigger_id", 1);
            activationExtras.putString("action_after_activation", "mcafee.intent.action.main.lock");
            mAttrExtras = activationExtras;
            handled = startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
        return handled;
    }
}
