/*
 * Shows a help-and-contact menu whose rows open help, the privacy policy, the license agreement,
 * open-source licenses and the about screen. onCreate binds each row with its divider. Configured
 * rows either get onClick or are hidden together with their divider, while back and about are
 * always wired. helpUrl and privacyUrl are shared state: isPrivacyLinkEnabled seeds privacyUrl,
 * then onCreate either submits a fetch that overwrites both fields or reads stored copies when
 * offline. The open methods read those fields only when a row is tapped.
 */
package com.ixsarix.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenrivio.actionbar.ActionBarHost;
import com.zenrivio.activation.fragments.LegalUrlHelper;
import com.zenrivio.activityplugins.ActivityPluginHost;
import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.android.config.ConfigValue;
import com.zenrivio.android.config.ConfigLoader;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.network.NetworkChecker;
import com.ixsarix.utils.UrlFetcher;

import java.util.Locale;

public class HelpAndContactActivity extends BaseActivity implements View.OnClickListener, ActionBarHost, ActivityPluginHost {
     
    private FrameLayout placeholderLayout = null;
    private FrameLayout extraLayout = null;
    
    private FrameLayout helpLayout = null;
    private FrameLayout privacyLayout = null;
    private FrameLayout licenseLayout = null;
    private FrameLayout openLicenseLayout = null;
    private FrameLayout aboutUsLayout = null;
    
    private View helpDivider;
    private View privacyDivider;
    private View licenseDivider;
    private View openLicenseDivider;
    private View aboutUsDivider;
    
    private ImageView backImage = null;
    /**
     * Read by openLicenseAgreement. It is written either by the fetch task or from the stored
     * value when offline, so it is still null if the row is tapped before the fetch has set it.
     */
    private String helpUrl;
    String legalUrl="https://www.vendor.example/consumer/en-us/legal.html";
    private String privacyUrl;
    
    private android.app.ActionBar actionBar;

	/**
	 * Returns the osl_url value from the global.misc config, passing the built-in template as the
	 * default. Any exception while loading also yields the built-in template. The template has two
	 * slots, which openLicenses fills in order with the package name and then the version.
	 */
	private static final String getOpenSourceLicenseUrl(Context context) {
        String defaultURL="http://www.vendor-mobile.example/mobile/licenselist/license.aspx?pkgname=%1s&version=%2s";
        String url=defaultURL;
        try {
	        ConfigLoader loader = new ConfigLoader(context);
	        final String module="global.misc";
	        ConfigValue configValue = (ConfigValue) loader.getConfig(module);
	        url= configValue.getString("osl_url",defaultURL);
        } catch (Exception e) {
			// Ignore logging
		}
        return url;
	}
    
    private void fetchLegalUrls(final Context context){
    	// The task passes the URLs back only through helpUrl and privacyUrl. Each is replaced with
    	// whatever the helper reports once fetch returns, even if privacyUrl was already seeded.
    	Runnable URLsInetTask = new Runnable() {
    		public void run() {
    			 LegalUrlHelper activationLegal
    			 	= new LegalUrlHelper(context);
    			 activationLegal.fetch(new UrlFetcher(context));	
    			 helpUrl = activationLegal.getLicenseUrl();
    			 privacyUrl = activationLegal.getPrivacyUrl();
    		}
    	 };
        AsyncExecutor.submit(URLsInetTask);    	    	
    }
    
    /**
     * Has a side effect: it sets privacyUrl from StateManager, or to the built-in policy address
     * when the stored value is null or empty. After that defaulting privacyUrl is never empty, so
     * the returned value depends only on the ENABLE_PRIVACY_LINK_MENU_OPTION flag.
     */
    private boolean isPrivacyLinkEnabled(){
    	StateManager storage = StateManager.getInstance(this);
    	privacyUrl=storage.getPrivacyUrl();
    	if(privacyUrl==null||privacyUrl.isEmpty()){
    		privacyUrl="https://www.vendor.example/us/about/legal/privacy.aspx";
    	}
    	boolean bEnabled=(privacyUrl != null) && 
    					!privacyUrl.isEmpty() &&
    					ConfigManager.getInstance(this).getBooleanConfig(ConfigManager.Configuration.ENABLE_PRIVACY_LINK_MENU_OPTION);
    	return bEnabled;
    }
    
    private void openLicenses(){
    	String packageName = this.getPackageName();
    	String version =  Product.getString(this, "product_fullVersion");
    	// Locale.US keeps the formatting independent of the device locale. For example, package
    	// "a.b" and version "1.0" fill the first and second slots in that order.
    	String url = String.format(Locale.US, getOpenSourceLicenseUrl(this), packageName, version);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Parse or launch failures, such as no activity able to view the URL, are swallowed, so
        // the tap just does nothing.
        try {
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
        }
    }
    
