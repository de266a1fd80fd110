/*
 * Loads app-wide settings once into a process singleton. initialize builds the Oem part from a
 * properties asset and then the Runtime part from shared preferences, passing the Oem in so
 * Runtime can take its toast-notification default from it. getInstance returns null until
 * initialize has run. Oem values are fixed after construction, and each key that is missing, or
 * whose asset is unreadable, gets a built-in default. Runtime keeps mutable flags in memory under
 * its own monitor and writes them all back together through commit, while the browser list is
 * guarded by the list object's own lock.
 */
package com.zenrivio.android.configuration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.intel.android.log.Logger;
import com.zenrivio.android.util.Log;
import com.zenrivio.android.util.SupportedBrowserInfo;
import com.zenrivio.android.util.Utils;
import com.zenrivio.utils.ProductScheme;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

 /**
 * This class loads configuration properties into memory.
 */
public class Configuration {

	/** Tag used when logging. */
    private static final String TAG = "Configuration";

    /**
     * Base64 public key text exposed as a shared constant for callers.
     */
    public static final String BASE64_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq8gNSJ730cIeChbm+g/0"
      + "GAB9ud/P+zEqh/gtmf0Du8ksxeJxWnimvdhsqmvO1ZzjfMsqBEnoFTrXdUX128+b"
      + "4kL892oBaAwoG0YLpci/pPGVGtjkH4XWEFz28h7KVkwYy/hSIFiHXFR+Sq/hGEUo"
      + "xbIDLGnf49EebqrRXCNOowufQ4IZTVaT0lT1nuDBQPYGERotpOvFdv2I4jSxjdEj"
      + "5OnN5+gnGdqvjnUl29/myH5ZoSheYJD/GN7cqAfOeEDcgU/J0VaNHzlanX1bpmBV"
      + "4nqkGJdTh1ffEskE6cTZJPCQ256a4UMGfMZiOCmUeOPDCP3h63/C2Rl4SRPdYrbV"
      + "5QIDAQAB";

    /*
     * Default pattern for block page URLs; the second group captures
     * the blocked URL from the "url" query parameter.
     */
    private static final String DEFAULT_MCAFEE_URL_PATTERN_STRING = 
            "https?://www.blockpage.example/mprot.html?.*" +
            "spid=(shortlink\\.example).*" +
            "url=(.*)";

    /**
     * Fallback block page address when the asset has no SALiveBlockURL key; it holds a host and
     * path with no scheme.
     */
    private static final String DEFAULT_SALIVE_BLOCK_PAGE_URL =
        "www.blockpage.example/mprot2.html";

    /**
     * Set once by initialize and never cleared, so it stays null until initialize has been called.
     */
    private static Configuration sInstance = null;

    /**
     * Values read from the bundled asset; fixed after construction.
     */
    public final Oem oem;
    /**
     * Mutable state backed by shared preferences; built from the Oem instance.
     */
    public final Runtime runtime;

    /**
     * Oem must be built first because the Runtime constructor reads oem.showToastNotification for
     * its toast default.
     */
    private Configuration(Context context) {
        this.oem = new Configuration.Oem(context);
        this.runtime = new Configuration.Runtime(context, this.oem);
    }

