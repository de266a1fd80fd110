/*
 * Backup, restore and wipe tutorial tile that sends unregistered users to activation instead of
 * the feature. For those users, onLicenseChanged keeps the tile clickable and enabled instead of
 * using the base handling. takeAction then packs extras naming trigger 2 and the backup action to
 * open after activation. setActivateNowReminder runs after view creation and after every license
 * change.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.help.HelpGenerator;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.ixsarix.utils.QuaveVexIntents;

public class BackupTutorialFragment extends TutorialFragment {
	private Context mContext = null;
	
	@Override
	protected String getTutorialContentPath() {
        HelpGenerator helpGenerator = new HelpGenerator(mContext);
        return helpGenerator.getTutorialHelpPath("help_tutorial_backup.xml",
                "tutorial-group-backup",
                "body{color:#bdbdbd; background-color:#272727;}"
                + " a{word-break:break-all;}"
                + " a:link{color: #bdbdbd;} a:visited{color: #bdbdbd;}"
                );
	}
	@Override
	protected CharSequence getTutorialTitle(){
		return getText(R.string.ws_welcome_popup_manage_data_header);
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
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// Several feature names are joined with '|' in one attribute.
		mAttrFeature = "ws.view.secure|ws.view.restore|ws.view.backup";
		mAttrDisabledIcon = R.drawable.ws_backup_restore_wipe_disabled;
		mAttrIcon = R.drawable.ws_backup_restore_wipe;
		mAttrTitle = context.getText(R.string.ws_menu_manage_data_with_wipe);
		mAttrSummary = context.getText(R.string.ws_menu_manage_data_with_wipe_sub);
		mContext = context.getApplicationContext();
	}
	@Override
	public boolean takeAction() {
		boolean handled = false;
		// The registration check is repeated at tap time, so a user who registers meanwhile goes
		// straight to the feature.
		if(User.getBoolean(getActivity(), "user_registered")) {
		    handled = super.takeAction();
		}
		else {
		    // The extras are stored in mAttrExtras before the activation action is started.
		    Bundle activationExtras = new Bundle();
	        activationExtras.putInt("trigger_id", 2);
	        activationExtras.putString("action_after_activation", "mcafee.intent.action.main.backup");
	        mAttrExtras = activationExtras;
	        handled = startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
		}
		return handled;
	}
}
