package com.zenrivio.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.intel.android.log.Logger;
import com.zenrivio.android.configuration.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * General utilities used throughout the code.
 */
public class Utils {
    public static final String KINDLE_SILK_PACKAGE_NAME = "com.amazon.cloud9";
    public static final String SAMSUNG_S4_PACKAGE_NAME = "com.sec.android.app.sbrowser";
    public static final String HTC_SENSE_PACKAGE_NAME = "com.htc.sense.browser";
    public static final String HTC_BROWSER_PACKAGE_NAME = "com.htc.sense.browser";
    public static final String KOPTI_BROWSER_PACKAGE_NAME = "com.sony.nfx.app.browser";
    private static final String TAG = "Utils";
    private static Uri bookmarks_uri = null;

    // Must run before the browser entries below, which read bookmarks_uri
    static {
        // Browser.BOOKMARKS_URI is read by reflection so the class still loads when that field or
        // class is absent; in that case bookmarks_uri falls back to Uri.EMPTY.
        try {
            Class<?> browserClass = Class.forName("android.provider.Browser");
            Field field = browserClass.getField("BOOKMARKS_URI");
            bookmarks_uri = (Uri) field.get(null);
        } catch (ClassNotFoundException | IllegalAccessException
                | IllegalArgumentException | NoSuchFieldException ignore) {
            // ignore
        }
        if (bookmarks_uri == null) {
            bookmarks_uri = Uri.EMPTY;
        }
    }

    public static final SupportedBrowserInfo SUPPORTED_BROWSER_ANDROID_STOCK_COMPONENTNAME = new SupportedBrowserInfo("com.android.browser",
            "com.android.browser.BrowserActivity", bookmarks_uri.toString(), bookmarks_uri.toString(), true); // In-Built Browser
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_ANDROID_STOCK_GOOGLEPKG_COMPONENTNAME = new SupportedBrowserInfo("com.google.android.browser",
            "com.android.browser.BrowserActivity", bookmarks_uri.toString(), bookmarks_uri.toString(), true); // In-Built Browser
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_CHROME_COMPONENTNAME = new SupportedBrowserInfo("com.android.chrome",
            "com.google.android.apps.chrome.Main", "content://com.android.chrome.browser", "content://com.android.chrome.browser/history", false);
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_CHROME_COMPONENTNAME_BOOKMARK = new SupportedBrowserInfo("com.android.chrome",
            "com.google.android.apps.chrome.Main", "content://com.android.chrome.browser", "content://com.android.chrome.browser/bookmarks", false);
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_KINDLE_SILK_COMPONENTNAME = new SupportedBrowserInfo(KINDLE_SILK_PACKAGE_NAME,
            "com.amazon.cloud9.BrowserActivity", "content://com.amazon.cloud9", bookmarks_uri.toString(), true); // In-Built Browser
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_KINDLE_SILK_COMPONENTNAME_HD = new SupportedBrowserInfo(KINDLE_SILK_PACKAGE_NAME,
            "com.amazon.cloud9.browsing.BrowserActivity", "content://com.amazon.cloud9", bookmarks_uri.toString(), true); // In-Built Browser
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_HTC_COMPONENTNAME = new SupportedBrowserInfo(HTC_BROWSER_PACKAGE_NAME,
            "com.htc.sense.browser.BrowserActivity", bookmarks_uri.toString(), bookmarks_uri.toString(), true); // In-Built Browser
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_KOPTI_STOCK_COMPONENTNAME = new SupportedBrowserInfo(KOPTI_BROWSER_PACKAGE_NAME,
            "com.android.browser.BrowserActivity", bookmarks_uri.toString(), bookmarks_uri.toString(), true); // In-Built Browser
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_HTC_SENSE_COMPONENTNAME = new SupportedBrowserInfo(HTC_SENSE_PACKAGE_NAME,
            "com.htc.sense.browser.BrowserActivity", bookmarks_uri.toString(), bookmarks_uri.toString(), true); // In-Built Browser
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_SAMSUNG_S4_BOOKMARK_HISTORY = new SupportedBrowserInfo(
            SAMSUNG_S4_PACKAGE_NAME, // In-Built Browser, S4 version
            "com.sec.android.app.sbrowser.SBrowserMainActivity",
            "content://com.sec.android.app.sbrowser.browser/bookmarks",
            "content://com.sec.android.app.sbrowser.browser/history", true);
    public static final SupportedBrowserInfo SUPPORTED_BROWSER_SAMSUNG_S4_HISTORY = new SupportedBrowserInfo(SAMSUNG_S4_PACKAGE_NAME, // In-Built Browser, S4 version
            "com.sec.android.app.sbrowser.SBrowserMainActivity",
            "content://com.sec.android.app.sbrowser.browser/history",
            "content://com.sec.android.app.sbrowser.browser/history", true);
    /**
     * The order here is the order of the list returned by getSupportedInstalledBrowserComponents;
     * Chrome and the Samsung browser each appear twice with the same package and activity, and
     * both entries can survive filtering.
     */
    public static final SupportedBrowserInfo[] SUPPORTED_BROWSERS =
            new SupportedBrowserInfo[]{SUPPORTED_BROWSER_ANDROID_STOCK_COMPONENTNAME,
                    SUPPORTED_BROWSER_ANDROID_STOCK_GOOGLEPKG_COMPONENTNAME,
                    SUPPORTED_BROWSER_CHROME_COMPONENTNAME,
                    SUPPORTED_BROWSER_CHROME_COMPONENTNAME_BOOKMARK,
                    SUPPORTED_BROWSER_KINDLE_SILK_COMPONENTNAME,
                    SUPPORTED_BROWSER_KINDLE_SILK_COMPONENTNAME_HD,
                    SUPPORTED_BROWSER_SAMSUNG_S4_BOOKMARK_HISTORY,
                    SUPPORTED_BROWSER_SAMSUNG_S4_HISTORY,
                    SUPPORTED_BROWSER_HTC_SENSE_COMPONENTNAME,
                    SUPPORTED_BROWSER_KOPTI_STOCK_COMPONENTNAME};