    private void openPrivacyPolicy(){
    	try {
    		// Starts a viewer only for a non-empty URL that at least one installed activity can
    		// handle, so an unhandled intent is never started. Other exceptions are printed and
    		// the screen stays open.
    		if (!TextUtils.isEmpty(privacyUrl)) {
    			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(privacyUrl));
    			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
        			startActivity(intent);
        		}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    private void openHelp(){
    	try {    	
    		ConfigManager manager = ConfigManager.getInstance(this);
    		String url= manager.getHelpUrl();
    		String helpURLForPo = "http://www.vendor-mobile.example/mobile/mms/help/android/{0}/default.aspx";
    		String helpURLForNextQa = "http://www.nextqa.vendor-mobile.example/mobile/mms/help/android/{0}/default.aspx";
    		String helpURLForLiveQa = "http://www.liveqa.vendor-mobile.example/mobile/mms/help/android/{0}/default.aspx";
    		Intent i;
    		// The configured URL is compared against the raw templates with {0} unfilled. A match
    		// with any of the three picks the newer help action, and any other value picks the old
    		// one. A null URL throws at equals and is caught, so nothing opens.
    		if(url.equals(helpURLForPo) || url.equals(helpURLForNextQa) || url.equals(helpURLForLiveQa)){
    			 i = InternalIntent.get(this, "mcafee.intent.action.help");
    		}
    		else {
    			 i = InternalIntent.get(this, "mcafee.intent.action.oldhelp");
			}
			i.putExtra("HELP_CONTEXT", "menuContext");
	        // REORDER_TO_FRONT brings an existing instance of the help activity forward instead of
	        // stacking a new one. HELP_CONTEXT marks the menu as the caller.
	        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        startActivity(i);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void openLicenseAgreement(){
    	try {
    		// Uses the same guard as openPrivacyPolicy, but for helpUrl. It does nothing while
    		// helpUrl is null or empty.
    		if (!TextUtils.isEmpty(helpUrl)) {
    			Intent intent = new Intent(Intent.ACTION_VIEW, 
    										Uri.parse(helpUrl));
    			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
        			startActivity(intent);
        		}
    		}	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void openAboutUs(){
        startActivity(InternalIntent.get(this, "com.ixsarix.activities.about_us"));
    }
    
    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
        
        // Only rows given this listener in onCreate can reach this method, so a row hidden by
        // configuration never triggers its action.
        if(id == R.id.help_layout){
        	openHelp();
        } else if(id == R.id.privacy_layout){
        	openPrivacyPolicy();
        } else if(id == R.id.license_layout){
        	openLicenseAgreement();
        } else if (id == R.id.open_license_layout) {
        	openLicenses();
        } else if(id == R.id.back_image){
            finish();
        } else if(id == R.id.about_us_layout){
        	openAboutUs();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getActionBar();
        if(actionBar != null){
        	actionBar.hide();
        }
        setContentView(R.layout.activity_help_and_contact);

        helpLayout = (FrameLayout)findViewById(R.id.help_layout);
        privacyLayout = (FrameLayout)findViewById(R.id.privacy_layout);
        licenseLayout = (FrameLayout)findViewById(R.id.license_layout);
        openLicenseLayout = (FrameLayout)findViewById(R.id.open_license_layout);
        backImage = (ImageView)findViewById(R.id.back_image);
        aboutUsLayout = (FrameLayout)findViewById(R.id.about_us_layout);
        
        // Each row has its own divider, which is hidden along with the row so no orphan separator
        // is left.
        helpDivider = findViewById(R.id.help_layout_divider);
        privacyDivider = findViewById(R.id.privacy_layout_divider);
        licenseDivider = findViewById(R.id.license_layout_divider);
        openLicenseDivider=findViewById(R.id.open_license_layout_divider);
        aboutUsDivider = findViewById(R.id.about_us_layout_divider);
        
        ConfigManager configManager = ConfigManager.getInstance(this);
        
        // Unlike the other rows, help is gated by ConfigManager.isHelpMenuEnabled rather than a
        // Configuration flag.
        if(configManager.isHelpMenuEnabled()){
        	helpLayout.setOnClickListener(this);
        } else{
        	helpLayout.setVisibility(View.GONE);
        	helpDivider.setVisibility(View.GONE);
        }
        
        // privacy link is controlled by both
        // - Configuration.ENABLE_PRIVACY_LINK_MENU_OPTION and
        // - the privacy URL
        if(isPrivacyLinkEnabled()){
        	privacyLayout.setOnClickListener(this);
        } else {
        	privacyLayout.setVisibility(View.GONE);
        	privacyDivider.setVisibility(View.GONE);
        }
        
        if(configManager.getBooleanConfig(ConfigManager.Configuration.ENABLE_LICENSE_AGREE_MENU_OPTION)){
        	licenseLayout.setOnClickListener(this);
        } else {
        	licenseLayout.setVisibility(View.GONE);
        	licenseDivider.setVisibility(View.GONE);
        }
        
        if(configManager
                .getBooleanConfig(ConfigManager.Configuration.ENABLE_OPEN_SOURCE_LICENSES_MENU_OPTION)){
        	openLicenseLayout.setOnClickListener(this);
        } else {
        	openLicenseLayout.setVisibility(View.GONE);
        	openLicenseDivider.setVisibility(View.GONE);
        }
        
        // Back and about are wired unconditionally, unlike the configurable rows above.
        backImage.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        
        Context appContext=getApplicationContext();
        
        // When online the URLs are fetched in the background; when offline the stored values are
        // used. Online, the fetched privacyUrl replaces the one set by isPrivacyLinkEnabled;
        // offline, only a non-empty stored value replaces it.
        if(NetworkChecker.isNetworkAvailable(appContext)){
        	fetchLegalUrls(appContext); 
        } else {
        	// helpUrl takes the stored value with no empty check. openLicenseAgreement ignores a
        	// null or empty value.
        	helpUrl = LegalUrlHelper.getLicenseUrl(appContext);
        	String storedPrivacyUrl = LegalUrlHelper.getPrivacyUrl(appContext);
        	if (!TextUtils.isEmpty(storedPrivacyUrl)) {
        		privacyUrl = storedPrivacyUrl;
        	}
        }
        
    }
}
