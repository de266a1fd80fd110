/*
 * Builds the tutorial and help dialogs for one Activity, which supplies the builders, layout
 * inflation, strings and the privacy manager. createTutorialDialog picks a builder path by dialog
 * id. The exposure and adlib help dialogs keep their inflated root containers in fields.
 * prepareDialog later fills or filters those containers from a bit set of flags, so it must follow
 * the matching create call or it does nothing. The start dialog reads the manager's show-tutorial
 * setting once and clears it when its button is pressed.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.AlertDialog.Builder;
import com.zenrivio.resources.R;

/**
 * Creates the tutorial dialogs on display.
 *
 */
public class TutorialDialogFactory {
	public static final String TAG = "TutorialDialogFactory";
	public static final int DIALOG_ALERT = 1;
    /**
     * Ids chain from DIALOG_ALERT: 1 alert, 2 start tutorial, 3 exposure help, 4 adlib help;
     * createTutorialDialog and prepareDialog compare against these exact values.
     */
    public static final int TUTORIAL_DIALOG_START = DIALOG_ALERT + 1;    
    public static final int DIALOG_EXPOSURE_HELP_TUTORIAL = TUTORIAL_DIALOG_START + 1;
    public static final int DIALOG_ADLIB_HELP_TUTORIAL = DIALOG_EXPOSURE_HELP_TUTORIAL + 1;
    
    /**
     * Each flag is a single bit so callers can OR them together, for example RATED | SYSTEM = 1 |
     * 16 = 17.
     */
    public static final int EXPOSURE_DIALOG_FLAG_HELP_RATED = 1;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED = 1<<1;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_ABOVE = 1<<2;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_WITHIN = 1<<3;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_SYSTEM = 1<<4;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_TRUSTED_BY_MCAFEE = 1<<5;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_HOW_TO_DO = 1<<6;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_DEFAULT = 1<<7;
    
    private Activity mParent;    
    /**
     * Null until createExposureHelpDialog inflates it; prepareExposureHelpDialog replaces its only
     * child on each call.
     */
    private ViewGroup mExpusureContainer = null;
    /**
     * Null until createAdlibHelpDialog inflates it; prepareAdlibHelpDialog only filters its
     * existing children in place.
     */
    private ViewGroup mAdlibContainer = null;
    
    private TutorialDialogFactory() {
    	
    }
    
    /**
     * The private constructor forces this factory method, which stores the Activity later used for
     * every builder, inflater and string lookup.
     */
    public static TutorialDialogFactory create(Activity parent) {
    	TutorialDialogFactory instance = new TutorialDialogFactory();
    	instance.mParent = parent;
    	
    	return instance;
    }
    