    /**
     * Start a new delegated browser with the specified ComponentName to load the specified URL.
     * If the ComponentName is null, then delegate to the stock browser (ie: Android Browser).
     *
     * @param context           Current context
     * @param url               The URL to load in the started browser
     * @param browserComponent  The ComponentName of the browser to launch, or null to use the
     *                          stock browser.
     */
    public static void delegate(Context context, String url, ComponentName browserComponent) {
        delegate(
                context,
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url)),
                browserComponent
        );
    }

    /**
     * Start a new delegated browser with the specified ComponentName to handle the given intent.
     * If the ComponentName is null, then delegate to the stock browser (ie: Android Browser).
     *
     * @param context           Current context
     * @param intent            The intent to start in the browser
     * @param browserComponent  The ComponentName of the browser to launch, or null to use the
     *                          stock browser.
     */
    public static void delegate(Context context, Intent intent, ComponentName browserComponent) {

        // With no component the intent stays implicit and the system resolves the handler;
        // "com.android.browser" is only passed on as the application id extra, not set as a
        // target.
        Intent contentCheckerIntent = (browserComponent != null)
                ? setIntentForBrowser(intent, browserComponent)
                : setIntentForBrowser(intent, "com.android.browser");

        context.startActivity(contentCheckerIntent);
    }

    private static Intent setIntentForBrowser(Intent intent, String defaultBrowserPkgName) {
        // FLAG_ACTIVITY_NEW_TASK is OR-ed into the existing flags so caller flags survive; it lets
        // startActivity work when the context is not an Activity.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        Configuration.getInstance().runtime.includeApplicationIdExtra(intent, defaultBrowserPkgName);
        return intent;
    }

    private static Intent setIntentForBrowser(Intent intent, ComponentName browserComponent) {
        // Setting the component makes the intent explicit, so only that browser activity can
        // receive it.
        intent.setComponent(browserComponent);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        Configuration.getInstance().runtime.includeApplicationIdExtra(intent, browserComponent.getPackageName());
        return intent;
    }

    /**
     * Open a browser with an intent with ACTION_VIEW and CATEGORY_DEFAULT.
     *
     * @param context              Current context
     * @param userSelectedBrowser  The ComponentName of the browser to launch, or null to use the
     *                             stock browser.
     */
    public static void showBrowser(Context context, ComponentName userSelectedBrowser) {
        // The intent carries only the VIEW action and DEFAULT category with no data URI, so the
        // browser just opens.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        delegate(context, intent, userSelectedBrowser);
    }

    /**
     * Returns the package name of the system-wide default browser for this device; null
     * if this can't be determined. (This is not a guaranteed API, but finding the default
     * browser is impossible via normal Android APIs. So we need to use voodoo to find it.)
     *
     * @param context Context to use
     * @param scheme  The data scheme to match, e.g. http or https
     * @return The package name of the browser, or null if can't be found
     */
    public static String getDefaultBrowser(Context context, String scheme) {
        String packageName = null;
        PackageManager packageManager = context.getPackageManager();

        List<ComponentName> preferredActivities = new ArrayList<ComponentName>();
        List<IntentFilter> intentList = new ArrayList<IntentFilter>();
        // getPreferredActivities fills the two lists in parallel, so index i in intentList is the
        // filter registered for the component at index i in preferredActivities; both lists must
        // be read with the same index.
        packageManager.getPreferredActivities(intentList, preferredActivities, /* packageName */ null);
        for (int i = 0; i < preferredActivities.size(); i++) {
            ComponentName preferredActivity = preferredActivities.get(i);
            IntentFilter intent = intentList.get(i);

            // Looks for action = "android.intent.action.VIEW", category = "android.intent.category.BROWSABLE"
            // Goes through list of data schemes and tries to match with scheme list provides
            // If a match is found, return this package name.
            for (int j = 0; j < intent.countActions(); j++) {
                if (intent.getAction(j).equals("android.intent.action.VIEW")) {
                    boolean hasCategoryBrowsable = false;
                    for (int k = 0; k < intent.countCategories(); k++) {
                        if (intent.getCategory(k).equals("android.intent.category.BROWSABLE")) {
                            hasCategoryBrowsable = true;
                            break;
                        }
                    }
                    if (hasCategoryBrowsable) {
                        boolean matchesScheme = false;

                        for (int k = 0; k < intent.countDataSchemes(); k++) {
                            String s = intent.getDataScheme(k);
                            if (s.equals(scheme)) {
                                matchesScheme = true;
                                break;
                            }
                        }

                        if (matchesScheme) {
                            // The first preferred activity whose filter has VIEW, BROWSABLE and
                            // the exact scheme wins, so the result depends on the order the
                            // package manager reports; the comparison is case-sensitive.
                            return preferredActivity.getPackageName();
                        }
                    }
                }
            }
        }
        // packageName is never reassigned, so reaching here always returns null.
        return packageName;
    }

    public static ArrayList<SupportedBrowserInfo> getSupportedInstalledBrowserComponents(Context context) {
        // The array is copied into a new ArrayList because iter.remove below would fail on the
        // fixed-size list from Arrays.asList, and the copy leaves SUPPORTED_BROWSERS itself
        // unchanged.
        ArrayList<SupportedBrowserInfo> supportedBrowsers = new ArrayList<SupportedBrowserInfo>(Arrays.asList(SUPPORTED_BROWSERS));
        ComponentName currentBrowserComponent = null;

        Iterator<SupportedBrowserInfo> iter = supportedBrowsers.iterator();

        while (iter.hasNext()) {
            SupportedBrowserInfo currentBrowser = iter.next();

            currentBrowserComponent = currentBrowser.browserComponentName;

            try {
                // Make sure the browser package is installed on this device
                PackageInfo packInfo = context.getPackageManager().getPackageInfo(currentBrowserComponent.getPackageName(),
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS);

                if (packInfo == null) {
                    iter.remove();
                } else if (currentBrowserComponent.getPackageName().compareTo(KINDLE_SILK_PACKAGE_NAME) == 0) {
                    // Kindle Silk has two entries with different activities, so keep only the one
                    // whose activity is actually present in the installed package

                    boolean foundSilkLaunchActivity = false;
                    // activities can be null when no activity is returned for the package, so an
                    // empty array stands in to let the loop run zero times and drop the entry.
                    for (ActivityInfo currentActivity : packInfo.activities != null ? packInfo.activities : new ActivityInfo[]{}/* guard against null */) {
                        if (currentActivity.name.compareTo(currentBrowser.activityName) == 0) {
                            foundSilkLaunchActivity = true;
                            break;
                        }
                    }

                    if (!foundSilkLaunchActivity) {
                        iter.remove();
                    }


                }
            } catch (Exception e) {
                // Any exception, not only a missing package, drops the entry, so the returned list
                // holds only browsers that resolved cleanly.
                if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) Log.d("Browser component :" + currentBrowserComponent.flattenToString() + " not supported");
                iter.remove();
            }
        }

        return supportedBrowsers;
    }

    /**
     * Load the content of a file and insert it into a string, optionally removing newlines
     *
     * @param file           File to load
     * @param removeNewlines true to strip newlines
     * @return String contents of the file
     */
    public static String loadFileAsString(final File file, final boolean removeNewlines) {
        // Any failure returns null rather than an empty string; an empty file returns "".
        String result = null;
        BufferedReader reader = null;
        InputStreamReader in = null;
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(file);
            in = new InputStreamReader(fileInput);
            reader = new BufferedReader(
                    in,
                    8192
            );
            StringBuffer buffer = new StringBuffer();
            String line;
            // readLine strips "\n", "\r\n" or "\r", and with removeNewlines false every line,
            // including the last, gets a single '\n'; for example "a\r\nb" becomes "a\nb\n", and
            // with removeNewlines true it becomes "ab".
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                if (!removeNewlines) {
                    buffer.append('\n');
                }
            }
            result = buffer.toString();
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.e("Unable to load file as a string , file path :" + file.getAbsolutePath(), e);
            }
        } finally {
            // Closing the reader also closes the streams it wraps; the later closes cover a
            // failure before the reader was built.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    public static boolean isDetectTarget(final String url) {
        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        String domain = uri.getHost();

        return scheme != null &&
                domain != null &&
                (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) &&
                !domain.equalsIgnoreCase("localhost");
    }

    /**
     * Transfers the given asset to the given file path
     *
     * @param context   Context whose assets are read
     * @param assetName Name of the asset to copy
     * @param filePath  Destination file
     * @return true if the asset was copied, false on error
     */
    public static boolean extractAsset(Context context, String assetName, File filePath) {
        // Returns false on any failure, including a missing asset; a failure mid-copy can leave a
        // partly written file at filePath.
        boolean retVal = true;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(filePath);
            byte[] ioBuff = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop; each write copies only the
            // bytes actually read.
            while ((read = in.read(ioBuff)) > 0) {
                out.write(ioBuff, 0, read);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.e("Unable to extract asset: " + assetName + " Asset file: " + filePath.getAbsolutePath(), e);
            }
            retVal = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
            }
        }
        return retVal;
    }


    /**
     * The result is the language alone or language and country joined by a hyphen, for example
     * "en" or "en-US".
     */
    public static String getCurrentCulture() {
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (country != null && !country.isEmpty()) {
            return lang + "-" + Locale.getDefault().getCountry();
        } else {
            return lang;
        }
    }
}
