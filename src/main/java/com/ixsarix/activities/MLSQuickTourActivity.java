/*
 * Shows a web-based quick tour whose page is fetched by POSTing device and product JSON into a
 * WebView, then closes itself on any failure. onCreate probes the tour URL in the background; a
 * 200 reply hops to the main thread through registrationHandler. That handler either loads the
 * tour at once or first fetches a SKU with a signed HTTP request, whose result arrives through
 * skuHandler. The tourMode intent extra is shared by the exit path and the back key: mode 1 marks
 * the tour completed or exits the whole app, and mode 2 shows an error toast or just finishes.
 */
package com.ixsarix.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.alvavo.policy.CSPPolicyManager;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.mobile.web.managers.Secret;
import com.zenrivio.mobile.web.services.AuthorizationService;
import com.zenrivio.provider.Device;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.registration.utils.MLSJavaScriptHandler;
import com.zenrivio.resources.R;
import com.zenrivio.utils.UrlUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MLSQuickTourActivity extends BaseActivity implements ActionBarPluginExclusion, NotificationsMenuPluginExclusion {
	/**
	 * The two arrays below are handed to Secret.getDefaultSecret when signing the SKU request.
	 */
	private static final byte[] secretSalt = new byte[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
    private static final byte[] secretKey = new byte[] { 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_' };
	/**
	 * Static, so it outlives this instance; onCreate resets it to false, and onPageFinished ends
	 * the activity unless it is true by then.
	 */
	public static boolean pageLoaded = false;
	private String regwizSku = "";
	private Context appContext;
	private WebView webView;
	private MLSJavaScriptHandler jsHandler;
	/**
	 * Read from the INTENT_EXTRA_MLS_TOUR extra, defaulting to 0; only 1 and 2 change exit and
	 * back-key behaviour.
	 */
	private int tourMode;
	private String tourUrl;
	
	/**
	 * Built without a Looper, so it runs on the thread that created the activity; fetchRegwizSku
	 * posts to it from a background thread to get back onto that thread.
	 */
	private Handler skuHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        // A blank SKU means the fetch did not produce one, so the tour cannot be requested and
	        // the activity ends.
	        if(!TextUtils.isEmpty(regwizSku)){
	    		StateManager.getInstance(getApplicationContext()).setRegwizSKU(regwizSku);
	            loadTour();
	        } else {
	        	exitAndProceed2();
	        }
	    }
	};	
	
	/**
	 * Posted to from onCreate's background probe once the tour URL answers 200, so the checks
	 * below run on the activity's thread.
	 */
	private Handler registrationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
    		boolean isRegistered = User.getBoolean(MLSQuickTourActivity.this,
    				"user_registered");
    		regwizSku = StateManager.getInstance(MLSQuickTourActivity.this).getRegwizSKU();
    		String productKey = StateManager.getInstance(MLSQuickTourActivity.this).getEncryptedProductKey();
    		String accountID = CSPPolicyManager.getPolicyManager(MLSQuickTourActivity.this).getEBizAccountID();
    		
    		if(Logger.isLoggable(TAG, Log.DEBUG)){
	    		Logger.debug(TAG, "MLS, registered = " + isRegistered + ", productKey = " + productKey + 
	    				", accountID = " + accountID );
    		}
    		
    		// A SKU is fetched only when nothing identifies the user: not registered, and no
    		// stored SKU, product key or account ID. Any one of them present goes straight to
    		// loadTour, which applies its own stricter check.
    		if(!isRegistered && TextUtils.isEmpty(regwizSku) && 
    				TextUtils.isEmpty(productKey) && 
    						TextUtils.isEmpty(accountID)){
    	        fetchRegwizSku();
    		} else {
    			loadTour();
    		}
        }
    };	


	private final static String TAG = "MLSQuickTourActivity";
	private class TourWebViewClient extends WebViewClient {
		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {			
			// Loads that finish before pageLoaded is true end the activity instead of revealing
			// the page.
			if(pageLoaded){
				setLoading(false);
			} else {
				exitAndProceed2();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			setLoading(true);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			if(Logger.isLoggable(TAG, Log.INFO)) {
				Logger.info(TAG, "MLS, Error received : " + errorCode + " :" + description);
				Logger.info(TAG, "MLS, Error received : " + tourMode + " :1");
			}			
			// Every error code takes the same path: hide the overlay and leave.
			switch (errorCode){
			case ERROR_FILE_NOT_FOUND:
			case ERROR_FILE:
			case ERROR_TIMEOUT:
			case ERROR_IO:
			case ERROR_HOST_LOOKUP:
				setLoading(false);
				exitAndProceed2();
				break;
			case ERROR_CONNECT:
				setLoading(false);
				exitAndProceed2();
				break;
			default:
				setLoading(false);
				exitAndProceed2();	
				break;
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                final SslError error) {
			setLoading(false);
			exitAndProceed2();
		    // The default WebViewClient cancels the load, so an SSL error never proceeds to the
		    // page.
		    super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Navigation is kept on the tour's host, compared case-insensitively. Links to any
			// other host are swallowed because true is returned without loading, and if the tour
			// URL has no host every link is swallowed.
			String tourHost = Uri.parse(tourUrl).getHost();
			if (tourHost == null || !tourHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
				return true;
			}
			setLoading(true);
	        view.loadUrl(url);
	        return true;
		}
	}

	private void setLoading(final boolean value) {
		// Called from background threads as well as WebView callbacks, so view changes are posted
		// to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout loadingLayout = (LinearLayout) findViewById(R.id.loading);
				if(value){
					loadingLayout.setVisibility(LinearLayout.VISIBLE);
				} else {
					// Hiding the overlay also reveals the WebView, which onCreate made invisible.
					loadingLayout.setVisibility(LinearLayout.GONE);
					webView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
	private void setupWebView() {
		webView.setWebViewClient(new TourWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Together with LOAD_NO_CACHE below, each tour load goes to the network rather than to
		// stored copies.
		webView.clearCache(true);
		if(Build.VERSION.SDK_INT >= 11){
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}		
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		jsHandler = new MLSJavaScriptHandler(MLSQuickTourActivity.this, tourMode);
		// Page script reaches jsHandler as the global object "Android"; it must be added before
		// the postUrl in loadTour.
		webView.addJavascriptInterface(jsHandler, "Android");
	}

	private void loadTour() {
		boolean isRegistered = User.getBoolean(MLSQuickTourActivity.this,
				"user_registered");
		
		regwizSku = StateManager.getInstance(MLSQuickTourActivity.this).getRegwizSKU();
		String productKey = StateManager.getInstance(MLSQuickTourActivity.this).getEncryptedProductKey();
		String accountID = CSPPolicyManager.getPolicyManager(MLSQuickTourActivity.this).getEBizAccountID();
		
		// Since && binds tighter than ||, this reads (unregistered and no SKU) or (registered and
		// missing key or account). Example: registered with a product key but a blank account ID
		// exits here.
		if(!isRegistered && TextUtils.isEmpty(regwizSku) ||
				(isRegistered && (TextUtils.isEmpty(productKey) || 
						TextUtils.isEmpty(accountID)))){
			exitAndProceed2();
		} else {
			JSONObject data = buildTourRequest();
			if(data != null){
				tourUrl = ConfigManager.getInstance(appContext).getMLSTourURL();
				
		        if(Logger.isLoggable(TAG, Log.DEBUG)){
		    		Logger.debug(TAG, "MLS, tour url = " + tourUrl);
		        }
		        
				final String dataString = data.toString();		        
				setupWebView();
				clearCookies();
				// The tour page is requested as a POST whose body is the JSON from
				// buildTourRequest, after a fresh WebView setup and a cookie wipe.
				webView.postUrl(tourUrl, EncodingUtils.getBytes(dataString, "base64"));
			} else {
				exitAndProceed2();
			}
		}
	}
	
	private void clearCookies() {
		try {
			// CookieSyncManager must exist before CookieManager is used on older platforms; any
			// failure here is ignored and loading carries on.
			CookieSyncManager.createInstance(MLSQuickTourActivity.this);
			CookieManager cookieManager = CookieManager.getInstance();
			if( cookieManager != null ){
				cookieManager.removeAllCookie();
			}
		} catch (Exception e) {
		}		
	}	
	
	private void fetchRegwizSku(){
		AsyncExecutor.runInBackground(new Runnable(){
			@Override
			public void run() {
				InputStream in = null;
				HttpClient httpClient = null;
				String regwizSkuUrl = ConfigManager.getInstance(appContext).getRegwizSkuURL();

				// Build the request
		        if(Logger.isLoggable(TAG, Log.DEBUG)){
		    		Logger.debug(TAG, "MLS, rezwizsku url = " + regwizSkuUrl);
		        }
				try {
					String queryParameters = null;
					try {
						// If the URL cannot be parsed, queryParameters stays null and is still
						// passed to the signer.
						queryParameters = UrlUtils.getAbsolutePathAfterDomainName(regwizSkuUrl);
					} catch (MalformedURLException e) {
					} catch (IllegalArgumentException e){
					}

					// sign request
					Secret secret = Secret.getDefaultSecret(getApplicationContext(), queryParameters, secretKey, secretSalt);

					String content = buildRegwizRequest().toString();
					// The same JSON string is both signed here and sent below as the request body.
					String signedRequest = AuthorizationService.getChallengeInJson(content, getApplicationContext(), secret);

					// Build the request URL
					List<NameValuePair> params = new ArrayList<NameValuePair>(1);
					params.add(new BasicNameValuePair("authcontext", signedRequest));
					// The signature travels URL-encoded as the authcontext query parameter.
					String urlString = regwizSkuUrl + "?" + URLEncodedUtils.format(params, "UTF-8");

					// Request the Regwizsku
					httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(urlString);
					httpPost.addHeader(new BasicHeader("Content-Type", "application/json"));

					httpPost.setEntity(new StringEntity(content));
					HttpResponse response = httpClient.execute(httpPost);

					in = response.getEntity().getContent();
					String jsonResponse = "";
					try {
						byte[] data = new byte[8192];
						int downloadCount = 0;
						// Reads in 8192-byte chunks, decoding each chunk with the default charset
						// and appending it.
						while ((downloadCount = in.read(data)) != -1) {
							jsonResponse = jsonResponse + new String(data, 0, downloadCount);
						}
						if(Logger.isLoggable(TAG, Log.DEBUG)){
				    		Logger.debug(TAG, "MLS, RegwizSku response = " + jsonResponse);
						}						
						JSONObject respSKUObj = new JSONObject(jsonResponse);
						
						if (respSKUObj != null && respSKUObj.has("RegwizSku")) {
							regwizSku = respSKUObj.getString("RegwizSku");
						} else {
							exitAndProceed2();
						}						
						// Sent on both branches; skuHandler rechecks regwizSku and exits when it
						// is still empty.
						skuHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						// Unparseable JSON or any other failure while reading ends the activity.
						exitAndProceed2();
					}
				} catch (IOException e) {
					Logger.error(TAG, "MLS, IOerror in getting the regwizsku " + e);
					exitAndProceed2();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
					if (httpClient != null) {
						// Shutting down the connection manager frees the client's connections
						// whether the request worked or not.
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		});
	}	
	
	/**
	 * Posted to the UI thread because network threads call it. finish() is in the finally block,
	 * so the activity closes even if the mode-specific step throws.
	 */
	private void exitAndProceed2() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(Logger.isLoggable(TAG, Log.DEBUG)){
					Logger.debug(TAG, "MLS, exitAndProceed(), mIntentExtraParam = " + tourMode);
				}
				try {
					if(tourMode == 1) {
						StateManager.getInstance(MLSQuickTourActivity.this).setMLSQuickTourCompleted(true);
					} else if(tourMode == 2) { 
						ToastUtils.makeText(MLSQuickTourActivity.this, getString(R.string.mls_server_error_msg),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e){
				} finally {
					finish();
				}
			}
		});
	}	
	
	private void exitApp() {
		// Closes every activity on the stack, then kills the process outright.
		new ActivityStackDelegate(this).finishActivities(ActivitySelectors.Any);
		android.os.Process.killProcess(android.os.Process.myPid());
    }
	
	private JSONObject buildTourRequest() {
		ConfigManager config = ConfigManager.getInstance(appContext);
		CSPPolicyManager policy = CSPPolicyManager.getPolicyManager(appContext);
		JSONObject request = null;
		String aff_sku = "";
		
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("DeviceName", "ANDROID");
            deviceInfo.put("OSType", "ANDROID");
            deviceInfo.put("HardwareId", Device.getString(appContext,
                    "device_id"));
            deviceInfo.put("SoftwareId", CommonPhoneUtils.getSoftwareId());
            // DeviceType is "2" for tablets and "1" otherwise.
            deviceInfo.put("DeviceType", Integer.toString(policy.isTablet() ? 2 : 1));

            JSONObject json = new JSONObject();
            json.put("DeviceInfo", deviceInfo);
            json.put("CallerType", "MMS");
            json.put("MetroId", "0");
            json.put("ProductKey", policy.getEncryptedProductKey());
            json.put("AccountId", policy.getEBizAccountID());
            
			aff_sku = config.getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
			if (TextUtils.isEmpty(aff_sku) || aff_sku.equalsIgnoreCase("null")) {
				aff_sku = CommonPhoneUtils.getDefaultAffIdSkuPair(appContext); // comes with comma
														  // after aff_id
			}

			// For a pair such as "12,5-440,7": affId is "12", pkg_id is the text after the first
			// "-", "440,7", and packageId is "440". A pair without a comma throws, and the catch
			// turns the whole request into null, so loadTour exits.
			String affId = aff_sku.substring(0, aff_sku.indexOf(","));
			String pkg_id = aff_sku.substring(aff_sku.indexOf("-") + 1);
			String packageId = pkg_id.substring(0, pkg_id.indexOf(","));	            

			json.put("PackageId", packageId);
			json.put("AffId", affId);

            String culture = getLanguageCode();

            
            final String country = java.util.Locale.getDefault().getCountry();
            
            // Culture is the mapped language plus country, e.g. "he-IL", unless branding forces
            // the locale from the string table.
            if (config.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)){
                culture = config.getLocaleFromStringtable();
            } else {
                if (country != null && country.length() > 0) {
                    culture += "-" + country;
                }
            }
            
            json.put("Culture", culture);
            
            json.put("SKU", regwizSku);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "MLS, tour final data = " + json.toString());
            }

            request = new JSONObject();
            request.put("Request", json);
		} catch (Exception e) {
			// Any failure gives null, which loadTour treats as a reason to exit.
			request = null;
		}
        return request;
	}
	
    private JSONObject buildRegwizRequest() {
        ConfigManager config = ConfigManager.getInstance(appContext);
		String aff_sku = "";
		JSONObject regwizSkuJson = new JSONObject();

        try {
        	String country = java.util.Locale.getDefault().getCountry();
        	regwizSkuJson.put("Country",country);
        	
        	aff_sku = config.getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
			if (!TextUtils.isEmpty(aff_sku) && !aff_sku.equalsIgnoreCase("null")) {

				// Splits at commas: "12,5-440,7" gives affId "12", packageId "5-440" and plan_id
				// "7".
				String affId = aff_sku.substring(0, aff_sku.indexOf(","));
				String pkg_id = aff_sku.substring(aff_sku.indexOf(",") + 1);
				String packageId = pkg_id.substring(0, pkg_id.indexOf(","));
				String plan_id = pkg_id.substring(pkg_id.indexOf(",") + 1);

				regwizSkuJson.put("PackageId", packageId);
				regwizSkuJson.put("AffiliateId", affId);
				regwizSkuJson.put("PlanId", plan_id);

			} else {
				// Fixed fallback identifiers are used when no affiliate pair is configured.
				regwizSkuJson.put("PackageId", "5-440");
				regwizSkuJson.put("AffiliateId", "0");
				regwizSkuJson.put("PlanId", "-1");
			}

			String language = java.util.Locale.getDefault().getLanguage();
			final String country_locale = java.util.Locale.getDefault().getCountry();
		
            // Locale is built like Culture in buildTourRequest but from the raw language code,
            // e.g. "en-US".
            if (config.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)){
					language = config.getLocaleFromStringtable();
            } else {
	            if (country_locale != null && country_locale.length() > 0) {
	            	language+="-" + country_locale;
				}
            }
            
            regwizSkuJson.put("Locale", language);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "MLS, regwizsku final data = " + regwizSkuJson.toString());
            }

        } catch (Exception e) {
        }
        return regwizSkuJson;
    }	

    private static String getLanguageCode() {
        String systemLanguage = java.util.Locale.getDefault().getLanguage();

        if (TextUtils.isEmpty(systemLanguage)) {
            return "";
        }

        // Java's Locale reports the legacy codes iw, in and ji for Hebrew, Indonesian and Yiddish;
        // they are mapped to the current he, id and yi.
        if (systemLanguage.equalsIgnoreCase("iw")) {
            systemLanguage = "he";

        } else if (systemLanguage.equalsIgnoreCase("in")) {
            systemLanguage = "id";

        } else if (systemLanguage.equalsIgnoreCase("ji")) {
            systemLanguage = "yi";
        }

        return systemLanguage;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes before
		// super.onCreate and setContentView.
		if(Build.VERSION.SDK_INT >= 11){
			requestWindowFeature(Window.FEATURE_ACTION_BAR);			
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		super.onCreate(savedInstanceState);
        setContentView(R.layout.mls_quick_tour_web_page);
    	if(Build.VERSION.SDK_INT >= 11){
			ActionBar mActionBar = getActionBar();
			if (mActionBar != null) {
				mActionBar.setCustomView(R.layout.welcome_actionbar);
				mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
    	} else {
    		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.welcome_actionbar);
    	}
    	TextView actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
    	if (null != actionbarTitle) {
    		actionbarTitle.setText(Product.getString(this, "product_name"));
    	}
    	
    	pageLoaded= false;
        appContext = getApplicationContext();
		webView = (WebView) findViewById(R.id.webview);
		webView.setVisibility(WebView.INVISIBLE);

		Intent intent = getIntent();
		tourMode = intent.getIntExtra("INTENT_EXTRA_MLS_TOUR", 0);

		// Probes the tour URL off the UI thread. HTTP 200 moves on to the registration checks; any
		// other status or any exception ends the activity.
		AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
            	HttpURLConnection connection = null;
            	try {
                    connection = (HttpURLConnection)
                            new URL(ConfigManager.getInstance(MLSQuickTourActivity.this).getMLSTourURL()).openConnection();

	    			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
	    				registrationHandler.sendEmptyMessage(0);
	    			} else {
	    				setLoading(false);
	    				exitAndProceed2();
	    			}
            	} catch (Exception e) {
    				exitAndProceed2();
            	} finally {
            		if (connection != null) {
            			connection.disconnect();
            		}
            	}
            }
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.onKeyDown(keyCode, event);
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (webView != null && webView.canGoBack()) {
				if (!CommonPhoneUtils.isNetworkAvailable(this)) {
					// With no network, going back inside the tour is skipped: mode 1 quits the app
					// and mode 2 closes this screen.
					if (tourMode == 1) {
						exitApp();
					} else if (tourMode == 2) {
						finish();
					}
				} else {
					webView.goBack();
				}
			} else {
				if (tourMode == 1) {
					exitApp();
				} else if (tourMode == 2) {
					finish();
				}
			}
			// Back is consumed in every mode, so for modes other than 1 and 2 it does nothing.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides the loading overlay so it is not left showing while the activity is paused.
		setLoading(false);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The home view only exists in some title layouts, so it is null-checked and swapped to
        // the white icon only when it is an ImageButton.
        View home = findViewById(R.id.actionbar_home);
        if (home != null) {
	        if(home instanceof android.widget.ImageButton) {
	            ((android.widget.ImageButton) home).setImageResource(R.drawable.action_bar_app_icon_white);
	        }
        }
    }
}