    /**
     * create  a new alert dialog.
     */
    public Dialog createTustAlertDialog(OnClickListener lister) {
    	// The dialog is not cancelable, so it can only be left through the close button, whose
    	// clicks go to the caller's listener.
    	Builder builder = new Builder(mParent);
    	builder.setTitle(R.string.ap_alert_keep_notable_app_title);
		builder.setMessage(R.string.ap_alert_keep_notable_app);
		builder.setBtnPaneOrientation(0);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.btn_close, 0, lister);
    	return builder.create();    	
	}
    
    /**
     * Create a dialog for show setting help and list tutorial.
     * @param dialogId - tutorial dialog type.
     * @return the dialog, or null for an unknown type.
     */
    public Dialog createTutorialDialog(int dialogId) {
    	// Any id not matched below, including DIALOG_ALERT, leaves this null and the caller
    	// receives null.
    	Dialog dialog = null;
    	Builder builder = new Builder(mParent);
    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "create dialog of " + dialogId);    		
    	}
    	if (dialogId == DIALOG_EXPOSURE_HELP_TUTORIAL) {
    		dialog = createExposureHelpDialog(builder);
    	} else if (dialogId == TUTORIAL_DIALOG_START) {
            dialog = createStartTutorialDialog(builder);
        } else if (dialogId == DIALOG_ADLIB_HELP_TUTORIAL) {
        	dialog = createAdlibHelpDialog(builder);
        }
    	
    	return dialog;
    }
    
    /**
     * The passed dialog is not touched; the work goes through the container fields stored by the
     * earlier create call. Ids other than exposure and adlib are ignored.
     */
    public void prepareDialog(int dialogId, Dialog dialog, int flags) {
    	if (dialogId == DIALOG_EXPOSURE_HELP_TUTORIAL) {
    		prepareExposureHelpDialog(flags);    		
    	} else if (dialogId == DIALOG_ADLIB_HELP_TUTORIAL) {
    		prepareAdlibHelpDialog(flags);
    	}
    }
    
    /**
     * Each of the four risk rows gets a bold title, a dash and a summary from two string resources
     * rendered by Html.fromHtml. It assumes the rated layout, which holds all four ids; a missing
     * id gives a null TextView and setText throws.
     */
    private void setRatedContent(View view) {
    	final TextView high = (TextView)view.findViewById(R.id.ap_tutorial_risk_high);
    	high.setText(Html.fromHtml(String.format("<font><b>%s</b></font><font> - %s</font>",
    			mParent.getString(R.string.ap_tutorial_risk_high_title), 
    			mParent.getString(R.string.ap_tutorial_risk_high_summary))));
    	final TextView medium = (TextView)view.findViewById(R.id.ap_tutorial_risk_medium);
    	medium.setText(Html.fromHtml(String.format("<font><b>%s</b></font><font> - %s</font>",
    			mParent.getString(R.string.ap_tutorial_risk_medium_title), 
    			mParent.getString(R.string.ap_tutorial_risk_medium_summary))));
    	final TextView low = (TextView)view.findViewById(R.id.ap_tutorial_risk_low);
    	low.setText(Html.fromHtml(String.format("<font><b>%s</b></font><font> - %s</font>",
    			mParent.getString(R.string.ap_tutorial_risk_low_title), 
    			mParent.getString(R.string.ap_tutorial_risk_low_summary))));
    	final TextView none = (TextView)view.findViewById(R.id.ap_tutorial_risk_none);
    	none.setText(Html.fromHtml(String.format("<font><b>%s</b></font><font> - %s</font>",
    			mParent.getString(R.string.none_string), 
    			mParent.getString(R.string.ap_tutorial_risk_none_summary))));
    }
    
    /**
     * Each help container is shown or hidden by its own flag bit. The null checks let the same
     * method serve layouts that lack some containers; a container absent from the layout is simply
     * skipped.
     */
    private void filterSystemAndPartnerAppHelp(View view, int flags) {
    	View trustbyMcafee = view.findViewById(R.id.trust_by_mcafee_app_help_container);
    	if (trustbyMcafee != null) {
    		if ((flags & EXPOSURE_DIALOG_FLAG_HELP_TRUSTED_BY_MCAFEE) == EXPOSURE_DIALOG_FLAG_HELP_TRUSTED_BY_MCAFEE) {
        		trustbyMcafee.setVisibility(View.VISIBLE);
        		// With both the trusted and not-rated bits set, the not-rated help text and the
        		// trusted divider are hidden, leaving only the trusted block.
        		if ((flags & EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED) == EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED) {
        			final View titleTv = view.findViewById(R.id.norated_help_title);
        			titleTv.setVisibility(View.GONE);
        			final View contentTv = view.findViewById(R.id.norated_help_content);
        			contentTv.setVisibility(View.GONE);
        			final View detailsTv = view.findViewById(R.id.norated_help_title);
        			detailsTv.setVisibility(View.GONE);
        			final View dividerTv = view.findViewById(R.id.trust_by_mcafee_app_help_divider);
        			dividerTv.setVisibility(View.GONE);
        		}
        	} else {
        		trustbyMcafee.setVisibility(View.GONE);
        	}
    	}
    	View systemView = view.findViewById(R.id.system_app_help_container);
    	if (systemView != null) {
    		if ((flags & EXPOSURE_DIALOG_FLAG_HELP_SYSTEM) == EXPOSURE_DIALOG_FLAG_HELP_SYSTEM) {
    			systemView.setVisibility(View.VISIBLE);
        	} else {
        		systemView.setVisibility(View.GONE);
        	}
    	}
    	
    	View howtodo = view.findViewById(R.id.how_to_do_help_container);
    	if (howtodo != null) {
    		if ((flags & EXPOSURE_DIALOG_FLAG_HELP_HOW_TO_DO) == EXPOSURE_DIALOG_FLAG_HELP_HOW_TO_DO) {
    			howtodo.setVisibility(View.VISIBLE);
        	} else {
        		howtodo.setVisibility(View.GONE);
        	}
    	}
    }
    
    private void prepareAdlibHelpDialog(int flags) {
    	if (mAdlibContainer != null) {
    		filterSystemAndPartnerAppHelp(mAdlibContainer, flags);
    	}
    }
    
    private void prepareExposureHelpDialog(int flags) {
    	// A fresh view is inflated for every prepare call, so no visibility state from a previous
    	// set of flags carries over.
    	View newView = createExpusreView(flags);
    	if (newView != null && mExpusureContainer != null) {
    		// Removing first keeps exactly one content view in the container after repeated
    		// prepares.
    		mExpusureContainer.removeAllViews();
    		mExpusureContainer.addView(newView);
    	}
    }
    
    private View createExpusreView(int flags) {
    	View expusureView = null;
    	int viewId = -1;
    	boolean shouldSetRated = false;
    	LayoutInflater inflater = LayoutInflater.from(mParent);
    	// Layout choice follows a fixed precedence: RATED first, then NOT_RATED, then ABOVE or
    	// WITHIN, else the cloud layout. For flags 3 (RATED | NOT_RATED) the rated layout wins.
    	if ((flags & EXPOSURE_DIALOG_FLAG_HELP_RATED) == EXPOSURE_DIALOG_FLAG_HELP_RATED) {
    		viewId = R.layout.ap_tutorial_rated;
    		shouldSetRated = true;
    	} else if ((flags & EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED) == EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED) {
    		viewId = R.layout.ap_tutorial_notrated;
    	} else if (((flags & EXPOSURE_DIALOG_FLAG_HELP_ABOVE) == EXPOSURE_DIALOG_FLAG_HELP_ABOVE) || ((flags & EXPOSURE_DIALOG_FLAG_HELP_WITHIN) == EXPOSURE_DIALOG_FLAG_HELP_WITHIN)) {
    		viewId = R.layout.ap_tutorial_with_category;
    	} else {
    		viewId = R.layout.ap_tutorial_cloud;
    	}
    	
    	if (viewId != -1) {
    		// Inflated without a parent; prepareExposureHelpDialog attaches it to the container
    		// afterwards.
    		expusureView = inflater.inflate(viewId, null);
    		filterSystemAndPartnerAppHelp(expusureView, flags);
    		// Only the rated layout has the risk rows, so the rated text is set only on that
    		// branch.
    		if (shouldSetRated) {
        		setRatedContent(expusureView);
        	}
    	}
    	
    	return expusureView;
    }
    
    /**
     * create help dialog.
     */
    private Dialog createExposureHelpDialog(Builder builder) {
    	Logger.debug("TutorialDialog", "create help dialog.");
    	builder = new Builder(mParent);
    	LayoutInflater inflater = LayoutInflater.from(mParent);
    	// Kept in a field so later prepareDialog calls can swap the content inside this same
    	// dialog.
    	mExpusureContainer = (ViewGroup)inflater.inflate(R.layout.ap_tutorial, null);
    	builder.setView(mExpusureContainer);
		builder.setBtnPaneOrientation(0);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.btn_close, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The close button only dismisses; it changes no state.
						dialog.dismiss();
					}
				});		
    	
		return builder.create();
    }
    
    private Dialog createAdlibHelpDialog(Builder builder) {
    	Logger.debug("TutorialDialog", "create help dialog.");
    	builder = new Builder(mParent);
    	LayoutInflater inflater = LayoutInflater.from(mParent);
    	// The adlib layout is filtered in place later rather than rebuilt, so its children persist
    	// between prepares.
    	mAdlibContainer = (ViewGroup)inflater.inflate(R.layout.ap_tutorial_adlib, null);
    	builder.setView(mAdlibContainer);
		builder.setBtnPaneOrientation(0);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.btn_close, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		
		return builder.create();
    }
    
    /**
     * create the dialog that starts the tutorial
     */
    private AlertDialog createStartTutorialDialog(Builder builder) {
    	View layout = LayoutInflater.from(mParent).inflate(R.layout.ap_tutorial_start, null);
		builder.setView(layout);
		builder.setBtnPaneOrientation(0);
		builder.setCancelable(false);
		// Read once when the dialog is built, so the button label and type stay fixed for the
		// dialog's lifetime even if the setting changes.
		final boolean needShowTutorial = AppPrivacyManager.getInstance(mParent).isShowTutorial();
		// The label is the get-started text while the tutorial is pending, otherwise the close
		// text.
		final int startBtnText = needShowTutorial ? R.string.ap_tutorial_get_start : R.string.btn_close;
		final int startBtnType = needShowTutorial ? 0 : 1;
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "needShowTutorial : " + needShowTutorial);
        }
		builder.setNegativeButton(startBtnText, startBtnType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
            	// Clearing the setting means dialogs built after this click read false and get the
            	// close label instead.
            	if (needShowTutorial) {
            		AppPrivacyManager.getInstance(mParent).setShowTutorial(false);
            		Logger.debug("TutorialDialog", "setShowTutorial to false");
            	}
                d.dismiss();
            }
        });
		
        return builder.create();
    }
}
