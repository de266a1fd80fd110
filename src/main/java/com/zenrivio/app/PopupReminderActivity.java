/*
 * Shows a transient reminder as a PopupWindow over an otherwise blank activity and closes the
 * activity when the reminder goes away. The activity sets a bare View as its content, asks the
 * subclass for a window in onPostCreate through a Builder it hands over, and shows that window at
 * the screen's end edge once the activity is attached. Dismissing the popup, touching outside it,
 * or 30 seconds after the first window focus all finish the activity. When the activity detaches,
 * the popup is dismissed, and when it is destroyed, the pending timeout is removed. The nested
 * Builder inflates the reminder layout, wires its buttons, checkbox and link, and reports clicks
 * back through typed listener callbacks.
 */
package com.zenrivio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

/**
 * Subclasses only supply the popup through onCreatePopupWindow; if that returns null, the activity
 * shows just its blank content view and still closes on touch or timeout.
 */
public abstract class PopupReminderActivity extends Activity {
	
	private View mContainer;
	private PopupWindow mWindow;
	
	/**
	 * Created on the first focus gain and kept afterwards, so the timeout is scheduled once, not
	 * on every focus change.
	 */
	private Handler mTimeOutHandler = null;
	
    /**
     * 30 * 1000 ms gives a 30-second lifetime, counted from the first time the window gains focus.
     */
    private final long SHOW_TIME = 30 * 1000; //ms
	
	public final static String TAG = "PopupReminderActivity";
	
