/*
 * Tells whether an address belongs to a device contact. Contact numbers and queried addresses are
 * both standardized before they are matched. open() loads the contact storage, registers an
 * observer and builds the matcher, a PostfixMap unless setStrategy() replaces it. When contacts
 * change, the observer rebuilds the matcher on a LooperHandler thread. Each access to the matcher
 * holds the monitor of this.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.intel.android.concurrent.LooperHandler;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.utils.algorithm.PatternMatch;
import com.zenrivio.utils.algorithm.PostfixMap;
import com.zenrivio.utils.phone.contacts.ContactsStorage;
import com.zenrivio.utils.phone.contacts.ContactsStorageFactory;

import java.lang.ref.WeakReference;

public class ContactsListService implements FirewallService
{
    protected static final String URI = "com.zenrivio.csf.contacts";

    protected ContactsStorage mStorage;

    protected ContentObserver mObserver;

    protected PatternMatch mMatchStrategy;

    protected PhoneNumberStandardizerInvoker mStandardizerInvoker;

    /**
     * Calls close() so that the observer is unregistered even if the owner never closed the
     * service.
     */
    @Override
    public void finalize() throws Throwable
    {
        close();
        super.finalize();
    }

    /**
     * The caller must hold the monitor of this. Each contact is stored in standardized form under
     * the same value 1 that match() queries with.
     */
    protected void initStrategy()
    {
        mMatchStrategy.clear();
        for (ContactsStorage.Contact number : mStorage.getContacts())
        {
            mMatchStrategy.addPattern(
                    mStandardizerInvoker.standardizePhoneNumber(number.mNumber),
                    1);
        }
    }

    /**
     * The address is standardized the same way as the contact numbers, so both sides are compared
     * in one form.
     */
    public boolean match(String address)
    {
        boolean ret;
        synchronized (this)
        {
            ret = mMatchStrategy.match(
                    mStandardizerInvoker.standardizePhoneNumber(address),
                    1);
        }
        return ret;
    }

    /**
     * Nulling the observer makes a second call, for example from finalize() after an explicit
     * close(), do nothing.
     */
    public void close()
    {
        synchronized (this)
        {
            if (mObserver != null)
            {
                mStorage.unregisterContentObserver(mObserver);
                mObserver = null;
            }
        }
    }

    /**
     * The observer is registered before the matcher exists, but onChange locks this service, so a
     * change during open() waits until initStrategy() has a matcher.
     */
    public void open(FirewallFrame frame)
    {
        synchronized (this)
        {
            Context context = frame.getApplicationContext();

            mStorage = ContactsStorageFactory.getContactsStorage(context); 
            
            mObserver = new ContactsStorageObserver(this, new LooperHandler());
            mStorage.registerContentObserver(mObserver);
            
            mMatchStrategy = new PostfixMap();
            mStandardizerInvoker = new PhoneNumberStandardizerInvoker(frame.getApplicationContext());
            initStrategy();
        }
    }

    /**
     * Rebuilds the new matcher from the current contacts; this requires open() to have set the
     * storage and standardizer.
     */
    public void setStrategy(PatternMatch strategy)
    {
        synchronized (this)
        {
            mMatchStrategy = strategy;
            initStrategy();
        }
    }

    /**
     * Holds the service weakly, so the registration does not keep it alive. Once the service is
     * collected, change events are ignored.
     */
    protected static class ContactsStorageObserver extends ContentObserver
    {
        private final WeakReference<ContactsListService> mContactsListService;

        public ContactsStorageObserver(ContactsListService service, Handler handler)
        {
            super(handler);
            mContactsListService = new WeakReference<ContactsListService>(service);
        }

        public void onChange(boolean selfChange)
        {
            ContactsListService service = mContactsListService.get();
            if (service != null)
            {
                synchronized (service)
                {
                    service.initStrategy();
                }
            }
        }
    }

}
