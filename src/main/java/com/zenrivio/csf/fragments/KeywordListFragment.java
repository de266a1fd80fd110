/*
 * Lets the user keep a list of blocking keywords. The input field's Done action and the add button
 * both call newKeyword, which skips empty or already listed text and gives each new item to the
 * list model's asynchronous add. Each row's delete button removes its item through the same model,
 * but only while the model is idle. The dialog state, the typed keyword and, in edit state, the
 * old item's id and keyword are saved with the instance state and read back in onViewCreated.
 */
package com.zenrivio.csf.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.app.AbsListModel;
import com.zenrivio.csf.app.KeywordListModel;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.KeywordItem;
import com.zenrivio.resources.R;

public final class KeywordListFragment extends
		AbsListModelFragment<KeywordItem> implements TextWatcher,
		View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Menu order and id constants; MENU_ID_MAX_USAGE equals the highest id defined here, the
	 * delete-item id.
	 */
	protected static final int MENU_ORDER_NEW_ITEM = 1000;
	protected static final int MENU_ORDER_DELETE_MULT = 2000;
	protected static final int MENU_ORDER_EDIT_ITEM = 3000;
	protected static final int MENU_ORDER_DELETE_ITEM = 4000;

	protected static final int MENU_ID_NEW_ITEM = 1;
	protected static final int MENU_ID_DELETE_MULT = 2;
	protected static final int MENU_ID_EDIT_ITEM = 3;
	protected static final int MENU_ID_DELETE_ITEM = 4;
	protected static final int MENU_ID_MAX_USAGE = MENU_ID_DELETE_ITEM;

	/**
	 * Bundle keys under which the dialog state, typed keyword and old item are saved and restored.
	 */
	private static final String DIALOG_KEYWORD_EDITTEXT = "keyword.edittext";
	private static final String DIALOG_KEYWORD_STATE = "keyword.state";
	private static final String DIALOG_KEYWORD_OLDITEM_ID = "keyword.olditem.id";
	private static final String DIALOG_KEYWORD_OLDITEM_KEYWORD = "keyword.olditem.keyword";

	public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings.csf";
	/**
	 * When mDialogState equals this value, the old item's id and keyword are saved and restored as
	 * well.
	 */
	private static final int DIALOG_STATE_EDIT = 1;
	private String mKeyword = "";
	private KeywordItem mOldItem = null;
	private int mDialogState = 0;

	/**
	 * Makes the keyword field focusable and focuses it. It acts only when the field has no
	 * focusable part yet, so repeated clicks change nothing. It expects the fragment's view to
	 * exist.
	 */
	void EnableEdit() {
		View view = null;
		view = getView();
		TextView etKeyword = (TextView) view.findViewById(R.id.csf_input_keyword);

		if (etKeyword != null && !etKeyword.hasFocusable()) {
			etKeyword.setFocusable(true);
			etKeyword.setFocusableInTouchMode(true);
			etKeyword.setSelected(true);
			etKeyword.requestFocus();
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int before,
			int count) {
	}

	@Override
	protected ArrayListAdapter<KeywordItem> createAdapter() {
		return new KeywordListAdapter(getActivity());
	}

	@Override
	protected AbsListModel<KeywordItem> createModel() {
		Context ctx = getActivity();
		// Model bound to the KeywordList firewall service and keyed by this fragment's model id.
		return new KeywordListModel(ctx, FirewallFrame.Service.KeywordList, getModelId());
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.csf_list_with_keyword;
	}

	@Override
	protected int getModelId() {
		// Hash of a fixed string, so the same id is produced on every run.
		return "com.zenrivio.csf.fragments.KeywordListFragment".hashCode();
	}

	@Override
	public String[] getPermissions() {
		return CSFComponent.getPermissions(getActivity());
	}

	 
	@Override
	public String getTrigger() {
		 
			return "Block Calls";
		 
	}

	void newKeyword() {
		View view = null;
		view = getView();
		TextView etKeyword = (TextView) view.findViewById(R.id.csf_input_keyword);
		if (etKeyword != null) {
			CharSequence text = etKeyword.getText();
			// Empty text and keywords the model already reports as present are dropped, and the
			// field keeps what was typed.
			if (text.length() == 0
					|| ((KeywordListModel) this.mModel)
							.isKeywordExist(((etKeyword.getText().toString())))) {
				// empty or already listed keyword: nothing to add
			} else {
				KeywordItem item = new KeywordItem();
				item.mKeyword = etKeyword.getText().toString();
				// The add goes through the model's asynchronous path, and the field is cleared
				// without waiting for it.
				mModel.asyncAddData(item);
				etKeyword.setText("");
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The two ids are checked separately: the add button adds the typed keyword, and a click
		// on the input field makes it editable.
		if (R.id.csf_add_keyword == view.getId()) {
			newKeyword();
		}
		if (R.id.csf_input_keyword == view.getId()) {
			EnableEdit();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean returnV = false;
		// Only the Done action adds and consumes the event; other actions return false so default
		// handling goes on.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			newKeyword();
			returnV = true;
		}
		return returnV;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(DIALOG_KEYWORD_STATE, mDialogState);
		bundle.putString(DIALOG_KEYWORD_EDITTEXT, mKeyword);
		// Old item fields are written only in edit state, and mOldItem must be non-null then.
		if (DIALOG_STATE_EDIT == mDialogState) {
			bundle.putLong(DIALOG_KEYWORD_OLDITEM_ID, mOldItem.mId);
			bundle.putString(DIALOG_KEYWORD_OLDITEM_KEYWORD, mOldItem.mKeyword);
		}
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Mirrors onSaveInstanceState: the old item is rebuilt from its saved id and keyword only
		// in edit state.
		if (savedInstanceState != null) {
			mDialogState = savedInstanceState.getInt(DIALOG_KEYWORD_STATE);
			mKeyword = savedInstanceState.getString(DIALOG_KEYWORD_EDITTEXT);
			if (DIALOG_STATE_EDIT == mDialogState) {
				mOldItem = new KeywordItem();
				mOldItem.mId = savedInstanceState
						.getLong(DIALOG_KEYWORD_OLDITEM_ID);
				mOldItem.mKeyword = savedInstanceState
						.getString(DIALOG_KEYWORD_OLDITEM_KEYWORD);
			}
		}
		setEmptyViewText(getString(R.string.csf_keyword_list_is_empty));
		TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
		getListView().setEmptyView(emptyView);

		TextView input = (TextView) view.findViewById(R.id.csf_input_keyword);
		// The fragment itself is the click, text and editor listener for the input; missing views
		// are skipped.
		if (input != null) {
			input.setOnClickListener(this);
			input.addTextChangedListener(this);
			input.setOnEditorActionListener(this);
		}

		View txtxAdd = view.findViewById(R.id.csf_add_keyword);
		if (txtxAdd != null) {
			txtxAdd.setOnClickListener(this);
		}

		final View pageTitle = getView().findViewById(R.id.pageTitle);
		if (pageTitle != null && pageTitle instanceof TextView) {
			((TextView) pageTitle).setText(R.string.csf_keyword_list);
		}
	}

	/**
	 * Adapter that inflates csf_keyword_item rows for the base adapter's mDataArray, sets each
	 * row's background level by position and wires its delete button.
	 */
	protected class KeywordListAdapter extends
			ArrayListAdapter<KeywordItem> {
		private final LayoutInflater mInflater;

		public KeywordListAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		protected void bindDeleteButton(final View view, final int id,
				final KeywordItem item) {
			ImageButton button = (ImageButton) view.findViewById(id);

			if (button != null) {
				// Not focusable, so the button does not take focus away from the list row.
				button.setFocusable(false);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Deletes are ignored while the model is busy, so a tap during a running
						// operation is dropped.
						if (mModel.isIdle()) {
							mModel.asyncDeleteData(item);
						}
					}
				});
			}
		}

		protected void bindTextView(View view, int id, CharSequence text) {
			TextView textView = (TextView) view.findViewById(id);

			if (textView != null) {
				textView.setText(text);
			}
		}

		protected void bindView(int location, View view) {
			KeywordItem item = (KeywordItem) mDataArray[location];
			bindTextView(view, R.id.csf_keyword, item.mKeyword);
			bindDeleteButton(view, R.id.csf_delete_item, item);
		}

		@Override
		public long getItemId(int location) {
			// The row id is the keyword's stored mId, not its position.
			KeywordItem item = (KeywordItem) mDataArray[location];
			return item.mId;
		}

		@Override
		public View getView(int location, View view, ViewGroup parent) {
			// Recycled views are reused, and only a null view is inflated.
			if (view == null) {
				view = mInflater.inflate(R.layout.csf_keyword_item, parent,
						false);
			}

			Drawable d = view.getBackground();

			// Background levels by position: a single row gets 3, the first of several gets 1, the
			// last gets 2 and middle rows get 0. For three items the levels are 1, 0, 2; for one
			// item, 3.
			if (location == 0) {
				d.setLevel(mDataArray.length > 1 ? 1 : 3);
			} else if (location == mDataArray.length - 1) {
				d.setLevel(2);
			} else {
				d.setLevel(0);
			}

			bindView(location, view);
			return view;
		}
	}
}
