package com.zenrivio.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.intel.android.attributes.AttributesManager;
import com.intel.android.defaults.SignatureChecker;

/**
 * Provides static access to the debug related settings.
 * 
 */
public final class DebugSettings {

    /** Attribute node that manages debug settings */
    public static final String ATTRIBUTE_NODE = "global.debug";

    
    /**
     * Property to enable the debug logging.
     */
    public static final String PROPERTY_DEBUGLOG_ENABLED = "debuglog_enabled";

    /**
     * Property to enable silent restart.
     */
    public static final String PROPERTY_SLIENT_RESTART = "silent_restart";

    /**
     * Property to enable unsecured mode.
     */
    public static final String PROPERTY_UNSECURED_MODE = "unsecured_mode";

    /**
     * Flag to indicate if to use the debuggable flag for debug log purpose.
     * <p>
     * <code>true</code> means if the application is a debuggable application,
     * then log would enable. Otherwise, <code>false</code> means no log for
     * debuggable application either.
     */
    private static final boolean USE_DEBUGGABLE_FLAG = true;

    // Prevent the instantiation
    private DebugSettings() {
    }

    
    /**
     * Retrieves boolean property.
     * 
     * @param context Application context.
     * @param property Property name.
     * @param defValue Default value.
     * @return property value.
     */
    public static boolean getBoolean(Context context, String property, boolean defValue) {
        // The debug-log property never reads the attribute node, so defValue is ignored for it and
        // the result comes only from debuggable flags.
        if (PROPERTY_DEBUGLOG_ENABLED.equals(property)) {
            return getDebugLogFlag(context);
        } 
        
        // All other properties are read from the global.debug attribute node and fall back to
        // defValue.
        return new AttributesManager(context).getAttributes(ATTRIBUTE_NODE).getBoolean(property, defValue);
    } 

    
    /**
     * Gets enable status for debug log.
     * 
     * @param context Application context.
     * @return <code>true</code> if enable, otherwise, <code>false</code>.
     */
    private static boolean getDebugLogFlag(Context context) {
        final int flags = context.getApplicationInfo().flags;
        // note: bit operation '&' used here, not operater '&&'
        boolean ret = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        
        // If the app itself is not debuggable, logging can still be enabled by a companion package
        // named after this one plus ".plugin". That package must be debuggable and pass
        // isTrustedPackage. For example, app com.x checks com.x.plugin.
        if (USE_DEBUGGABLE_FLAG && !ret) {
            try {
            	String pluginPackage = context.getPackageName() + ".plugin";
            	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pluginPackage, 0);
                ret = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        && SignatureChecker.isTrustedPackage(context, pluginPackage);
            } catch (Exception e) {
                // Any failure, including a plugin package that is not installed, turns logging
                // off.
                ret = false;
            }
        }
        return ret;
    }

}