    /**
     *
     * @return the single instance.
     */
    public static Configuration getInstance() {
    	// Not synchronized and does no lazy creation, so callers must run initialize first or they
    	// get null.
    	return sInstance;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; once created, later
     * calls are ignored even with a different context. The application context is stored so that
     * no Activity is kept alive by the singleton.
     */
    public static synchronized void initialize(Context context) {
        if (null == sInstance) {
            sInstance = new Configuration(context.getApplicationContext());
        }
    }

    /**
     * Read-only settings parsed from the bundled properties asset, each with a default.
     */
    public static class Oem {

        /**
         * Asset read as properties; it is also the default file name for the copy written into the
         * files directory.
         */
        private final static String OEM_FILE_NAME = "sa_oem.txt";

        /**
         * Property keys looked up in the asset; each one is given a default in the constructor.
         */
        private static final String AFF_ID = "AffID";
        private static final String ENABLE_LICENSING = "EnableLicensing";
        private static final String SALIVE_BLOCK_URL = "SALiveBlockURL";
        private static final String RESOLVE_LAST_KNOWN_GOOD_URL = "ResolveLastKnownGoodUrl";
        private static final String MCAF_EE_BLOCK_PAGE_URL_PATTERN =
                "McafeeBlockPageUrlPattern";
        private static final String SALIVE_SDK_CONFIG_FILE_PATH =
                "SALiveSDKConfigFilePath";
        private static final String SKU = "SKU";


        private static final String SHOW_BROWSER_TOAST_NOTIFICATION =
                "ShowBrowserToastNotification";
        ///
        /// Whether or not to display a warning message if user tries to 
        /// navigate backwards from block page
        ///
        private static final String SHOW_BLOCK_PAGE_NAV_WARNING =
                "ShowBlockNavigationWarning";

        ///
        /// View scheme for URI Intent
        ///
        private static final String VIEWER_SCHEME =
                "ViewerScheme";

        public final String sku;
        public final String affID;
        public final boolean enableLicensing;
        public final String saLiveBlockPageUrl;
        public final boolean resolveLastKnownGoodUrl;
        public final boolean showToastNotification;
        public final Pattern mcafeeUrlPattern;
        public final boolean showBlockPageWarningOnBackButton;
        public final String saliveSDKConfigFilePath;
        public final String viewerScheme;

        private static final int MAX_GLIST_ENTRIES = 3000;

        /**
         * If the asset cannot be opened or parsed, the exception is only logged and properties
         * stays empty, so every field below takes its default.
         */
        private Oem(Context context) {
            Properties properties = new Properties();
            BufferedInputStream bis = null;
            try {
                bis =
                    new BufferedInputStream(context.getAssets().open(OEM_FILE_NAME));
                properties.load(bis);
            } catch ( Exception ignore ) {
                if ( Logger.isLoggable(TAG, android.util.Log.VERBOSE) ) {
                    Log.v("File Read Fails - " + OEM_FILE_NAME);
                }
            }

            this.sku = getString(properties, SKU,
                    "");
            this.affID = getString(properties, AFF_ID,
                    "0");
            // getBoolean treats only the text "true" (any case) as true, so a value of "yes" gives
            // false even though the default is true.
            this.enableLicensing = getBoolean(properties, ENABLE_LICENSING,
            		true);
            this.saLiveBlockPageUrl = getString(properties, SALIVE_BLOCK_URL,
                    DEFAULT_SALIVE_BLOCK_PAGE_URL);
            this.resolveLastKnownGoodUrl = getBoolean(properties, RESOLVE_LAST_KNOWN_GOOD_URL,
            		false);
            // Names the destination file under the files directory; it defaults to the asset name
            // itself.
            this.saliveSDKConfigFilePath =
                    getString(properties, SALIVE_SDK_CONFIG_FILE_PATH,
                            OEM_FILE_NAME);
            this.showToastNotification = getBoolean(properties, SHOW_BROWSER_TOAST_NOTIFICATION,
                    true);
            this.showBlockPageWarningOnBackButton = getBoolean(properties, SHOW_BLOCK_PAGE_NAV_WARNING,
                    true);

            /*compile the pattern for the block page url*/
            final String mcAfeeEeUrlPattern =
                    getString(properties, MCAF_EE_BLOCK_PAGE_URL_PATTERN,
                            DEFAULT_MCAFEE_URL_PATTERN_STRING);

            // An invalid regex in the asset is swallowed and leaves the pattern null, so users of
            // mcafeeUrlPattern must handle null.
            Pattern pattern = null;
            try {
                pattern = Pattern.compile(mcAfeeEeUrlPattern);
            } catch (Exception ignore) {
                pattern = null;
            }
            this.mcafeeUrlPattern = pattern;

            // The default viewer scheme is the scheme part of the product URI, and the
            // ViewerScheme key replaces it when present.
            final String url = ProductScheme.getSchemeUri(context).getScheme();
            this.viewerScheme = getString(properties, VIEWER_SCHEME, url);

            // Copies the asset line by line into the files directory. FileWriter truncates, so any
            // earlier copy is overwritten, and createNewFile does nothing if the file exists.
            // println ends every line with the platform separator, including the last. A failure
            // is only logged, because all fields are already assigned.
            final File oemFile = new File(context.getFilesDir(), this.saliveSDKConfigFilePath);
            PrintWriter out = null;
            BufferedReader in = null;
            try {
                oemFile.createNewFile();
                out = new PrintWriter(new FileWriter(oemFile));
                String s = null;
                in = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(OEM_FILE_NAME)));
                while ((s = in.readLine()) != null) {
                    out.println(s);
                }

                out.flush();
                out.close();
            } catch (Exception e) {
                Log.e("Unable to copy asset file during initialization.", e);
            } finally {
                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }

                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }

