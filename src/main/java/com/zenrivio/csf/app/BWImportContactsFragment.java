/*
 * Lists contacts so the user can pick some to import into a white or black list. The fragment
 * supplies a model that loads contacts and an adapter that renders each one. Rows show a photo
 * cached by contact key, the name, the number and its type label, and a checkbox that mirrors the
 * list view's checked state.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.fragments.AbsListModelFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class BWImportContactsFragment extends
		AbsBWImportFragment<ContactsStorage.Contact> {
	@Override
	protected AbsListModelFragment.ArrayListAdapter<ContactsStorage.Contact> createAdapter() {
		final AbsListModelFragment.ArrayListAdapter<ContactsStorage.Contact> adapter = new ContactsAdapter(
				getActivity());
		return adapter;
	}

	@Override
	protected AbsListModel<ContactsStorage.Contact> createModel() {
		Logger.debug("BWImportContactsFragment", "createModel() =====");
		return new BWImportContactsModel(getActivity(), getProviderService(),
				getModelId());
	}

	/**
	 * Uses the class name's hash so each instance of this screen asks for the same model id.
	 */
	@Override
	protected int getModelId() {
		return BWImportContactsFragment.class.getName().hashCode();
	}

	@Override
	public String[] getPermissions() {
		return CSFComponent.getPermissions(getActivity());
	}

	@Override
	public String getTrigger() {
		return "Block Calls";
	}

	private class ContactsAdapter
			extends
			com.zenrivio.csf.fragments.AbsListModelFragment.ArrayListAdapter<ContactsStorage.Contact> {
		private final LayoutInflater mInflater;
		private final Resources mResources;
		private HashMap<String, SoftReference<Bitmap>> mPhotoCache;
		private ContactsStorage mContactsStorage;

		public ContactsAdapter(final Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mResources = getResources();
			mPhotoCache = new HashMap<String, SoftReference<Bitmap>>();
			mContactsStorage = ContactsStorageFactory
					.getContactsStorage(context);
		}

		/**
		 * Checks the soft cache first and loads by contact key when there is no entry or its
		 * bitmap was reclaimed. Only found photos are cached, so a contact without one is loaded
		 * again on each bind.
		 */
		private Bitmap loadPhoto(final String key) {
			Bitmap bitmap = null;
			if (mPhotoCache.containsKey(key)) {
				final SoftReference<Bitmap> ref = mPhotoCache.get(key);
				bitmap = ref.get();
			}
			if (bitmap == null) {
				bitmap = mContactsStorage.loadPhoto(key);
				if (bitmap != null) {
					mPhotoCache.put(key, new SoftReference<Bitmap>(bitmap));
				}
			}
			return bitmap;
		}

		protected void bindView(final int position, final View view) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final ContactsStorage.Contact contact = (ContactsStorage.Contact) mDataArray[position];
			final Bitmap bitmap = loadPhoto(contact.mKey);
			if (bitmap != null) {
				holder.mPhoto.setImageBitmap(bitmap);
			} else {
				holder.mPhoto
						.setImageResource(R.drawable.csf_default_contact_photo);
			}
			// A missing or empty name clears the field so a recycled row does not keep an old
			// name.
			if ((contact.mName != null) && (contact.mName.length() > 0)) {
				holder.mName.setText(contact.mName);
			} else {
				holder.mName.setText("");
			}
			holder.mNumber.setText(contact.mNumber);
			holder.mType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(mResources, contact.mType,
					null));
			// Taken from the list view each time, since a recycled row may still show another
			// entry's check.
			holder.mSelected.setChecked(getListView().isItemChecked(position));
		}

		@Override
		public View getView(final int position, View view,
				final ViewGroup parent) {
			// Inflates and builds the holder only for a new row; recycled rows reuse the holder
			// stored in their tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.csf_pick_contact_item, null);
				final ViewHolder holder = new ViewHolder();
				holder.mName = (TextView) view.findViewById(R.id.csf_name);
				holder.mNumber = (TextView) view.findViewById(R.id.csf_number);
				holder.mType = (TextView) view
						.findViewById(R.id.csf_number_type);
				holder.mPhoto = (ImageView) view.findViewById(R.id.csf_photo);
				holder.mSelected = (Checkable) view
						.findViewById(R.id.csf_selected);
				view.setTag(holder);
			}
			// Picks the background by the row's place: a lone row gets the single shape, otherwise
			// first, last or middle. Example: three rows get first, mid, last.
			if (position == 0) {
				view.setBackgroundResource((mDataArray.length > 1) ? R.drawable.bg_entry_first
						: R.drawable.bg_entry_single);
			} else if (position == (mDataArray.length - 1)) {
				view.setBackgroundResource(R.drawable.bg_entry_last);
			} else {
				view.setBackgroundResource(R.drawable.bg_entry_mid);
			}
			bindView(position, view);
			return view;
		}

		private class ViewHolder {
			TextView mName;
			TextView mNumber;
			TextView mType;
			ImageView mPhoto;
			Checkable mSelected;
		}
	}
}
