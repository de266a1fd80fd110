/*
 * Presents web protection state as a key-value Storage with three boolean keys, backed by the
 * license and the SA runtime configuration instead of saved values. Each read computes the live
 * value. Writes go through SATransaction, which buffers booleans until commit. On commit it
 * applies each key that was set to the runtime config, starting or tearing down the component for
 * protection, and then notifies listeners once with the changed keys. The other typed getters
 * return the caller's default, and the other typed puts do nothing.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.AbstractStorage;
import com.intel.android.storage.Storage;
import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SASettings extends AbstractStorage
{
    /**
     * These three literals are the only keys the store recognizes; fragments compare
     * storage-change keys against them.
     */
    public static final String KEY_PROTECTION = "protection";
    public static final String KEY_TOAST = "toast";
    public static final String KEY_ACCESIBILITY_ENABLED = "accesibility_enabled";

    public static final boolean ACCESIBILITY_ENABLED_DEFAULT = false;
    
    private static final String  TAG = "SASettings";
    
    private final Context mContext;
    
    public SASettings(Context context, String name)
    {
        super(context, name);
        // Only the application context is kept, so this long-lived shared store holds no reference
        // to an Activity.
        mContext = context.getApplicationContext();
    }
    
    @Override
    public boolean contains(String key)
    {
        // Membership is fixed and depends only on the key name, not on any stored value; any other
        // key returns false.
        if (key.equals(KEY_PROTECTION) ||
            key.equals(KEY_TOAST) ||
            key.equals(KEY_ACCESIBILITY_ENABLED)) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, ?> getAll()
    {
        // Builds a fresh map on each call, computing every value live from the runtime config.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put(KEY_PROTECTION, isProtectionEnabled());
        map.put(KEY_TOAST, isToastEnabled());  
        map.put(KEY_ACCESIBILITY_ENABLED, isAccessibilityEnabled());  
        return map;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        // For a known key the caller's default is discarded and replaced by the live value. For
        // example, getBoolean(KEY_PROTECTION, true) returns false while the license disables the
        // feature. Unknown keys return the default unchanged.
        if (key.equals(KEY_PROTECTION)) {
            defValue = isProtectionEnabled();
        } else if (key.equals(KEY_TOAST)) {
            defValue = isToastEnabled();
        }  
        else if (key.equals(KEY_ACCESIBILITY_ENABLED)) {
            defValue = isAccessibilityEnabled();
        } 
        return defValue;
    }

    public float getFloat(String key, float defValue)
    {
        return defValue;
    }

    @Override
    public int getInt(String key, int defValue)
    {
        return defValue;
    }

    @Override
    public long getLong(String key, long defValue)
    {
        return defValue;
    }

    @Override
    public String getString(String key, String defValue)
    {
        return defValue;
    }
    
    public Set<String> getStringSet(String key, Set<String> defValue) {
        return defValue;
    }

    @Override
    public Editor transaction()
    {
        return new SATransaction();
    }
    
    /**
     * True only when the license enables the feature and the user preference is on. Any Throwable
     * along the way is logged and yields false.
     */
    private boolean isProtectionEnabled()
    {
        boolean result = false;
        
        try
        {
            LicenseManager licenseManager = new LicenseManagerDelegate(mContext);
            if (licenseManager.isFeatureEnabled(mContext.getString(R.string.feature_sa))) {
                Configuration.Runtime runtime = SAComponent.getSARuntimeConfig(mContext);
                if (runtime.getIsUserSAEnabled()) {
                    result = true;
                }
            }
        }
        catch (Throwable t)
        {
            Logger.warn(TAG, "isProtectionEnabled()", t);
        }
        
        return result;
    }
    
    /**
     * The user preference is saved first, and then the component is started or torn down. Failures
     * are swallowed and logged only when WARN is loggable, so the caller's commit still reports
     * success.
     */
    private void enableProtection(boolean enable)
    {
        try
        {
            if (enable) {
                SAComponent.getSARuntimeConfig(mContext).setUserPrefSAEnabled( );
                SAComponent.startUpIfEnabled(mContext);
            } else {
                SAComponent.getSARuntimeConfig(mContext).setUserPrefSADisabled( );
                SAComponent.tearDown();
            }
        }
        catch (Throwable t) {
            if (Logger.isLoggable(TAG, Log.WARN))
                Logger.warn(TAG, "enableBrowserProtection(" + Boolean.toString(enable) + ")", t) ;
        }
    }
    

    
    /**
     * Reads the toast flag straight from the runtime config; any error logs and yields false.
     */
    private boolean isToastEnabled() {
        boolean result = false;
        
        try {
            Configuration.Runtime runtime = SAComponent.getSARuntimeConfig(mContext);
            result = runtime.getIsBrowserToastNotificationEnabled();
        }
        catch (Throwable t) {
            Logger.warn(TAG, "isBrowserToastNotificationEnabled()", t);
        }
        
        return result;
    }

    /**
     * Writes the toast flag to the runtime config; errors are swallowed in the same way as
     * enableProtection.
     */
    private void enableToast(boolean enable)
    {
        try
        {
            if (enable) {
                SAComponent.getSARuntimeConfig(mContext).setBrowserToastNotificationEnabled( );
            } else {
                SAComponent.getSARuntimeConfig(mContext).setBrowserToastNotificationDisabled( );
            }
        }
        catch (Throwable t) {
            if (Logger.isLoggable(TAG, Log.WARN))
                Logger.warn(TAG, "enableBrowserToastNotification(" + Boolean.toString(enable) + ")", t) ;
        }
    }
    
    /**
     * Reads the accessibility flag live from the runtime config; any error yields false.
     */
    private boolean isAccessibilityEnabled() {
        boolean result = false;

        try {
            Configuration.Runtime runtime = SAComponent
                    .getSARuntimeConfig(mContext);
            result = runtime.isAccessibilityEnabled();
        } catch (Throwable t) {
            if (Logger.isLoggable(TAG, Log.WARN))
                Logger.warn(TAG, "isAccessibilityEnabled", t);
        }

        return result;
    }

    /**
     * Writes the accessibility flag to the runtime config; errors are logged and swallowed.
     */
    private void setAccessibilityEnabled(boolean enable) {
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.debug(TAG, "enableAccessibility enable = " + enable);

        try {
            SAComponent.getSARuntimeConfig(mContext).setAccessibilityEnabled(
                    enable);
        } catch (Throwable t) {
            if (Logger.isLoggable(TAG, Log.WARN))
                Logger.warn(TAG, "enableAccessibility enable = " + enable, t);
        }
    }

    /**
     * Each null Boolean field means "not set in this transaction", and only the non-null fields
     * are applied on commit.
     */
    private class SATransaction implements Editor {

        private Boolean mProtection;
        private Boolean mToast;
        private Boolean mAccessibilityEnabled;

        public Editor clear() {
            return this;
        }

        public boolean commit() {
            // The capacity of 2 is only an initial size; the list grows to three entries if all
            // keys are set.
            List<String> notifyKeys = new ArrayList<String>(2);

            // Changes are applied in the order protection, toast, accessibility. Listeners are
            // notified once, after all changes are applied, so each listener sees every new value.
            if (mProtection != null) {
                notifyKeys.add(KEY_PROTECTION);
                enableProtection(mProtection.booleanValue());
            }
            if (mToast != null) {
                notifyKeys.add(KEY_TOAST);
                enableToast(mToast.booleanValue());
            }

            if (mAccessibilityEnabled != null) {
                notifyKeys.add(KEY_ACCESIBILITY_ENABLED);
                setAccessibilityEnabled(mAccessibilityEnabled.booleanValue());
            }

            // A commit with nothing set notifies no one.
            if (!notifyKeys.isEmpty())
                notifyListeners(notifyKeys);

            // Returns true whatever happened, because every apply method catches its own errors.
            return true;
        }

        @Override
        public Storage owner() {
            return SASettings.this;
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            // Unknown keys are ignored, and a repeated put for the same key keeps only the last
            // value.
            if (key.equals(KEY_PROTECTION)) {
                mProtection = value;
            } else if (key.equals(KEY_TOAST)) {
                mToast = value;
            } else if (key.equals(KEY_ACCESIBILITY_ENABLED)) {
                mAccessibilityEnabled = value;
            }
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            return this;
        }

        @Override
        public Editor putString(String key, String value) {
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> value) {
            return this;
        }

        public Editor remove(String key) {
            return this;
        }

        public void rollback() {

        }
        
    }
}
