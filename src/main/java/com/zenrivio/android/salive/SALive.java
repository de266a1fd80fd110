/*
 * Rates URLs against the WPSDK reputation service and turns each rating into an SDKQueryResponse.
 * singleQuery and multiQuery resolve URLs with UrlResolver, Punycode-encode them and try Cache
 * before calling rate; constructSDKQueryResponse then builds a response and adds it to Cache.
 * Every query path reads SDKClient.mConfiguration for timeouts, policies, spid and the WPSDK
 * config. Other helpers build emulated responses for fixed risk levels, merge hex policy strings,
 * normalize URLs and hash data with a key.
 */
package com.zenrivio.android.salive;

import android.net.Uri;
import android.os.Build;

import com.intel.android.log.Logger;
import com.zenrivio.android.salive.SDKException.SDKFault;
import com.zenrivio.wp.sdk.WPReputation;
import com.zenrivio.wp.sdk.WPReputation.Risk;
import com.zenrivio.wp.sdk.WPSDK;
import com.zenrivio.wp.sdk.WPURLRating;
import com.zenrivio.wp.sdk.WPURLRatingResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class SALive {

    private static final String TAG = "SALive";

    /**
     * Pairs the i-th rating with a resolver by URL through one shared iterator, so each resolver
     * is matched once and then removed; the search runs only while originalURL is null. Any
     * failure becomes UNEXPECTED_EXCEPTION.
     */
    private static List<SDKQueryResponse> constructSDKMultiQueryResponse(List<UrlResolver> resolverList,
            WPURLRatingResult ratingResult, String policy) throws SDKException {
        List<SDKQueryResponse> resultList = new ArrayList<>();
        int numResults = ratingResult.length();
        Iterator<UrlResolver> urlIter = resolverList.listIterator();
        for (int i = 0; i < numResults; ++i) {
            try {
                WPURLRating rating = ratingResult.getRating(i);
                String mpURL = rating.getURL();
                String originalURL = rating.getURL();
                while (urlIter.hasNext() && originalURL == null) {
                    UrlResolver resolver = urlIter.next();
                    if (resolver.getURL().equals(mpURL)) {
                        originalURL = resolver.getOriginalURL();
                        urlIter.remove();
                    }
                }
                resultList.add(constructSDKQueryResponse(originalURL, rating, ratingResult, policy, false));
            } catch (Exception e) {
                throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, e);
            }
        }

        return resultList;
    }

    private static SDKQueryResponse constructSDKQueryResponse(String originalURL, WPURLRating rating,
            WPURLRatingResult ratingResult, String policy, boolean resolved) throws SDKException {
        SDKQueryResponse response = null;
        try {
        	// null check 
        	if( rating == null )
        		throw new SDKException(SDKFault.INVALID_URL_RATING);

            String rURL = null;
            // A non-empty DLA destination URL takes priority over the rated URL as the response's
            // URL.
            if (rating.getDLADestinationURL() != null && rating.getDLADestinationURL().length() > 0) {
                rURL = rating.getDLADestinationURL();
            } else {
                rURL = rating.getURL();
            }
            Risk rating_result = WPReputation.getRiskLevel(rating.getScore());
            String reputationLink = "";
            // Only a rating that passes the configured WPSDK policy gets a reputation link, with
            // its spid value replaced by the configured spid; otherwise the link stays empty.
            if (SDKClient.mConfiguration.get().wpSDKPolicy.validate(rating)) {
                reputationLink = ratingResult.getRedirURLFor(rating, SDKClient.mConfiguration.get().wpSDKPolicy);
                reputationLink = reputationLink.replace("spid=mcafee", "spid=" + SDKClient.mConfiguration.get().spid);
            }
            response = new SDKQueryResponse(originalURL, rURL, reputationLink, rating_result, policy, resolved);
            // Only responses built here from a real rating enter the cache; the fallback below
            // does not.
            Cache.add(response);
        } catch (SDKException e) {
            // An SDKException, such as the null-rating check, yields an unverified response
            // instead of propagating. That response uses originalURL for both URLs and has
            // resolved set to false.
            response = new SDKQueryResponse(originalURL, originalURL, "", Risk.Unverified, policy, false);
        } catch (Exception e) {
            throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, e);
        }
        return response;
    }

    private static SDKQueryResponse createUnVerifiedResponse(String originalURL) throws SDKException {
        // Unverified response with no reputation link, a fixed policy string and the resolved flag
        // set.
        return new SDKQueryResponse(originalURL, originalURL, "", Risk.Unverified, "020000000000000000000000000000000000", true);
    }

    private static String decodeURL(String url) {
        return Punycode.decode(url);
    }

    protected static SDKQueryResponse emulateSALiveExploitResponse(String url) throws SDKException {
        SDKQueryResponse emulatedExploitQueryResponse;

        // The url is appended unescaped as the last query parameter, after the spid from the
        // current configuration.
        String reputationLink = "http://www.site-ratings.example/mprot.html?" + "v=1" + "&" + "ui=0" + "&" + "spid="
                + SDKClient.mConfiguration.get().spid + "&" + "px=000400000000000000000000000010000800" + "&" + "c=0x821"
                + "&" + "url=" + url;
        emulatedExploitQueryResponse = new SDKQueryResponse(url, url, reputationLink, Risk.High,
                "000400000000000000000000000010000800", true);

        return emulatedExploitQueryResponse;
    }

    /**
     * The returned response has the same shape for every rating: url as both URLs, an empty
     * reputation link and the fixed policy string; only the risk differs.
     */
    static SDKQueryResponse emulateSALiveResponse(String url, Risk rating) throws SDKException {
        SDKQueryResponse emulatedQueryResponse;
        switch (rating) {
        case High:
            String reputationLink = "http://www.site-ratings.example/mprot.html?" + "v=1" + "&" + "ui=0" + "&" + "spid="
                    + SDKClient.mConfiguration.get().spid + "&" + "px=000400000000000000000000000000000000" + "&"
                    + "c=0x821" + "&" + "url=" + url;
        case Medium:
            reputationLink = "http://www.site-ratings.example/mprot.html?" + "v=1" + "&" + "ui=0" + "&" + "spid="
                    + SDKClient.mConfiguration.get().spid + "&" + "px=000800000000000000000000000000000000" + "&" + "c=0x821"
                    + "&" + "url=" + url;
            break;
        default:
            break;
        }
        emulatedQueryResponse = new SDKQueryResponse(url, url, "", rating,
                "020000000000000000000000000000000000", true);

        return emulatedQueryResponse;
    }

    /**
     * Builds one emulated response per URL, in input order, all with the given rating.
     */
    protected static SDKMultiQueryResponse emulateSDKMultiQueryResponse(List<String> urlList, Risk rating,
            String securityPolicy, boolean processExploitProtection) throws SDKException {
        List<SDKQueryResponse> responseList = new ArrayList<>(urlList.size());
        for (String url : urlList) {
            SDKQueryResponse response;
            response = emulateSALiveResponse(url, rating);
            responseList.add(response);
        }

        SDKMultiQueryResponse response = new SDKMultiQueryResponse(responseList);
        return response;
    }

    private static String encodeURL(String url) {
        return Punycode.encode(url);
    }

    /**
     * MD5 over data followed by the key's bytes in the platform default charset, written as 32
     * lowercase hex chars. The 0x00f0 mask drops sign extension, so byte -1 becomes "ff". Any
     * failure is rethrown as UNEXPECTED_EXCEPTION.
     */
    protected static String generateSignature(byte[] data, String key) throws SDKException {
        String encSig = "";
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            md.update(key.getBytes());
            byte[] base64 = md.digest();

            final StringBuilder str = new StringBuilder(base64.length * 2);
            final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
            for (int i = 0; i < base64.length; i++) {
                str.append(hexDigits[(base64[i] & 0x00f0) >> 4]);
                str.append(hexDigits[base64[i] & 0x000f]);
            }
            encSig = str.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, e);
        } catch (final Exception e) {
            throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, e);
        }
        return encSig;
    }

    /**
     * SDKException is unchecked, so it escapes without being declared.
     */
    static String getBaseDomain(String url) {
        try {
            final String normalizedURL = normalizeURL(url);
            final Uri uri = Uri.parse(normalizedURL);
            return uri.getHost();
        } catch (final SDKException e) {
            throw e;
        } catch (Exception e) {
            throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, e);
        }
    }

    /**
     * Treats each policy as nine 4-digit hex groups, ORs matching groups and writes each result as
     * uppercase 4-digit hex; chars past the 36th are ignored. Example: groups 0200 and 0004 merge
     * to 0204. A short or non-hex input raises INVALID_POLICY.
     */
    public static String getMergePolicies(String serverPolicy, String policy) throws SDKException {
        try {
            String merged_policy = "";
            for (int i = 0; i < 9; i++) {
                String sp = serverPolicy.substring(i * 4, (i * 4) + 4);
                String p = policy.substring(i * 4, (i * 4) + 4);
                merged_policy += String.format("%04X", (Integer.parseInt(sp, 16) | Integer.parseInt(p, 16)));
            }
            return merged_policy;
        } catch (Exception e) {
            throw new SDKException(SDKFault.INVALID_POLICY, e);
        }
    }

    /**
     * A single URL goes through singleQuery. For several URLs, each unresolved one runs on its own
     * pool thread, and results are gathered after the pool finishes or urlResolveTimeoutMS passes.
     */
    protected static SDKMultiQueryResponse multiQuery(List<String> mpSMS) throws SDKException {
        SDKMultiQueryResponse sdkMultiQueryResponse;
        boolean resolveIsRequired = false;
        if (mpSMS.size() == 1) {
            sdkMultiQueryResponse = new SDKMultiQueryResponse(singleQuery(mpSMS.get(0)));
        } else {
            List<UrlResolver> mpList = new ArrayList<>();
            ExecutorService executor = Executors.newFixedThreadPool(mpSMS.size());
            for (String mpURL : mpSMS) {
                UrlResolver resolver = new UrlResolver(mpURL, false, SDKClient.mConfiguration.get().urlResolverRedirectEndabled);
                mpList.add(resolver);
                if (!resolver.resolved()) {
                    executor.execute(resolver);
                    resolveIsRequired = true;
                }
            }
            if (resolveIsRequired) {
                try {
                    executor.shutdown();
                    // The boolean from awaitTermination is not checked, so the code goes on after
                    // the timeout whether or not every resolver finished.
                    executor.awaitTermination(SDKClient.mConfiguration.get().urlResolveTimeoutMS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new SDKException(SDKFault.UNEXPECTED_EXCEPTION, e);
                }
            }
            List<SDKQueryResponse> sdkQueryResponseList = new ArrayList<>();
            List<String> uniqueList = new ArrayList<>(mpList.size());
            Iterator<UrlResolver> mpIter = mpList.iterator();
            while (mpIter.hasNext()) {
                UrlResolver mobileProtectionURL = mpIter.next();
                String mpURL = mobileProtectionURL.getURL();
                // The Punycode-encoded form is the cache key, the same key singleQuery uses.
                mpURL = encodeURL(mpURL);
                SDKQueryResponse resp = null;
                try {
                    resp = Cache.lookup(mpURL);
                } catch (SDKException sdke) {
                    Log.w("SALiveInternal.constructSDKQueryResponse failed: ", sdke);
                }
                if (resp != null) {
                    sdkQueryResponseList.add(resp);
                    // Cache hits are removed from mpList, so only misses are rated and paired
                    // below.
                    mpIter.remove();
                } else {
                    uniqueList.add(mpURL);
                }
            }
            if (uniqueList.isEmpty()) {
                sdkMultiQueryResponse = new SDKMultiQueryResponse(sdkQueryResponseList);
            } else {
                String[] mpURL = new String[mpList.size()];
                for (int i = 0; i < mpURL.length; i++) {
                    mpURL[i] = mpList.get(i).getURL();
                }
                WPURLRatingResult ratingResult = rate(mpURL);
                // A failed rating call gives each remaining URL an unverified response carrying
                // its original and resolved URLs.
                if (ratingResult == null) {
                    try {
                        for (UrlResolver resolver : mpList) {
                            SDKQueryResponse queryResponse = new SDKQueryResponse(resolver.getOriginalURL(),
                                    resolver.getURL(), "", Risk.Unverified, "020000000000000000000000000000000000", true);

                            sdkQueryResponseList.add(queryResponse);
                        }
                    } catch (SDKException sdke) {
                        Log.e("Unable to simulate unverified response during multiquery response construction.", sdke);
                        throw sdke;
                    }
                } else {
                    int numResults = ratingResult.length();
                    Iterator<UrlResolver> urlIter = mpList.listIterator();
                    // Ratings are paired with resolvers by URL through one shared iterator in list
                    // order. A rating whose URL matches no later resolver gets a null originalURL.
                    for (int i = 0; i < numResults; ++i) {
                        try {
                            WPURLRating rating = ratingResult.getRating(i);
                            String ratedURL = rating.getURL();
                            String originalURL = null;
                            while (urlIter.hasNext() && originalURL == null) {
                                UrlResolver resolver = urlIter.next();
                                if (resolver.getURL().equals(ratedURL)) {
                                    originalURL = resolver.getOriginalURL();
                                    urlIter.remove();
                                }
                            }
                            // Built with the configured effective policy, and cached inside
                            // constructSDKQueryResponse.
                            SDKQueryResponse queryResponse = constructSDKQueryResponse(originalURL, rating,
                                    ratingResult, SDKClient.mConfiguration.get().saliveEffectivePolicy, false);
                            if (queryResponse != null) {
                                sdkQueryResponseList.add(queryResponse);
                            }
                        } catch (SDKException sdke) {
                            Log.e("Unable to construct sdk query response(s) from rating results.", sdke);
                            throw sdke;
                        }
                    }
                }
                sdkMultiQueryResponse = new SDKMultiQueryResponse(sdkQueryResponseList);
            }
        }

        return sdkMultiQueryResponse;
    }

    public static String normalizeURL(String url) throws SDKException {
        try {
            final String NORMALIZE_URL_REGEX = "\\:|\\?|\\||&";
            final String COLON = ":";
            String[] urlParts = url.split(NORMALIZE_URL_REGEX);
            url = urlParts[0] + COLON + urlParts[1];
        } catch (final Exception e) {
            throw new SDKException(SDKFault.INVALID_URL, e);
        }
        return url;
    }

    private static WPURLRatingResult rate(String... urls) {
        try {
        	// Builds a new WPSDK from the current config on each call. Any Throwable, including an
        	// Error, is logged and reported as null, which callers treat as a failed lookup.
        	WPSDK wpsdk = new WPSDK(SDKClient.mConfiguration.get().wpSDKConfig);
            return wpsdk.rateURLs(true, urls);
        } catch (Throwable e) {
            Log.e("Failed sa-live lookup", e);
            return null;
        }
    }

    protected static SDKQueryResponse singleQuery(String mpURL) throws SDKException {
        SDKQueryResponse sdkQueryResponse;
        // The whole URL, path included, is lowercased before resolution and cache lookup.
        mpURL = mpURL.toLowerCase();
        // On Android M and later every URL is looked up; on older versions only http: and https:
        // URLs are, and others get an unverified response at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M || mpURL.startsWith("http:")
                || mpURL.startsWith("https:")) {

            UrlResolver resolver = new UrlResolver(mpURL, false, SDKClient.mConfiguration.get().urlResolverRedirectEndabled);
            resolver.setResolveTimeOut(SDKClient.mConfiguration.get().urlResolveTimeoutMS);
            if (!resolver.resolved()) {
                // Resolution runs on the calling thread, bounded by the timeout set above.
                resolver.run();
            }
            String surl = encodeURL(resolver.getURL());
            sdkQueryResponse = null;
            try {
                sdkQueryResponse = Cache.lookup(surl);
            } catch (SDKException sdke) {
                Log.w("SALiveInternal.constructSDKQueryResponse failed: ", sdke);
            }
            if (sdkQueryResponse == null) {
                // On a cache miss the encoded URL is rated; if rate fails, null is returned to the
                // caller.
                WPURLRatingResult rateResp = rate(surl);
                if (rateResp == null) {
                    if (Logger.isLoggable("SALive", android.util.Log.DEBUG)) {
                        Log.d("Invalid response for " + surl + " rating for the url not processed.");
                    }
                } else {
                    // Only one URL was rated, so the first rating is used, paired with the
                    // resolver's original URL.
                    WPURLRating rating = rateResp.getRating(0);

                    sdkQueryResponse = constructSDKQueryResponse(resolver.getOriginalURL(), rating, rateResp,
                            SDKClient.mConfiguration.get().saliveEffectivePolicy, false);
                }
            }
        } else {
            sdkQueryResponse = createUnVerifiedResponse(mpURL);
        }

        return sdkQueryResponse;
    }
}
