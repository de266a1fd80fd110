package com.zenrivio.android.salive;

import android.content.Context;
import android.net.Uri;

import com.intel.android.log.Logger;
import com.zenrivio.android.util.Utils;
import com.zenrivio.android.salive.SDKException.SDKFault;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Resolves a URL. Looks for URLs in the query string of a URL.
 *
 */
public class UrlResolver implements Runnable {

    private static final String TAG = "UrlResolver";
    private static final String COMPONENT = "urlresolver";
    private static final String FILE_PATTERN = "sa_urlresolverpatterns.txt";
    private static final int TIMEOUT_CONNECTION = 2000;
    private static final int TIMEOUT_RECEIVE = 2000;
    /**
     * Patterns are swapped by update callbacks while constructors read them. A null pattern means
     * not loaded, and local extraction is skipped.
     */
    private static final AtomicReference<Pattern> multiUrlPattern = new AtomicReference<>();
    private static final AtomicReference<Pattern> extractUrlPattern = new AtomicReference<>();
    private static final AtomicReference<Pattern> isSearchEnginePattern = new AtomicReference<>();
    private static final AtomicReference<Pattern> extractYahooB64Pattern = new AtomicReference<>();
    private static Context sContext = null;
    private static File sPatternFile = null;
    private String mOriginalUrl = null;
    private String mDestinationUrl = null;
    private Exception mException = null;

    /**
     * This is the total time for one network resolution. It is split in half between connect and
     * read.
     */
    private int mResolveTimeOut = TIMEOUT_CONNECTION;


