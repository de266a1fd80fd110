/*
 * Shows a bundled help file in a WebView, scrolled to a section chosen by the HELP_CONTEXT extra.
 * onCreate and onNewIntent map that code to a fixed fragment through getAnchor. launchOnlineHelp
 * then builds a file URL from HelpGenerator's path plus the fragment and loads it. No connectivity
 * check, progress dialog or attribute lookup is involved.
 */
package com.zenrivio.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;

public class OnlineHelp extends BaseActivity {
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

	protected static final String TAG = "OnlineHelp";
	protected WebView mWebView;
	private Context mContext;
	protected String mExtra;
	protected String mHelpUrl;
	protected String mAnchor;
	private AlertDialog mAlertDialog = null;

	/**
	 * A fixed table from context code to fragment. An unknown code returns null, so the file opens
	 * at its top. ac must not be null.
	 */
	private String getAnchor(String ac) {
		if (ac.equals(HELP_AC_VSM)) {
			return "#vsm";
		} else if (ac.equals(HELP_AC_AA)) {
			return "#privacy";
		} else if (ac.equals(HELP_AC_SA)) {
			return "#ws";
		} else if (ac.equals(HELP_AC_WS)) {
			return "#backup";
		} else if (ac.equals(HELP_AC_OPTIMIZE)) {
			return "#optimize";
		} else if (ac.equals(HELP_AC_CSF)) {
			return "#aa-trustnumber";
		} else if (ac.equals(HELP_AC_LK)) {
			return "#find";
		} else if (ac.equals(HELP_AC_SUB)) {
			return "#find-wipe";
		} else if (ac.equals(HELP_AC_APLOCK)) {
			return "#aa-lock";
		} else if (ac.equals(HELP_AC_WSUP)) {
			return "#bu-media";
		} else if (ac.equals(HELP_AC_WSRE)) {
			return "#bu-restore";
		} else if (ac.equals(HELP_AC_WSWI)) {
			return "#bu-localwipe";
		} else if (ac.equals(HELP_AC_CSFBL)) {
			return "#aa-blocknumber";
		} else if (ac.equals(HELP_AC_CSFLO)) {
			return "#aa-viewblockedcontent";
		} else if (ac.equals(HELP_AC_CSFKE)) {
			return "#aa-keywordblacklist";
		} else if (ac.equals(HELP_AC_MM)) {
			return "#aa-setprofile";
		} else if (ac.equals(HELP_AC_WEAR)) {
			return "#wearables";
		} else {
			return null;
		}
	}

	private void launchOnlineHelp() {
		mHelpUrl = "file://" + new HelpGenerator(mContext).getOnlineHelpPath();
		if (mAnchor != null) {
			mHelpUrl = mHelpUrl + mAnchor;
		}
		mWebView.loadUrl(mHelpUrl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mExtra = bundle.getString("HELP_CONTEXT");
		}
		// A missing extra leaves mAnchor null, and the file loads without a fragment.
		if (mExtra != null) {
			mAnchor = getAnchor(mExtra);
		}
		// The application context is what HelpGenerator receives to locate the file.
		mContext = getApplicationContext();
		setContentView(R.layout.help_view);
		mWebView = (WebView) findViewById(R.id.helpWebView);
		launchOnlineHelp();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHelpUrl = null;
		mExtra = null;
		mAnchor = null;
	}

	@Override
	public void onNewIntent(Intent intent) {
		// An intent without extras keeps the previous mExtra, so the previous section is loaded
		// again.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			mExtra = bundle.getString("HELP_CONTEXT");
		}
		if (mExtra != null) {
			mAnchor = getAnchor(mExtra);
		}
		launchOnlineHelp();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Looks the WebView up again if needed. The page is reloaded only when mHelpUrl is null,
		// for example after onDestroy cleared it.
		if (mWebView == null)
			mWebView = (WebView) findViewById(R.id.helpWebView);
		if (mHelpUrl == null)
			launchOnlineHelp();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAlertDialog != null) {
			mAlertDialog.show();
		}
	}
}
