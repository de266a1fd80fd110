/*
 * Shows a preference whose dialog lists six scan-location rows: rows 0 to 4 are radio choices and
 * row 5 opens a file browser for the specific-folder path. The selection lives in a shared
 * ItemValue (mId and mPath), which the adapter reads on every redraw and the row click handlers
 * write. setValue, setActivity and setHolderFragment must be called before the preference is bound
 * or saved, because binding reads mSettings and saving reads the value. Pressing Done hands the
 * ItemValue to the change listener. After the browser activity returns, the owner calls
 * onActivityResult to redraw the list.
 */
package com.zenrivio.vsmandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.preference.DialogPreference;
import com.zenrivio.resources.R;

/**
 * Implements file scan preference item.<br>
 * Displays a dialog listing the scan locations, including a specific folder
 * entry and a browse entry for choosing that folder.
 */
public class CustomScanFilePreference extends DialogPreference {
	/**
	 * Request code passed to startActivityFromFragment when the browse row is tapped. The owning
	 * fragment's result handling can use it to tell this request apart.
	 */
	public static int SCAN_PATH_REQUEST_CODE = 1;
	/**
	 * Position of the specific-folder row; only this row shows the chosen path in its second
	 * summary.
	 */
	private static final int ID_FOLDER = 4;
	/**
	 * Position of the browse row, the only row built from the minor layout and not shown as a
	 * radio choice.
	 */
	private static final int ID_BROWSE = 5;
	/**
	 * Holds the layout's own padding, captured on the first bind and shared by every instance.
	 * Rebinding then adds the indent to the base padding and not to an already indented value; -1
	 * means not captured yet.
	 */
	private static int sOriginalLeftPadding = -1;
	private static int sOriginalRightPadding = -1;
	
	private SettingsBaseFragment mFragment;
	private FragmentExActivity mSettings;
	/**
	 * Current selection. mId is the checked row position and mPath is the folder shown under the
	 * folder row.
	 */
	private ItemValue mValue;
	/**
	 * Indents converted from dip to pixels in the constructor.
	 */
	private int mLeftPadding;
	private int mRightPadding;

