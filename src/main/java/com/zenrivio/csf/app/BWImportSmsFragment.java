/*
 * Shows inbox SMS messages as a checkable list that the user can pick from for import. createModel
 * builds a BWImportSmsModel under a model id derived from the class name, and createAdapter
 * supplies SmsAdapter to draw the rows. SmsAdapter inflates csf_pick_sms_item rows and keeps their
 * child views in a ViewHolder stored as the row's tag. It fills each row from mDataArray with a
 * contact photo, the sender, a relative time, the body and the list's check state. Photos are
 * looked up by the getNDPhoneNumber form of the address and cached per number through soft
 * references.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.csf.fragments.AbsListModelFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class BWImportSmsFragment extends AbsBWImportFragment<InboxSms> {
    @Override
    public String[] getPermissions() {
        return CSFComponent.getPermissions(getActivity());
    }

    @Override
    public String getTrigger() {
        return "Block Calls";
    }

    @Override
    protected int getModelId() {
        // The hash of the fully qualified class name gives the same id on every call, so every
        // instance of this fragment asks for the same model id.
        return (BWImportSmsFragment.class.getName().hashCode());
    }

    @Override
    protected AbsListModel<InboxSms> createModel() {
        BWImportSmsModel model = new BWImportSmsModel(
                getActivity(), getProviderService(), getModelId());
        return model;
    }

    /* (non-Javadoc)
     * @see com.zenrivio.csf.app.AbsBWImportFragment#createAdapter()
     */
    @Override
    protected AbsListModelFragment.ArrayListAdapter<InboxSms> createAdapter() {
        return new SmsAdapter(getActivity());
    }

    private class SmsAdapter extends AbsListModelFragment.ArrayListAdapter<InboxSms> {
        private final LayoutInflater mInflater;
        /**
         * Values are SoftReferences, so the garbage collector may clear a cached bitmap; loadPhoto
         * then reads it again from contacts.
         */
        private HashMap<String, SoftReference<Bitmap>> mPhotoCache;
        private ContactsStorage mContactsStorage;
        
        /**
         * Returns the cached bitmap if its reference still holds one, otherwise asks
         * mContactsStorage. Only non-null results are cached, so a number with no photo is looked
         * up again on every bind.
         */
        private Bitmap loadPhoto(String number) {
            Bitmap bitmap = null;
            if (mPhotoCache.containsKey(number)) {
                bitmap = mPhotoCache.get(number).get();
            }
            if (bitmap == null) {
                bitmap = mContactsStorage.lookupPhoto(number);
                if (bitmap != null) {
                    mPhotoCache.put(number, new SoftReference<Bitmap>(bitmap));
                }
            }
            return bitmap;
        }

        public SmsAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPhotoCache = new HashMap<String, SoftReference<Bitmap>>();
            mContactsStorage = ContactsStorageFactory.getContactsStorage(context);
        }

        protected void bindView(int position, View view) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Items are read by position from mDataArray, so position must be below its length.
            final InboxSms sms = (InboxSms) mDataArray[position];

            // Photo
            String number = PhoneNumberStandardizerInvoker.getNDPhoneNumber(sms.mAddress);
            // The cache key is the getNDPhoneNumber form of the address, so differently formatted
            // addresses that map to the same value share one photo.
            Bitmap photo = loadPhoto(number);
            if (photo != null) {
                holder.mPhoto.setImageBitmap(photo);
            } else {
                holder.mPhoto.setImageResource(R.drawable.csf_default_contact_photo);
            }

            // Name or number
            if (sms.mPerson != null && sms.mPerson.length() > 0) {
                holder.mNameNum.setText(sms.mPerson);
            } else {
                holder.mNameNum.setText(PhoneNumberStandardizerInvoker.getNDPhoneNumber(sms.mAddress));
            }

            // mTime
            holder.mTime.setText(DateUtils.getRelativeTimeSpanString(
                    sms.mTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE));

            // mBody
            if (sms.mBody != null && sms.mBody.length() > 0) {
                // A null or empty body shows the csf_sms_no_subject string rather than a blank
                // line.
                holder.mBody.setText(sms.mBody);
            } else {
                holder.mBody.setText(R.string.csf_sms_no_subject);
            }

            // mSelected
            holder.mSelected.setChecked(getListView().isItemChecked(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Only a freshly inflated row gets a ViewHolder. A recycled convertView already
            // carries one in its tag, and bindView depends on that tag.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.csf_pick_sms_item, null);
                ViewHolder holder = new ViewHolder();
                holder.mNameNum = (TextView) rowView.findViewById(R.id.csf_name_num);
                holder.mBody = (TextView) rowView.findViewById(R.id.csf_msg);
                holder.mTime = (TextView) rowView.findViewById(R.id.csf_time);
                holder.mPhoto = (ImageView) rowView.findViewById(R.id.csf_photo);
                holder.mSelected = (Checkable) rowView.findViewById(R.id.csf_selected);
                rowView.setTag(holder);
            }

            Drawable background = rowView.getBackground();
            // The background drawable level is set from the row's position. With 5 rows, row 0
            // gets 1, rows 1 to 3 get 0 and row 4 gets 2. A single-row list gets 3, because the
            // first branch is taken before the last-row check.
            if (position == 0) {
                background.setLevel(mDataArray.length > 1 ? 1 : 3);
            } else if (position == mDataArray.length - 1) {
                background.setLevel(2);
            } else {
                background.setLevel(0);
            }

            bindView(position, rowView);
            return rowView;
        }

        private class ViewHolder {
            TextView mNameNum;
            TextView mBody;
            TextView mTime;
            ImageView mPhoto;
            Checkable mSelected;
        }
    }
}
