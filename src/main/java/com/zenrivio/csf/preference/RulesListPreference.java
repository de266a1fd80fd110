/*
 * A list preference whose summary is a format pattern filled with the label of the selected entry.
 * The pattern is read from the summary attribute at construction, replaced through setSummary, and
 * applied again whenever setValue changes the selection. With no pattern, or no selected entry,
 * the parent's plain summary is used.
 */
package com.zenrivio.csf.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.wrapper.TypedArrayWrapper;
import android.util.AttributeSet;

import com.zenrivio.preference.ListPreference;
import com.zenrivio.resources.R;

public class RulesListPreference extends ListPreference {

	private String mSummary;
	
	public RulesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Reads the raw summary attribute so it can act as a String.format pattern; for example
		// "Block %s" with entry "All" gives "Block All".
		TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.Preference, 0, 0));
		mSummary = array.getString(R.styleable.Preference_android_summary);
		array.recycle();
	}
	
	@Override
	public CharSequence getSummary() {
		final CharSequence entry = getEntry();
		return (mSummary != null && entry != null 
				? String.format(mSummary, entry)
				: super.getSummary());
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		// A null summary clears the stored pattern, a different non-null one replaces it, and an
		// equal one leaves it unchanged.
		if (summary == null && mSummary != null) {
			mSummary = null;
		} else if (summary != null && !summary.equals(mSummary)) {
			mSummary = summary.toString();
		}
		
		final CharSequence entry = getEntry();
		super.setSummary(mSummary != null && entry != null
				? String.format(mSummary, entry)
				: summary);
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		// Refresh the summary so it shows the newly selected entry
		super.setSummary(getSummary());
	}
	
}
