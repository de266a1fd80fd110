/*
 * Receives browser URL events (accessibility, history, browser log, page load, search, viewer
 * finished, visit anyway) and passes each one to the synchronized processUrl. processUrl checks
 * the network state, the configuration and whether the user has the feature on, unwraps shortener
 * links and queries the reputation SDK. When the response carries a redirect URL, it hands off to
 * onDetected, which builds a block page link and sends the browser there. processUrl also keeps
 * mLastKnownSafeURL up to date: onDetected embeds it in the block page link and onVisitAnyway
 * reopens it. The flag bits each entry point passes decide whether history is erased, whether the
 * URL is delegated back to the browser, and whether the block page is wrapped in javascript.
 * getInstance returns null until initialize has run; a main-looper Handler runs history cleanup
 * and the viewer launch, and a Timer runs the memory checker.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.util.Base64;

import com.intel.android.log.Logger;
import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.android.salive.SDKClient;
import com.zenrivio.android.salive.SDKQueryResponse;
import com.zenrivio.android.ui.BrowserToastNotification;
import com.zenrivio.android.util.ChromeTabUtils;
import com.zenrivio.android.util.Log;
import com.zenrivio.android.util.Utils;
import com.zenrivio.utils.ProductScheme;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the SiteAdvisor URL processing for accessibility, history, log, search and
 * visit-anyway events.
 */
public class SiteAdvisorManager {

    private static final String TAG = "SiteAdvisorManager";

    /**
     * Delay in milliseconds between onDetected and the CleanTask history scan.
     */
    private static final long WAIT_CLEAN_HISTORY = 2500L;

    /**
     * Bit 0, tested by processUrl; when it is set the resolved URL is sent back to the browser
     * through Utils.delegate. Only onViewerFinished passes it.
     */
    private static final int FLG_DELEGATE = 1;

    /**
     * When set and the query returns a redirect, processUrl posts removeHistory for the original,
     * unresolved URL; only onHistoryReceived passes it.
     */
    private static final int FLG_ERASE_HISTORY = 2;

    /**
     * Type bits are combined with '+', which equals a bitwise OR because each one is a distinct
     * power of two.
     */
    private static final int FLG_TYPE_INTENT = 256; // Processed from a viewer or browser

    private static final int FLG_TYPE_LOG = 512;    // Processed from a R/S log url

    private static final int FLG_TYPE_HISTORY = 1024;  // Processed from the browser History

    /**
     * The only type for which processUrl records the safe URL while mSeenPageLoaded is true.
     */
    private static final int FLG_TYPE_LOADED = 2048; // Processed from a page load

    private static final int FLG_TYPE_SEARCH = 4096; // Processed from a search

    /**
     * onLogReceived adds this to FLG_TYPE_LOG when showWarning is true; onDetected compares flg to
     * exactly 512 + 16384 = 16896 to skip the javascript wrapper.
     */
    private static final int FLG_TYPE_LOG_TARGET_IS_BROWSER = 16384;    // Processed from a R/S log url

    //
    // Singleton instance
    //
    private static SiteAdvisorManager sInstance = null;

    /**
     * Used by removeHistory to delete rows from browser history providers.
     */
    private ContentResolver mResolver;

    private Handler mHandler;

    /**
     * A single background timer thread; only the memory checker is scheduled on it.
     */
    private Timer mTimer;

    /**
     * Non-null while a check is pending, so startMemoryMemChecker never queues a second one.
     */
    private TimerTask mMemChecker;

    /**
     * Delay before onVisitAnyway opens the viewer after sending the safe URL to the browser.
     */
    private static final long WAIT_COVER = 300L;

    /**
     * One minute, used both as the minimum age of .js cache files that cleanupCache deletes and as
     * the memory checker's delay.
     */
    private static final long WAIT_TO_ERASE_CACHE = 1 * 60 * 1000L; // 1-minute

    /**
     * Kept until processUrl or setLastKnownSafeURL replaces it; appended to every block page link
     * and opened by onVisitAnyway.
     */
    private String mLastKnownSafeURL = "http://www.google.com/";

