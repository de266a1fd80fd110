package com.ixsarix.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarHost;
import com.zenrivio.activityplugins.ActivityPluginHost;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringUtils2;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener, ActionBarHost, ActivityPluginHost {
    TextView versionText = null;
    ImageView backImage = null;
    TextView headerText = null;
    TextView logoHeader = null;
    private android.app.ActionBar actionBar;

    /**
     * Must run only after onCreate has looked up the views, because it writes straight into
     * logoHeader and versionText.
     */
    private void populateViews() {
    	logoHeader.setText(getString(R.string.app_long_name));
        String  version = "";
        // A full version shows the string stored under product_verName. Otherwise the numeric
        // product_verCode is shown as text, so a code of 42 appears as "42".
        if(Product.getBoolean(this, "is_fullVersion"))
        {
        	version = Product.getString(this, "product_verName");
        }
        else
        	version = getVersionString();    	
    	versionText.setText(getString(R.string.ws_about_us_version, version));
    	String providersName = getString(R.string.company_name) + ",";
    	String copyright = StringUtils2.formatPlaceholders(getString(R.string.ws_about_us_copyright), new String[]{providersName});	    	
    	versionText.append("\n"+copyright);
        
    	String urlStr = getString(R.string.service_url);
        String urlGlobalStr = getString(R.string.legal_url);
        String serviceAgreement = getString(R.string.support_desc, urlStr);
        String legalText = getString(R.string.legal_desc, urlGlobalStr);
        
        
    }   	 
    
    private String getVersionString() {
        return String.valueOf(Product.getInt(this, "product_verCode"));
    }
     
    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
       
        if(id == R.id.about_us_back_image){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getActionBar();
        // getActionBar returns null when the activity has no action bar, so it is hidden only when
        // one exists.
        if(actionBar != null){
        	actionBar.hide();
        }
        setContentView(R.layout.activity_about_us);

        // Views can only be found after setContentView. Calling populateViews before this point
        // would dereference null fields.
        versionText = (TextView)findViewById(R.id.about_us_version_text);
         
        backImage = (ImageView)findViewById(R.id.about_us_back_image);
        backImage.setOnClickListener(this);
        headerText = (TextView)findViewById(R.id.about_us_header_text);
        logoHeader = (TextView) findViewById(R.id.mcafee_logo_header);
        populateViews();
    }
}
