/*
 * Shows a promotional web page as a bottom banner, loading a URL whose query string is built once
 * in onCreate from branding, country, rotation interval, language and screen size. refreshBanner
 * decides visibility: the banner shows only when the promotion config flag is on, the subscription
 * type is 2 or 5, and the page has already loaded without error; otherwise it is hidden, and the
 * first eligible refresh starts the load. The WebViewClient tracks loading and error state and,
 * once a page succeeds, re-runs refreshBanner on the UI thread. License and connectivity callbacks
 * also re-run it, and they are registered only between onResume and onPause.
 */
package com.ixsarix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.intel.android.log.Logger;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.network.NetworkChangedObserver;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ReflectUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.OEMBranding;
import com.ixsarix.dataStorage.PolicyManager;

/**
 * JavaScript is enabled on the web view in onCreateView, which this suppression covers.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PromotionFragment extends EntryFragment
        implements LicenseObserver, NetworkChangedObserver {

    private static final String TAG = PromotionFragment.class.getSimpleName();

    /* Page URL */
    private String mPromotionUrl;

    /* Whether the page finished loading without error */
    private boolean mPageLoaded = false;

    /**
     * Set by onReceivedError and cleared by onPageStarted; onPageFinished reads it to decide
     * whether the load counts as a success.
     */
    private boolean mLoadError = false;

    /**
     * True from the moment refreshBanner calls loadUrl until onPageFinished, so repeated refreshes
     * during one load do not start a second load.
     */
    private boolean mLoading = false;

    /* Web view */
    private WebView mWebView;

    /* Refresh us */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Wrapped in a Runnable so callbacks can hand it to runOnUiThread, since it touches
            // the WebView and fragment visibility.
            refreshBanner();
        }
    };

    /**
     * Must run after onCreateView because it dereferences mWebView; onResume is the first caller.
     * Does nothing while the fragment is detached.
     */
    private void refreshBanner() {
        FragmentActivity a = getActivity();
        if (a != null) {
            boolean enable = false;

            /* Check for feature flag */
            ConfigManager cm = ConfigManager.getInstance(a);
            if (cm.getBooleanConfig(ConfigManager.Configuration.ENABLE_PROMOTION_BANNERS)) {

                /* Check for license */
                LicenseManagerDelegate lmd = new LicenseManagerDelegate(a);
                int subscriptionType = lmd.getSubscriptionType();
                if ((2 == subscriptionType)
                        || (5 == subscriptionType)) {

                    // Before the page has loaded, enable stays false even for an eligible user, so
                    // the banner stays hidden until onPageFinished triggers another refresh.
                    enable = mPageLoaded;

                    if (!mPageLoaded) {
                        /* If this is the first call then we like to load it */
                        if (!mLoading) {
                            // After a failed load, onPageFinished clears mLoading but leaves
                            // mPageLoaded false, so the next refresh from resume, a license change
                            // or a connectivity change retries the load.
                            mLoading = true;

                            mWebView.loadUrl(mPromotionUrl);
                        }
                    }
                }
            }

            // setHidden is called only on a mismatch: enable true while hidden shows the banner,
            // and enable false while visible hides it; matching states are left alone.
            if (enable == isHidden()) {
                setHidden(!enable);
            }
        }
    }

    /**
     * Needs an attached activity because every value is read through getActivity(); onCreate calls
     * it once and the result is kept in mPromotionUrl. Each present parameter is appended as
     * name=value followed by '&'.
     */
    private String buildUrl() {
        ConfigManager config = ConfigManager
                .getInstance(getActivity().getApplicationContext());
        PolicyManager.sharedInstance(getActivity()
                .getApplicationContext());
        StringBuilder urlBuilder = new StringBuilder(config
                .getStringConfig(Configuration.PROMO_SERVER_URL)).append('?');

        // Branding Id
        String brandingId = new DynamicBrandingManagerDelegate(getActivity().getApplicationContext()).getBrandingId();
        // Falls back to the OEM branding id when the dynamic branding id is null or empty; if both
        // are empty, the parameter is left out.
        if (TextUtils.isEmpty(brandingId)) {
            brandingId = OEMBranding.getOEMBrandingId(getActivity().getApplicationContext());
        }

        if (brandingId != null && brandingId.length() > 0) {
            urlBuilder.append("brandingid").append('=').append(brandingId).append('&');
        }

        // Country Id
        String countryId = config.getStringConfig(Configuration.ORIGIN_COUNTRY);
        if (countryId != null && countryId.length() > 0) {
            urlBuilder.append("countryid").append('=').append(countryId).append('&');
        }

        // Update interval
        String interval = Integer.toString(config.getIntegerConfig(Configuration.PROMO_BANNER_UPDATE_INTERVAL));
        // Integer.toString never returns null or an empty string, so rotate is always appended,
        // even when the configured interval is 0.
        if (interval != null && interval.length() > 0) {
            urlBuilder.append("rotate").append('=').append(interval).append('&');
        }

        // Locale
        String locale = this.getResources().getConfiguration().locale.getLanguage();
        // Only the language part of the current locale is sent, not its country.
        if (locale != null && locale.length() > 0) {
            urlBuilder.append("culture").append('=').append(locale).append('&');
        }

        // Display size
        Point screenSize = new Point();
        WindowManager wm = getActivity().getWindowManager();
        int screenWidth = 0;
        int screenHeight = 0;

        // Display.getSize exists from API 13; older releases fall back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display d = wm.getDefaultDisplay();
            d.getSize(screenSize);

            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        } else {
            Display d = wm.getDefaultDisplay();
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        }

        // Width or height values of 0 or less are left out of the URL.
        if (screenWidth > 0) {
            urlBuilder.append("device_width").append('=').append(screenWidth + "").append('&');
        }
        if (screenHeight > 0) {
            urlBuilder.append("device_height").append('=').append(screenHeight + "").append('&');
        }

        /* Remove trailing '&' if it's there */
        urlBuilder.deleteCharAt(urlBuilder.length() - 1);

        // Because rotate is always appended, the character deleted just above is always a trailing
        // '&'; for example base?rotate=30&device_width=720&device_height=1280& becomes
        // base?rotate=30&device_width=720&device_height=1280.
        return urlBuilder.toString();
    }

    /**
     * Posts the refresh to the UI thread, and is ignored when the fragment is no longer attached.
     */
    @Override
    public void onConnectivityChanged() {
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(mRefreshRunnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate and only once, so later changes to branding, country, locale
        // or screen size do not reach the URL until the fragment is recreated.
        mPromotionUrl = buildUrl();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates mAttrLayout, which is set in onInitializeAttributes; that layout
        // must contain a WebView with id web_view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mWebView = (WebView) v.findViewById(R.id.web_view);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Routes link clicks, load errors and page completion through mWebViewClient below.
        mWebView.setWebViewClient(mWebViewClient);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "` url = " + mPromotionUrl);
        }
        return v;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Set after the superclass call so this layout replaces any default it assigns.
        mAttrLayout = R.layout.promotion_bottom_banner_view;
    }

    /**
     * A license change may alter the subscription type, so the banner is re-evaluated on the UI
     * thread, as for connectivity changes.
     */
    @Override
    public void onLicenseChanged() {
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(mRefreshRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause and onResume became public at API 11, so earlier releases reach them by
        // reflection; failures there are only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                ReflectUtils.invokeMethod(mWebView, "onPause", null);
            } catch (Exception e) {
                Logger.logException(TAG, "onPause()", e);
            }
        } else {
            mWebView.onPause();
        }
        // Observers are removed here and re-added in onResume, so no license or network callback
        // reaches the fragment while it is paused.
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(getActivity());
        lmd.unregisterLicenseObserver(this);
        NetworkManagerDelegate nmd = new NetworkManagerDelegate(getActivity());
        nmd.unregisterNetworkChangedObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                ReflectUtils.invokeMethod(mWebView, "onResume", null);
            } catch (Exception e) {
                Logger.logException(TAG, "onResume()", e);
            }
        } else {
            mWebView.onResume();
        }
        LicenseManagerDelegate lmd = new LicenseManagerDelegate(getActivity());
        lmd.registerLicenseObserver(this);
        NetworkManagerDelegate nmd = new NetworkManagerDelegate(getActivity());
        nmd.registerNetworkChangedObserver(this);
        // Lifecycle callbacks already run on the main thread, so this calls refreshBanner
        // directly; it is the first call that can start the page load.
        refreshBanner();
    }

    /* Web client */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mLoading = false;
            // A page counts as loaded only if no onReceivedError fired after the last
            // onPageStarted; on failure the web view itself is set to GONE.
            mPageLoaded = !mLoadError;
            mWebView.setVisibility(mPageLoaded ? View.VISIBLE : View.GONE);
            if (mPageLoaded) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Re-running the refresh lets it see mPageLoaded true and show the fragment.
                    activity.runOnUiThread(mRefreshRunnable);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clears the error before each new load so that an earlier failure does not mark this
            // one as failed.
            mLoadError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "onReceivedError(" + errorCode + ", " + description + ", " + failingUrl);
            }
            mLoadError = true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "URL redirecting to = " + url);
            }

            /* Links are opened outside the web view */
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Any exception from parsing or from startActivity, such as no app to handle the link,
            // is logged at debug level and otherwise ignored.
            try {
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Cannot parse redirection URL = " + url);
                }
            }

            // Returning true stops the web view from navigating itself, so the banner page stays
            // in place.
            return true;
        }
    };
}
