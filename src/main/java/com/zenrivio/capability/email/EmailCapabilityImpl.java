/*
 * Supplies the device user's email address, preferring the address kept by StateManager and
 * otherwise taking it from the accounts registered with the Android AccountManager. It also acts
 * as an inflater item container: addItem collects child objects that are EmailCapability instances
 * into a list and logs a warning for anything else. The capability reports itself as supported in
 * every case and is identified by a fixed name.
 */
package com.zenrivio.capability.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.zenrivio.capability.Capability;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.StringUtils2;

import java.util.LinkedList;
import java.util.List;

public class EmailCapabilityImpl implements Inflater.ItemContainer<Object>,
        EmailCapability {
    private final static String TAG = "DeviceAdminCapabilityImpl";

    /**
     * Holds the children accepted by addItem, in the order they were added; the list is created
     * once in the constructor and only grows.
     */
    private final List<Capability> mCapabilities;

    public EmailCapabilityImpl(Context context) {
        this(context, null);
    }

    /**
     * Neither argument is read; the one-argument constructor passes null attributes here.
     */
    public EmailCapabilityImpl(Context context, AttributeSet attrs) {
        mCapabilities = new LinkedList<Capability>();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.intel.android.inflater.Inflater.ItemContainer#addItem(java.lang.Object
     * )
     */
    @Override
    public void addItem(Object item) {
        if (item instanceof EmailCapability) {
            mCapabilities.add((Capability) item);
            Logger.debug(TAG, "addItem() " + item.getClass().getName());
        } else {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "addItem() doens't support "
                        + item.getClass().getName());
            }
        }
    }

    @Override
    public String getEmailAddress(Context context) {
        // A non-empty stored address is returned as is, so the account lookup runs only when this
        // is null or empty.
        String userEmail = StateManager.getInstance(context).getUserEmail();
        if ((userEmail == null) || (userEmail.length() == 0)) {
            // Falls back to the stored value when no Google account holds a valid address
            String ret = userEmail;
            Account[] accounts = AccountManager.get(context).getAccountsByType(
                    "com.google");
            for (Account account : accounts) {
                String name = account.name;
                if (StringUtils2.isValidEmail(name)) {
                    ret = name;
                    break;
                }
            }
            // Reached only when no Google account name was a valid address. The search then widens
            // to every account type and returns the first valid name. Otherwise ret still holds
            // the stored null or empty value: for example, a stored "" with accounts whose names
            // all fail isValidEmail yields "".
            if ((ret == null) || (ret.length() == 0)) {
                accounts = AccountManager.get(context).getAccounts();
                for (Account account : accounts) {
                    String name = account.name;
                    if (StringUtils2.isValidEmail(name)) {
                        return name;
                    }
                }
            }
            return ret;
        }
        return userEmail;
    }

    @Override
    public String getName() {
        return "mfe:EmailCapability";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.intel.android.inflater.Inflater.ItemContainer#onFinishInflate()
     */
    @Override
    public void onFinishInflate() {
    }

    @Override
    public boolean isSupported() {
        return true;
    }

}
