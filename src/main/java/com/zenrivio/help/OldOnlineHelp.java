/*
 * Shows a remote help page in a WebView, scrolled to a section chosen by the caller's HELP_CONTEXT
 * extra. onCreate reads that extra, sets up the view, may set a provisioning id to send as a "pid"
 * request header, and reads the help URL and anchor from configuration and attribute sets.
 * onResume starts a load only while a launch is pending; it checks connectivity, fills the URL's
 * locale placeholder and loads the page. The WebViewClient shows a progress dialog during loads
 * and, once a page that is not a pending redirect finishes, reloads it once with the anchor
 * appended.
 */
package com.zenrivio.help;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OldOnlineHelp extends BaseActivity {
	public static final String HELP_AC_WS = "WS";
	public static final String HELP_AC_WSUP = "WSUP";	
	public static final String HELP_AC_WSRE = "WSRE";	
	public static final String HELP_AC_WSWI = "WSWI";
	public static final String HELP_AC_AA = "AA";
	public static final String HELP_AC_VSM = "VSM";
	public static final String HELP_AC_SA = "SA";
	public static final String HELP_AC_SUB = "SUB";
	public static final String HELP_AC_OPTIMIZE = "OPTIMIZE";
	public static final String HELP_AC_LK = "LOCK";
	public static final String HELP_AC_APLOCK = "APLOCK";
	public static final String HELP_AC_MM = "MM";
	public static final String HELP_AC_CSFBL = "CSFBL";
	public static final String HELP_AC_CSFLO = "CSFLO";
	public static final String HELP_AC_CSFKE = "CSFKE";
	public static final String HELP_AC_CSF = "CSF";
	public static final String HELP_AC_WEAR = "IOT";
	public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings";

	private static final String TAG = "OnlineHelp";
	protected WebView mWebView;
	private Context mContext;
	protected String mExtra;
	protected String mHelpUrl;
	protected String mAnchor;
	protected AttributesManager mAttrMngr;
	protected Attributes mAttributes;
	protected boolean mSupportTutorial = false;
	private AlertDialog mAlertDialog = null;
	private ProgressDialog mProgressDialog = null;
	private boolean mLoadedAnchor = false;
	private String mRedirectUrl = null;
	private String pid = null;

	/**
	 * Maps a help-context code to the anchor used when the framework attribute set has no
	 * "HelpAnchor_" override. An unknown code returns null, and the page then loads without an
	 * anchor. ac must not be null, because equals is called on it.
	 */
	private String getDefaultAnchor(String ac) {
		Logger.debug(TAG, "loading url ac:" + ac);
		if (ac.equals(HELP_AC_VSM)) {
			return "#unique_2";
		} else if (ac.equals(HELP_AC_AA)) {
			return "#unique_6";
		} else if (ac.equals(HELP_AC_SA)) {
			return "#unique_47";
		} else if (ac.equals(HELP_AC_WS)) {
			return "#unique_39";
		} else if (ac.equals(HELP_AC_OPTIMIZE)) {
			return "#unique_24";
		} else if (ac.equals(HELP_AC_CSF)) {
			return "#unique_17";
		} else if (ac.equals(HELP_AC_LK)) {
			return "#unique_30";
		} else if (ac.equals(HELP_AC_SUB)) {
			return "#unique_36";
		} else if (ac.equals(HELP_AC_APLOCK)) {
			return "#unique_13";
		} else if (ac.equals(HELP_AC_WSUP)) {
			return "#unique_42";
		} else if (ac.equals(HELP_AC_WSRE)) {
			return "#unique_43";
		} else if (ac.equals(HELP_AC_WSWI)) {
			return "#unique_44";
		} else if (ac.equals(HELP_AC_CSFBL)) {
			return "#unique_18";
		} else if (ac.equals(HELP_AC_CSFLO)) {
			return "#unique_23";
		} else if (ac.equals(HELP_AC_CSFKE)) {
			return "#unique_20";
		} else if (ac.equals(HELP_AC_MM)) {
			return "#unique_14";
		} else if (ac.equals(HELP_AC_WEAR)) {
			return "#unique_46";
		} else {
			return null;
		}
	}

	/**
	 * Installs the page-load callbacks before the first load so that the first page already gets
	 * the progress dialog and the anchor jump. Any exception from the load is logged and swallowed
	 * rather than ending the activity.
	 */
	private void initWebview() {
		// Handles page loading inside android web view
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A finished load closes the progress dialog. The field is nulled so that
				// onPageStarted opens a fresh dialog for the next load.
				if (mProgressDialog != null) {
							try {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						} catch (Exception e) {
							// Ignore and continue
					}
				}

						// Load anchor position
				if (mRedirectUrl == null || url.contentEquals(mRedirectUrl)) {
					// A finished page counts only when no redirect is pending or it is the
					// redirect's target, so intermediate pages do not trigger the anchor jump.
					mRedirectUrl = null;
					if (mAnchor != null && mWebView != null
								&& mLoadedAnchor == false) {
								mWebView.loadUrl(url + mAnchor);
							}
					// Set after the first qualifying page so that the anchored reload, which
					// finishes again, does not append the anchor a second time. For example,
					// ".../help" with anchor "#a" reloads once as ".../help#a".
					mLoadedAnchor = true;
						}
					}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					try {
						if (mProgressDialog == null
								|| mProgressDialog.isShowing() == false) {
							// Keeps a single progress dialog open at a time. Cancelling it stops
							// the load, drops the WebView reference and closes the activity;
							// touches outside it are ignored.
							mProgressDialog = ProgressDialog.show(
									OldOnlineHelp.this, "",
									getString(R.string.help_wait), true, true,
									new android.content.DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();
											if (mWebView != null) {
												mWebView.stopLoading();
												mWebView = null;
											}
											finish();
										}
									});
							mProgressDialog.setCanceledOnTouchOutside(false);
						}
					} catch (Exception e) {
						// Ignore and continue
				}
			}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// A load error closes the progress dialog and shows an alert with needFinish
					// false, so pressing OK leaves the activity open.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					showAlertDialog(R.string.help_error_title,
							R.string.help_error_text, false);
				}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Records each navigation target so that onPageFinished waits for that URL
					// before placing the anchor. Returning the default result keeps the navigation
					// inside the WebView.
					mRedirectUrl = url;
					return super.shouldOverrideUrlLoading(view, url);

				}
			});
			try {
			Logger.debug(TAG, "loading url in initWebview:" + mHelpUrl);
				loadUrl(mHelpUrl);
			} catch (Exception e) {
					Logger.debug(TAG, "initWebview()", e);
			}
		}

	/**
	 * Called from onResume while a launch is pending. A missing URL shows an alert that finishes
	 * the activity, and no network shows the no-connection dialog. Otherwise the locale fills the
	 * URL placeholder; for example, en_US becomes "en-US".
	 */
	private void launchOnlineHelp() {
		if (mHelpUrl == null) {
			showAlertDialog(R.string.help_error_title,
					R.string.help_error_no_config, true);
		} else {
			if (!isNetworkAvailable()) {
				showNoConnectionDialog();
			}

			else {
				// The formatted value overwrites mHelpUrl, so the placeholder is already filled on
				// any later launch.
				mHelpUrl = StringUtils2.formatPlaceholders(mHelpUrl,
						new String[] { Locale.getDefault().toString().replace('_', '-') });
				if (Logger.isLoggable(TAG, Log.DEBUG))
					Logger.debug(TAG, "mHelpUrl: " + mHelpUrl);
				initWebview();
			}
		}
	}

	/**
	 * The "pid" header is added only when onCreate set pid; otherwise the header map sent is
	 * empty.
	 */
	private void loadUrl(String url) {
		Map<String, String> headersReq = new HashMap<String, String>();
		if (pid != null) {
			headersReq.put("pid", pid);
		}
		Logger.debug(TAG, "loading url :" + url);
		mWebView.loadUrl(url, headersReq);
	}

	/**
	 * Static, so the value is shared by every instance. initView sets it true, onPause sets it
	 * from whether a load was still showing progress, and onResume reads it to decide whether to
	 * launch.
	 */
	private static boolean mNeedLaunch = true;

	/**
	 * needFinish true closes the activity after OK, as for missing configuration. The dialog is
	 * kept in mAlertDialog so that onPause can dismiss it and onResume can show it again.
	 */
	private void showAlertDialog(int title, int msg, final boolean needFinish) {
		mAlertDialog = new AlertDialog.Builder(mContext).setMessage(msg)
				.setTitle(title)
				.setNeutralButton(android.R.string.ok, 1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								if (true == needFinish)
									finish();
							}
						})
				.create();
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.show();
	}

	/**
	 * Also called from onRestart whenever the WebView has to be looked up again, so the settings
	 * are reapplied to the new reference.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	void enableWebViewSettings() {
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Takes the URL from ConfigManager, then calls readAttributes, which sets the tutorial flag
	 * and the anchor. onRestart calls it again when the URL has been cleared.
	 */
	protected void initHelpConfig() {
		mHelpUrl = ConfigManager.getInstance(mContext).getMMSHelpURL();
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "Get help URL from ConfigManager: " + mHelpUrl);
		readAttributes();
	}

	/**
	 * Calls super.onCreate itself, so onCreate must not call it again. It must run before the rest
	 * of onCreate because it sets mContext and mExtra.
	 */
	protected void initView(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mExtra = bundle.getString("HELP_CONTEXT");
		}
		mContext = OldOnlineHelp.this;
		setContentView(R.layout.help_view);
		mWebView = (WebView) findViewById(R.id.helpWebView);
		enableWebViewSettings();
		mNeedLaunch = true;
	}

	/*
	 * Return if network connection is available or not
	 */
	public boolean isNetworkAvailable() {
		// Returns true only when there is an active network that reports itself available; no
		// active network counts as offline.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			return true;
				}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initView runs first because the account and configuration checks below, and the anchor
		// lookup in initHelpConfig, need mContext and mExtra.
		initView(savedInstanceState);
		// pass pid as a request header
		if (StateManager.getInstance(mContext).isDummyMcAfeeAccount()
					|| ConfigManager.getInstance(mContext).isMSSBOn()) {
			pid = Product.getString(mContext, "provisioning_id");
			}

		initHelpConfig();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHelpUrl = null;
		mExtra = null;
		mAnchor = null;
		mAttributes = null;
		mAttrMngr = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// An intent without extras clears mExtra, and the current URL is then reloaded unchanged.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mExtra = bundle.getString("HELP_CONTEXT");
		} else {
			mExtra = null;
		}
		if (mExtra != null) {
			// Removes the previous anchor so that anchors do not pile up. For example,
			// ".../help#a" followed by a new "#b" gives ".../help#b", not ".../help#a#b".
			if (mAnchor != null && mHelpUrl != null && mHelpUrl.endsWith(mAnchor)) {
				mHelpUrl = mHelpUrl.substring(0, mHelpUrl.length() - mAnchor.length());
			}
			// mAttributes is switched to the framework set, as in readAttributes.
			mAttributes = mAttrMngr.getAttributes("com.intel.android.attributes/framework");
			// A "HelpAnchor_" + code override from the framework attributes comes first; otherwise
			// the default from getDefaultAnchor is used.
			mAnchor = mAttributes.getString(
					"HelpAnchor_" + mExtra,
					getDefaultAnchor(mExtra));
			Logger.debug(TAG, "loading url anchor name onNewIntent:" + mAnchor);
			if (mAnchor != null && mAnchor.length() > 0) {
				mHelpUrl = mHelpUrl + mAnchor;
		}
		}
		// Loads straight away with the anchor already in the URL, without the connectivity check
		// that launchOnlineHelp performs.
		try {
			Logger.debug(TAG, "loading url in onNewIntent:" + mHelpUrl);
			loadUrl(mHelpUrl);
		} catch (Exception e) {
			Logger.debug(TAG, "onNewIntent()", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// An open progress dialog means a load was cut short, so the next onResume launches again.
		// Otherwise no relaunch is pending and the current page stays.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mNeedLaunch = true;
		} else {
			mNeedLaunch = false;
		}
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Looks up the WebView again if the reference was cleared, then reapplies its settings.
		// Configuration is reread only if the URL is null.
		if (mWebView == null) {
			mWebView = (WebView) findViewById(R.id.helpWebView);
			enableWebViewSettings();
		}

		if (mHelpUrl == null) {
			initHelpConfig();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When no launch is pending, an alert dismissed in onPause is shown again instead.
		if (true == mNeedLaunch) {
			launchOnlineHelp();
		} else if (mAlertDialog != null) {
			mAlertDialog.show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * SupportTutorial is always read from the base attribute set. The anchor is looked up only
	 * when a context code exists, and in that case mAttributes is left pointing at the framework
	 * set.
	 */
	protected void readAttributes() {
		mAttrMngr = new AttributesManager(mContext);
		mAttributes = mAttrMngr
				.getAttributes("com.intel.android.attributes");
		mSupportTutorial = mAttributes.getBoolean("SupportTutorial", false);
		if (mExtra != null) {
			mAttributes = mAttrMngr.getAttributes("com.intel.android.attributes/framework");
			mAnchor = mAttributes.getString(
					"HelpAnchor_" + mExtra,
					getDefaultAnchor(mExtra));
			Logger.debug(TAG, "loading url anchor name readAttributes:" + mAnchor);
	}
	}

	/**
	 * Builds the offline dialog. When tutorials are supported and configuration allows them, the
	 * message contains link text that opens the tutorial; otherwise it is plain text.
	 */
	protected boolean showNoConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.help_no_connection);
		builder.setPositiveButton(R.string.btn_close, 1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mAlertDialog.dismiss();
						finish();
					}
				});
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.no_connection, null);
		if (view != null) {
			builder.setView(view);
		}

		TextView tv = (TextView) view.findViewById(R.id.NoConnectionText);
		String message = null;
		if (mSupportTutorial == true
				&& ConfigManager.getInstance(mContext)
						.shouldShowTutorialOption()) {
			message = mContext
					.getResources()
					.getString(R.string.help_no_connection_msg_with_tutorial);
			message = StringUtils2.formatPlaceholders(message,
					new String[] { getString(R.string.help_no_connection_msg_tutorial_link) });
			tv.setText(message, TextView.BufferType.SPANNABLE);
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			Spannable spannableString = (Spannable) tv.getText();
			ClickableSpan clickable = new ClickableSpan() {
				@Override
				public void onClick(View v) {
					// Closes the dialog, opens the tutorial with a "TUTORIAL" context and finishes
					// this activity.
					OldOnlineHelp.this.mAlertDialog.dismiss();
					startActivity(QuaveVexIntents.SHOW_TUTORIAL.getIntent(
							OldOnlineHelp.this).putExtra(
							"TUTORIAL_CONTEXT",
							"TUTORIAL"));
					finish();
				}
			};

			String tutorialLinkText = getString(R.string.help_no_connection_msg_tutorial_link);
			// Finds the link text in the formatted message and spans exactly its length. For
			// example, link text of 8 characters starting at index 40 covers 40 to 48.
			int tutorialLinkTextStart = message.indexOf(tutorialLinkText);
			spannableString
					.setSpan(clickable, tutorialLinkTextStart,
							tutorialLinkTextStart + tutorialLinkText.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			tv.setText(R.string.help_no_connection_msg_without_tutorial);
		}

		// Stored in mAlertDialog, which the button, the link and the cancel listener all dismiss.
		// Back cancels the dialog and finishes the activity; touches outside it are ignored.
		mAlertDialog = builder.create();
		mAlertDialog.setCancelable(true);
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mAlertDialog.dismiss();
				finish();
			}
		});
		mAlertDialog.show();

		// Returns true on every path.
		return true;
	}
}
