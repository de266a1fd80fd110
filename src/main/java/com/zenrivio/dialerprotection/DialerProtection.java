package com.zenrivio.dialerprotection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.intel.android.debug.Tracer;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.resources.R;

import java.util.Collections;
import java.util.List;

/**
 * Main activity of dialer protection.
 * 
 * <pre>
 * This activity registers as a dialer to intercept tel: intents. Numbers starting with a USSD prefix are reported to the users,
 * other intents continue to the real dialer.
 * </pre>
 */
public class DialerProtection extends Activity {

    /**
     * Tag used to log messages for debugging.
     */
    protected static final String TAG = "com.zenrivio.intentfilter";

    /**
     * Name of the preference.
     */
    public static final String PREF_NAME = "pref.mcafee.stinger.intentfilter";

    /**
     * Preference key for the first-time value.
     */
    public static final String PREF_KEY_INIT = "firstTime";

    /**
     * Status that the dialer is set to Dialer Protection.
     */
    public static final int DIALER_STATUS_PROTECTED = 1;

    /**
     * Status that no default dialer is set.
     */
    public static final int DIALER_STATUS_UNPROTECTED = 0;

    /**
     * Status that another application is the default dialer.
     */
    public static final int DIALER_STATUS_CANNOTPROTECTED = 2;

    /**
     * Set only in onNewIntent and read only for logging.
     */
    private boolean isShown = false;
    


    /**
     * Move the current task to the selected dialer.
     * 
     * @param activity
     *            Activity object
     * @param intent
     *            The selected intent
     */
    public static void continueIntent(final Activity activity, Intent intent) {
        // Nothing is started when no target dialer can be resolved.
        intent = copyIntent(activity, intent);
        if (intent != null) {
            activity.startActivity(intent);
        }

        return;
    }

    /**
     * Returns a copy of the intent directed to the real dialer.
     * @param activity Activity context
     * @param intent The intent to copy.
     * @return A copy of the intent, null if it fails.
     */    public static Intent copyIntent(final Activity activity, final Intent intent) {
        // Rebuilds a minimal intent with only the action and data; extras and original flags are
        // dropped.
        final Intent copy = new Intent();

        copy.setAction(intent.getAction());
        // The dialer opens in its own task, and this activity finishes right after forwarding.
        copy.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        copy.addCategory(Intent.CATEGORY_DEFAULT);
        copy.setData(intent.getData());

        // Resolves with the copy, so the query matches only the action, data and default category.
        final String pkg = getDialer(activity, copy);

        if (pkg == null) {
            return null;
        }
        // Pinning the package keeps the forwarded intent from resolving back to this activity.
        copy.setPackage(pkg);

        return copy;
    }

    /**
     * Returns the dialer application to forward the intent to.
     * @param activity Activity context
     * @param intent The intent to forward.
     * @return The package name of the dialer.
     */
    public static String getDialer(final Activity activity, final Intent intent) {

        // Fallback used when no candidate is chosen or a lookup throws first.
        String pkg = "com.android.phone";
        final String self = activity.getPackageName();

        try {
            int i;
            final PackageManager pm = activity.getPackageManager();
            final List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            // Sorting by display name makes the first-match loop below pick the same handler every
            // time.
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));

