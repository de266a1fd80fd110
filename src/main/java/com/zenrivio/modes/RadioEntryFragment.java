/*
 * One mode row in the mode list: a radio button mirrors the row's selection and a next arrow opens
 * EditModeFragment for editing. LaunchModeFragment fills customName, profileName and isLocked. It
 * reads getModeName, which returns customName, and getAttrClickable, whose false value marks the
 * main mode.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.intel.android.debug.Tracer;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.resources.R;

public class RadioEntryFragment extends EntryFragment {

	/**
	 * Set from the modeclickable layout attribute in onInflate2; it stays false when the attribute
	 * is absent.
	 */
	private boolean mAttrClickable;
	public static final String STACKNAME_MODE_ENTRY_APMENU = "RadioEntryFragment";
	private static final String TAG = "RadioEntryFragment";
	RadioButton radioMode;
	ImageView imgViewNext;
	String customName;
	String profileName;
	boolean isLocked;

	@Override
	public boolean takeAction() {
		return true;
	}

	/**
	 * Bundles the row's custom name, lock flag and profile name, then starts the class set in
	 * onInitializeAttributes in the subPane container.
	 */
	private void editMode() {
		Bundle args = new Bundle();
		args.putString("EXTRA_MODE_TITLE", customName);
		args.putBoolean("EXTRA_ISLOCKED", isLocked);
		args.putString("EXTRA_PROFILENAME", profileName);
		startFragment(mAttrFragmentClass, mAttrFragmentContainerView,
				mAttrFragmentTag, args);

	}

	public boolean getAttrClickable() {
		return mAttrClickable;
	}

	public String getModeName() {
		return customName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		radioMode = (RadioButton) view.findViewById(R.id.radioButton1);
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "onCreate View:::::::" + radioMode);
		}

		radioMode.setOnClickListener(this);

		imgViewNext = (ImageView) view.findViewById(R.id.next);
		imgViewNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only clickable rows open the editor, so the arrow does nothing on the main row.
				if (getAttrClickable()) {
					editMode();
				}
			}
		});
		return view;
	}

	@Override
	public void onInflate2(final Context context, final AttributeSet attributes,
			final Bundle bundle) {
		super.onInflate2(context, attributes, bundle);

		// Reads only the modeclickable attribute; the array is recycled after the loop, as
		// obtainStyledAttributes requires.
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attributes,
				R.styleable.RadioEntryFragment));
		final int indexCount = array.getIndexCount();
		for (int index = 0; index < indexCount; ++index) {
			int attr = array.getIndex(index);
			if (attr == R.styleable.RadioEntryFragment_modeclickable) {
				mAttrClickable = array.getBoolean(attr, true);

			}

		}
		array.recycle();
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrLayout = R.layout.radio_fragment_layout;
		mAttrFragmentClass = EditModeFragment.class.getName();
		mAttrFragmentContainerView = R.id.subPane;
		mAttrFragmentStack = STACKNAME_MODE_ENTRY_APMENU;

	}

	public void setAttrClickable(boolean attrClickable) {
		this.mAttrClickable = attrClickable;
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, "setSelected:::::::" + radioMode + " selected:"
					+ selected);
		}
		// setSelected can run before onCreateView has found the button, and in that case the check
		// skips the radio update.
		if (radioMode != null) {
			radioMode.setChecked(selected);
		}

	}

}
