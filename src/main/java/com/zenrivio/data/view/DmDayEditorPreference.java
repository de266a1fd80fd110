/*
 * A preference that edits a day of the month, 1 to 31, in a dialog. It stores the day under its
 * key both in its own SharedPreferences and in the DMConfigSettings storage. onClick opens the
 * dialog, which uses a text field below API level 11 and a NumberPicker otherwise. The OK button
 * checks the day, writes both stores, notifies the change listener, and refreshes the summary,
 * which getSummary reads back from DMConfigSettings. A dialog that is showing is saved into
 * SavedState and reopened on restore.
 */
package com.zenrivio.data.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.resources.R;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.EditText;

public class DmDayEditorPreference extends ListPreference {
    private static final String TAG = "DmDayEditorPreference";

	private Context mContext = null;
	private Dialog mDialog = null;
	private EditText mEditText = null;
    private NumberPicker mNumberPicker = null;
	/**
	 * The NumberPicker listener updates this field, and the OK button overwrites it from whichever
	 * input exists before saving.
	 */
	private int mSelectedDay = 1;

	/**
	 * The parcel holds the superclass state, then an int flag (1 means the dialog was showing),
	 * then the dialog's Bundle. writeToParcel and the Parcel constructor must keep this same
	 * order.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		boolean isDialogShowing;
		Bundle dialogBundle;

		public SavedState(Parcel source) {
			super(source);
			isDialogShowing = source.readInt() == 1;
			dialogBundle = source.readBundle();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(isDialogShowing ? 1 : 0);
			dest.writeBundle(dialogBundle);
		}

		/**
		 * Android uses CREATOR to rebuild SavedState from a Parcel when state is restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public DmDayEditorPreference(Context context) {
		super(context);
		mContext = context;
	}

	public DmDayEditorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// This matches the exact class rather than using instanceof. Any other state goes straight
		// to the superclass unchanged.
		if ((null != state)
				&& state.getClass().equals(
						DmDayEditorPreference.SavedState.class)) {
			DmDayEditorPreference.SavedState myState = (DmDayEditorPreference.SavedState) state;
			super.onRestoreInstanceState(myState.getSuperState());
			if (myState.isDialogShowing) {
				// Reopens the dialog and passes in its saved Bundle, so the dialog gets its
				// previous state back.
				onShowEditorDlg(myState.dialogBundle);
			}
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	public CharSequence getSummary() {
		// Reads from DMConfigSettings with a default of 1, not from the preference's own
		// SharedPreferences; the OK button writes both stores.
		int day = DMConfigSettings.getInt(mContext, getKey(), 1);
		String summary = String.format(
				mContext.getString(R.string.dm_settings_billing_date_summary, String.valueOf(day)));
		return summary;
	}

	@Override
	public void onActivityDestroy() {
		// The dialog reference is cleared so that onSaveInstanceState does not try to save a
		// dismissed dialog.
		if ((null != mDialog) && (mDialog.isShowing())) {
			mDialog.dismiss();
		}
		mDialog = null;
	}

	@Override
	public void onClick() {
		onShowEditorDlg(null);
	}

	private void onShowEditorDlg(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View dayPickView = null;
		int currentDay = DMConfigSettings.getInt(mContext, getKey(), 1);
		// NumberPicker exists only from API level 11, so older devices get a plain text field.
		if (Build.VERSION.SDK_INT < 11) {
    		dayPickView = inflater.inflate(R.layout.dm_preference_day_picker, null);
    		builder.setView(dayPickView);
    		mEditText = (EditText) dayPickView.findViewById(R.id.editor);
    		mEditText.setText(String.valueOf(currentDay));
    		mEditText.setSelection(mEditText.getText().length());
        } else {
        	dayPickView = inflater.inflate(R.layout.dm_preference_number_picker, null);
    		builder.setView(dayPickView);
		    mNumberPicker = (NumberPicker)dayPickView.findViewById(R.id.numberPicker);
		    // The picker's range of 1 to 31 matches the check in the OK handler. With wrapping
		    // off, scrolling stops at the ends.
		    mNumberPicker.setMaxValue(31);
		    mNumberPicker.setMinValue(1);
		    mNumberPicker.setWrapSelectorWheel(false);
		    // Blocking focus on the picker's children keeps its inner text field from gaining
		    // focus, so the value changes by scrolling.
		    mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		    mNumberPicker.setValue(currentDay);
		    mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					mSelectedDay = newVal;
				}
			});
        }
		// Both dialog layouts must contain leftBtn and rightBtn, because the buttons are looked up
		// the same way for either layout.
		Button btnCancel = (Button) dayPickView.findViewById(R.id.leftBtn);
		Button btnOk = (Button) dayPickView.findViewById(R.id.rightBtn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mDialog.cancel();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DmDayEditorPreference preference = DmDayEditorPreference.this;
				try {
					// Only one of the two inputs is ever created on a given device, depending on
					// its API level.
					if (mEditText != null) {
						// Text that is empty or not a number throws NumberFormatException. The
						// catch below takes it, so nothing is saved, and the dialog still closes.
						mSelectedDay = Integer.valueOf(mEditText.getText().toString());
					} else if (mNumberPicker != null) {
						mSelectedDay = mNumberPicker.getValue();
					}
					// A value outside 1 to 31, such as 0 or 32, is ignored without notice. The
					// dialog then closes as usual.
					if ((0 < mSelectedDay) && (31 >= mSelectedDay)) {
						SharedPreferences.Editor editor = preference
								.getSharedPreferences().edit();
						editor.putInt(preference.getKey(), mSelectedDay);
						editor.commit();

						DMConfigSettings.setInt(mContext, preference.getKey(), mSelectedDay);

						OnPreferenceChangeListener preferenceChangeListener = preference
								.getOnPreferenceChangeListener();
						if (null != preferenceChangeListener) {
							// The listener is called after both stores are written, and its return
							// value is ignored, so it cannot veto the change.
							preferenceChangeListener.onPreferenceChange(
									preference, mSelectedDay);
						}
						// Passes in the text getSummary builds from the value just stored.
						preference.setSummary(preference.getSummary());
					}
				} catch (Exception e) {
					Logger.d(TAG, "", e);
				}
				// The dialog is cancelled whether or not a value was saved.
				mDialog.cancel();
			}
		});

		// Because the dialog is not cancelable, Back is handled here by calling cancel. The
		// handler returns false, so the key event is not consumed.
		builder.setTitle(getTitle()).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.cancel();
						}
						return false;
					}
				});

		mDialog = builder.create();
		if (savedInstanceState != null) {
			// The saved dialog state is applied before show, so the restored dialog appears with
			// its previous state.
			mDialog.onRestoreInstanceState(savedInstanceState);
		}
		mDialog.show();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Custom state is saved only while the dialog is showing; otherwise the plain superclass
		// state is returned.
		if ((null != mDialog) && (mDialog.isShowing())) {
			DmDayEditorPreference.SavedState myState = new DmDayEditorPreference.SavedState(
					superState);
			myState.isDialogShowing = true;
			myState.dialogBundle = mDialog.onSaveInstanceState();
			return myState;
		}
		return superState;
	}
}