	/**
	 * Does nothing until onPostCreate has produced a window; the blank content view serves only as
	 * the anchor whose window token showAtLocation needs.
	 */
	private void show() {
		if(mWindow != null) {
			mWindow.update();
            // Right-to-left layouts put the popup against the left edge and others against the
            // right, so it always sits on the end side, vertically centred with no offset.
            if (CommonPhoneUtils.isRightToLeft(PopupReminderActivity.this)) {
    			mWindow.showAtLocation(mContainer, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0);
            } else {
    			mWindow.showAtLocation(mContainer, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0);
            }
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();		
		show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.debug(TAG, "onCreate");
		
		// Lets the reminder appear over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		mContainer = new View(this);
		setContentView(mContainer);
	}
	
    /**
     * Receives a Builder already bound to this activity; an implementation configures it and
     * returns the window from Builder.create, or null for no popup.
     */
    protected abstract PopupWindow onCreatePopupWindow(Bundle savedInstanceState, Builder builder);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mTimeOutHandler != null) {
			// Drops the pending timeout so its finish() cannot run against an already destroyed
			// activity.
			mTimeOutHandler.removeCallbacksAndMessages(null);
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dismissing here keeps the popup from outliving the activity window it is anchored to;
		// the dismiss listener then sees isFinishing() and does nothing further.
		if(mWindow != null) {
			mWindow.dismiss();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		Builder builder = new Builder(this);
		// Built in onPostCreate, after onCreate has set the anchor view, and before
		// onAttachedToWindow calls show().
		mWindow = onCreatePopupWindow(savedInstanceState, builder);
		if(mWindow != null) {
			mWindow.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss() {
					// The guard skips a second finish() when the dismissal is itself a result of
					// the activity finishing.
					if (!isFinishing()) {
						finish();
					}
				}
			});
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches delivered to the activity's own window, which lie outside the popup, close the
		// reminder.
		finish();
		return true;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The handler is created on the main thread here, so the timeout Runnable also runs there.
		if(hasFocus && (mTimeOutHandler == null)) {
			mTimeOutHandler = new Handler();
			mTimeOutHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Logger.debug(TAG, "time out");
					finish();
				}
			}, SHOW_TIME);
		}
	}
	
	/**
	 * Collects texts, appearances and listeners first, then builds the window in create(); it also
	 * acts as the click and check listener for the widgets it builds, and forwards events by
	 * ButtonType.
	 */
	public static final class Builder implements
			View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		public enum ButtonType {
			BUTTON_TYPE_POSITIVE,
			BUTTON_TYPE_NEGATIVE,
			BUTTON_TYPE_LINKE,
			BUTTON_TYPE_CHECKBOX
		}
		
		private CharSequence mContent;
		
		private Button mPositiveButton = null;
		private Button mNegativeButton = null;
		
		private TextView mContentView = null;
		private CharSequence mSummary;
		private TextView mSummaryView = null;
		private TextView mLinkView = null;
		private View mCheckBoxContainer;
		
		private View mLayout;
		private Context mContext;
		private PopupWindow mWindow;
		
		private View mCross = null;
		
		/**
		 * Holds what setButton stored for one button; text and listener stay null until set.
		 */
		private static class ButtonAttr {
			private CharSequence text;
			private OnClickListener listener;
		}
		
		private static class CheckBoxAttr {
			private CharSequence text;
			private OnCheckListener listener;
			private boolean checked;
		}
		
		public Builder setContent(CharSequence content) {
			mContent = content;
			return this;
		}
		
		/**
		 * The checkbox type is ignored here; a later call for the same type overwrites the earlier
		 * text and listener.
		 */
		public Builder setButton(ButtonType type, CharSequence text, OnClickListener listener) {
			switch (type) {
				case BUTTON_TYPE_POSITIVE:
					mPositiveAttr.text = text;
					mPositiveAttr.listener = listener;
					break;
				case BUTTON_TYPE_NEGATIVE:
					mNegativeAttr.text = text;
					mNegativeAttr.listener = listener;
					break;
				case BUTTON_TYPE_LINKE:
					mLinkAttr.text = text;
					mLinkAttr.listener = listener;
					break;
				default:
					break;
			}
			return this;
		}
		
		/**
		 * Any type other than BUTTON_TYPE_CHECKBOX leaves the checkbox settings unchanged.
		 */
		public Builder setCheckBox(ButtonType type, CharSequence text, boolean checked, OnCheckListener listener) {
			if(type == ButtonType.BUTTON_TYPE_CHECKBOX) {
				mCheckBoxAttr.text = text;
				mCheckBoxAttr.listener = listener;
				mCheckBoxAttr.checked = checked;
			}
			return this;
		}
		
		public Builder setSummary(CharSequence summary) {
			mSummary = summary;
			return this;
		}
		
		private ButtonAttr 	mPositiveAttr = new ButtonAttr();
		private ButtonAttr 	mNegativeAttr = new ButtonAttr();
		private ButtonAttr 	mLinkAttr = new ButtonAttr();
		private CheckBoxAttr mCheckBoxAttr = new CheckBoxAttr();
		private int mSummaryApperance = 0;
		private int mContentApperance = 0;
		
		public Builder setSummaryApperance(int value) {
			mSummaryApperance = value;
			return this;
		}

		public Builder setContentAppearance(int value) {
			mContentApperance = value;
			return this;
		}

		/**
		 * Private, so only the enclosing activity creates builders, always bound to that
		 * activity's context.
		 */
		private Builder(Context context) {
			mContext = context;
		}
		
		/**
		 * A span over the whole link text whose click goes to Builder.onClick instead of opening
		 * the text as a URL; the click arrives with the link TextView, whose id selects the link
		 * branch.
		 */
		private class MyURLSpan extends URLSpan {
			MyURLSpan(String url) {
				super(url);
			}
			
			@Override
			public void onClick(View widget) {
			    Builder.this.onClick(widget);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Only the colour is replaced; the rest of the standard link styling from super
				// stays.
				ds.setColor(mContext.getResources().getColor(R.color.text_link_reminder));
			}
		}
		
		@SuppressLint("NewApi")
		private void initPopupWindow(Bundle savedInstanceState) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			
			// A throwaway FrameLayout parent lets the layout's root parameters resolve without
			// attaching the view anywhere.
			mLayout = inflater.inflate(R.layout.reminder_popup,
					new FrameLayout(mContext),
					false);


			mWindow = new PopupWindow(mLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			TextView title = (TextView)mLayout.findViewById(R.id.product_name);
			// The title is looked up through Product by the key "product_name", not taken from the
			// builder.
			title.setText(Product.getString(mContext, "product_name"));
			mCross = mLayout.findViewById(R.id.cross);
			mCross.setOnClickListener(this);
			
			mContentView = (TextView)mLayout.findViewById(R.id.content);
			mContentView.setText(mContent);
			mContentView.setClickable(false);
			mContentView.setTextAppearance(mContext, mContentApperance);

			mSummaryView = (TextView)mLayout.findViewById(R.id.summary);
			mSummaryView.setText(mSummary);
			mSummaryView.setClickable(false);
			mSummaryView.setTextAppearance(mContext, mSummaryApperance);
			
			mPositiveButton = (Button)mLayout.findViewById(R.id.yes);
			mNegativeButton = (Button)mLayout.findViewById(R.id.no);
			mPositiveButton.setText(mPositiveAttr.text);
			mNegativeButton.setText(mNegativeAttr.text);
			mPositiveButton.setOnClickListener(this);
			mNegativeButton.setOnClickListener(this);
			
			mCheckBoxContainer = mLayout.findViewById(R.id.checkbox_container);
			// The checkbox row is hidden only when it has neither text nor listener; a label alone
			// shows the row without a checkbox.
			if(mCheckBoxAttr == null || (TextUtils.isEmpty(mCheckBoxAttr.text) && mCheckBoxAttr.listener == null)) {
				mCheckBoxContainer.setVisibility(View.GONE);
			} else {
				mCheckBoxContainer.setVisibility(View.VISIBLE);
				TextView lable = (TextView)mCheckBoxContainer.findViewById(R.id.switch_label);
				if(!TextUtils.isEmpty(mCheckBoxAttr.text)) {
					lable.setVisibility(View.VISIBLE);
					lable.setText(mCheckBoxAttr.text);
				} else {
					lable.setVisibility(View.GONE);
				}
				
				CheckBox checkBox = (CheckBox)mCheckBoxContainer.findViewById(android.R.id.checkbox);
				if(mCheckBoxAttr.listener != null) {
					checkBox.setVisibility(View.VISIBLE);
					// The stored state is applied before the change listener is attached, so
					// setting it does not send an onCheck callback.
					checkBox.setChecked(mCheckBoxAttr.checked);
					// Clicking anywhere on the row toggles the box through onClick, which then
					// reports the change through onCheckedChanged.
					mCheckBoxContainer.setOnClickListener(this);						
					checkBox.setOnCheckedChangeListener(this);
				} else {
					checkBox.setVisibility(View.GONE);
				}
			}
			
			

			
			mLinkView = (TextView)mLayout.findViewById(R.id.no_reminder);
			mLinkView.setMovementMethod(LinkMovementMethod.getInstance());
			
            // Without link text, the link view keeps whatever text the layout gives it.
            if (mLinkAttr != null && mLinkAttr.text != null) {
                Spannable spannable = new SpannableString(mLinkAttr.text);
                MyURLSpan mySpannable = new MyURLSpan(mLinkAttr.text.toString());
                // Spans from 0 to length, so the entire text is one clickable link.
                spannable.setSpan(mySpannable, 0, mLinkAttr.text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                mLinkView.setText(spannable);
            }
            
            float radiu = mContext.getResources().getDimension(R.dimen.reminder_titlebar_content_radius);
            // RoundRectShape takes x/y radius pairs clockwise from top-left; RTL rounds the
            // bottom-right corner (indices 4,5) and LTR the bottom-left (6,7), so the corner
            // facing the screen's centre is the rounded one.
            float[] outerR = CommonPhoneUtils.isRightToLeft(mContext) ? 
            		new float[]{0, 0, 0, 0, radiu, radiu, 0, 0} :
            			new float[]{0, 0, 0, 0, 0, 0, radiu, radiu};
            RoundRectShape rr = new RoundRectShape(outerR, null, null);
            ShapeDrawable drawable = new ShapeDrawable(rr);
            drawable.getPaint().setColor(mContext.getResources().getColor(R.color.bg_reminder_popup));

            // setBackground exists only from Jelly Bean on; older releases use the deprecated
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            	mLayout.findViewById(R.id.reminder_content).setBackgroundDrawable(drawable); 
            } else {
            	mLayout.findViewById(R.id.reminder_content).setBackground(drawable);
            }
			mWindow.setAnimationStyle(R.style.AnimationPopFromEnd);
		}

		/**
		 * Each call inflates a new layout and replaces mWindow, so the window returned by the
		 * latest call is the one the cross button dismisses.
		 */
		public PopupWindow create(Bundle savedInstanceState) {	
			initPopupWindow(savedInstanceState);
			return mWindow;
		}

		@Override
		public void onClick(View v) {
            // Only the cross dismisses the window here; the positive, negative and link branches
            // just call their listeners and leave the popup open.
            if (v.getId() == R.id.cross) {
                mWindow.dismiss();
            } else if (v.getId() == R.id.yes) {
				if (mPositiveAttr != null && mPositiveAttr.listener != null) {
					mPositiveAttr.listener.onClick(ButtonType.BUTTON_TYPE_POSITIVE);
				}
			} else if (v.getId() == R.id.no) {
				if (mNegativeAttr != null && mNegativeAttr.listener != null) {
					mNegativeAttr.listener.onClick(ButtonType.BUTTON_TYPE_NEGATIVE);
				}
			} else if (v.getId() == R.id.no_reminder) {
				if (mLinkAttr != null && mLinkAttr.listener != null) {
					mLinkAttr.listener.onClick(ButtonType.BUTTON_TYPE_LINKE);
				}
			} else if (v.getId() == R.id.checkbox_container) {
				if (mCheckBoxAttr != null && mCheckBoxAttr.listener != null) {
					CheckBox checkBox = (CheckBox) mCheckBoxContainer.findViewById(android.R.id.checkbox);
					// Toggling the box fires onCheckedChanged, so a row click reaches the listener
					// the same way as a direct tap on the box.
					checkBox.setChecked(!checkBox.isChecked());
				}
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Reports the new state with the checkbox type, both for direct taps and for toggles
			// from row clicks.
			if(mCheckBoxAttr != null && mCheckBoxAttr.listener != null) {
				mCheckBoxAttr.listener.onCheck(ButtonType.BUTTON_TYPE_CHECKBOX, isChecked);
			}
		}
		
		public interface OnClickListener {
			public void onClick(ButtonType type);
		}
		
		public interface OnCheckListener {
			public void onCheck(ButtonType type, boolean isChecked);
		}
	}
}
