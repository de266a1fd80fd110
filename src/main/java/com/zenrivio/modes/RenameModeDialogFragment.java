/*
 * Dialog that lets the user type a new mode name and hands it to a NameHolder on Save; both Cancel
 * and Save dismiss it. The text starts from the key_default_name argument, and Save is disabled
 * while the field is blank.
 */
package com.zenrivio.modes;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.zenrivio.fragment.DialogFragmentEx;
import com.zenrivio.resources.R;

public class RenameModeDialogFragment extends DialogFragmentEx implements
		android.view.View.OnClickListener {
	EditText modeNameEditText;
	/**
	 * Null when built with the no-argument constructor, in which case Save only dismisses.
	 */
	final NameHolder nameHolder;

	public RenameModeDialogFragment() {
		this.nameHolder = null;
	}

	public RenameModeDialogFragment(final NameHolder nameHolder) {
		this.nameHolder = nameHolder;
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_save) {

			String name = modeNameEditText.getText().toString();
			try {
				// Apostrophes are removed before the checks, so a name made only of apostrophes
				// and spaces is not passed on.
				name =  name.replaceAll("'", "");
			} catch (Exception e) {
				}
			if (name != null && name.trim().length() > 0 && nameHolder != null)
				nameHolder.rename(name);
			dismiss();

		} else {
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		View v = inflater.inflate(R.layout.dialog_rename_mode, container);

		final Button btnSave = (Button) v.findViewById(R.id.btn_save);
		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		modeNameEditText = (EditText) v.findViewById(R.id.modeEditText);

		Bundle args = getArguments();
		String currentName = args.getString("key_default_name");
		// Long names are shortened: more than 10 characters keeps the first 7 plus "...", so a
		// 14-character name becomes 10 characters.
		if (currentName.length() > 10) {
			currentName = currentName.substring(0, 7) + "...";
		}

		modeNameEditText.setText(currentName);
		// Places the cursor at the end of the shown text.
		modeNameEditText.setSelection(currentName.length());

		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		getDialog().setTitle(
				getResources().getString(R.string.label_rename_mode_title));
		modeNameEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(final Editable text) {

				if (text.toString().trim().length() == 0) {
					btnSave.setEnabled(false);
				} else {
					btnSave.setEnabled(true);
				}
			}

			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
			}
		});

		return v;
	}

	public interface NameHolder {

		public void rename(String name);

	}
}
