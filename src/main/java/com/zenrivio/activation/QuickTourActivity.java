/*
 * Runs a paged welcome tour whose pages depend on which licensed features are visible and on
 * whether the app came preinstalled on a flexible build, then sends the user to the main menu or
 * to a registration permission guide. onCreate builds the ordered list of page layouts, then
 * creates the pager, the arrow controls and the icon tab strip over it. Right-to-left layouts
 * start from the opposite end, and the tab strip is rotated to match. In the flexible preinstalled
 * case the quit button is shown only on the last page in reading order, set once at start and
 * again on each page change.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.intel.android.log.Logger;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.quicktour.adapter.IconTabsAdapter;
import com.zenrivio.quicktour.adapter.WelcomePagerAdapter;
import com.zenrivio.quicktour.extensions.FixedTabsView;
import com.zenrivio.quicktour.extensions.TabsAdapter;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.Collections;

public class QuickTourActivity extends BaseActivity implements View.OnClickListener, NotificationsMenuPluginExclusion {
	private static final String TAG = "QuickTourActivity";
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Set from qTourPages.size() in onCreate; sizes both adapters and gives the right-to-left
	 * start index.
	 */
	private int mPageCount = 0;
	/**
	 * Layout ids of the tour pages in display order; the general page is added first, so the list
	 * is never empty after onCreate.
	 */
	private ArrayList<Integer> qTourPages = new ArrayList<Integer>();
	private FixedTabsView mFixedTabs;
	private TabsAdapter mFixedTabsAdapter;
	private Button btnQuitQuickTour;
	/**
	 * Both flags are read once in onCreate and later used by the page listener, which only changes
	 * the button when both are true.
	 */
	private boolean isFlex;
	private boolean isPreInstalled;


	/**
	 * These three are set in onCreate; finishWelcome uses qtourPolicyManager, so it must not run
	 * before onCreate.
	 */
	Context qtourContext;
	ConfigManager qtourConfigManager;
	RegPolicyManager qtourPolicyManager;
	public QuickTourActivity() {
		super(2147483631);
	}


	/**
	 * Any exception while binding the pager is only logged as a warning and is not rethrown.
	 */
	private void initViewPager(int pagecount, int NormalTextColor, int LastPageTextColor, ArrayList<Integer> QtourPages ) {
		try {
			mPager = (ViewPager)findViewById(R.id.pager);
			mPagerAdapter = new WelcomePagerAdapter(this, pagecount, NormalTextColor, LastPageTextColor, QtourPages);
			mPager.setAdapter(mPagerAdapter);

			if(CommonPhoneUtils.isRightToLeftLayout(this))
			{

				// QtourPages is this same field list, reversed in place, so [general, privacy,
				// security] becomes [security, privacy, general].
				Collections.reverse(qTourPages);
				// Right-to-left tours open at the far end of the strip, which after the reversal
				// holds the general page.
				mPager.setCurrentItem(pagecount);
			}
			else
			{
				mPager.setCurrentItem(0);
			}
			mPager.setPageMargin(1);
			mPager.setOffscreenPageLimit(1);
		}
		catch( Exception e ) {
			Logger.warn(TAG,"",e);
		}
	}


	/**
	 * Finishes every activity in the stack, then kills this process, so nothing the caller does
	 * afterwards can be relied on.
	 */
	private void killSelf() {
		ActivityStackDelegate aDelegate =  new ActivityStackDelegate(this);
		aDelegate.finishActivities(ActivitySelectors.Any);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Shows the quit button only on the final page in reading order: index 0 in right-to-left
	 * layouts, count minus one otherwise. With four pages left-to-right, it is visible only at
	 * index 3.
	 */
	private void setButtonVisibility(int currentItemPosition)
	{
		if(CommonPhoneUtils.isRightToLeftLayout(this))
		{
			if(currentItemPosition == 0)
			{
				btnQuitQuickTour.setVisibility(View.VISIBLE);
			}
			else
			{
				btnQuitQuickTour.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			if(currentItemPosition == mPagerAdapter.getCount() - 1)
			{
				btnQuitQuickTour.setVisibility(View.VISIBLE);
			}
			else
			{
				btnQuitQuickTour.setVisibility(View.INVISIBLE);
			}
			
		}
	}
	
	/**
	 * Registered users whose config enables the drawer get CDC initialisation first. Preinstalled,
	 * unregistered users are then sent to the permission guide; everyone else goes to the main
	 * menu.
	 */
	public void finishWelcome()
	{
		boolean isRegistered = User.getBoolean(this, "user_registered");

		if(isRegistered)
		{
			//for cdc -start
			ConfigManager cm = ConfigManager.getInstance(this);
			boolean isCDCInitRequired = cm.getBooleanConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
			Logger.info(TAG,"For CDCInitialize: Is the drawer enabled? "+isCDCInitRequired);
			if(isCDCInitRequired)
			{
				Logger.info(TAG,"Calling CDCInitialize.");
				CSPUtility.invokeCDCInitialize(this);
			}
			//for cdc -end
		}
		
		// Preinstall state is read again from RegPolicyManager here, not from the cached field.
		if(RegPolicyManager.getInstance(this).isPreInstalled() && !isRegistered)
        {
            //complete sync up of calling permission guide
            qtourPolicyManager.setHasOEMWelcomeScreenBeenDisplayed(true);
            //start registration
            Intent activateInstent = new Intent(QuaveVexIntents.ACTIVATE_ON_WEB.toString());
            // REORDER_TO_FRONT brings an existing instance of the activation screen forward
            // instead of stacking a new one.
            activateInstent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Intent intent = InternalIntent.get(this,"mcafee.intent.action.reg_permission_guide");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                    Intent.FLAG_ACTIVITY_FORWARD_RESULT|
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The activation intent is handed to the permission guide as the extra named "intent".
            intent.putExtra("intent", activateInstent);
            startActivity(intent);
        }
        else
        {
            startActivity(QuaveVexIntents.SHOW_MAIN_MENU.getIntent(getApplicationContext()));
        }
        
        // Finishing in both branches keeps the tour out of the back stack.
        finish();
	}
	
	@Override
	public void onClick(View view) {
		// The arrows move one page with smooth scrolling; ViewPager keeps the index within the
		// page range at either end.
		int currentIndex = mPager.getCurrentItem();
		if(view.getId() == R.id.ButtonGoToMainMenu)
		{
			finishWelcome();

		}
		else if(view.getId() == R.id.RtArrowImg)
		{
			mPager.setCurrentItem( currentIndex+1 ,true);
		}
		else if(view.getId() == R.id.LtArrowImg)
		{
			mPager.setCurrentItem(currentIndex-1, true);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The welcome screen is recorded as shown before any page is built.
		RegPolicyManager.getInstance(this).setShownWelcomeScreen(true); // set shown welcome screen
		isFlex = ConfigManager.getInstance(this).isFlex();
		isPreInstalled = RegPolicyManager.getInstance(this).isPreInstalled();
		
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "IsFlex = "+isFlex+" isPreInstalled = "+isPreInstalled);
		}
		
		ImageView rightArrow = null;
		ImageView leftArrow = null;
		LicenseManager licensemgr = new LicenseManagerDelegate(this.getApplicationContext());
		
		
		
		qtourPolicyManager = RegPolicyManager.getInstance(this);
		qtourContext = getApplicationContext();
		qtourConfigManager = ConfigManager.getInstance(qtourContext);
		
		//QTour Default page
		qTourPages.add(R.layout.welcome_quicktour_general);
		
		
		//QTour Add "More Devices" page for Flexible OEM cases only
		if(isFlex && isPreInstalled)
			qTourPages.add(R.layout.welcome_quicktour_more_devices);

		// Privacy Feature
		if(licensemgr.isFeatureVisible(getResources().getString(R.string.feature_aa)))
		{
			// Each feature page is added only when its feature is visible under the current
			// license.
			qTourPages.add(R.layout.welcome_quicktour_privacy);
		}
		//Speedometer Feature
		if((new FeaturesUri(this, getString(R.string.feature_so))).isVisible())
		{
			qTourPages.add(R.layout.welcome_quicktour_performance);
		}
		//Missing-Device Feature
		if(licensemgr.isFeatureVisible(getResources().getString(R.string.feature_lock)) ||
				licensemgr.isFeatureVisible(getResources().getString(R.string.feature_track)) ||
				licensemgr.isFeatureVisible(getResources().getString(R.string.feature_wipe)))
		{
			// One missing-device page is added if any of lock, track or wipe is visible.
			qTourPages.add(R.layout.welcome_quicktour_missing_device);
		}
		//Safe-browsing Feature
		if(licensemgr.isFeatureVisible(getResources().getString(R.string.feature_sa)))
		{
			qTourPages.add(R.layout.welcome_quicktour_safe_browsing);
		}
		// Antivirus Feature
		if(licensemgr.isFeatureVisible(getResources().getString(R.string.feature_vsm)))
		{
			qTourPages.add(R.layout.welcome_quicktour_security);
		}
		

		// Fixed here. General, privacy and security pages give 3.
		mPageCount = qTourPages.size();

		// The content view must be set before any findViewById call below.
		setContentView(R.layout.quicktour_welcome_screen);
		
		
		
		
		// If the container is absent, the arrows stay null and are passed to IconTabsAdapter as
		// null.
		RelativeLayout fixedTabsLayout = (RelativeLayout)findViewById(R.id.RltveLayout);
		if( fixedTabsLayout != null ) {
			rightArrow = (ImageView)fixedTabsLayout.findViewById(R.id.RtArrowImg);
			leftArrow = (ImageView)fixedTabsLayout.findViewById(R.id.LtArrowImg);

			rightArrow.setOnClickListener(this);
			leftArrow.setOnClickListener(this);
			
		}

		// Init the view pager
		initViewPager(mPageCount, Color.WHITE, Color.BLACK, qTourPages);
		
		// Init the custom fixed icon tabs
		mFixedTabs = (FixedTabsView)findViewById(R.id.fixed_icon_tabs);
		mFixedTabsAdapter = new IconTabsAdapter(this, mPageCount, leftArrow, rightArrow);
		if(CommonPhoneUtils.isRightToLeftLayout(this))
		{
			// Right-to-left tabs start at the last index and are rotated 180 degrees so the strip
			// reads from the right.
			mFixedTabs.setAdapter(mFixedTabsAdapter,mPageCount-1); 
			mFixedTabs.setViewPager(mPager,mPageCount-1);  
			mFixedTabs.setRotation(180.0f);
		}
		else
		{
			mFixedTabs.setAdapter(mFixedTabsAdapter,0); 
			mFixedTabs.setViewPager(mPager,0);
		}

		// The page listener is attached through the tab view, not directly to the pager.
		mFixedTabs.setOnPageChangeListener(pageChangeListener);

		btnQuitQuickTour = (Button)findViewById(R.id.ButtonGoToMainMenu);
		// A preinstalled, unregistered user sees the activate-now label on the same button.
		boolean isRegistered = User.getBoolean(this, "user_registered");

		if(btnQuitQuickTour != null)
		{
			//PreInstalled and not registered - Activate Now
			if(isPreInstalled && !isRegistered)
			{
				btnQuitQuickTour.setText(R.string.ws_oem_activation_activate_now);
			}
			btnQuitQuickTour.setOnClickListener(this);
		}

		//In case of Flex OEM the Button is shown only on the last page
		if(isFlex && isPreInstalled)
		{
			// Sets the starting visibility. Left-to-right with 3 pages calls it with 0, which
			// hides the button; with a single page, index 0 is also the last, so the button shows.
			if(CommonPhoneUtils.isRightToLeftLayout(this))
			{
				setButtonVisibility(mPageCount-1);
			}
			else
			{
				setButtonVisibility(0);
			}
		}
		
		
	}
	/**
	 * On preinstalled builds, Back finishes this screen and kills the whole app. Otherwise ret
	 * stays false and default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// on Back key - finish this activity
			RegPolicyManager policyManager = RegPolicyManager.getInstance(this);
			if(policyManager.isPreInstalled()) {
				finish(); // finish this activity
				killSelf(); // kill activity stack
				ret = true;
			}
		}
		if(!ret){
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	/**
	 * When the subscription type is 0, swaps the action-bar home icon for the white app icon, only
	 * if that view exists and is an ImageButton.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		LicenseManager lMgr = new LicenseManagerDelegate(this);
		if(lMgr.getSubscriptionType() == 0){
			View home = this.findViewById(R.id.actionbar_home);
			if(home != null && (home instanceof ImageButton)){
				ImageButton mSH = (ImageButton)home;
				mSH.setImageResource(R.drawable.action_bar_app_icon_white); 
			}
		}
	}
	
	/**
	 * Only onPageSelected acts. It re-applies button visibility in the flexible preinstalled case
	 * when the button exists.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
			//Do nothing
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			//Do nothing 
		}

		@Override
		public void onPageSelected(int arg0) {
			if(Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "Selected Page = "+arg0);
			}
			
			//Show the Button on the last Page only for Flex + PreInstalled case
			if(isFlex && isPreInstalled && btnQuitQuickTour != null)
			{
				setButtonVisibility(arg0);
			}
		}
	};
}