            ResolveInfo r;
            final int total = list.size();
            for (i = 0; i < total; i++) {
                r = list.get(i);
                // A substring test, so this package and any package whose name contains it are
                // skipped.
                if (!r.activityInfo.packageName.contains(self)) {
                    // With exactly two handlers, the first other one wins without any flag check.
                    if (total == 2) {
                        return r.activityInfo.packageName;
                    }

                    final ApplicationInfo app = pm.getApplicationInfo(r.activityInfo.packageName, 0);
                    // Otherwise the first non-self handler with the system flag or the other
                    // tested flag bit wins.
                    if (((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((app.flags & 0x00000080) != 0)) {
                        return r.activityInfo.packageName;
                    }
                }
            }

            // firstInstallTime exists only above SDK 8. Picks the earliest-installed handler: with
            // install times 100 and 50 and before starting at now, 50 wins. A tie keeps the
            // earlier handler in sorted order.
            if (Build.VERSION.SDK_INT > 8) {
                long before = System.currentTimeMillis();
                for (i = 0; i < total; i++) {
                    r = list.get(i);
                    if (!r.activityInfo.packageName.contains(self)) {
                        final PackageInfo pl = pm.getPackageInfo(r.activityInfo.packageName, 0);
                        if (pl.firstInstallTime < before) {
                            before = pl.firstInstallTime;
                            pkg = r.activityInfo.packageName;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return pkg;
    }

    /**
     * Reads the integer data from private preference file.
     * @param context Context object
     * @param key Key name of the data to read
     * @param defVal Default value if not found
     * @return The readed value
     */
    public static int getInt(final Context context, final String key, final int defVal) {
        // Returns 0, not defVal, if opening or reading the preferences throws.
        int result = 0;

        try {
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            result = preferences.getInt(key, defVal);
        } catch (final Throwable tr) {
        }

        return result;
    }

    /**
     * Reads the string data from private preference file.
     * @param context Context object
     * @param key Key name of the data to read
     * @param defVal Default value if not found
     * @return The readed value
     */
    public static String getString(final Context context, final String key, final String defVal) {
        // Returns an empty string, not defVal, if opening or reading the preferences throws.
        String result = "";

        try {
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            result = preferences.getString(key, defVal);
        } catch (final Throwable tr) {
        }

        return result;
    }

    /**
     * Handles the USSD intent.
     * @param intent The USSD intent.
     */
    private void handleUssd(final Intent intent) {

        try {
            
       
            	LicenseManagerDelegate lm = new LicenseManagerDelegate(this);
            // Without the licensed feature the intent passes straight to the real dialer.
            if(lm.isFeatureEnabled(getString(R.string.feature_dialerprotection)) == true){
            // An intent with no data is neither forwarded nor finished, so this activity stays
            // open.
            if (intent.getData() != null) {
                final int type = intent.getIntExtra(LockedDialer.PARAM_TYPE, 0);
                // Type 1 marks the probe from testIntent, launched by MainFragment's turn-on
                // button; it is closed without a warning.
                if (type == 1) {
                    Tracer.d(TAG, "test intent");

                    finish();
                } else {
                    final String data = intent.getData().toString();

                
                        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                            Tracer.d(TAG, "data is " + data);
                        }
                
                        // The * is literal because startsWith does no pattern matching. Only data
                        // beginning with tel:* is flagged, and everything else is forwarded.
                        final String pattern = "tel:*";
                        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                            Tracer.d(TAG, "pattern is " + pattern);
                        }
                        if (data.startsWith(pattern)) {
                            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                                Tracer.d(TAG, "potential malicious intent found : " + data);
                            }

                            showMessage(intent.getAction(), data);
                        } else {
                            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                                Tracer.d(TAG, "no malicious found : " + data);
                            }

                            continueIntent(this, intent);
                            finish();
                        }
                    

                }
            }
            }else {
                continueIntent(this, intent);
                finish();
            }
        } catch (final Throwable error) {
            Tracer.d(TAG, "failed to handle intent : " + error);
            finish();
        }

        return;
    }

    /**
     * Not implemented; always reports the data as not malware.
     */
    private boolean isMalware(String data) {
        return false;
    }

    /**
     * The testing API of whether this application is the default dialer one.
     * @param context Context object
     * @return A dialer status of see {@link #DIALER_STATUS_PROTECTED}, {@link #DIALER_STATUS_UNPROTECTED} or {@link #DIALER_STATUS_CANNOTPROTECTED}
     * 
     */
    public static int isProtected(final Context context) {

        int status = DIALER_STATUS_UNPROTECTED;
        final Intent intent = DialerProtection.testIntent();

        // MATCH_DEFAULT_ONLY gives the package the system would launch, which is either the chosen
        // default or the platform chooser.
        final ResolveInfo r = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (r != null) {
            final String dialer = r.activityInfo.packageName;

            // A result from the "android" package means the system would ask the user, so no
            // default dialer is set.
            if (!dialer.equals("android")) {
                if (context.getPackageName().equals(dialer)) {
                    status = DIALER_STATUS_PROTECTED;
                } else {
                    status = DIALER_STATUS_CANNOTPROTECTED;
                }
            }
        }

        return status;
    }

    /**
     * Writes the integer data to private preference file.
     * @param context Context object
     * @param key Key name of the data to write
     * @param val Data to write
     */
    public static void setInt(final Context context, final String key, final int val) {
        try {
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            final SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(key, val);
            // commit writes synchronously; its result and any error are ignored.
            edit.commit();
        } catch (final Throwable tr) {
        }

        return;
    }

    /**
     * Writes the string data to private preference file.
     * @param context Context object
     * @param key Key name of the data to write
     * @param val Data to write
     */
    public static void setString(final Context context, final String key, final String val) {
        try {
            final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            final SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key, val);
            edit.commit();
        } catch (final Throwable tr) {
        }

        return;
    }

    private void showMessage(final String action, final String data) {
        final Intent message = new Intent(this, LockedDialer.class);
        message.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // isMalware always returns false, so the warning always uses the non-destructive text.
        message.putExtra(LockedDialer.PARAM_USSD_TYPE, isMalware(data));
        message.putExtra(LockedDialer.PARAM_USSD_DATA, data);
        message.putExtra(LockedDialer.PARAM_USSD_ACTION, action);

        startActivity(message);

        // The activity closes once the warning starts, and the intercepted intent is not
        // forwarded.
        finish();
    }
    /**
     * Test the action to check whether this application is the default dialer one or not.
     * @return The testing intent
     */
    public static Intent testIntent() {
        final Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        // BROWSABLE with a tel: URI resolves the way a tapped link would. The type extra lets
        // handleUssd close on receipt.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("tel:123"));
        intent.putExtra(LockedDialer.PARAM_TYPE, 1);

        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	    	super.onCreate(savedInstanceState);
	        // Window features must be requested before any content is set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        handleUssd(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        isShown = true;

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "onNewIntent : isShown = " + isShown);
        }

        handleUssd(intent);

        return;
    }

    @Override
    protected void onPause() {
        super.onPause();

        return;
    }
}
