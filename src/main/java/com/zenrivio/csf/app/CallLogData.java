package com.zenrivio.csf.app;

import com.zenrivio.utils.log.LogData;
import com.zenrivio.utils.phone.contacts.ContactsStorage;

/**
 * A log entry plus the contact name and type matched to its number, which is held in mArgs[0].
 */
class CallLogData extends LogDataWrapper {
    protected final String mContactName;
    protected final int mContactType;

    /**
     * Create a CallLogData to wrapper the original LogData.
     * @param logData the LogData to wrapper.
     * @param contactsStorage the ContactsStorage used to get contact info use this LogData match.
     */
    public CallLogData(LogData logData, ContactsStorage contactsStorage) {
        super(logData);
        // The lookup runs once, on the calling thread, and the result is fixed for the object's
        // life. No match gives a null name and type 0.
        final ContactsStorage.Contact contact = contactsStorage.lookup(logData.mArgs[0]);
        if (contact == null) {
            mContactName = null;
            mContactType = 0;
        } else {
            mContactName = contact.mName;
            mContactType = contact.mType;
        }
    }

    /**
     * Create a CallLogData to wrapper the original LogData.
     * @param logData the LogData to wrapper.
     * @param name the contact name match with this LogData.
     * @param type the contact type match with this LogData
     */
    public CallLogData(LogData logData, String name, int type) {
        // This constructor skips the lookup and takes the contact data as given.
        super(logData);
        mContactName = name;
        mContactType = type;
    }

    /**
     * Get the contact name if this CallLogData get contact info by matching.
     * @return the contact name match with the CallLog.phone if this CallLogData
     * has match any contact successfully, or null if did not match any contact.
     */
    public String getContactName() {
        return mContactName;
    }

    /**
     * Get the contact Type if this CallLogData get contact info by matching.
     * @return the contact type match with the CallLog.phone if this CallLogData
     * has match any contact successfully, or 0 if did not match any contact.
     */
    public int getContactType() {
        return mContactType;
    }

    /**
     * Get the phone number of the CallLog.
     * @return the CallLog.phone
     */
    public String getNumber() {
        return mLogData.mArgs[0];
    }
}
