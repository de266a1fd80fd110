/*
 * Shows a check-box preference whose title carries its on or off state text. The constructor reads
 * the format, texts and colors, then re-applies the title. setChecked and onDependencyChanged
 * re-apply the saved raw title, and setTitle does the formatting, so the visible title follows
 * both the checked and the enabled state. mRawTitle keeps the plain title, so each re-format
 * starts from it and not from an already decorated one.
 */
package com.zenrivio.preference;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenrivio.resources.R;

/**
 * Preference appears the on/off status.
 * 
 * Note:<br/>
 * 1. changing onText or offText or the default one(reading from strings.xml or styleable.xml)<br/>
 * 2. appending an html format title for CheckBoxPreference, if the Preference is checked and onText is not null.<br/>
 * 3. appending an html format title for CheckBoxPreference, if the Preference is unchecked and offText is not null.<br/>
 */
public class OnOffPreference extends CheckBoxPreference {

	private String mRawTitle;
	/**
	 * The arguments are the title, the color as six hex digits and the state text. With title
	 * "Sync", onColor 0xFF00FF00 and onText "On", the title shows "Sync" followed by " On" in
	 * color #00FF00.
	 */
	private String mTitleFormat = "<font>%s</font><font color=\"#%06X\"> %s</font>";
	/**
	 * Used while disabled: the plain title and the state text with no color, for example "Sync
	 * On".
	 */
	private String mTitleDisableFormat = "%s %s";
	private String mOnText = null;
	private String mOffText = null;
	/**
	 * Both colors default to 0, which prints as 000000 when the attribute is absent.
	 */
	private int mOnColor = 0;
	private int mOffColor = 0;
	
	public OnOffPreference(Context context) {
        this(context, null);
    }

    public OnOffPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.onOffPreferenceStyle);
    }

	public OnOffPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
				
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.OnOffPreference, defStyle, 0));
		int n = array.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = array.getIndex(i);
			if (attr == R.styleable.OnOffPreference_titleFormat) {
				mTitleFormat = array.getString(attr);
				continue;
			} 
			if (attr == R.styleable.OnOffPreference_onText) {
				mOnText = array.getString(attr);
				continue;
			} 
			if (attr == R.styleable.OnOffPreference_offText) {
				mOffText = array.getString(attr);
				continue;
			} 
			if (attr == R.styleable.OnOffPreference_onColor) {
				mOnColor = array.getColor(attr, mOnColor);
				continue;
			} 
			if (attr == R.styleable.OnOffPreference_offColor) {
				mOffColor = array.getColor(attr, mOffColor);
				continue;
			} 
		}
		array.recycle();

		// Re-applies the title now that format, texts and colors are set; any title applied during
		// the superclass constructor ran before these fields were assigned.
		setTitle(getTitle());
	}
	
	/* (non-Javadoc)
	 * @see android.preference.Preference#onDependencyChanged(android.preference.Preference, boolean)
	 */
	@Override
	public void onDependencyChanged(android.preference.Preference dependency,
			boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);
		// A dependency change can alter the enabled state, which chooses between the colored and
		// plain formats.
		setTitle(mRawTitle);
	}

	/* (non-Javadoc)
	 * @see android.preference.CheckBoxPreference#setChecked(boolean)
	 */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		setTitle(mRawTitle);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored before formatting so later calls re-format from the plain title.
		mRawTitle = title == null ? null : title.toString();
		if (title == null) {
			super.setTitle(title);
			return;
		}
		
		boolean checked = isChecked();
		// Disabled items get plain text without color.
		if (!isEnabled()) {
			if (checked && !TextUtils.isEmpty(mOnText)) {
				super.setTitle(String.format(mTitleDisableFormat, title, mOnText));
			} else if (!checked && !TextUtils.isEmpty(mOffText)) {
				super.setTitle(String.format(mTitleDisableFormat, title, mOffText));
			} else {
				super.setTitle(title);
			}
		} else {
			if (checked && !TextUtils.isEmpty(mOnText)) {
				// The mask drops the alpha byte so %06X prints exactly six digits: 0xFF00FF00
				// becomes 00FF00, where the unmasked value would print FF00FF00. A null or empty
				// state text leaves the title undecorated.
				super.setTitle(Html.fromHtml(String.format(mTitleFormat, title, mOnColor&0x00FFFFFF, mOnText)));
			} else if (!checked && !TextUtils.isEmpty(mOffText)) {
				super.setTitle(Html.fromHtml(String.format(mTitleFormat, title, mOffColor&0x00FFFFFF, mOffText)));
			} else {
				super.setTitle(title);
			}
		}
	}
	
}
