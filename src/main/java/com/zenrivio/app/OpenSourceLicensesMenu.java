/*
 * Menu entry that opens an open source licenses web page for this app. The page address comes from
 * a template read from storage, or from the built-in default, filled with the package name and the
 * version name. The entry is shown only when the matching config flag is on, and choosing it sends
 * a report event before launching a VIEW intent.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Locale;

public class OpenSourceLicensesMenu extends MenuFragment {
	private static final String TAG = "OpenSourceLicensesMenu";
	private static final String PROPERTY_OSL_URL = "osl_url";
	private static final String DEFAULT_OSL_URL =
			"http://www.licenses.example/mobile/licenselist/license.aspx?pkgname=%1s&version=%2s";
    private static final String GLOBAL_MISC_STORAGE = "global.misc";

    /**
     * Reads the template stored under osl_url in the global.misc storage; an absent key returns
     * the default, and any exception is logged and also leaves the default.
     */
    private static final String getOslUrl(Context context) {
		String url = DEFAULT_OSL_URL;
		try {
			StorageManager pm = new StorageManager(context);
			Storage storage = (Storage)pm.getStorage(GLOBAL_MISC_STORAGE);
			url = storage.getString(PROPERTY_OSL_URL, DEFAULT_OSL_URL);
		} catch (Exception ex) {
			Logger.warn(TAG, "getOslUrl()", ex);
		}
		
		return url;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			super.onPrepareOptionsMenu(menu);
			// mAttrItemId is the item this fragment owns; it stays hidden unless the config flag
			// is set.
			MenuItem ossl = menu.findItem(mAttrItemId);
			if (ossl != null) {
				ossl.setVisible(ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.ENABLE_OPEN_SOURCE_LICENSES_MENU_OPTION));
			}
		}
	}
	
    @Override
    protected boolean onPrepareReport(Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");       
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Open Source");
        return true;
    }
    
	@Override
	public boolean takeAction() {
		checkReportEvent();
		final Activity activity = getActivity();
		if (activity != null) {
			String urlTemplate = getOslUrl(activity);
			// The arguments fill the two %s-style slots in order, package name first and version
			// name second; in %1s the 1 is a minimum width, not a position. Locale.US keeps the
			// result independent of the device locale.
			String url = String.format(Locale.US, urlTemplate,
					activity.getPackageName(), Product.getString(activity, "product_verName"));
			// If no viewer can be started for the URL, the failure is logged and the action still
			// counts as taken.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			} catch (Exception ex) {
				Logger.warn(TAG, "takeAction()", ex);
			}
		}
		// Returns true even when there is no activity to launch from.
		return true;
	}

}