	/**
	 * Controller of the dialog's list adapter.
	 */
	class FileScanListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FileScanListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Fixed at six rows, positions 0 to 5, so both string arrays read in initItem need at
			// least six entries.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mSettings != null) {
			}
			// The browse row and the radio rows use different layouts and different click
			// handlers.
			if (position == ID_BROWSE) {
				return initItem(position, convertView, parent, R.id.minor_panel, 
						R.layout.file_scan_pref_dialog_minor, new MinorItemClickListener());
			} else {
				return initItem(position, convertView, parent, R.id.master_panel, 
						R.layout.file_scan_pref_dialog_master, new MasterItemClickListener());
			}
		}

		public View initItem(int id, View reuse, ViewGroup parent, int parentId,
				int layoutID, View.OnClickListener listener) {
			ViewHolder holder;
			View convertView = null;
			Resources res = getContext().getResources();
			// A recycled view is reused only if its root id matches the wanted panel id. This
			// stops a radio row from being recycled into the browse row, or the reverse.
			if ((reuse == null) || (reuse.getId() != parentId)) {
				convertView = mInflater.inflate(layoutID, null);
				holder = new ViewHolder();
				holder.mBtn = convertView.findViewById(R.id.button);
				holder.mSummary1 = (TextView) convertView.findViewById(R.id.summary1);
				holder.mSummary2 = (TextView) convertView.findViewById(R.id.summary2);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) reuse.getTag();
				convertView = reuse;
			}

			holder.mId = id;
			convertView.setTag(holder);
			convertView.setOnClickListener(listener);

			// Titles and summaries are indexed by row position, e.g. row 4 takes titles[4] and
			// summaries[4].
			String[] titles = res.getStringArray(R.array.vsm_array_scan_pathes_title);
			String[] summaries = res.getStringArray(R.array.vsm_array_scan_pathes_summary);
			holder.mTitle.setText(titles[id]);
			holder.mSummary1.setText(summaries[id]);

			if (id == ID_FOLDER) {
				holder.mSummary2.setVisibility(View.VISIBLE);
				holder.mSummary2.setText(res.getString(R.string.vsm_custom_scan_folder_summary_ex) + " "
						+ CustomScanFilePreference.this.mValue.mPath);
			} else {
				holder.mSummary2.setVisibility(View.GONE);
			}
			boolean enabled;
			// Radio rows check only the button whose position equals mValue.mId, so after a redraw
			// exactly one radio row shows as selected.
			if (parentId == R.id.master_panel) {
				((RadioButton) holder.mBtn).setChecked(CustomScanFilePreference.this.mValue.mId == id);	
			} else {
				// The browse entry is only usable when the specific folder entry is selected
				enabled = (mValue.mId == ID_FOLDER);
				
				convertView.setEnabled(enabled);
				holder.mTitle.setEnabled(enabled);
				holder.mSummary1.setEnabled(enabled);
				holder.mBtn.setEnabled(enabled);
			}	

			return convertView;
		}
		
		class MinorItemClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// Opens the file browser starting at the root directory. The fragment receives the
				// result, so the chosen path must be stored by the fragment before
				// onActivityResult refreshes this list.
				Intent intent = InternalIntent.get(getContext(), FileExplorer.class);	
				intent.putExtra("fileType", (byte) 2);
				intent.putExtra("startDir", "/");
				mSettings.startActivityFromFragment(mFragment, intent, SCAN_PATH_REQUEST_CODE);
			}
		}

		class MasterItemClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// The holder tag carries the row position that was set in initItem.
				ViewHolder holder = (ViewHolder) v.getTag();
	
				RadioButton btn = (RadioButton) holder.mBtn;
				btn.setChecked(true);
				// Writing the id and then redrawing the whole list unchecks the other radios. It
				// also re-evaluates whether the browse row is enabled, e.g. choosing row 4 enables
				// row 5.
				CustomScanFilePreference.this.mValue.mId = holder.mId;
				((BaseAdapter) ((ListView) CustomScanFilePreference.this.getDialog().findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
			}			
		}
		
		class ViewHolder {
			int mId;
			TextView mTitle;
			TextView mSummary1;
			TextView mSummary2;
			View mBtn;
		}
	}


	/**
	 * Constructor
	 */
	public CustomScanFilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// The integer resource is treated as dip, e.g. 10 at density 2.0 becomes 20 px.
		mLeftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res.getInteger(R.integer.vsm_pref_first_level_left_indent), metrics);
		mRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res.getInteger(R.integer.vsm_pref_first_level_right_indent), metrics);
	}

	/**
	 * Get the value of the preference item.
	 */
	public ItemValue getValue() {
		return mValue;
	}

	/**
	 * Refresh list view after activity return
	 */
	public void onActivityResult()
	{
		// Needs the dialog to be showing, because getDialog() is dereferenced directly.
		ListView listView = (ListView) getDialog().findViewById(R.id.list);
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Hide the dialog message view
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// The dialog content is the list alone, so the standard message view is hidden when one
		// exists.
		View dialogItem = view.findViewById(android.R.id.message);
		if (dialogItem != null) {
			dialogItem.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Limit the summary lines and apply the first level indent
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        // Uses mSettings, so setActivity must have been called before the first bind.
        int line = mSettings.getResources().getInteger(R.integer.vsm_pref_max_summary_line);
        if (summaryView != null) {
            summaryView.setMaxLines(line);
            summaryView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            // Summary text is parsed as HTML, and long text is cut in the middle.
            summaryView.setText(Html.fromHtml(summaryView.getText().toString()));
        }
			  
        if (sOriginalLeftPadding == -1) {
        	sOriginalLeftPadding = view.getPaddingLeft();
  	    }
        if (sOriginalRightPadding == -1) {
        	sOriginalRightPadding = view.getPaddingRight();
  	    }
        
		//support left indent
		if (mLeftPadding != -1) {
			// Example: an original left padding of 16 px plus a 20 px indent gives 36 px on every
			// bind, because the base is always the cached original.
			view.setPadding(sOriginalLeftPadding + mLeftPadding,
					view.getPaddingTop(),
					sOriginalRightPadding + mRightPadding,
					view.getPaddingBottom());
		}
		if (mRightPadding != -1) {
			view.setPadding(sOriginalLeftPadding + mLeftPadding,
					view.getPaddingTop(),
					sOriginalRightPadding + mRightPadding,
					view.getPaddingBottom());
		}
	}

	/**
	 * Create content view of dialog.
	 */
	@Override
	protected View onCreateDialogView() {
		// The layout must be set before the superclass inflates the dialog view.
		setDialogLayoutResource(R.layout.file_scan_pref_dialog_layout);
		View view = super.onCreateDialogView();
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(new FileScanListAdapter(getContext()));
		listView.setItemsCanFocus(true);

		return view;
	}

	/**
	 * Create the dialog, and add button Done
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Removes the cancel button, leaving Done as the only button.
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(R.string.vsm_custom_scan_done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// invoke callback
				callChangeListener(CustomScanFilePreference.this.mValue);
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Restore UI state
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState is unpacked; any other state goes to the superclass unchanged.
		if ((state != null) && (state.getClass().equals(SavedState.class))) {
			SavedState myState = (SavedState) state;
			super.onRestoreInstanceState(myState.getSuperState());
			setValue(new ItemValue(myState.id, myState.path));
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	/**
	 * Save UI state
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState myState = new SavedState(superState);
		// Requires a non-null value, i.e. setValue must have been called before state is saved.
		myState.id = getValue().mId;
		myState.path = getValue().mPath;

		return myState;
	}

	public void setActivity(FragmentExActivity settings) {
		mSettings = settings;
	}

	public void setHolderFragment(SettingsBaseFragment fragment) {
		mFragment = fragment;
	}

	/**
	 * Set the value of the preference item.
	 */
	public void setValue(ItemValue itemValue) {
		this.mValue = itemValue;
	}

	/**
	 * Display dialog
	 */
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Touching outside no longer closes the dialog, but the back key still cancels it through
		// the cancel listener.
		getDialog().setCanceledOnTouchOutside(false);
	}
	
	private static class SavedState extends Preference.BaseSavedState {
		int id;
		String path;
		
		public SavedState(Parcel source) {
			super(source);
			// Fields are read in the same order writeToParcel writes them: id, then path.
			id = source.readInt();
			path = source.readString();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(id);
			dest.writeString(path);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}

		};
	}
}
