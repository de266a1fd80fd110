/*
 * Exposes user account state to the storage framework as read-only keys, fetching each value on
 * demand from PolicyManager, or from ConfigManager for the country. Only getBoolean, getLong and
 * getString know any keys. Other getters and unmatched keys hand back the caller's default, and
 * the write, backup, listener and upgrade methods change nothing.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.intel.android.storage.Storage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Set;

public class WSUserProvider implements Storage {

    private final Context mContext;

    public WSUserProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Six keys, matched case-sensitively. user_reg_time is served only as a long by getLong, so
     * asking getString for it returns the default.
     */
    public boolean contains(String key) {
        return key.equals("user_accepted_eula") ||
            key.equals("user_registered") ||
            key.equals("user_reg_time") ||
            key.equals("user_id") ||
            key.equals("user_email") ||
            key.equals("user_country");
    }

    public Map<String, ?> getAll() {
        return null;
    }

    /**
     * user_registered reports PolicyManager's activation flag, not a separate registration record.
     */
    public boolean getBoolean(String key, boolean ret) {
        if (key.equals("user_accepted_eula"))
            ret = isUserAcceptedEula();
        else if (key.equals("user_registered"))
            ret = isUserRegistered();
        return ret;
    }

    public void backup(ObjectOutputStream out) {
    }

    public void restore(ObjectInputStream in, int object_version) {
    }

    public float getFloat(String key, float ret) {
        return ret;
    }

    public int getInt(String key, int ret) {
        return ret;
    }

    /**
     * The registration time comes straight from PolicyManager. Every other key returns the
     * caller's ret.
     */
    public long getLong(String key, long ret) {
        if (key.equals("user_reg_time"))
            ret = getRegistrationTime();
        return ret;
    }

    public String getName() {
        return "provider.user";
    }

    /**
     * A lookup result replaces ret even when it is null, so if PolicyManager has no email,
     * user_email returns null instead of the caller's default.
     */
    public String getString(String key, String ret) {
        if (key.equals("user_id"))
            ret = getUserId();
        else if (key.equals("user_email"))
            ret = getUserEmail();
        else if (key.equals("user_country"))
            ret = getUserCountry();
        return ret;
    }

    public Set<String> getStringSet(String key, Set<String> ret) {
        return ret;
    }

    public boolean isBackupable() {
        return false;
    }

    public boolean isSelfManaged() {
        return true;
    }

    public void registerOnStorageChangeListener(Listener listener) {
    }

    public void reset() {
    }

    public Editor transaction() {
        return null;
    }

    public void unregisterOnStorageChangeListener(Listener listener) {
    }

    public void upgrade(int oldvers, int newvers) {
    }

    private final boolean isUserAcceptedEula() {
        return PolicyManager.sharedInstance(mContext).hasEULABeenAccepted();
    }

    private final boolean isUserRegistered() {
        return PolicyManager.sharedInstance(mContext).isActivated();
    }

    private final long getRegistrationTime() {
        return PolicyManager.sharedInstance(mContext).getRegistrationTime();
    }

    private final String getUserId() {
        return PolicyManager.sharedInstance(mContext).getEBizAccountID();
    }

    private final String getUserEmail() {
        return PolicyManager.sharedInstance(mContext).getUserEmail();
    }

    /**
     * The country comes from the ORIGIN_COUNTRY configuration, unlike the other user values, which
     * all come from PolicyManager.
     */
    private final String getUserCountry() {
        return ConfigManager.getInstance(mContext).
            getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
    }
}
