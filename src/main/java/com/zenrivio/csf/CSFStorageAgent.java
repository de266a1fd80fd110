/*
 * Supplies the storage items for the firewall: settings, white list, black list, keywords and the
 * rejecter preferences, each under its STORAGE_ name. getStorage builds new item objects on every
 * call.
 */
package com.zenrivio.csf;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.utils.phone.contacts.ContactsStorage;

import java.util.Collection;
import java.util.LinkedList;

public class CSFStorageAgent implements StorageProvider {
    public static final String STORAGE_BLACKLIST = "csf.black";
    public static final String STORAGE_WHITELIST = "csf.white";
    public static final String STORAGE_KEYWORDS = "csf.keyword";
    /**
     * This is also the preferences file name that CSFSettingsFragment binds its screen to.
     */
    public static final String STORAGE_SETTINGS = "csf.settings";
    public static final String STORAGE_CSFREJECTOR = "csf.rejecter";

    public CSFStorageAgent(Context context, AttributeSet attributeSet) {
        // Creating the agent also loads the cached contact numbers.
        ContactsStorage.initCachedNumbers(context);
    }

    @Override
    public Collection<StorageItem> getStorage(Context context) {
        Collection<StorageItem> storages = new LinkedList<StorageItem>();
        storages.add(new CSFSettings(context, STORAGE_SETTINGS));
        // The same BWListStorage class serves both lists; the Service argument picks which
        // FirewallFrame list it reads and writes.
        storages.add(new BWListStorage(context, FirewallFrame.Service.WhiteList, STORAGE_WHITELIST));
        storages.add(new BWListStorage(context, FirewallFrame.Service.BlackList, STORAGE_BLACKLIST));
        storages.add(new KeywordListStorage(context, STORAGE_KEYWORDS));
        storages.add(new CSFRejector(context, STORAGE_CSFREJECTOR));
        return storages;
    }

}
