/*
 * Builds the dialer protection screen. onViewCreated looks up the views and wires the learn-more
 * link and the turn-on button. onResume fills in the texts and switches between the protected and
 * unprotected look using DialerProtection.isProtected. The learn-more dialog comes from
 * onCreateDialog, with texts formatted with the product name from StateManager and this app's
 * label. The turn-on button starts the test intent from DialerProtection.testIntent only while no
 * default dialer is set. onResume relies on the view fields that onViewCreated assigns.
 */
package com.zenrivio.dialerprotection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;

/**
 * Main UI and feature for dialer protection.
 */
public class MainFragment extends SubPaneFragment 
{
	/**
	 * Dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	private static final int DIALOG_LEARNMORE = 100;
	
	private Button mTurnOn = null;
	private ImageView mImageStatus = null;//on or off
	private TextView mPageTitle = null;
	private TextView mDialerStatus = null;
	private TextView mLearnMore = null;
	private TextView mResetGuide = null;
	private TextView mImportantDesc = null;
	private TextView mCategory = null;
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Stays null, so no dialog is made, when the fragment has no activity or the id is not
		// DIALOG_LEARNMORE.
		Dialog dialog = null;
		
		Activity activity = getActivity();
		if (activity != null)
		{
			if(DIALOG_LEARNMORE == id)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        View content = LayoutInflater.from(activity).inflate(R.layout.dialer_learnmore, null);
		        
		        TextView description = (TextView) content.findViewById(R.id.learnmore_description);
		        TextView step1 = (TextView) content.findViewById(R.id.learnmore_step1);
		        TextView step2 = (TextView) content.findViewById(R.id.learnmore_step2);
		        TextView step3 = (TextView) content.findViewById(R.id.learnmore_step3);
		        TextView note = (TextView) content.findViewById(R.id.learnmore_note);
		        
		        final StateManager sObj = StateManager.getInstance(activity.getApplicationContext());
		        
		        PackageManager pm = activity.getPackageManager();
		        // This is the label of this app, not of any system dialer, and it is used in the
		        // step-2 text.
		        String dialerLabel = activity.getApplicationInfo().loadLabel(pm).toString();
		        
		        // Only the description view is null-checked; the note, step and close views must
		        // exist in the layout.
		        if(description != null)
		        {
		        	String strdesc = getString(R.string.str_learnmore_description);
		        	// The resource is a format string whose argument is the product name from
		        	// StateManager.
		        	strdesc = String.format(strdesc, sObj.getAppName());
		        	
		        	description.setText(strdesc);
		        }
		        
		        String strLearnMoreNote = getString(R.string.str_learnmore_note);
		        strLearnMoreNote = String.format(strLearnMoreNote, sObj.getAppName());
		        String strLearnMorestep2 = getString(R.string.str_learnmore_step_2);
		        strLearnMorestep2 = String.format(strLearnMorestep2, dialerLabel);
		        
		        // Html.fromHtml lets these string resources carry markup.
		        note.setText(Html.fromHtml(strLearnMoreNote));
		        step1.setText(Html.fromHtml(getString(R.string.str_learnmore_step_1)));
		        step2.setText(Html.fromHtml(strLearnMorestep2));
		        step3.setText(Html.fromHtml(getString(R.string.str_learnmore_step_3)));
		        
		        Button btnClose = (Button) content.findViewById(R.id.learnmore_close);
		        
		        btnClose.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						try {
							
							// Any error while removing the dialog is ignored.
							MainFragment.this.removeDialog(DIALOG_LEARNMORE);
							
						} catch (Throwable e) 
						{
						}
					}
				});
		        
		        builder.setView(content);
		        dialog = builder.create();    
			}
		}
		
		return dialog;
	}
	
	@Override
    protected void onInitializeAttributes(final Context context) {
		super.onInitializeAttributes(context);

		// Points the base fragment at the layout whose views onViewCreated looks up.
		mAttrLayout = R.layout.activity_main;
	}
	
	public void onResume() {
		super.onResume();		
		// Relies on onViewCreated having run first, since the view fields are null before that.
		mCategory.setText(R.string.safe_dial_module_title_category); 
		
		Activity activity = getActivity();
		
		PackageManager pm = activity.getPackageManager();
        // This app's label, inserted into the important text and the reset-guide text.
        String dialerLabel = activity.getApplicationInfo().loadLabel(pm).toString();
        
        String strImportant = getString(R.string.str_dialer_important);
        strImportant = String.format(strImportant, dialerLabel);
        mImportantDesc.setText(Html.fromHtml(strImportant));
        String strLearnMore = getString(R.string.str_dialer_learnmore);
        mLearnMore.setText(Html.fromHtml(strLearnMore));
        
        String strResetGuide = getString(R.string.str_reset_dialer_guide);
        strResetGuide = String.format(strResetGuide, dialerLabel);
        mResetGuide.setText(Html.fromHtml(strResetGuide));
        
        
        // Protected means this app is the default handler of the test intent; the button and the
        // explanatory texts are then hidden.
        if(DialerProtection.isProtected(getActivity()) == DialerProtection.DIALER_STATUS_PROTECTED)
        {  	
        	mPageTitle.setText(R.string.safe_dial_module_title);
        	mDialerStatus.setText(R.string.state_on);
        	mDialerStatus.setTextColor(getResources().getColor(R.color.text_safe));
        	mImageStatus.setImageResource(R.drawable.ic_safe);
        	
        	mTurnOn.setVisibility(View.GONE);
        	mImportantDesc.setVisibility(View.GONE);
        	mLearnMore.setVisibility(View.GONE);
        }
    	else
    	{
    		// Any other status shows the reminder look with the turn-on button visible.
    		mPageTitle.setText(R.string.safe_dial_main_screen_title);
    		mDialerStatus.setText(getString(R.string.state_off));
    		mDialerStatus.setTextColor(getResources().getColor(R.color.text_reminder));
    		mImageStatus.setImageResource(R.drawable.ic_reminder);
    		
    		mTurnOn.setVisibility(View.VISIBLE);
	    // isProtected is asked a second time; the button is disabled when another app is the
	    // default and enabled when none is set.
	    if(DialerProtection.isProtected(getActivity()) == DialerProtection.DIALER_STATUS_CANNOTPROTECTED)
			mTurnOn.setEnabled(false);
	    else
			mTurnOn.setEnabled(true);
	    	// These lines run for both results of the check above, because the unbraced else
	    	// covers only setEnabled(true).
	    	mImportantDesc.setVisibility(View.VISIBLE);
    		mLearnMore.setVisibility(View.VISIBLE);
    	}
    }
	 public void onViewCreated(View view, final Bundle savedInstanceState) {

	        super.onViewCreated(view, savedInstanceState);
	        mPageTitle = (TextView) view.findViewById(R.id.title);			
			// The title starts hidden, although onResume still sets its text.
			mPageTitle.setVisibility(view.GONE);
	        mTurnOn = (Button) view.findViewById(R.id.dialer_turnOn);
	        mImageStatus = (ImageView) view.findViewById(R.id.dialer_mark);
	        mDialerStatus = (TextView) view.findViewById(R.id.dialer_status);
	        mImportantDesc = (TextView) view.findViewById(R.id.dialer_important);
	        mLearnMore = (TextView) view.findViewById(R.id.dialer_learnmore);
	        mResetGuide = (TextView) view.findViewById(R.id.dialer_resetguide);
	        mCategory = (TextView) view.findViewById(R.id.dialerprotection_header_category);
	       
	      	// Errors while showing the dialog are swallowed.
	      	mLearnMore.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					try {
						showDialog(DIALOG_LEARNMORE);
					} catch (Throwable e) {
						
					}					
				}
			});
	        mTurnOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						Activity activity = getActivity();
						// Acts only when no default dialer is set; with CANNOTPROTECTED the button
						// is disabled, and with PROTECTED it is hidden.
						if (DialerProtection.isProtected(activity) == DialerProtection.DIALER_STATUS_UNPROTECTED)
						{
							// Resolves tel:123 through the system. If DialerProtection receives
							// it, the PARAM_TYPE extra of 1 marks it as a test and that activity
							// finishes at once.
							Intent intent = DialerProtection.testIntent();
							startActivity(intent);
						}
					} catch (Throwable e) {}
				}
			});
	 }
	 

}
