/*
 * Answers product properties by key, preferring values saved in the "provider.product" storage and
 * otherwise computing a default by reflection. A static block binds each property key to a private
 * method that takes one Context. Each typed getter opens the storage and returns the stored value
 * if the key is present; otherwise it calls the bound method through invokeUnderlineMethod. Every
 * getter catches and logs any exception and returns its own fallback (empty string, -1 or false),
 * so an unknown key, an unbound method or a type mismatch never reaches the caller.
 */
package com.zenrivio.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class Product {
    private static final String TAG = "Product";

    public static final String PROVIDER_STORAGE = "provider.product";

    public static final String PROPERTY_PRODUCT_VERSION_CODE = "product_verCode";
    public static final String PROPERTY_PRODUCT_VERSION_NAME = "product_verName";
    public static final String PROPERTY_PRODUCT_NAME = "product_name";
    public static final String PROPERTY_PRODUCT_ALIAS = "product_alias";
    public static final String PROPERTY_PRODUCT_ID = "product_id";
    public static final String PROPERTY_PRODUCT_AFFID = "product_affid";
    public static final String PROPERTY_PRODUCT_SKU = "product_sku";
    public static final String PROPERTY_PRODUCT_IS_FLEX = "is_flex";
    public static final String PROPERTY_PRODUCT_FORCE_REGISTRATION = "force_registration";
    public static final String PROPERTY_PRODUCT_FORCE_TABLET = "force_tablet";
    public static final String PROPERTY_PRODUCT_FORCE_PHONE = "force_phone";
    public static final String PROPERTY_PRODUCT_ACTIVATION_CODE = "activation_code";
    public static final String PROPERTY_PRODUCT_INSTALL_ID = "install_id";
    public static final String PROPERTY_PRODUCT_PROVISIONING_ID = "provisioning_id";
    public static final String PROPERTY_PRODUCT_ENCRYPTED_KEY = "product_encrypted_key";
    public static final String PROPERTY_PRODUCT_ACCOUNT_SUBSCRIPTION = "product_account_subscription";


    /**
     * Filled once by the static block and only read afterwards; a key with no entry here makes
     * invokeUnderlineMethod fail on a null method.
     */
    private static final Map<String, Method> UNDERLINE_PROPERTY_METHODS = new HashMap<String, Method>();

    static{
        Map<String, String> underlineMethodNames = new HashMap<String, String>();
        underlineMethodNames.put(PROPERTY_PRODUCT_VERSION_CODE, "getProductVersionCode");
        underlineMethodNames.put(PROPERTY_PRODUCT_VERSION_NAME, "getProductVersionName");
        underlineMethodNames.put(PROPERTY_PRODUCT_NAME, "getProductName");
        underlineMethodNames.put(PROPERTY_PRODUCT_ALIAS, "getProductAlias");
        underlineMethodNames.put(PROPERTY_PRODUCT_ID, "getEmptyString");
        underlineMethodNames.put(PROPERTY_PRODUCT_AFFID, "getEmptyString");
        underlineMethodNames.put(PROPERTY_PRODUCT_SKU, "getEmptyString");
        underlineMethodNames.put(PROPERTY_PRODUCT_IS_FLEX, "getFalse");
        underlineMethodNames.put(PROPERTY_PRODUCT_FORCE_REGISTRATION, "getFalse");
        underlineMethodNames.put(PROPERTY_PRODUCT_FORCE_TABLET, "getFalse");
        underlineMethodNames.put(PROPERTY_PRODUCT_FORCE_PHONE, "getFalse");
        underlineMethodNames.put(PROPERTY_PRODUCT_ACTIVATION_CODE, "getEmptyString");
        underlineMethodNames.put(PROPERTY_PRODUCT_INSTALL_ID, "getEmptyString");
        underlineMethodNames.put(PROPERTY_PRODUCT_PROVISIONING_ID, "getEmptyString");
        underlineMethodNames.put(PROPERTY_PRODUCT_ENCRYPTED_KEY, "getEmptyString");
    	underlineMethodNames.put(PROPERTY_PRODUCT_ACCOUNT_SUBSCRIPTION, "getDefaultValueAccountSubscription");

        // The lookup needs the exact method name and a single Context parameter; a
        // NoSuchMethodException is ignored, which leaves that key unmapped rather than stopping
        // class loading.
        for(Map.Entry<String, String> e : underlineMethodNames.entrySet()){
            try {
                UNDERLINE_PROPERTY_METHODS.put(e.getKey(), Product.class.getDeclaredMethod(e.getValue(), Context.class));
            } catch (NoSuchMethodException e1) {
            }
        }
    }

    public static final String getString(Context context, String key){
        String result = "";

        try {
            Storage storage = new StorageManager(context).getStorage(PROVIDER_STORAGE);
            if(storage.contains(key)){
                result = storage.getString(key, null);
            }else{
                // The cast must match the bound method's return type; a key whose default is not a
                // String ends in a ClassCastException, which is caught below, so the result stays
                // the empty string.
                result = (String) invokeUnderlineMethod(context, key);
            }
        } catch (Exception e) {
            if(Logger.isLoggable(TAG, Log.WARN)){
                Logger.warn(TAG, "getString("+key+")", e);
            }
        }

        return result;
    }

    public static final int getInt(Context context, String key){
        int result = -1;

        try {
            Storage storage = new StorageManager(context).getStorage(PROVIDER_STORAGE);
            if(storage.contains(key)){
                result = storage.getInt(key, -1);
            }else{
                // Only the version code and account subscription defaults return int, so only
                // those unstored keys give a real value here: the subscription default gives 0,
                // and any other unstored key falls to -1.
                result = (Integer) invokeUnderlineMethod(context, key);
            }
        } catch (Exception e) {
            if(Logger.isLoggable(TAG, Log.WARN)){
                Logger.warn(TAG, "getInt("+key+")", e);
            }
        }

        return result;
    }

    public static final long getLong(Context context, String key){
        long result = -1;

        try {
            Storage storage = new StorageManager(context).getStorage(PROVIDER_STORAGE);
            if(storage.contains(key)){
                result = storage.getLong(key, -1);
            }else{
                // None of the bound methods returns a long, so for any key that is not stored the
                // cast fails and this getter returns -1.
                result = (Long) invokeUnderlineMethod(context, key);
            }
        } catch (Exception e) {
            if(Logger.isLoggable(TAG, Log.WARN)){
                Logger.warn(TAG, "getLong("+key+")", e);
            }
        }

        return result;
    }

    public static final boolean getBoolean(Context context, String key){
        boolean result = false;

        try {
            Storage storage = new StorageManager(context).getStorage(PROVIDER_STORAGE);
            if(storage.contains(key)){
                result = storage.getBoolean(key, false);
            }else{
                // Keys bound to getFalse yield false here; keys with string or int defaults throw
                // on the cast and also end as false.
                result = (Boolean) invokeUnderlineMethod(context, key);
            }
        } catch (Exception e) {
            if(Logger.isLoggable(TAG, Log.WARN)){
                Logger.warn(TAG, "getBoolean("+key+")", e);
            }
        }

        return result;
    }

    private static Object invokeUnderlineMethod(Context context, String propertyName) throws IllegalAccessException, InvocationTargetException{
        // A key missing from the map gives null here, and the next line then throws a
        // NullPointerException that the calling getter catches.
        Method method = UNDERLINE_PROPERTY_METHODS.get(propertyName);
        // The receiver is null because every bound method is static; an exception thrown inside
        // it, such as a package that cannot be found, arrives wrapped in
        // InvocationTargetException.
        return method.invoke(null, context);
    }

    //Underline methods for each property.

    private static final boolean getFalse(Context context){
        return false;
    }

    private static final String getEmptyString(Context context){
        return "";
    }

    private static final String getProductAlias(Context context){
        return context.getPackageName();
    }

    private static final int getProductVersionCode(Context context) throws PackageManager.NameNotFoundException{
        // Reads the version code of this app's own package, with no extra info flags requested.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    private static final String getProductVersionName(Context context) throws PackageManager.NameNotFoundException{
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    private static final String getProductName(Context context){
        // Loads the application label through the package manager, so a label held as a resource
        // comes back as its displayed text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

	 @SuppressWarnings("unused")
	private static final int getDefaultValueAccountSubscription(Context context){
		return 0;
	}

}