        /**
         * Missing keys fall back to the default's text, "true" or "false". Any other stored text,
         * such as "1", yields false.
         */
        private boolean getBoolean(final Properties properties,
                final String key, final boolean defaultValue) {
            return (properties.getProperty(key, Boolean.toString(defaultValue)))
                    .equalsIgnoreCase("true");
        }

        /**
         * A value that does not parse, such as "12a", falls back to defaultValue instead of
         * throwing.
         */
        private int getInt(final Properties properties, final String key,
                final int defaultValue) {
            int result = defaultValue;
            try {
                final String stringValue = properties.getProperty(key,
                        Integer.toString(defaultValue));
                result = Integer.parseInt(stringValue);
            } catch (NumberFormatException ignore) {
                // ignore
            }
            return result;
        }

        /**
         * Same fallback as getInt: for example, "9x" returns defaultValue.
         */
        private long getLong(final Properties properties, final String key,
                final long defaultValue) {
            long result = defaultValue;
            try {
                final String stringValue = properties.getProperty(key,
                        Long.toString(defaultValue));
                result = Long.parseLong(stringValue);
            } catch (NumberFormatException ignore) {
                // ignore
            }
            return result;
        }

        /**
         * A key that is present with an empty value returns "" rather than the default.
         */
        private String getString(final Properties properties, final String key,
                final String defaultValue) {
            return properties.getProperty(key, defaultValue);
        }

