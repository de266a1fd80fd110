/*
 * Answers user properties by key, preferring values saved in the "provider.user" storage and
 * otherwise computing defaults by reflection, in the same way as the product provider. The
 * defaults come from the device: the country from the SIM or the locale, and the email, which also
 * serves as the user id, from the registered accounts. Each typed getter catches and logs any
 * failure and returns its own fallback.
 */
package com.zenrivio.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class User {
    private static final String TAG = "User";

    public static final String PROVIDER_STORAGE = "provider.user";

    public static final String PROPERTY_USER_ID = "user_id";
    public static final String PROPERTY_USER_COUNTRY = "user_country";
    public static final String PROPERTY_USER_EMAIL = "user_email";
    public static final String PROPERTY_USER_ACCEPTED_EULA = "user_accepted_eula";
    public static final String PROPERTY_USER_REGISTRATION_TIME = "user_reg_time";
    public static final String PROPERTY_USER_REGISTERED = "user_registered";


    private static final String ACCOUNT_TYPE_GMAIL = "com.google";
    /**
     * Accepts a local part of letters, digits and a few punctuation marks, then an @, a dotted
     * domain, and a final label of any two word characters or one of the listed longer suffixes;
     * getUserEmail matches it case-insensitively.
     */
    private static final String EMAIL_REGULAR = "^[a-zA-Z0-9_/']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$";


    private static final Map<String, Method> UNDERLINE_PROPERTY_METHODS = new HashMap<String, Method>();

    static{
        Map<String, String> underlineMethodNames = new HashMap<String, String>();
        underlineMethodNames.put(PROPERTY_USER_ACCEPTED_EULA, "getFalse");
        underlineMethodNames.put(PROPERTY_USER_REGISTERED, "getFalse");
        underlineMethodNames.put(PROPERTY_USER_REGISTRATION_TIME, "getZero");
        // The user id has no default of its own and uses the same account email lookup as
        // user_email.
        underlineMethodNames.put(PROPERTY_USER_ID, "getUserEmail");
        underlineMethodNames.put(PROPERTY_USER_COUNTRY, "getUserCountry");
        underlineMethodNames.put(PROPERTY_USER_EMAIL, "getUserEmail");

        for(Map.Entry<String, String> e : underlineMethodNames.entrySet()){
            try {
                UNDERLINE_PROPERTY_METHODS.put(e.getKey(), User.class.getDeclaredMethod(e.getValue(), Context.class));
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
                // If no account name matches, the bound method returns null and the caller
                // receives null, not the empty string; an exception thrown during the account
                // lookup gives the empty string instead.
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
                // None of the user defaults returns an int, so every unstored key ends as -1 here.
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
                // Only user_reg_time has a long default, which gives 0; any other unstored key
                // fails the cast and gives -1.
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
        Method method = UNDERLINE_PROPERTY_METHODS.get(propertyName);
        return method.invoke(null, context);
    }

    private static final String getUserCountry(Context context){
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager is tolerated and treated the same as an empty SIM country.
        String result = manager != null ? manager.getSimCountryIso() : null;

        if(TextUtils.isEmpty(result)){
            // Used when the SIM gives no country; the locale's country may itself be empty.
            result = Locale.getDefault().getCountry();
        }

        return result;
    }

    private static final String getUserEmail(Context context){
        String result = null;

        Pattern emailPattern = Pattern.compile(EMAIL_REGULAR, Pattern.CASE_INSENSITIVE);
        for(Account account : AccountManager.get(context).getAccounts()){
            if(emailPattern.matcher(account.name).matches()){
                if(ACCOUNT_TYPE_GMAIL.equals(account.type)){
                    result = account.name;
                    break;
                }else if(result == null){
                    result = account.name;
                }
            }
        }

        // Null when no account name matches the pattern.
        return result;
    }

    private static final long getZero(Context context){
        return 0;
    }

    private static final boolean getFalse(Context context){
        return false;
    }
}
