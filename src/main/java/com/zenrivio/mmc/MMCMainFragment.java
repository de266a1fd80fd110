/*
 * Shows the MMC info page in a WebView with JavaScript on, loaded from the configured server login
 * URL, and exposes a PurchaseMMC bridge to the page's scripts. When the page calls the bridge, the
 * work is posted to the main thread, which opens the Play Store page for com.zenrivio.example.ui
 * and closes this activity. The view and the handler sit in static fields, and onDestroy tears the
 * view down.
 */
package com.zenrivio.mmc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class MMCMainFragment extends BaseActivity {
	
	/**
	 * Because these fields are static, each onCreate replaces the view and handler left by any
	 * earlier instance.
	 */
	private static WebView webView = null;
	private Context mContext = null;
	private static Handler handler = null;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		mContext = this;
		setContentView(R.layout.mmclayout);
		// The handler is created on the main thread. Bridge calls arrive on a WebView background
		// thread, so they post their UI work through it.
		handler = new Handler();
		webView = (WebView) findViewById(R.id.mmcLayoutView);
		webView.setNetworkAvailable(true);		
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);		
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);		
		
		if (CommonPhoneUtils.getSdkVersion(mContext) > 6) {
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setAppCacheEnabled(true);
		}
		if(CommonPhoneUtils.getSdkVersion(mContext) > 4 ) {
			webView.setScrollbarFadingEnabled(false);
			webView.getSettings().setDatabaseEnabled(true);
		}
		
		webView.setWebChromeClient(new webCromeClient());
		webView.setWebViewClient(new webViewClient());		
		// Page scripts reach this object as window.MMCControlInterface; from API 17 only methods
		// marked @JavascriptInterface are exposed.
		webView.addJavascriptInterface(new MMCControlInterface(this),"MMCControlInterface");
		
		ConfigManager cm = ConfigManager.getInstance(mContext);
		final String URL = cm.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);		 
		String Param = "/mobile/mmcinfo.aspx";		
		// The config value is joined directly to a path that starts with a slash, so it should not
		// end in one.
		webView.loadUrl(URL + Param);
	}
	
	
	
	public class webCromeClient extends WebChromeClient	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {		
		}
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Returning false lets the WebView show its default alert dialog.
			return false;
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {		
		}	
	}
	
	public class webViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {	
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {		
		}
	}
	
	public class MMCControlInterface {
		public MMCControlInterface(Context c) {
			
		}
		
		@JavascriptInterface
		public void PurchaseMMC() {
			handler.post(new Runnable() {
				public void run() {
					String MMC_MARKET = "com.zenrivio.example.ui";
					String MMC_MARKET_URL = "market://details?id=";
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MMC_MARKET_URL + MMC_MARKET));
                    startActivity(i);
                	finish();
				}}
			);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static reference after destroy keeps the dead view from being reused and
		// makes any later onDestroy skip it.
		if(webView!=null){		 
		webView.stopLoading();
		webView.destroy();		 
		webView = null;
		}
	}

}
