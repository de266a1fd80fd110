package com.zenrivio.share.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.intel.android.log.Logger;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

/**
 * Show a share pop up view on the window specified by context
 * 
 *
 */
public final class SharePopup {

	/**
	 * Callback use for from custom view for changing something perform by the 
	 * provider of this pop up. For example, hide the pop up view
	 */
	public interface ShareCallback {
		void remove();
		void update();
	}
	
	private Context mContext = null;
	private WindowManager mWinManager = null;
	private WindowManager.LayoutParams mLayoutParams = null;
	private ShareView mShareView = null;
	private ShareCallback mShareCallback = new PopCallback();
	private String mTitle = null;
	private String mSummary = null;
	private String mTip = null;
	private String mShareContent = null;
	private String mSubject = null;
	private String mBody = null;
	private String mCompaign = null;
	private long mDismissDuration = -1;
	private Runnable mPositiveAction = null;
	private Runnable mNegativeAction = null;
	private Runnable mDisableAction = null;
	/**
	 * Constructor
	 * @param context which is an normal android context which will indicate 
	 *        how to show this popup 
	 */
	public SharePopup(Context context) {
		/*
		 * initialize all member field for current objects
		 */
		mContext = context.getApplicationContext();
		// Uses the caller's context here, unlike mContext, which holds the application context.
		mWinManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		mLayoutParams = new WindowManager.LayoutParams();
		
		// initialize the layout parameter for ShareView
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM 
				            | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		mLayoutParams.gravity = Gravity.BOTTOM;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		mLayoutParams.dimAmount = 0.5f;
		// A toast-type window, added straight through the WindowManager rather than through an
		// activity.
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		mLayoutParams.windowAnimations = R.style.AnimationPopFromBottom;
	}
	
	/**
	 * Dismiss popup if it was displayed
	 */
	private void dismiss() {
		// A null parent means the view is not attached, so dismiss() can be called before show()
		// or more than once.
		if (mShareView != null && mShareView.getParent() != null) {
			mWinManager.removeView(mShareView); 
		}
	}
	
	/**
	 * report screen is shown
	 */
	private void reportScreenShare() {
		ReportBuilder.reportScreen(mContext, "Promotion - Share", "General", null, true, null);
		Logger.debug("REPORT", "reportScreenShare");
	}
	
	/**
	 * Set the share body text
	 * @param body which will be the body of share text
	 */
	public void setBody(final String body) {
		mBody = body;
	}
	
	/**
	 * Set the disable button action for current share pop 
	 * @param action which will be performed when user response disable button
	 */
	public void setDisableAction(final Runnable action) {
		mDisableAction = action;
	}
	
	/**
	 * Set the automatic dismiss duration 
	 * @param duration which is passed to the share view
	 */
	public void setDismissDuration(long duration) {
		mDismissDuration = duration;
	}
	
	/**
	 * Set the negative button action
	 * @param action which will be performed when user response negative button
	 */
	public void setNegativeAction(final Runnable action) {
		mNegativeAction = action;
	}
	
	/**
	 * Set the positive button action
	 * @param action which will be performed when user response positive button
	 */
	public void setPositiveAction(final Runnable action) {
		mPositiveAction = action;
	}
	
	/**
	 * Set the compaign of share content
	 * @param campaign which will be passed to the share view with share content
	 */
	public void setShareCompaign(final String campaign) {
		mCompaign = campaign;
	}
	
	/**
	 * Set the share contents
	 * @param content which will be shared with other people
	 */
	public void setShareContent(final String content) {
		mShareContent = content;
	}
	
	/**
	 * Set the share subject
	 * @param subject which will be the subject of share text
	 */
	public void setSubject(final String subject) {
		mSubject = subject;
	}
	
	/**
	 * Set the summary text for current share popup
	 * @param summary which will be displayed in the popup
	 */
	public void setSummary(final String summary) {
		mSummary = summary;
	}
	
	/**
	 * Set the tip text for current share popup
	 * @param tip which will be displayed in the popup
	 */
	public void setTip(final String tip) {
		mTip = tip;
	}
	
	/**
	 * Set the title for current share popup
	 * @param title which will be displayed in the popup
	 */
	public void setTitle(final String title) {
		mTitle = title;
	}
	
	/**
	 * Show this pop up
	 */
	public void show() {
		/*
		 * create popup view
		 */
		if (mShareView == null) {
			mShareView = (ShareView)View.inflate(mContext, R.layout.share_view, null);
			mShareView.setCallback(mShareCallback);
			mShareView.setTitle(mTitle);
			mShareView.setSummary(mSummary);
			mShareView.setTip(mTip);
			mShareView.setShareContent(mShareContent);
			mShareView.setShareCompaign(mCompaign);
			mShareView.setSubject(mSubject);
			mShareView.setBody(mBody);
			mShareView.setPositiveAction(mPositiveAction);
			mShareView.setNegativeAction(mNegativeAction);
			mShareView.setDisableAction(mDisableAction);
			mShareView.setDismissDuration(mDismissDuration);
		}
		
		// Adds and reports only when the view is detached. Calling show() while the popup is
		// visible does neither.
		if (mShareView.getParent() == null) {
			mWinManager.addView(mShareView, mLayoutParams);
			
			/*
			 * Do the screen report work for this screen
			 */
			reportScreenShare();
		}
	}
	
	/**
	 * This is a basic implementation for {@link ShareCallback}
	 */
	class PopCallback implements ShareCallback {
		@Override
		public void remove() {
			dismiss();
		}

		@Override
		public void update() {
			// Does nothing before the first show(), because no view exists yet.
			if (mWinManager != null && mShareView != null) {
				mWinManager.updateViewLayout(mShareView, mLayoutParams);
			}
		}
		
	}
}
