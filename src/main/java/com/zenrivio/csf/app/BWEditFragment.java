/*
 * Edits one entry of a white or black list, or adds a new one, and saves it in the background.
 * onViewCreated builds a working BWItem from the fragment arguments, lets saved state override it
 * and copies it into the form. The Done click rebuilds an item from the form and checks it against
 * the opposite list's provider. On a match it asks the user through dialog 0 and hands the item to
 * a ConflictHandle; otherwise it deposits an AbsBWListModel, observes it and starts an async add
 * or update. The observer callbacks lock the form while the save runs and close the screen when it
 * ends.
 */
package com.zenrivio.csf.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.csf.fragments.AbsBWListFragment;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallBWList;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.deposit.DepositedObject;
import com.zenrivio.utils.ref.Reference;

public final class BWEditFragment extends SubPaneFragment implements
		View.OnClickListener, AbsModel.DataChangedObserver {
	public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings.csf";
	public static final String INTENT_EXTRA_PROVIDER = "provider";
	public static final String INTENT_EXTRA_ITEM_ID = "itemId";
	public static final String INTENT_EXTRA_ITEM_NUMBER = "itemNumber";
	public static final String INTENT_EXTRA_ITEM_NOTE = "itemNote";
	public static final String INTENT_EXTRA_ITEM_MASK = "itemMask";
	public static final String INTENT_EXTRA_READONLY = "readOnly";
	private static final String ITEM_NUMBER_KEY = "item.number";
	private static final String ITEM_NOTE_KEY = "item.note";
	private static final String ITEM_ID_KEY = "item.id";
	private static final String ITEM_MASK_KEY = "item.mask";
	private static final String MODEL_DEPOSITEDID_KEY = "model.depositedId";
	public static final String TUTORIAL_CONTEXT = "CSF";
	public static final String HELP_CONTEXT = "CSF";

	private FirewallFrame.Service mProviderService;
	private BWItem mItem;
	private BWItem mConflictItem = null;

	private EditText mNumberView = null;
	private EditText mNoteView = null;
	private CheckBox mInCallView = null;
	private CheckBox mOutCallView = null;
	private CheckBox mInSmsView = null;
	private View mDoneView;
	private AbsBWListModel mModel;
	private boolean mModelDetached = false;

	/**
	 * Recursively enables or disables a view and every descendant. EditText fields also gain or
	 * lose focusability, so a disabled field cannot take focus or bring up the keyboard while a
	 * save is in progress.
	 */
	@SuppressWarnings("deprecation")
	private static final void dispatchSetEnabled(final View view,
			final boolean isEnabled) {
		view.setEnabled(isEnabled);
		if (view instanceof EditText) {
			view.setFocusable(isEnabled);
			view.setFocusableInTouchMode(isEnabled);
		} else if (view instanceof ViewGroup) {
			final ViewGroup container = (ViewGroup) view;
			for (int i = 0; i < container.getChildCount(); ++i) {
				dispatchSetEnabled(container.getChildAt(i), isEnabled);
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected void disableMainView() {
		final View mainView = getView().findViewById(R.id.csf_main_view);
		if (mainView != null) {
			dispatchSetEnabled(mainView, false);
		}
	}

	/**
	 * Created lazily on the first confirmed conflict and reused after that.
	 */
	private ConflictHandle mConflictHandler = null;

	/**
	 * Saves mConflictItem through the conflict handler after the user confirms. In edit mode (an
	 * item id was passed) the new item takes the original id and replaces mItem; otherwise it is
	 * added as a new entry.
	 */
	void doConflicthandle() {
		if (mConflictHandler == null) {
			mConflictHandler = new ConflictHandle(mProviderService);
		}

		if (mConflictHandler != null) {
			if (getArguments().containsKey(INTENT_EXTRA_ITEM_ID)) {
				mConflictItem.mId = mItem.mId;
				mConflictHandler.asyncUpdateData(mItem, mConflictItem);
			} else {
				mConflictHandler.asyncAddData(mConflictItem);
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected void enableMainView() {
		final View mainView = getView().findViewById(R.id.csf_main_view);
		if (mainView != null) {
			dispatchSetEnabled(mainView, true);
		}
	}

	protected int getContentViewResourceId() {
		return R.layout.csf_bw_edit;
	}

	/**
	 * Derived from the class name, so every instance gets the same id and a re-created fragment
	 * asks for the same model.
	 */
	protected int getModelId() {
		return BWEditFragment.class.getName().hashCode();
	}

	@Override
	public String[] getPermissions() {
		return CSFComponent.getPermissions(getActivity());
	}

	@Override
	public String getTrigger() {
		return "Block Calls";
	}

	protected void hideProgressView() {
		final View progressView = getView()
				.findViewById(R.id.csf_progress_view);
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the form into a new item. A marked number is not editable, so the stored original in
	 * mItem is kept instead of the displayed text. Mask example: in-call and SMS both checked
	 * gives 0 | 3 | 4 = 7. If FirewallFrame has no live instance, neither the conflict check nor
	 * the save runs.
	 */
	@Override
	public void onClick(final View v) {
		final BWItem item = new BWItem();
		if (!PhoneNumberStandardizerInvoker
				.isMarkNDPhoneNumber(mItem.mNumber)) {
			item.mNumber = mNumberView.getText().toString();
		} else {
			item.mNumber = mItem.mNumber;
		}
		item.mNote = mNoteView.getText().toString();
		item.mMask = 0;
		if ((mInCallView != null) && mInCallView.isChecked()) {
			// Sets both of the two lowest bits, which overlaps the 2 used for the out-call box.
			item.mMask |= 3;
		}
		if ((mOutCallView != null) && mOutCallView.isChecked()) {
			item.mMask |= 2;
		}
		if ((mInSmsView != null) && mInSmsView.isChecked()) {
			item.mMask |= 4;
		}
		boolean findNum = false;
		// Look the number up in the conflicting list
		final Reference ref = FirewallFrame.getExistInstance();
		if (ref != null) {
			FirewallFrame ff = (FirewallFrame) ref.get();
			FirewallBWList fb = (FirewallBWList) ff
					.getService(mProviderService);
			fb = fb.getConflictProvider();
			if (fb != null) {
				final BWItem it = fb.getItem(item.mNumber);
				if (it != null) {
					findNum = true;
				}
			}
		}

		// A conflict only opens the dialog; the save happens later in the dialog's Yes handler.
		if (findNum) {
			mConflictItem = item;
			showDialog(0);
		}

		if ((ref != null) && !findNum) {
			// The model is deposited so it can outlive a configuration change and be found again
			// through the id written in onSaveInstanceState.
			mModel = new AbsBWListModel(getActivity(), mProviderService,
					getModelId());
			mModel.deposit();
			mModel.addObserver(this);
			if (getArguments().containsKey(INTENT_EXTRA_ITEM_ID)) {
				item.mId = mItem.mId;
				mModel.asyncUpdateData(mItem, item);
			} else {
				mModel.asyncAddData(item);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// The conflict message is a format string filled with the conflicting number.
		String msg = String.format(ConflictHandle.getConflictMessage(
				getActivity(), mProviderService), mConflictItem.mNumber);
		return new AlertDialog.Builder(getActivity())
				.setBtnPaneOrientation(0)
				.setTitle(msg)
				.setPositiveButton(R.string.csf_yes,
						0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// Yes saves through the conflict handler and closes the screen; No
								// closes it without saving anything.
								doConflicthandle();
								finish();
							}
						})
				.setNegativeButton(R.string.csf_no,
						1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								finish();
							}
						}).create();
	}

	@Override
	public void onDataChanged() {

	}

	/**
	 * Closes the model only when it was not handed over to a re-created fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if ((mModel != null) && !mModelDetached) {
			mModel.retrieve();
			mModel.close();
		}
	}

	@Override
	public void onDestroyView() {
		// Set only during a configuration change, so onDestroy leaves the deposited model open for
		// the next instance, which attaches to it by id.
		if ((mModel != null) && getActivity().isChangingConfigurations()) {
			mModelDetached = true;
		}
		super.onDestroyView();
	}

	@Override
	protected void onInitializeAttributes(final Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = getContentViewResourceId();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mModel != null) {
			mModel.removeObserver(this);
		}
	}

	/**
	 * Called when the async save ends, so a finished save closes the editor.
	 */
	@Override
	public void onPostAsyncAction() {
		finish();
	}

	@Override
	public void onPreAsyncAction() {
		disableMainView();
		showProgressView();
	}

	/**
	 * Re-attaches to a model that may have run while the fragment was paused and replays its
	 * state: still busy shows the locked form and progress, idle means the save has ended and the
	 * screen finishes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mModel != null) {
			mModel.addObserver(this);
			onDataChanged();
			if (!mModel.isIdle()) {
				onPreAsyncAction();
			} else {
				onPostAsyncAction();
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mModel != null) {
			outState.putInt(MODEL_DEPOSITEDID_KEY, mModel.getDepositedId());
		}
		// Saves the working item too, since the arguments alone would lose what came from an
		// earlier saved state.
		outState.putLong(ITEM_ID_KEY, mItem.mId);
		outState.putString(ITEM_NUMBER_KEY, mItem.mNumber);
		outState.putString(ITEM_NOTE_KEY, mItem.mNote);
		outState.putInt(ITEM_MASK_KEY, mItem.mMask);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mProviderService = (FirewallFrame.Service) getArguments()
				.getSerializable(INTENT_EXTRA_PROVIDER);
		mItem = new BWItem();
		// A missing id gives -1; edit mode is still decided by whether the argument key exists,
		// not by this value.
		mItem.mId = getArguments().getLong(INTENT_EXTRA_ITEM_ID, -1);
		mItem.mNumber = getArguments().getString(INTENT_EXTRA_ITEM_NUMBER);
		mItem.mNote = getArguments().getString(INTENT_EXTRA_ITEM_NOTE);
		// With no mask argument the default 255 has bits 1, 2 and 4 set, so every shown box starts
		// checked.
		mItem.mMask = getArguments()
				.getInt(INTENT_EXTRA_ITEM_MASK, 255);
		mNumberView = (EditText) view.findViewById(R.id.csf_number);
		mNoteView = (EditText) view.findViewById(R.id.csf_note);
		mInCallView = (CheckBox) view.findViewById(R.id.csf_in_call);
		// On KitKat and later the SMS row is hidden and mInSmsView stays null, so bit 4 is never
		// set from the form there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			((LinearLayout) view.findViewById(R.id.csf_in_sms_layout))
					.setVisibility(View.GONE);
		} else {
			mInSmsView = (CheckBox) view.findViewById(R.id.csf_in_sms);
		}
		mDoneView = view.findViewById(R.id.csf_done);

		{
			final ImageView imageView = (ImageView) view
					.findViewById(R.id.csf_image);
			final TextView textView = (TextView) view
					.findViewById(R.id.csf_title);
			if (FirewallFrame.Service.WhiteList == mProviderService) {
				imageView.setImageResource(R.drawable.csf_white_list);
				textView.setText(R.string.csf_white_list);
			} else if (FirewallFrame.Service.BlackList == mProviderService) {
				imageView.setImageResource(R.drawable.csf_black_list);
				textView.setText(R.string.csf_black_list);
			}
		}

		// Done is enabled only for non-empty text that AbsBWListFragment.isValidNumber accepts.
		// For a marked number the watcher does nothing, since that field is read-only.
		mNumberView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				if (!PhoneNumberStandardizerInvoker
						.isMarkNDPhoneNumber(mItem.mNumber)) {
					boolean enabled = false;
					if (s.length() != 0) {
						enabled = AbsBWListFragment.isValidNumber(s.toString());
					}
					mDoneView.setEnabled(enabled);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
			}
		});

		mDoneView.setOnClickListener(this);
		view.findViewById(R.id.csf_discard).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						finish();
					}
				});
		// Runs after the arguments are read so that saved values replace them before the form is
		// filled.
		if (savedInstanceState != null) {
			restoreFromSaveInstanceState(savedInstanceState);
		}
		if (mItem.mNumber != null) {
			// A marked number is shown in its getNDPhoneNumber form and locked; a white background
			// keeps it from looking disabled.
			if (PhoneNumberStandardizerInvoker
					.isMarkNDPhoneNumber(mItem.mNumber)) {
				final String ndNum = PhoneNumberStandardizerInvoker
						.getNDPhoneNumber(mItem.mNumber);
				mNumberView.setText(ndNum);
				mNumberView.setEnabled(false);
				mNumberView.setFocusable(false);
				mNumberView.setBackgroundColor(Color.WHITE);
			} else {
				mNumberView.setText(mItem.mNumber);
			}
		}
		if (mItem.mNote != null) {
			mNoteView.setText(mItem.mNote);
		}
		if (mInCallView != null) {
			mInCallView.setChecked((mItem.mMask & 3) != 0);
		}
		if (mOutCallView != null) {
			mOutCallView
					.setChecked((mItem.mMask & 2) != 0);
		}
		if (mInSmsView != null) {
			mInSmsView.setChecked((mItem.mMask & 4) != 0);
		}
	}

	/**
	 * Re-attaches to the deposited model only when the object found under the saved id is an
	 * AbsBWListModel, then restores every field of the working item.
	 */
	protected void restoreFromSaveInstanceState(final Bundle inState) {
		if (inState != null) {
			if (inState.containsKey(MODEL_DEPOSITEDID_KEY)) {
				final DepositedObject depositedObj = DepositedObject
						.attach(inState.getInt(MODEL_DEPOSITEDID_KEY));
				if ((depositedObj != null)
						&& (depositedObj instanceof AbsBWListModel)) {
					mModel = (AbsBWListModel) depositedObj;
				}
			}
			mItem.mId = inState.getLong(ITEM_ID_KEY);
			mItem.mNumber = inState.getString(ITEM_NUMBER_KEY);
			mItem.mNote = inState.getString(ITEM_NOTE_KEY);
			mItem.mMask = inState.getInt(ITEM_MASK_KEY);
		}
	}

	protected void showProgressView() {
		final View progressView = getView()
				.findViewById(R.id.csf_progress_view);
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}
}