    /**
     * Set by onPageLoaded and cleared by onHistoryReceived for one browser package; while it is
     * true, processUrl only records the safe URL on page-load events.
     */
    private boolean mSeenPageLoaded = false;

    /**
     * Host whose links checkForMcafeeRedirect unwraps and which isCandidateForLastKnownSafeUrl
     * rejects.
     */
    private static final String MCAF_EE_HOST = "link-short.example";

    private static final Pattern BLOCK_PAGE_HOST_RES_REPLACE = Pattern.compile("https?://(.*/m?prot\\.html).*",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern HTTP_URL_LINE_PATTERN = Pattern.compile("https?://(.*)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Rebuilt on each onDetected; it ends in "&lksu=" so the encoded safe URL can be appended
     * directly after it.
     */
    private String mBlockPageParameters = null;

    /**
     * launchToast clears it once the toast starts; only setLaunchToastOnNextNavigation can set it
     * back to true.
     */
    private boolean mLaunchToastOnNextNavigation = true;

    /**
     * Flag whether the network state is enabled or not
     */
    private boolean mNetStateActive = true;

    /**
     * Null until processUrl first gets past a non-redirect query; until then
     * isCandidateForLastKnownSafeUrl throws internally and returns false.
     */
    private String mBlockPageUrlInLowerCase;

    /**
     * Set in the constructor and sent to the block page as the vascheme parameter.
     */
    private String mCustomWebViewScheme = null;

    private String mDetectedUrl;

    /**
     * The browser that onViewerFinished and onVisitAnyway send intents to; null until the first
     * onDetected.
     */
    private ComponentName lastOnDetectedBrowserComponent = null;

    /**
     * Browser column names and the bookmarks URI are read by reflection; each stays null when the
     * lookup fails.
     */
    private static String url = null;

    private static String date = null;

    private static Uri bookmarks_uri = null;

    private static final String[] mProjection;

    static {
        // Any failure is swallowed, leaving the fields null; CleanTask then returns early because
        // bookmarks_uri is null.
        try {
            Class<?> cls = Class.forName("android.provider.Browser$BookmarkColumns");
            url = (String) cls.getField("URL").get(null);
            date = (String) cls.getField("DATE").get(null);

            cls = Class.forName("android.provider.Browser");
            bookmarks_uri = (Uri) cls.getField("BOOKMARKS_URI").get(null);
        } catch (Exception eNotFound) {

        }
        // Built even when url is null, since the array is only used after CleanTask's
        // bookmarks_uri check.
        mProjection = new String[]{
                url
        };
    }

    /**
     * Constructor
     */
    private SiteAdvisorManager() {
        Context context = SiteAdvisorApplicationContext.getInstance().getApplicationContext();
        // Bound to the main looper, so removeHistory, CleanTask and the viewer launch run on the
        // main thread.
        mHandler = new Handler(Looper.getMainLooper());

        mResolver = SiteAdvisorApplicationContext.getInstance().getApplicationContext()
                .getContentResolver();

        // Timer used for the memory checks
        mTimer = new Timer("Manager");

        // Takes the scheme from the OEM configuration when it is loaded, otherwise from the
        // product scheme URI.
        Configuration config = Configuration.getInstance();
        if (config != null) {
            mCustomWebViewScheme = config.oem.viewerScheme;
        } else {
            Uri data = ProductScheme.getSchemeUri(context);
            mCustomWebViewScheme = data.getScheme();
        }
    }

    /**
     * Checks if the URL is a shortened url and if so, it returns the underlying URL
     *
     * @param url  string URL to check
     * @param mcaf Pattern REGEX pattern to test url against
     * @return string URL string
     */
    private String checkForMcafeeRedirect(String url, Pattern mcaf) {
        // Only when the configured pattern matches the whole URL and its group 1 equals
        // MCAF_EE_HOST (ignoring case) is group 2 URL-decoded and returned; otherwise, or on any
        // exception, the input URL is returned unchanged.
        try {
            if (mcaf != null) {
                Matcher match = mcaf.matcher(url);
                if (match.matches()) {
                    if (match.group(1).equalsIgnoreCase(MCAF_EE_HOST)) {
                        url = URLDecoder.decode(match.group(2), "UTF-8");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Error while attempting to check shortener redirect", e);
        }

        return url;
    }

    /**
     * Clean the browser history after a delay
     */
    private void cleanBrowserHistory() {
        // Each detection posts its own delayed CleanTask.
        mHandler.postDelayed(new CleanTask(), WAIT_CLEAN_HISTORY);
    }

    /**
     * Delete stale .js files in the cache directory
     */
    private static void cleanupCache() {
        Context context = SiteAdvisorApplicationContext.getInstance().getApplicationContext();
        File cacheDir = context.getCacheDir();

        // A .js file last modified more than 60,000 ms before now is deleted: one changed 90 s ago
        // goes, one changed 30 s ago stays.
        final long now = System.currentTimeMillis();

        File[] matchedFiles = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".js")
                        && (now - pathname.lastModified()) > WAIT_TO_ERASE_CACHE;
            }
        });

        for (File file : matchedFiles) {
            file.delete();
        }
    }

    /**
     * Gets the singleton instance of the object
     *
     * @return Returns the singleton instance of the object
     */
    public static SiteAdvisorManager getInstance() {
        // Returns null until initialize has been called.
        return sInstance;
    }

    /**
     * Initializes the Singleton instance and registers the daily cache cleanup
     */
    public synchronized static void initialize() {
        // Each call replaces the instance and registers another daily cache cleanup task.
        sInstance = new SiteAdvisorManager();

        SiteAdvisorApplicationContext.getInstance().addDailyTask(new Runnable() {
            @Override
            public void run() {
                cleanupCache();
            }
        });
    }

    private boolean isCandidateForLastKnownSafeUrl(String url) {
        try {
            boolean candidateUrl = false;
            String lastknownsafeurl = null;

            Matcher match = HTTP_URL_LINE_PATTERN.matcher(url);

            if (match.matches() && match.group(1) != null) {
                lastknownsafeurl = match.group(1).toLowerCase();
            } else {
                lastknownsafeurl = null;
            }

            if (lastknownsafeurl != null) {
                // The comparison uses the scheme-less, lower-case text, the same form in which
                // onDetected substitutes the block page URL.
                if (!lastknownsafeurl.startsWith(mBlockPageUrlInLowerCase)
                        && !lastknownsafeurl.startsWith(MCAF_EE_HOST)) {
                    candidateUrl = true;
                }
            }
            return candidateUrl;
        } catch (Exception exception) {
            // Any exception, including a null mBlockPageUrlInLowerCase, counts as not a candidate.
            return false;
        }
    }

    /**
     * Launches the browser toast notification
     */
    private void launchToast() {
        // Check configuration for enabled
        if (Configuration.getInstance().oem.showToastNotification
                && Configuration.getInstance().runtime.getIsBrowserToastNotificationEnabled()) {
            // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required to
            // launch an activity.
            Thread showSafeBrowsingActivity = new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SiteAdvisorApplicationContext.getInstance()
                            .getApplicationContext(), BrowserToastNotification.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // Show the toast
                    SiteAdvisorApplicationContext.getInstance().getApplicationContext()
                            .startActivity(intent);

                }
            }, "showSafeBrowsingActivity");
            showSafeBrowsingActivity.setDaemon(true);
            showSafeBrowsingActivity.start();

