/*
 * Supplies the phone's contacts as import candidates. doLoadData reads every contact from the
 * ContactsStorage for this context and publishes the list into mData. ContactsReader tells the
 * base model to use a contact's name as the note and its number as the number.
 */
package com.zenrivio.csf.app;

import android.content.Context;

import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;

import java.util.List;

public class BWImportContactsModel extends AbsBWImportModel<ContactsStorage.Contact> {

    public BWImportContactsModel(Context context, FirewallFrame.Service providerService, int modelId) {
        super(context, providerService, modelId);
    }

    @Override
    protected void doLoadData() {
        List<ContactsStorage.Contact> result = null;
        final ContactsStorage contentReader = ContactsStorageFactory.getContactsStorage(mContext);
        result = contentReader.getContacts();
        // Only the assignment runs under SYNC_DATA, so the contacts read above does not hold the
        // lock.
        synchronized(SYNC_DATA) {
            mData = result;
        }
    }

    @Override
    protected DataReader<ContactsStorage.Contact> getDataReader() {
        return new ContactsReader();
    }

    /**
     * Stateless, so a new instance from getDataReader costs nothing and can be shared.
     */
    private static class ContactsReader implements DataReader<ContactsStorage.Contact> {
        @Override
        public String getNote(ContactsStorage.Contact item) {
            return item.mName;
        }

        @Override
        public String getNumber(ContactsStorage.Contact item) {
            return item.mNumber;
        }
    }
}
