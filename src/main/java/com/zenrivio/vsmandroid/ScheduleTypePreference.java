/*
 * Shows a list preference as rows, each with a title, an optional description line and a radio
 * button, and commits the choice on a single tap. The dialog has no positive button. A tap records
 * the index, runs the positive path and dismisses the dialog. onDialogClosed then writes the
 * matching entry value if the change listener accepts it.
 */
package com.zenrivio.vsmandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrivio.resources.R;

public class ScheduleTypePreference extends ListPreference
{
	private int mClickedDialogEntryIndex;
	private CharSequence[] mEntries;
	private CharSequence[] mEntriesDesc;
	private CharSequence[] mEntryValues;
	private Context mContext;
	private ListAdapter mAdapter;
	
	public ScheduleTypePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mAdapter = new ListAdapter();
		// The entries and values are captured once here, so the adapter keeps showing these arrays
		// even if they are replaced later.
		mEntryValues = getEntryValues();
		mEntries = super.getEntries();
	}

	@Override
	protected void onDialogClosed(boolean state)
	{
		super.onDialogClosed(state);
		// findIndexOfValue gives -1 when the current value matches no entry, so closing without a
		// tap stores nothing.
		if (state && mClickedDialogEntryIndex >= 0 && mEntryValues != null)
		{
			String s = mEntryValues[mClickedDialogEntryIndex].toString();
			if (callChangeListener(s))
				setValue(s);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(android.app.AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);
		// Both arrays are required because the rows read mEntries and the commit reads
		// mEntryValues.
		if (mEntries == null || mEntryValues == null)
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
		mClickedDialogEntryIndex = findIndexOfValue(getValue());
		builder.setAdapter(mAdapter, 
				new android.content.DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						// onDialogClosed stores the value once the change listener accepts it. -1
						// equals DialogInterface.BUTTON_POSITIVE, so onDialogClosed receives true.
						mClickedDialogEntryIndex = which;
						// clicked items on adapter, will need to refresh UI
						mAdapter.notifyDataSetChanged();
						// Clicking on an item simulates the positive button
						// click, and dismisses the dialog.
						ScheduleTypePreference.this.onClick(dialog, -1);
						dialog.dismiss();
					}
				});
		// Clearing the positive button leaves a tap on a row as the only way to commit.
		builder.setPositiveButton(null, null);
	}
	
	public void setEntriesDescription(int id) {
		// The descriptions pair with the entries by position, and the rows read them each time
		// they are drawn.
		mEntriesDesc = mContext.getResources().getStringArray(id);
	}
	
	private class ListAdapter extends BaseAdapter {

		public int getCount() {
			return mEntries.length;
		}

		public Object getItem(int position) {
			return mEntries[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// convertView is reused when given, and the row layout is inflated only otherwise.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				view = inflater.inflate(R.layout.schedule_type_item, null);
			}
			
			TextView titlIeTextView = (TextView)view.findViewById(R.id.title);
			TextView summaryTextView = (TextView)view.findViewById(R.id.summary);
			RadioButton btnRadioButton = (RadioButton)view.findViewById(R.id.radioBtn);
			titlIeTextView.setText(mEntries[position]);
			
			// If the description array is shorter than the entry list, the extra rows get no
			// description.
			if (mEntriesDesc != null && mEntriesDesc.length > position) {
				summaryTextView.setText(mEntriesDesc[position]);
			}
			
			// The checked radio follows the stored value rather than the tapped index, so it moves
			// only after setValue.
			int index = findIndexOfValue(getValue());
			if (position == index)
			{
				btnRadioButton.setChecked(true);
			} 
			else
			{
				btnRadioButton.setChecked(false);
			}
			
			return view;
		}
	}

}
