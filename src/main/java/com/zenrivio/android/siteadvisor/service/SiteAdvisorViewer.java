/*
 * An activity that shows a URL wrapped in the manager's custom scheme, after unescaping it, in a
 * JavaScript-enabled WebView. Each link the page follows is looked up through SDKClient. A link
 * stays in the viewer only if the lookup reports a redirect and the link's host is the original
 * host or a subdomain of it. A lookup that fails or returns nothing also lets the link load. Any
 * other answered lookup hands the link to the last detected browser and closes the viewer. Back
 * from the first page, or the close menu item, reports to SiteAdvisorManager through
 * onViewerFinished before finishing.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.intel.android.log.Logger;
import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.android.salive.SDKClient;
import com.zenrivio.android.salive.SDKException;
import com.zenrivio.android.salive.SDKQueryResponse;
import com.zenrivio.android.util.Log;
import com.zenrivio.android.util.Utils;
import com.zenrivio.utils.ReflectUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Shows a page in a WebView and hands links to other sites back to the
 * browser.
 *
 */
public class SiteAdvisorViewer extends Activity {
	/**
	 * Used only to check log levels before logging.
	 */
	private static final String TAG = "SiteAdvisorViewer";

	private static final int MENUID_CLOSE = 2;

	/**
	 * Stays null until an intent with a correctly prefixed URL arrives; key, pause and resume
	 * handling all check it.
	 */
	private WebView mWebView;
	private String mUrl;
	/**
	 * Host of the decoded URL; link hosts are compared against it to decide whether a link stays
	 * in the viewer.
	 */
	private String mHost;
	/**
	 * Set before each load and cleared after the first page finishes, so the back stack starts at
	 * the first page.
	 */
	private boolean mNeedToEraseHistory;
	private SiteAdvisorManager mManager;

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Consumes only BACK key-down: it steps back in the WebView when possible, otherwise it
		// reports the viewer finished and closes.
		boolean handled = true;
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();

		if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			if ((mWebView != null) && mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				if (mManager != null) {
					mManager.onViewerFinished(null, true, true);
				}
				finish();
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		// First launch goes through the same path as later intents.
		onNewIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuItem item =
				menu.add(Menu.NONE, MENUID_CLOSE, Menu.NONE,
						android.R.string.cancel);
		if (item != null) {
			item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onNewIntent(final Intent newIntent) {
		// Without a manager the custom scheme cannot be resolved, so the viewer closes.
		mManager = SiteAdvisorManager.getInstance();
		if (mManager == null) {
			finish();
		} else if (newIntent != null) {
			Intent intent = newIntent;

			if (intent == null) {
				finish();
			} else {
				Uri data = intent.getData();

				if (data == null) {
					finish();
				} else {
					// decode / extract original URL
					final String prefix =
							mManager.getCustomWebViewScheme() + ":";
					mUrl = intent.getData().
							toString();
					// Data that does not start with the prefix is ignored, so the current view, if
					// any, stays as it is.
					if ((mUrl != null) && mUrl.startsWith(prefix)) {
						try {
							data =
									Uri.parse(URLDecoder.decode(mUrl,
											"UTF-8").
											substring(prefix.length()));
						} catch (UnsupportedEncodingException ue) {
							Logger.debug(TAG, "", ue);
							finish();
						}

						if (data != null) {
							mUrl = data.toString();
							mHost = data.getHost();

							FrameLayout frame = new FrameLayout(this);
							mWebView = new WebView(this);
							mWebView.getSettings().setJavaScriptEnabled(true);
							mWebView.setWebViewClient(new SAWebViewClient());
							frame.addView(mWebView,
									new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.
													MATCH_PARENT,
											ViewGroup.LayoutParams.
													MATCH_PARENT));
							// Each accepted intent builds a new frame and WebView, replacing the
							// earlier content.
							setContentView(frame);

							mNeedToEraseHistory = true;
							mWebView.loadUrl(mUrl);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case MENUID_CLOSE:
				// Sends the same report as pressing BACK on the first page.
				mManager.onViewerFinished(null, true, true);
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			// WebView.onPause and onResume are public only from API level 11; older levels reach
			// them through reflection.
			if (Build.VERSION.SDK_INT >= 11) {
				mWebView.onPause();
			} else {
				try {
					ReflectUtils.invokeMethod(mWebView, "onPause", null);
				} catch (Exception e) {
					Logger.warn(TAG, "onPause()", e);
				}
			}
			try {
				CookieSyncManager cookieSyncManager =
						CookieSyncManager.getInstance();
				// Cookie syncing is paused with the page and restarted in onResume.
				if (cookieSyncManager != null) {
					cookieSyncManager.stopSync();
				}
			} catch (Exception e) {
				Log.e("Failed to pause WebView", e);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				mWebView.onResume();
			} else {
				try {
					ReflectUtils.invokeMethod(mWebView, "onResume", null);
				} catch (Exception e) {
					Logger.warn(TAG, "onResume()", e);
				}
			}
			try {
				CookieSyncManager cookieSyncManager =
						CookieSyncManager.getInstance();
				if (cookieSyncManager != null) {
					cookieSyncManager.startSync();
				}
			} catch (Exception e) {
				Log.e("Failed to resume WebWiew", e);
			}
		}
	}

	private final class SAWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Clearing history after the first load removes the wrapped custom-scheme entry, so
			// BACK from the first page closes the viewer.
			if (mNeedToEraseHistory) {
				mWebView.clearHistory();
				mNeedToEraseHistory = false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
												final String url) {
			Uri uri = Uri.parse(url);

			try {
				// The lookup runs inside this callback, so navigation waits for its answer.
				SDKQueryResponse lookupData =
						SDKClient.singleURLQuery(url);

				if (lookupData == null) {
					// no lookup result, so just allow request to load in
					// webview
					if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
						Log.d("SiteAdvisor viewer, invalid response recieved "
								+ "for url: " + url);
					}
				} else {
					boolean redirects = false;

					// The viewer keeps the link only when the lookup reports a redirect and the
					// link's host is the original host or one of its subdomains. Otherwise the link goes to the
					// browser and the viewer closes.
					if ((lookupData.redirectUrl != null)
							&& (lookupData.redirectUrl.length() != 0)) {
						String redirHost = uri.getHost();
						// Example: with mHost "example.com", "m.example.com" ends with
						// ".example.com" and stays; "badexample.com" does not, so it goes to the
						// browser.
						if ((redirHost != null)
								&& (redirHost.equalsIgnoreCase(mHost)
								|| redirHost.toLowerCase(Locale.US).endsWith(
										("." + mHost).toLowerCase(Locale.US)))) {
							redirects = true;
						}
					}

					if (!redirects) {
						// redirect to default browser
						try {
							Configuration config = Configuration.getInstance();
							// The link is sent to the browser component the manager last detected.
							Utils.
									delegate(config.runtime.context, url,
											mManager.
													getLastOnDetectedBrowserComponent());
						} catch (Exception e) {
							Log.e("Viewer unable to process browser intent "
									+ "while redirecting back to standard browser",
									e);
						}
						finish();
					}
				}
			} catch (SDKException saPebException) {
				if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
					Log.e("WebView initiated lookup single lookup failed for "
							+ "url: "
							+ url, saPebException);
				}
			}

			// Always false, which lets the WebView load the link; that includes the case where the
			// viewer has just called finish.
			return false;
		}

	}
}
