/*
 * Drives the uninstall-protection feature tile. Its summary shows on or off depending on whether
 * device admin is active, and it is redrawn on each resume. Tapping an enabled feature starts a
 * screen through an action intent, carrying the id of the dialog to show. Tapping a disabled
 * feature opens the tile's disabled action.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

public class UninstallProtectionEntryFragment extends FeatureFragment 
{

	/**
	 * Needs both an attached activity and a view, and rewrites the summary only when the feature
	 * is enabled.
	 */
	private void updateSummary()
	{
        Activity activity = getActivity();
        View view = getView();

        if (activity != null && view != null)
        {
            // Update summary
            TextView textViewSummary = (TextView) view.findViewById(R.id.summary);
            
            textViewSummary.setGravity(Gravity.CENTER_VERTICAL);
            
            if(isFeatureEnable())
            {
                int summaryTextColorResId = R.color.text_safe;
                int onOffStringResId = R.string.state_on;
                int iconDrawableId = R.drawable.ic_safe;

                // An inactive device admin switches the safe colour, on label and icon to the
                // reminder versions.
                if(!DeviceManager2.getInstance(activity).isAdminActive())
                {
                    summaryTextColorResId = R.color.text_reminder;
                    onOffStringResId = R.string.state_off;
                    iconDrawableId = R.drawable.ic_reminder;
                }

                // Same format as the other feature tiles: a plain prefix, then the state word in
                // the colour's RGB with the alpha byte masked off.
                String fmtStr = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>",
                        activity.getString(R.string.ws_dp_state_uninstall_protection_prefix2),
                        activity.getResources().getColor(summaryTextColorResId) & 0xffffff,
                        activity.getString(onOffStringResId));

                textViewSummary.setText(Html.fromHtml(fmtStr));
                CommonPhoneUtils.setCompoundDrawables(textViewSummary,iconDrawableId,0,0,0);
                textViewSummary.setVisibility(View.VISIBLE);
            }	
        }
    }
	
	@Override
	protected void onInitializeAttributes(Context context) 
	{
		super.onInitializeAttributes(context);
		 					
		mAttrFeature = context.getString(R.string.feature_lock);
		mAttrIcon = R.drawable.ws_uninstall_protection;
		mAttrDisabledIcon = R.drawable.ws_uninstall_protection_disabled;
		mAttrTitle = context.getText(R.string.ws_unistall_protection);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		updateSummary();
	}
	
	
	@Override
	public boolean takeAction() 
	{
		Activity activity = getActivity();

        if (activity == null)
        {
            return false;
        }
		if (isFeatureEnable())
		{			
			Intent intent = new Intent("com.ixsarix.show_uninstall_protection");

            // The extra chooses the dialog: the set-up dialog when device admin is inactive, the
            // activated dialog when it is active.
            if (!DeviceManager2.getInstance(activity).isAdminActive())
            {
                intent.putExtra("uninstall.protection.dialog.id",
                        Constants.DialogID.UNINSTALL_PROTECTION_SET_UP.getId());
            }
            else
            {
                intent.putExtra("uninstall.protection.dialog.id",
                        Constants.DialogID.UNINSTALL_PROTECTION_ACTIVATED.getId());
            }
            // CLEAR_TOP brings back an existing instance of the target activity rather than
            // stacking another one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
		}
		else
		{
			// A disabled feature opens the tile's disabled action instead of the protection
			// screen.
			startActivity(mAttrDisabledAction);
		}
		
		// Returns false only when detached; both branches return true.
		return true;
	}
	
}