    public UrlResolver(String originalUrl, boolean needDns, boolean allowRedirects) {
        mOriginalUrl = originalUrl;

        /**
         * Unless both flags are set, resolve locally by extracting the target URL
         * from the query string of a search engine URL.
         */
        if (!needDns || !allowRedirects) {
            mDestinationUrl = originalUrl;
            try {
                if (isSearchEnginePattern.get() != null && isSearchEnginePattern.get().matcher(mOriginalUrl).matches()) {
                    if (multiUrlPattern.get() != null && multiUrlPattern.get().matcher(mOriginalUrl).matches()) {
                        if (extractUrlPattern.get() != null) {
                            Matcher m = extractUrlPattern.get().matcher(mOriginalUrl.substring(7));
                            if (m.find(0 /*start*/)) {
                                if (m.group(1) != null) {
                                    mDestinationUrl = m.group(1);
                                    if (mDestinationUrl != null) {
                                        /**
                                         * Percent-encode characters left unescaped before decoding.
                                         */
                                        mDestinationUrl = mDestinationUrl.replaceAll("\\%20", "+")
                                                .replaceAll("!", "%21")
                                                .replaceAll("'", "%27")
                                                .replaceAll("\\(", "%28")
                                                .replaceAll("\\)", "%29")
                                                .replaceAll("~", "%7E");
                                        // A malformed '%' sequence throws IllegalArgumentException
                                        // and is stored as the error, so getURL() then throws.
                                        mDestinationUrl = URLDecoder.decode(mDestinationUrl, "UTF-8");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The error is kept for getURL() and resolved() instead of failing the
                // constructor.
                mException = e;
            }
        }
    }

    /*
     * Grabs the final URL hop from a 30X redirect. If there is no redirect, the origin URL is
     * returned.
     *
     * @param originalUrl The origin URL.
     * @param timeOut timeout
     * @return The resolved URL
     */
    private String getDestinationUrl(String originalUrl, int timeOut) {
        // HttpURLConnection follows redirects on the same protocol by default, so getURL() after
        // the response reports the last hop. Only a 200 response replaces the original. Other
        // codes and IOExceptions, including a malformed URL, return originalUrl. A non-HTTP scheme
        // fails the cast and reaches run()'s catch.
        HttpURLConnection connection = null;
        String finalUrl = originalUrl;
        try {
            URL url = new URL(originalUrl);
            connection = (HttpURLConnection) url.openConnection();
            // For example, timeOut 2000 gives 1000 ms to connect and 1000 ms to read. Zero or a
            // negative value uses 2000 ms for each.
            connection.setConnectTimeout(timeOut > 0 ? timeOut / 2 : TIMEOUT_CONNECTION);
            connection.setReadTimeout(timeOut > 0 ? timeOut / 2 : TIMEOUT_RECEIVE);
            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {
                finalUrl = connection.getURL().toString();
            }

        } catch (IOException e) {
            Log.e("getDestinationUrl", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return finalUrl;
    }

    /**
     *
     * Method to handle the initialization of the UrlResolver.
     *
     * @param force true means always init from the built-in assets
     * @return true success, false failure
     */
    private static boolean init(final boolean force) {
        // This requires sContext, which only initialize() sets. The mkdir result is ignored, so a
        // failure shows up as a failed extraction.
        File urlresolverFileDir = new File(sContext.getFilesDir(), COMPONENT);
        if (!urlresolverFileDir.isDirectory()) {
            urlresolverFileDir.mkdir();
        }

        boolean forceInit = force;

        sPatternFile = new File(urlresolverFileDir, FILE_PATTERN);
        boolean status = false;

        if (!sPatternFile.exists() || forceInit) {

            // Extract the bundled asset when the file is missing or a reset is forced.

            try {
                // Patterns are reloaded only after the extraction reports success. Otherwise the
                // previous patterns stay in place.
                if (Utils.extractAsset(sContext, FILE_PATTERN, sPatternFile)) {
                    status = initializePatterns();
                }
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.e(TAG + " asset file extraction failed for file: " + sPatternFile.getAbsolutePath(), e);
                }
            }

        } else {
            status = initializePatterns();
        }
        return status;
    }


    /**
     * Initializes the shared patterns and registers for pattern updates.
     */
    protected synchronized static void initialize() {
        // With no application context, nothing is registered and the patterns stay null, so
        // constructors never extract locally.
        sContext = SDKClient.mApplicationContext;
        if (sContext != null) {
            UpdateManager.getInstance().register(COMPONENT, new UpdateManager.UpdateListener() {
                @Override
                public boolean onInitialize() {
                    return init(false);
                }

                @Override
                public void onUpdateStart() {
                }

                @Override
                public void onUpdateEnd() {
                    // Reloads from the updated file. A failed reload keeps the earlier patterns.
                    initializePatterns();
                }

                @Override
                public boolean rollback() {
                    // The downloaded file is removed and the bundled asset is written back in its
                    // place.
                    sPatternFile.delete();
                    return init(true);
                }
            });
            // Initialize the patterns from the patterns file.
            init(false);
        }
    }

    /**
     * This method performs the actual initialization of the Patterns class using the downloaded
     * pattern assets
     * @return true success, false failure
     */
    private static boolean initializePatterns() {
        // Patterns are replaced one by one. A pattern that fails to compile keeps its previous
        // value, and unknown names are ignored. A missing key throws, which ends the loop early
        // with false while earlier patterns stay set. A top-level value that is not an array also
        // gives false. An empty array gives true and changes nothing.
        boolean status = false;
        String jsonPatterns = null;

        try {

            jsonPatterns = Utils.loadFileAsString(sPatternFile, true);

            // In the event that this file (Json content) is corrupt, then we have a major structural
            // problem and we'll bail out below with the exception handling.
            JSONArray jsonArray = (JSONArray)new JSONTokener(jsonPatterns).nextValue();

            for (int i=0, size=jsonArray.length(); i<size; i++ ) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String name = jsonObj.getString("name");
                String pattern = jsonObj.getString("pattern");
                if (name != null && pattern != null) {
                    // Only the case-insensitive flag is supported.
                    String flagsArg = jsonObj.getString("flags");
                    int patternFlags = 0;
                    if (flagsArg.equals("i")) {
                        patternFlags = Pattern.CASE_INSENSITIVE;
                    }

                    try {
                        Pattern pt = Pattern.compile(pattern, patternFlags);
                        if (name.equals("multiUrlPattern")) {
                            multiUrlPattern.set(pt);
                        } else if (name.equals("extractUrlPattern")) {
                            extractUrlPattern.set(pt);
                        } else if (name.equals("isSearchEnginePattern")) {
                            isSearchEnginePattern.set(pt);
                        } else if (name.equals("extractYahooB64Pattern")) {
                            extractYahooB64Pattern.set(pt);
                        }
                    } catch (Exception e) {
                        if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                            Log.e("Unable to compile UrlResolverPattern: " + pattern, e);
                        }
                    }
                }
            }
            status = true;

        } catch (Exception e) {
            Log.e("Unable to update UrlResolver patterns, error while fetching JSON string for update", e);
        }
        return status;
    }

    /**
     * Clears the loaded patterns.
     */
    protected synchronized static void tearDown() {
        // Until patterns are loaded again, constructors keep the original URL as the destination.
        multiUrlPattern.set(null);
        extractUrlPattern.set(null);
        isSearchEnginePattern.set(null);
        extractYahooB64Pattern.set(null);
    }
    /**
     * Get the original URL.
     *
     * @return The original URL.
     */
    public String getOriginalURL() {
        return mOriginalUrl;
    }

    /**
     * Get the result URL.
     *
     * @return The result URL.
     * @throws SDKException if resolving failed or no URL is available.
     */
    public String getURL() throws SDKException {
        if (mException != null) {
            throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, mException);
        }
        if (mDestinationUrl == null) {
            throw new SDKException(SDKFault.COULD_NOT_RESOLVE_URL_TARGET);
        }
        else {
            return mDestinationUrl;
        }
    }

    /**
     * Check if the URL was successfully resolved.
     *
     * @return Whether the URL is successfully resolved.
     */
    public boolean resolved() {
        // True only when a destination exists and no error was stored.
        return ((mDestinationUrl != null) && (mException == null));
    }

    @Override
    public void run() {

        try {
            // Runs only when the constructor left the destination null, which means both flags
            // were true.
            if ((mDestinationUrl == null) && (mDestinationUrl == null)) {
                mDestinationUrl = getDestinationUrl(mOriginalUrl, mResolveTimeOut);
                // Decode the resolved URL.
                if (mDestinationUrl != null) {
                    mDestinationUrl = Uri.decode(mDestinationUrl);
                }
            }
        } catch (Exception e) {
            mException = e;
        }
    }

    /*
     * Allows to change resolving timeout
     * @param timeout
     */
    public void setResolveTimeOut(int timeout){
        // This has to be set before run(). The value is the total, split evenly between connect
        // and read. Zero or a negative value uses the defaults.
        mResolveTimeOut = timeout;
    }


}
