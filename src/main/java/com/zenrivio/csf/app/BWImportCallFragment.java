/*
 * Lists call-log entries so the user can pick some to import into a white or black list. The
 * fragment supplies its list model, which loads the call log, and an adapter that renders each
 * entry. Rows show a cached contact photo, the number, the name with its number type, a relative
 * time and a call-direction icon. A row's checkbox mirrors the list view's checked state.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.fragments.AbsListModelFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.phone.calllog.CallLogStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class BWImportCallFragment extends
		AbsBWImportFragment<CallLogStorage.CallLog> {
	@Override
	protected AbsListModelFragment.ArrayListAdapter<CallLogStorage.CallLog> createAdapter() {
		final AbsListModelFragment.ArrayListAdapter<CallLogStorage.CallLog> adapter = new CallAdapter(
				getActivity());
		return adapter;
	}

	@Override
	protected AbsListModel<CallLogStorage.CallLog> createModel() {
		return new BWImportCallModel(getActivity(), getProviderService(),
				getModelId());
	}

	/**
	 * Uses the class name's hash so each instance of this screen asks for the same model id.
	 */
	@Override
	protected int getModelId() {
		return BWImportCallFragment.class.getName().hashCode();
	}

	@Override
	public String[] getPermissions() {
		return CSFComponent.getPermissions(getActivity());
	}

	@Override
	public String getTrigger() {
		return "Block Calls";
	}

	private class CallAdapter extends
			AbsListModelFragment.ArrayListAdapter<CallLogStorage.CallLog> {
		private final LayoutInflater mInflater;
		private final Resources mResources;
		/**
		 * Soft references let the system reclaim bitmaps under memory pressure; a cleared entry is
		 * simply loaded again.
		 */
		private HashMap<String, SoftReference<Bitmap>> mPhotoCache;
		private ContactsStorage mContactsStorage;

		public CallAdapter(final Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mResources = getResources();
			mPhotoCache = new HashMap<String, SoftReference<Bitmap>>();
			mContactsStorage = ContactsStorageFactory
					.getContactsStorage(context);

		}

		/**
		 * Checks the cache first and falls back to a contact lookup by phone number when there is
		 * no entry or its bitmap was reclaimed. Only found photos are cached, so a number without
		 * a photo is looked up again on each bind.
		 */
		private Bitmap loadPhoto(final String number) {
			Bitmap bitmap = null;
			if (mPhotoCache.containsKey(number)) {
				final SoftReference<Bitmap> ref = mPhotoCache.get(number);
				bitmap = ref.get();
			}
			if (bitmap == null) {
				bitmap = mContactsStorage.lookupPhoto(number);
				if (bitmap != null) {
					mPhotoCache.put(number, new SoftReference<Bitmap>(bitmap));
				}
			}
			return bitmap;
		}

		protected void bindView(final int position, final View view) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final CallLogStorage.CallLog callLog = (CallLogStorage.CallLog) mDataArray[position];
			final Bitmap bitmap = loadPhoto(callLog.mNumber);
			if (bitmap != null) {
				holder.mPhoto.setImageBitmap(bitmap);
			} else {
				holder.mPhoto
						.setImageResource(R.drawable.csf_default_contact_photo);
			}
			holder.mNumber.setText(callLog.mNumber);
			// The number type label only comes with a name, so an unknown caller gets a blank name
			// and type.
			if ((callLog.mName != null) && (callLog.mName.length() > 0)) {
				holder.mName.setText(callLog.mName);
				holder.mType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(mResources,
						callLog.mNumberType, null));
			} else {
				holder.mName.setText("");
				holder.mType.setText("");
			}
			// 60000 ms is the smallest unit shown, so a call 30 seconds old is reported at minute
			// resolution.
			holder.mTime.setText(DateUtils.getRelativeTimeSpanString(
					callLog.mTime, System.currentTimeMillis(), 60000L,
					DateUtils.FORMAT_ABBREV_RELATIVE));
			// Call types other than incoming, outgoing or missed get no icon rather than a stale
			// one from a recycled row.
			switch (callLog.mCallType) {
			case CallLog.Calls.INCOMING_TYPE:
				holder.mTypeIcon
						.setImageResource(R.drawable.csf_call_type_incoming);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				holder.mTypeIcon
						.setImageResource(R.drawable.csf_call_type_outgoing);
				break;
			case CallLog.Calls.MISSED_TYPE:
				holder.mTypeIcon
						.setImageResource(R.drawable.csf_call_type_missed);
				break;
			default:
				holder.mTypeIcon.setImageDrawable(null);
				break;
			}
			// Taken from the list view each time, since a recycled row may still show the check of
			// a different entry.
			holder.mSelected.setChecked(getListView().isItemChecked(position));
		}

		@Override
		public View getView(final int position, View view,
				final ViewGroup parent) {
			// Inflates and builds the holder only for a new row; recycled rows reuse the holder
			// stored in their tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.csf_pick_call_log_item, null);
				final ViewHolder holder = new ViewHolder();
				holder.mName = (TextView) view.findViewById(R.id.csf_name);
				holder.mNumber = (TextView) view.findViewById(R.id.csf_number);
				holder.mType = (TextView) view
						.findViewById(R.id.csf_number_type);
				holder.mTime = (TextView) view.findViewById(R.id.csf_time);
				holder.mTypeIcon = (ImageView) view
						.findViewById(R.id.csf_call_type);
				holder.mPhoto = (ImageView) view.findViewById(R.id.csf_photo);
				holder.mSelected = (Checkable) view
						.findViewById(R.id.csf_selected);
				view.setTag(holder);
			}
			// Picks the background level from the row's place: 1 for the first of several rows, 3
			// for a lone row, 2 for the last and 0 for middle rows. Example: three rows get 1, 0,
			// 2.
			final Drawable background = view.getBackground();
			if (position == 0) {
				background.setLevel((mDataArray.length > 1) ? 1 : 3);
			} else if (position == (mDataArray.length - 1)) {
				background.setLevel(2);
			} else {
				background.setLevel(0);
			}
			bindView(position, view);
			return view;
		}

		private class ViewHolder {
			TextView mName;
			TextView mNumber;
			TextView mType;
			TextView mTime;
			ImageView mTypeIcon;
			ImageView mPhoto;
			Checkable mSelected;
		}
	}
}