            // Cleared right after the thread starts, so the toast appears once until it is enabled
            // again.
            setLaunchToastOnNextNavigation(false);
        }
    }

    /**
     * Queries the reputation of a URL and reacts according to the given flags
     */
    private synchronized void processUrl(String url, int flg, ComponentName bCName) {
        // Guards run in order: network, empty URL, configuration, user enable state; any failure
        // ends processing silently.
        if (!mNetStateActive) {
            return; // Network is disabled
        }
        if (url == null || url.equals("")) {
            return;
        }
        Configuration config = Configuration.getInstance();
        if (config == null) {
            Log.e("Configuration was null while attempting execute processUrl.");
            return;
        }

        // Check if SiteAdvisor is enabled
        if (!config.runtime.getIsUserSAEnabled()) {
            return; // SiteAdvisor disabled
        }
        // Show alert ?
        if (mLaunchToastOnNextNavigation) {
            // The toast is launched before the query, whatever its result.
            launchToast();
        }

        // Resolve shortened redirect urls
        String resolvedUrl = checkForMcafeeRedirect(url, config.oem.mcafeeUrlPattern);

        try {
            // A null response ends processing without updating the safe URL or delegating.
            final SDKQueryResponse response = SDKClient.singleURLQuery(resolvedUrl);

            if (response == null) {
                if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
                    Log.d(TAG + ", invalid response recieved for url: " + resolvedUrl);
                }
                return;
            }

            // A non-empty redirect URL marks the URL as blocked; the resolved URL is passed as
            // both the target and the old URL.
            if (response.redirectUrl != null && response.redirectUrl.length() > 0) {
                onDetected(resolvedUrl, resolvedUrl, response.redirectUrl, flg, bCName);

                // Delete the item from the history if requested
                if ((flg & FLG_ERASE_HISTORY) != 0) {
                    // Posted to the main handler, and uses the original URL, the form the browser
                    // recorded.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeHistory(url, bCName.getPackageName());
                        }
                    });
                }
                // Returning here means a blocked URL never becomes mLastKnownSafeURL and is never
                // delegated.
                return;// redirect happened stop further processing
            }
        } catch (Throwable error) {
            // Catches Throwable, so SDK errors as well as exceptions end processing here.
            Log.e("singleURLQuery failed: ", error);
            return; // do not propagate the exception
        }

        // True only when the FLG_TYPE_LOADED bit is set, i.e. the call came from onPageLoaded.
        boolean cachedResponse = (flg & FLG_TYPE_LOADED) == FLG_TYPE_LOADED;
        // LastKnownSafeUrl code - START //
        if (mBlockPageUrlInLowerCase == null) {
            mBlockPageUrlInLowerCase = Configuration.getInstance().oem.saLiveBlockPageUrl.toLowerCase();
        }

        if (isCandidateForLastKnownSafeUrl(resolvedUrl)) {
            // After a page load, only page-load events update the safe URL; otherwise the URL is
            // stored directly, or, when resolveLastKnownGoodUrl is on and the URL differs from the
            // current one, handed to LastKnownSafeUrlWorker.
            if (mSeenPageLoaded) {
                if (Logger.isLoggable(TAG, android.util.Log.VERBOSE)) {
                    Log.v("Inside onPageLoad call to set Last KnowSafeURL" + resolvedUrl);
                }
                if (cachedResponse) {
                    this.mLastKnownSafeURL = resolvedUrl;
                    if (Logger.isLoggable(TAG, android.util.Log.VERBOSE)) {
                        Log.v("Setting Last KnowSafeURL onPageLoad : " + this.mLastKnownSafeURL);
                    }
                }
            } else {
                // Without URL resolution, set the URL directly as Last Known Safe URL
                if (!config.oem.resolveLastKnownGoodUrl) {
                    mLastKnownSafeURL = resolvedUrl;
                    if (Logger.isLoggable(TAG, android.util.Log.VERBOSE)) {
                        Log.v("Setting Last KnowSafeURL directly : " + mLastKnownSafeURL);
                    }
                }
                else if (!resolvedUrl.equals(mLastKnownSafeURL)) {
                    if (Logger.isLoggable(TAG, android.util.Log.VERBOSE)) {
                        Log.v("Calling ResolveLastKnownSafeURL to set Last KnowSafeURL"
                                + resolvedUrl);
                    }
                    LastKnownSafeUrlWorker.resolveLastKnownSafeUrl(resolvedUrl);
                }
            }
        }
        // LastKnownSafeUrl code - END //

        // Delegate to the browser only when requested
        if ((flg & 1) == FLG_DELEGATE) {
            try {
                Utils.delegate(config.runtime.context, resolvedUrl, bCName);
            } catch (Exception error) {
                Log.e("Unable to send intent to browser in process url", error);
            }
        }
    }

    /**
     * Removes a URL from the browser history
     */
    private void removeHistory(String url, String browserPackageName) {

        if (url == null) {
            return;
        }

        if (browserPackageName == null) {
            return;
        }

        try {
            // Chrome keeps its history in its own provider
            if (browserPackageName.compareTo("com.android.chrome") == 0) {
                String where = "url = ?";
                Uri history = Uri.parse("content://com.android.chrome.browser/history");
                mResolver.delete(history, where, new String[]{url});
            } else {
                final Method method = Browser.class.getDeclaredMethod("deleteFromHistory",
                        ContentResolver.class, String.class);
                method.invoke(null, mResolver, url);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.e("Deleting History Failed for " + url);
            }
        }

    }

    /**
     * Called when the service has shutting down
     */
    public synchronized static void tearDown() {
        // Shutdown only deletes stale .js cache files.
        cleanupCache();
    }

    protected String encryptURL(String plainText) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // DES in CFB8 mode with NoPadding gives ciphertext the same length as the input; it is
        // Base64-encoded with NO_WRAP and then URL-encoded, because Base64 can contain '+', '/'
        // and '='. plainText.getBytes uses the platform default charset.
        javax.crypto.SecretKey key = new SecretKeySpec(("XXXXXXXX").getBytes(), "DES");
        IvParameterSpec iv = new IvParameterSpec(("YYYYYYYY").getBytes());

        // Use CFB8 : 1-Byte Cipher Feedback Mode
        javax.crypto.Cipher coder = Cipher.getInstance("DES/CFB8/NoPadding");
        coder.init(Cipher.ENCRYPT_MODE, key, iv);

        byte[] encrypted = coder.doFinal(plainText.getBytes());
        return URLEncoder.encode(Base64.encodeToString(encrypted, Base64.NO_WRAP), "UTF-8");
    }

    public String getCustomWebViewScheme() {
        return mCustomWebViewScheme;
    }

    /**
     * Return last detected browser component
     *
     * @return the browser component of the last detection
     */
    public synchronized ComponentName getLastOnDetectedBrowserComponent() {
        return this.lastOnDetectedBrowserComponent;
    }

    /**
     * Process a URL received through accessibility
     */
    public void onAccessibilityReceived(String url, ComponentName component) {
        // Flags 0: no type bit, no history erase, no delegation.
        processUrl(url, 0, component);
    }

    /**
     * Sends the browser to the block page for a detected URL
     */
    public synchronized void onDetected(String targetUrl, String oldUrl, String redirectedUrl,
                                        int flg, ComponentName bCName) {
        Configuration config = Configuration.getInstance();
        if (config == null) {
            Log.e("Config was null while attempting to execute onDected.");
            return;
        }
        // Add parameters for the block page
        StringBuilder blockPageParameters = new StringBuilder("&vascheme=").append(mCustomWebViewScheme);

        if (config.oem.showBlockPageWarningOnBackButton) {
            blockPageParameters.append("&sabp=true");
        }

        // Add SA language code to block page
        String lSALanguage = Utils.getCurrentCulture();
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Log.d("onDetectedonDected called. lSALanguage:" + lSALanguage);
        }
        if (lSALanguage != null && !lSALanguage.trim().equals("")) {
            blockPageParameters.append("&langcode=").append(lSALanguage);
        }

        blockPageParameters.append("&lksu=");
        mBlockPageParameters = blockPageParameters.toString();

        String encryptedUrl = "";
        String encryptedSafeUrl = "";
        boolean sendCipherUrl = false;

        // sendCipherUrl becomes true only when both encryptions succeed; otherwise the unencrypted
        // fallback below is used.
        try {
            encryptedUrl = encryptURL(targetUrl);
            encryptedSafeUrl = encryptURL(mLastKnownSafeURL);
            sendCipherUrl = true;
        } catch (Exception eURL) {
            Log.e("Exception while URL encryption", eURL);
        }

        String returnPage = null;
        if (sendCipherUrl && (encryptedUrl.length() > 0) && (encryptedSafeUrl.length() > 0)) {
            // clip out 'url=' portion of complete url
            int firstIndex = redirectedUrl.indexOf("url=");
            String lRemSub = redirectedUrl.substring(firstIndex);
            String tmpName = redirectedUrl.replace(lRemSub, "");
            returnPage = tmpName + "url=" + encryptedUrl + mBlockPageParameters + encryptedSafeUrl
                    + "&enc=t";
        } else {
            // Restore the original case of the path in the redirected url
            URL url;
            try {
                url = new URL(targetUrl);

                String urlPath = url.getPath();

                // If the target path contains upper-case letters, its lower-case encoded form in
                // the redirect is swapped for the original, e.g. path "/Foo" turns "%2Ffoo" into
                // "%2FFoo".
                if (urlPath != null && urlPath.length() > 0) {
                    String urlPathLower = urlPath.toLowerCase();
                    if ((urlPathLower != null) && (urlPath.compareTo(urlPathLower) != 0)) {
                        String encodedLowerPath = URLEncoder.encode(urlPathLower, "UTF-8");
                        String encodedPath = URLEncoder.encode(urlPath, "UTF-8");
                        redirectedUrl = redirectedUrl.replace(encodedLowerPath, encodedPath);
                    }
                }
            } catch (Exception eURL) {
                Log.e("Exception handling URL for case change ");
            }

            // In this path the safe URL is only Base64-encoded, with no encryption and no enc=t
            // marker.
            byte[] inputByte = mLastKnownSafeURL.getBytes();
            returnPage = redirectedUrl + mBlockPageParameters + Base64.encodeToString(inputByte,
                    Base64.NO_WRAP);
            if (Logger.isLoggable(TAG, android.util.Log.VERBOSE)) {
                Log.v("Last Known safe URL : " + mLastKnownSafeURL);
                Log.v("Bytes : " + inputByte);
                Log.v("Encoded to Base 64 : " + Base64.encodeToString(inputByte, Base64.NO_WRAP));
            }
        }

        // Block page must be accessed via HTTPS
        returnPage = returnPage.replace("http://", "https://");

        // Use the SA Live Block Page prefix
        Matcher match = BLOCK_PAGE_HOST_RES_REPLACE.matcher(returnPage);
        // Only when the link matches the prot.html pattern is the host and path swapped for the
        // configured block page and the javascript wrapper considered.
        if (match.matches()) {
            returnPage = returnPage.replace(match.group(1), config.oem.saLiveBlockPageUrl);

            if (Logger.isLoggable(TAG, android.util.Log.INFO)) {
                Log.i("Navigating to: " + returnPage);
            }

            // Up to Eclair, replace the location via javascript unless the URL comes from
            // a browser log or a search
            if (!Configuration.Runtime.isGreaterThanEclair() && ((flg != (FLG_TYPE_LOG + FLG_TYPE_LOG_TARGET_IS_BROWSER)) && (flg != FLG_TYPE_SEARCH))) {
                returnPage = "javascript:(function(){eval(decodeURI(\"" + "location.replace('" + returnPage
                        + "');\"))})();";
            }
        }

        final Intent bcIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(returnPage));
        try {
            Utils.delegate(config.runtime.context, bcIntent, bCName);

            // For this package, the block page URL is also recorded through ChromeTabUtils.
            if (bCName.getPackageName().equals("com.android.chrome")) {
                // Save the block page URL for Chrome builtin check
                ChromeTabUtils.enableSkippedBlockPageCheck(returnPage);
            }
        } catch (Exception e) {
            Log.e("Unable to send intent to browser in onDetected", e);
        }

        // Recorded even when delegation failed, so later visit-anyway and viewer-finished calls go
        // to this browser.
        lastOnDetectedBrowserComponent = bCName;

        // History cleanup is scheduled after every detection.
        cleanBrowserHistory();

    }

    /**
     * Called when a URL history has been added
     */
    public void onHistoryReceived(String url, ComponentName component) {

        // For this package the page-load state is reset, so safe URL tracking goes back to the
        // direct or resolve path.
        if (component.getPackageName().equals("com.android.chrome")) {
            mSeenPageLoaded = false;
        }
        // Do not delegate since browser triggers that action
        processUrl(url, FLG_ERASE_HISTORY + FLG_TYPE_HISTORY, component);

        // Send a browsing session trigger
        Context context = SiteAdvisorApplicationContext.getInstance().getApplicationContext();
        // The session trigger is broadcast after processing, whatever the result.
        Intent sessionTriggerIntent = QuaveVexIntents.BROWSING_SESSION_TRIGGER.toIntent(context);
        context.sendBroadcast(sessionTriggerIntent);
    }

    /**
     * Called when a URL has been logged by a browser
     */
    public void onLogReceived(String url, boolean showWarning, ComponentName component) {
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Log.d("onLogReceived: " + url);
        }
        if (url != null) {
            // showWarning picks 16896 or 512; the choice only affects the javascript wrapping in
            // onDetected.
            processUrl(url, (showWarning ? (FLG_TYPE_LOG + FLG_TYPE_LOG_TARGET_IS_BROWSER) : FLG_TYPE_LOG),
                    component);
        }
    }

    /**
     * Used to notify the manager service about the status of network
     *
     * @param isNetworkEnabled : flag to set to tell the network state
     */
    public synchronized void onNetworkStateChanged(boolean isNetworkEnabled) {
        // While this is false, processUrl returns at once for every event.
        mNetStateActive = isNetworkEnabled;

        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Log.d("Manager notification: network state changed isNetworkEnabled: "
                    + isNetworkEnabled);
        }
    }

    /**
     * Called when a browser has completed loading a URL and it's viewable
     */
    public synchronized void onPageLoaded(String url, ComponentName component) {
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Log.d("onPageLoaded: " + url);
        }

        // Set before processUrl so this call takes the page-load path and, if the URL qualifies,
        // stores it as the safe URL.
        mSeenPageLoaded = true;
        processUrl(url, FLG_TYPE_LOADED, component);
    }

    /**
     * The user has completed a search in the browser and the links are displayed
     */
    public void onSearchReceived(String url, ComponentName component) {
        if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
            Log.d("onSearchReceived: " + url);
        }
        processUrl(url, FLG_TYPE_SEARCH, component);
    }

    /**
     * Called when software update is complete
     */
    public synchronized void onUpdateComplete() {
		/*
         * Nothing to do here.
		 */
    }

    /**
     * Called when the viewer is finished; the URL is processed and delegated again
     */
    public synchronized void onViewerFinished(String url, boolean doesUpdates, boolean hideIf) {
        if (url != null) {
            // Flags 256 + 1 send the URL back to the browser of the last detection when it is not
            // blocked.
            processUrl(url, FLG_TYPE_INTENT + FLG_DELEGATE, lastOnDetectedBrowserComponent);
        }
    }

    /**
     * The user has decided to navigate without change even if the final url is
     * unsafe
     */
    public synchronized void onVisitAnyway(final String url) {
        // The safe URL is opened in the last detected browser first; WAIT_COVER ms later the
        // viewer for the blocked URL is opened. If delegation throws, the viewer is not shown.
        if (url != null) {
            // Launch the last known safe url
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mLastKnownSafeURL));

            try {
                Utils.delegate(SiteAdvisorApplicationContext.getInstance().getApplicationContext(),
                        browserIntent, lastOnDetectedBrowserComponent);
            } catch (Exception error) {
                Log.e("OnVisitAnyway, unable to process intent to browser", error);
                return;
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Show the SA viewer
                    final Intent saIntent = new Intent(SiteAdvisorApplicationContext.getInstance()
                            .getApplicationContext(), SiteAdvisorViewer.class);
                    saIntent.setAction(Intent.ACTION_VIEW);
                    saIntent.setData(Uri.parse(url));

                    saIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    SiteAdvisorApplicationContext.getInstance().getApplicationContext()
                            .startActivity(saIntent);

                }
            }, WAIT_COVER);
        }
    }

    /**
     * LastKnowSafeURL
     *
     * @param lastKnownSafeURL
     */
    public synchronized void setLastKnownSafeURL(String lastKnownSafeURL) {
        // Uses the same filter as processUrl; before mBlockPageUrlInLowerCase is set, the filter
        // returns false and the value is ignored.
        if (lastKnownSafeURL != null && isCandidateForLastKnownSafeUrl(lastKnownSafeURL)) {
            this.mLastKnownSafeURL = lastKnownSafeURL;
            if (Logger.isLoggable(TAG, android.util.Log.VERBOSE)) {
                Log.v("Setting Last KnowSafeURL : " + this.mLastKnownSafeURL);
            }
        }
    }

    /**
     * Sets whether the browser toast is launched on the next navigation
     *
     * @param showSABrowserToast
     */
    public synchronized void setLaunchToastOnNextNavigation(boolean showSABrowserToast) {
        this.mLaunchToastOnNextNavigation = showSABrowserToast;
    }

    /**
     * Initializes the internal MemChecker
     */
    public void startMemoryMemChecker() {
        // A one-shot check after one minute: if memory is not low, it starts the service by action
        // and clears the task; if memory is low, it clears the task and schedules another check,
        // repeating until memory is no longer low.
        if (mMemChecker == null) {
            mMemChecker = new TimerTask() {
                @Override
                public void run() {
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    ((ActivityManager) SiteAdvisorApplicationContext.getInstance().getApplicationContext()
                            .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);

                    if (!memInfo.lowMemory) {
                        Log.i("SiteAdvisorManager going to background");

                        Context context = Configuration.getInstance().runtime.context;
                        context.startService(new Intent(
                                "com.zenrivio.android.siteadvisor.A103DE07_3B80_4490_9D33_D1E830D0E455"));

                        // Sets the memChecker to disable after done
                        mMemChecker = null;
                    } else {
                        // Cleared first so the null guard in startMemoryMemChecker lets the next
                        // check be scheduled.
                        mMemChecker = null;
                        startMemoryMemChecker();
                    }
                }
            };
            mTimer.schedule(mMemChecker, WAIT_TO_ERASE_CACHE);
        }
    }

    private class CleanTask implements Runnable {

        @Override
        public void run() {
            // Remove the viewer launch entries from the history
            ContentResolver lResolver = SiteAdvisorApplicationContext.getInstance()
                    .getApplicationContext().getContentResolver();
            // Nothing to clean when the reflective lookup of the bookmarks URI failed.
            if (bookmarks_uri == null) {
                return;
            }
            Cursor historyCursor;
            try {
                // Selects rows with a positive date, newest first.
                historyCursor = lResolver.query(bookmarks_uri, mProjection, date + " > 0", null,
                        date + " DESC");
            } catch (Exception error) {
                Log.e("Unable to query browser history in clean task.", error);
                return;
            }

            if (historyCursor != null) {
                try {
                    ArrayList<String> list = new ArrayList<String>();
                    String loggedUrl;

                    if (historyCursor.moveToFirst()) {
                        do {
                            loggedUrl = null;

                            int columnIndex = historyCursor.getColumnIndex(url);
                            if (columnIndex >= 0) {
                                loggedUrl = historyCursor.getString(columnIndex);
                            }

                            // Only entries under the service's provider prefix are collected; they
                            // are deleted after the cursor walk finishes.
                            if (loggedUrl != null && loggedUrl
                                    .startsWith("content://com.zenrivio.android.siteadvisor.service.providerSBM/")) {
                                list.add(loggedUrl);
                            }

                        } while (historyCursor.moveToNext());
                    }

                    // Reflective lookup; if it fails, the exception is logged and the cursor is
                    // still closed in the finally block.
                    final Method method = Browser.class.getDeclaredMethod("deleteFromHistory",
                            ContentResolver.class, String.class);
                    for (int index = 0; index < list.size(); index++) {
                        method.invoke(null, lResolver, list.get(index));
                    }

                } catch (Exception error) {
                    Log.e("Unable to continue with clean task.", error);
                } finally {
                    if (historyCursor != null) {
                        historyCursor.close();
                    }
                }
            }

        }
    }
}
