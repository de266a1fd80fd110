/*
 * Adds a share entry to the options menu and shows a share popup when it is chosen. Each time the
 * menu is prepared, the item is found by the id set in onInitializeAttributes and shown only when
 * ConfigManager enables the share option and the stored share "enabled" flag is true (default
 * true). takeAction runs the report check, whose header context menu report fields come from
 * onPrepareReport, opens the popup with the application context, then sends a separate promotion
 * share event.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareStorage;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.wsstorage.ConfigManager;

public class ShareMenuFragment extends MenuFragment {
    /**
     * Cached from the last onPrepareOptionsMenu; it stays null until the menu is first prepared,
     * and visibility updates do nothing until then.
     */
    private MenuItem shareMenuItem = null;
    
    private void updateShareMenuVisibility() {
        if (shareMenuItem == null) {
            return;
        }
        
        FragmentActivity activity = getActivity();
        if (activity == null || shareMenuItem == null) {
            return;
        }
        
        // With the config option on and no stored flag, the default true shows the item; with the
        // config option off, the item is hidden whatever the flag says.
        if (ConfigManager.getInstance(activity)
                .getBooleanConfig(ConfigManager.Configuration.ENABLE_SHARE_MENU_OPTION)) {
            boolean enabled = ShareStorage.getBool(activity, "enabled",
                    true);
            shareMenuItem.setVisible(enabled);
        } else {
            shareMenuItem.setVisible(false);
        }
    }
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrTitle = context.getText(R.string.share_menu_text);
        Resources resources = context.getResources();
        mAttrOrder = resources.getInteger(R.integer.menu_share);
        // Because the item id equals the menu_share order value, onPrepareOptionsMenu finds the
        // item by that same integer.
        mAttrItemId = mAttrOrder; // item id is same as order.
        mAttrIcon = R.drawable.share_menu;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    shareMenuItem = menu.findItem(mAttrItemId);
        updateShareMenuVisibility(); 
    }
    
    
    /**
     * The event is sent only when the report manager is available; otherwise the share popup still
     * shows with no event.
     */
    private void reportShareMenuEvent(Context appContext ){
    	// report share menu selected event
				  ReportManager rm = new ReportManagerDelegate(appContext);
				  if (rm.isAvailable()) {
				   Report report = ReportBuilder.build("event");
				   report.putField("event", "promotion_share_initiate");
				   report.putField("feature", "Promotion");
				   report.putField("trigger", "Context - Menu");
				   report.putField("category", "Share");
				   report.putField("action", "Initiate Share");
				   report.putField("label", "In-App");
				   rm.report(report);
				   Logger.debug("REPORT", "reportEventShareMenu");
				  }
    }
    
    /**
     * Returning true lets the header context menu report go out with these fields.
     */
    @Override
	protected boolean onPrepareReport(Report report) {
		report.putField("event", "application_header_context_menu");
		report.putField("feature", "General");
		report.putField("category", "Application");
		report.putField("action", "Header - Context Menu");
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("label", "Share");
		return true;
	}

    
    /**
     * Uses the application context so the popup does not depend on the activity; it returns
     * without showing anything when detached.
     */
    private void showSharePopup() {
        final Context appContext = getActivity() != null ? getActivity()
                .getApplicationContext() : null;
        if (appContext == null) {
            return;
        }
 
        ShareUtils.showPopup(appContext,
        		appContext.getString(R.string.share_dialog_title),
        		appContext.getString(R.string.share_dialog_summary),
        		appContext.getString(R.string.share_dialog_tip, Product.getString(appContext, "product_name")),
        		appContext.getString(R.string.share_dialog_content),
        		appContext.getString(R.string.general_share_sl),
        		appContext.getString(R.string.general_share_body, Product.getString(appContext, "product_name")),
        		"In-App-Share-Menu",
        		null,null,null,null);

        reportShareMenuEvent(appContext);
    }
    
    @Override
    public boolean takeAction() {
        checkReportEvent();

        // Returns true only when an activity is attached and the popup was requested; the report
        // check runs either way.
        boolean ret = false;
        if (getActivity() != null) {
            showSharePopup();
            ret = true;
        }
        return ret;
    }
}