        /**
         * delim is a regular expression, so "a,b" split on "," gives [a, b], while a literal "|"
         * would need escaping. A missing key yields an empty array, but an empty value splits to
         * [""] and is turned into null. Any exception, such as a bad regex, is logged and null is
         * returned.
         */
        private String[] getStringArray(final Properties properties,
                final String key, final String delim) {
            String[] results = null;
            try {
                final String stringValue = properties.getProperty(key);

                results = (stringValue != null) ?
                        stringValue.split(delim) :
                        new String[0];

                if ((results.length == 1) &&
                        (results[0].length() == 0)) {
                    results = null;
                }
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.e(e.toString());
                }
            }
            return results;
        }
    }

    /**
     * Mutable runtime flags loaded from private shared preferences and written back as one set by
     * commit.
     */
    public static class Runtime {

        /**
         * Name of the private preferences file that holds every key below.
         */
        private static final String PREF_NAME = "McAfeeSALiveConfig";

        private static final String FIRST_RUN_DATE = "FirstRunDate";
        private static final String LAST_SUBSCRIPTION_SYNC = "LastSubscriptionSync";

        private static final String LOCAL_SUBSCRIPTION_STATE = "LocalSubscriptionState";

        // the user preference for salive
        private static final String SA_USER_PREF_ENABLED = "SAUserPrefEnabled";
        private static final String SA_COMPONENT_ENABLED = "SAComponentEnabled";
        
        private static final String EUALA_ACCEPTANCE = "EULAAccepted";
        private static final String SA_TUTORIAL_COMPLETE = "SATutorialComplete";
        private static final String BROWSER_TOAST_NOTIFICATION_ENABLED = "BrowserToastNotificationEnabled";
        /**
         * Defaults from Oem.showToastNotification when no value is stored.
         */
        private boolean isBrowserToastNotificationEnabled;

        /// used to store the app version of the last time salive was run
        private static final String APPLICATION_VERSION = "appVersion";

        public final Context context;
        private final SharedPreferences preferences;

        private final ArrayList<SupportedBrowserInfo> supportedBrowsers;
        private ComponentName supportedInstalledStockBrowser = null;

        /**
         * Stored versus current version mismatch, so it is true on a fresh install (stored "-1")
         * and after an upgrade.
         */
        public final boolean isInitialRunOnInstall; /// true when the stored app version differs from the current one
        public final String appVersion; ///stores the version of the client

        /**
         * Changes through setIsSATutorialComplete reach preferences only on the next commit.
         */
        private boolean isSATutorialComplete = false;

        /**
         * Holds the stored value, or 0 when none exists, and is written back unchanged on each
         * commit.
         */
        public final long firstRunDate;
        /**
         * Public and writable, but a new value is persisted only when commit runs.
         */
        public long lastSubscriptionSync;

        private boolean isSAComponentEnabled = false;
        private boolean isSAUserPrefEnabled = false;
        private boolean isEULaAccepted = false;
        /**
         * Not stored in preferences, so it is false after every construction until
         * setAccessibilityEnabled is called.
         */
        private boolean isAccessibiltyEnabled = false;

        /**
         * Stays all zeros if the window manager was unavailable or threw.
         */
        public final DisplayMetrics displayMetrics;

        public String localSubscriptionState;

        /** Product option flag bit that marks salive as disabled */
        private static final int OPTION_FLAGS_SA_DISABLED = 0x00008000;

        /**
         * Preference key for an int bit mask; only the SA-disabled bit is examined here.
         */
        private static final String PRODUCT_OPTION_FLAGS = "ProductOptionFlags";

        /**
         * Marks that no flags are stored, since getInt returns it when the key is absent.
         */
        private static final int INVALID_PRODUCT_OPTION_FLAGS = Integer.MAX_VALUE;

        /**
         * Loads the browser list before preferences are fetched; loadSupportedBrowsers does not
         * use preferences, so this order is harmless.
         */
        private Runtime(Context context, Oem oem) {
            this.supportedInstalledStockBrowser = null;
            this.isBrowserToastNotificationEnabled = false;
            this.isAccessibiltyEnabled = false;
            this.context = context;
            this.supportedBrowsers = new ArrayList<SupportedBrowserInfo>();
            loadSupportedBrowsers();
            this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

            // Decides the default for the user preference. For example, flags 0x8001 & 0x8000 =
            // 0x8000, so addDefault becomes false and an unstored SAUserPrefEnabled reads as
            // false. With no stored flags, it defaults to true.
            int flags = this.preferences.getInt(PRODUCT_OPTION_FLAGS,
                                        INVALID_PRODUCT_OPTION_FLAGS);

            boolean addDefault = true;
            if (flags != INVALID_PRODUCT_OPTION_FLAGS) {
                // We have a flags value - does it have SaLive disabled?
                if ((flags & OPTION_FLAGS_SA_DISABLED)  == OPTION_FLAGS_SA_DISABLED) {
                    // SaLive disabled by bit so we don't want to add the default
                    addDefault = false;
                }
            }

            // The "-1" default cannot equal a real versionName, so a first install counts as an
            // initial run.
            final String storedCurrentAppVersion =
            		this.preferences.getString(APPLICATION_VERSION, "-1");

            if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                Log.d("Here is the storedCurrentAppVersion: " +
                                        storedCurrentAppVersion);
            }

            final PackageManager manager = context.getPackageManager();
            // Keeps "0" if the package lookup throws.
            String currentAppVersion = "0";
            try {
                final PackageInfo info = manager.getPackageInfo(
                                context.getPackageName(), 0);
                currentAppVersion = info.versionName;
            } catch (Exception ignore) {
                // noop
            }

            // Example: stored "-1" and current "2.1" give true. After the commit below stores
            // "2.1", the next construction gives false.
            this.isInitialRunOnInstall =
                    !storedCurrentAppVersion.equals(currentAppVersion);
            this.appVersion = currentAppVersion;
            this.firstRunDate =
                    this.preferences.getLong(FIRST_RUN_DATE, 0);
            this.lastSubscriptionSync =
                    this.preferences.getLong(LAST_SUBSCRIPTION_SYNC, 0);

            this.localSubscriptionState =
                    this.preferences.getString(LOCAL_SUBSCRIPTION_STATE, "");

            // The component flag defaults to enabled regardless of the option flags.
            this.isSAComponentEnabled =
                    this.preferences.getBoolean(SA_COMPONENT_ENABLED, true);
            this.isSAUserPrefEnabled =
                    this.preferences.getBoolean(SA_USER_PREF_ENABLED, addDefault);
            this.isEULaAccepted =
                    this.preferences.getBoolean(EUALA_ACCEPTANCE, false);
            this.isSATutorialComplete  =
                    this.preferences.getBoolean(SA_TUTORIAL_COMPLETE, false);
            // A null oem falls back to true.
            this.isBrowserToastNotificationEnabled =
                    this.preferences.getBoolean(BROWSER_TOAST_NOTIFICATION_ENABLED,
                            	null != oem ? oem.showToastNotification : true);

            DisplayMetrics tmp = new DisplayMetrics();
            try {
                final WindowManager wmgr =
                        (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
                if ( null != wmgr ) {
                    wmgr.getDefaultDisplay().getMetrics(tmp);
                }
            } catch ( Exception ignore ) {
                // noop
            }
            this.displayMetrics = tmp;

            Log.d("Here about to commit perfs");
            // Writes every value back at once, including defaults on a first run and the current
            // appVersion, which resets the initial-run check for the next launch.
            commitPrefs();
        }

        /**
         * Swallows the IOException from commit after logging it, so setters never throw when a
         * write fails.
         */
        private void commitPrefs() {
            try {
                commit();
            } catch (IOException e) {
                Log.e("Unable to commit shared preferences", e);
            }
        }

        public synchronized boolean getIsEULAAccepted() {
            return this.isEULaAccepted;
        }

        public static int getAndroidSdkInt() {
        	return Build.VERSION.SDK_INT;
        }
        /**
         * True for API level 8 and above.
         */
        public static boolean isGreaterThanEclair() {
            int sdkVersion = getAndroidSdkInt();
            return sdkVersion > 7;
        }
        
        public void setVersionInfo(){
        }

        /** Commit the changed preferences values. */
        public synchronized void commit() throws IOException {
            // Rewrites every persisted field on each call, not just the changed ones.
            // editor.commit writes synchronously, and a false result becomes an IOException.
            final SharedPreferences.Editor editor = this.preferences.edit();

            editor.putLong(FIRST_RUN_DATE, this.firstRunDate);
            editor.putLong(LAST_SUBSCRIPTION_SYNC, this.lastSubscriptionSync);
            editor.putString(LOCAL_SUBSCRIPTION_STATE, this.localSubscriptionState);
            editor.putBoolean(SA_USER_PREF_ENABLED, this.isSAUserPrefEnabled);
            editor.putBoolean(SA_COMPONENT_ENABLED, this.isSAComponentEnabled);
            editor.putBoolean(EUALA_ACCEPTANCE, this.isEULaAccepted);
            editor.putBoolean(SA_TUTORIAL_COMPLETE, this.isSATutorialComplete);
            editor.putBoolean(BROWSER_TOAST_NOTIFICATION_ENABLED,this.isBrowserToastNotificationEnabled );
            editor.putString(APPLICATION_VERSION, this.appVersion);
            if (!editor.commit()) {
                throw new IOException("Storing runtime configuration failed");
            }
        }

        /**
         * Returns whether or not the SA component is enabled.
         */
        synchronized public boolean getIsSAComponentEnabled(){
        	return this.isSAComponentEnabled;
        }
        /**
         * Returns whether or not the tutorial is completed.
         */
        synchronized public boolean getIsSATutorialComplete(){
        	return this.isSATutorialComplete;
        }
        /**
         * Verifies whether or not the userPref is set to salive enabled.
         */
        synchronized public boolean getIsUserSAEnabled(){
        	return this.isSAUserPrefEnabled;
        }

        /**
         * Sets the component to a disabled state.
         */
        synchronized public void setSAComponentDisabled(){
        	// Each enable or disable setter updates memory and persists immediately through
        	// commitPrefs.
        	this.isSAComponentEnabled = false;
        	commitPrefs();
        }
        /**
         * Sets the component enabled
         */
        synchronized public void setSAComponentEnabled(){
        	this.isSAComponentEnabled = true;
        	commitPrefs();
        }
        /**
         * Sets the user preference to disabled.
         */
        synchronized public void setUserPrefSADisabled(){
        	this.isSAUserPrefEnabled = false;
        	commitPrefs();
        }
        /**
         * Sets the user preference to enabled.
         */
        synchronized public void setUserPrefSAEnabled(){
        	this.isSAUserPrefEnabled = true;
        	commitPrefs();
        }

        /**
         * Set the tutorial complete state
         * @param isComplete
         */
        synchronized public void setIsSATutorialComplete(boolean isComplete){
        	// Only updates memory, so the value is lost on restart unless a later commit or setter
        	// persists it.
        	this.isSATutorialComplete = isComplete;
        }
        
        /**
         * Enable showBrowserToastNotification mode
         */
        synchronized public void setBrowserToastNotificationEnabled() {
        	this.isBrowserToastNotificationEnabled = true;
        	commitPrefs();
        }
        
        /**
         * Disable showBrowserToastNotification mode
         */
        synchronized public void setBrowserToastNotificationDisabled() {
        	this.isBrowserToastNotificationEnabled = false; 
        	commitPrefs();
        }
        
        /**
         * Get IsBrowserToastNotificationEnabled
         */
        synchronized public boolean getIsBrowserToastNotificationEnabled(){
        	return this.isBrowserToastNotificationEnabled;
        }
        
        /**
         * Set the EULA acceptance state
         * @param accpetance
         */
        synchronized public void setEulaAcceptance(boolean accpetance) {
        	// Persists immediately, like the other state setters.
        	this.isEULaAccepted = accpetance;
        	commitPrefs();
        }

        /**
         * Gets the ComponentName information for the android stock browser.
         * @return the ComponentName info for the android stock browser.
         */
        public ComponentName getSupportedAndroidStockBrowserComponent() {
            // Takes the list lock because loadSupportedBrowsers resets and reassigns this field
            // under that same lock. It is null when no installed browser is flagged as stock.
            synchronized (this.supportedBrowsers) {
                return this.supportedInstalledStockBrowser;
            }
        }
        
        public boolean needOpenAccessiblityService() {
            // Example: API 23 with the flag false gives true, while API 22 always gives false.
            return (getAndroidSdkInt() > 22 && !this.isAccessibiltyEnabled);
        }

        public synchronized void setAccessibilityEnabled(boolean isEnabled) {
            this.isAccessibiltyEnabled = isEnabled;
        }

        public synchronized boolean isAccessibilityEnabled() {
            return this.isAccessibiltyEnabled;
        }

        /**
         * Gets the set of supported browser package names <b>currently installed</b>.
         * @return the set of supported browser package names
         */
        public HashSet<String> getSupportedBrowserPackages() {
            // Builds a new set on each call, so duplicate packages collapse and entries with a
            // null component or package name are skipped.
            synchronized (this.supportedBrowsers) {
                final HashSet<String> packageNameSet = new HashSet<String>();
                for (SupportedBrowserInfo spbi : this.supportedBrowsers) {

                    final ComponentName name = spbi.browserComponentName;
                    final String packageName = name != null ?
                            name.getPackageName() : null;

                    if ( null != packageName ) {
                        packageNameSet.add(packageName);
                    }
                }
                return packageNameSet;
            }
        }

        /**
         * Gets a List of the supported browsers.
         * @return List of the supported browsers
         */
        public List<SupportedBrowserInfo> getSupportedBrowsers() {
            synchronized (this.supportedBrowsers) {
                // Returns a read-only view, not a copy, so a later reload changes what the caller
                // sees.
                return Collections.unmodifiableList(this.supportedBrowsers);
            }
        }

        /**
         * Refresh the list of supported browsers
         */
        synchronized public void loadSupportedBrowsers(){
        	// Holds both the object monitor and the list lock. The list is cleared first so that a
        	// reload replaces entries rather than appending them. If several browsers are flagged
        	// as stock, the last one in the list wins.
        	synchronized (this.supportedBrowsers) {
        		// Load information from installed and supported browsers
            	final StringBuilder sb = new StringBuilder("Loading supported browsers: ");
            	this.supportedBrowsers.clear();
            	this.supportedInstalledStockBrowser = null;
                this.supportedBrowsers.addAll( Utils.getSupportedInstalledBrowserComponents(this.context) );
                for ( SupportedBrowserInfo browserInfo: this.supportedBrowsers ) {
                	if ( browserInfo.isStockBrowser ) {
                		this.supportedInstalledStockBrowser = browserInfo.browserComponentName;
                	}
                	sb.append(browserInfo).append("; ");
                }
                if ( Logger.isLoggable(TAG, android.util.Log.INFO) ) {
                    Log.i(sb.toString());
                }
            }
        }

        /**
         * Adds an Extra to the supplied intent such that the browser can correctly identify the
         * package that originated the browser activity. The extra is not added for
         * the "com.amazon.cloud9" package.
         */
        synchronized public void includeApplicationIdExtra(Intent intent, String calledAppPackage) {
            // Adds the application-id extra for every package except the one excluded package
            // name.
            if (!"com.amazon.cloud9".equals(calledAppPackage)) {
                intent.putExtra("com.android.browser.application_id", calledAppPackage);
            }
        }
    }
}
