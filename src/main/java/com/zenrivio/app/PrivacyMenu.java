/*
 * Adds an options-menu item that opens the privacy policy page in whatever activity handles the
 * link. onPrepareOptionsMenu resolves the URL and sets visibility, and takeAction later uses the
 * URL stored there.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.List;

public class PrivacyMenu extends MenuFragment {
	private String privacyUrl;

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Activity activity = getActivity();
		if (activity != null) {
			super.onPrepareOptionsMenu(menu);
			MenuItem privacyMenuItem = menu.findItem(mAttrItemId);
			if (privacyMenuItem != null) {
				privacyUrl = com.zenrivio.wsstorage.StateManager.getInstance(getActivity())
						.getPrivacyUrl();
				// The stored URL wins; a null or empty one falls back to the built-in address, so
				// the URL check below always passes and the config flag alone decides visibility.
				if (privacyUrl == null || privacyUrl.isEmpty()) {
					privacyUrl = "https://www.company.example/us/about/legal/privacy.aspx";
				}
				ConfigManager configManager = ConfigManager.getInstance(activity
						.getApplicationContext());
				privacyMenuItem
						.setVisible(null != privacyUrl
								&& !privacyUrl.isEmpty()
								&& configManager
										.getBooleanConfig(ConfigManager.Configuration.ENABLE_PRIVACY_LINK_MENU_OPTION));
			}
		}
	}

	// Opens the privacy link if some activity can handle it; returns whether it was started.
	@Override
	public boolean takeAction() {
		Activity activity = getActivity();
		// privacyUrl is set only in onPrepareOptionsMenu, so this returns false until the menu has
		// been prepared.
		if (null != activity && null != privacyUrl && !privacyUrl.isEmpty()) {

			final Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(privacyUrl));
			final PackageManager pkgMgr = activity.getPackageManager();
			List<ResolveInfo> activities = pkgMgr.queryIntentActivities(
					privacyIntent, 0);
			// Starting only when some activity resolves avoids the exception in the usual case;
			// the catch still covers a handler that vanishes in between.
			if (activities.size() > 0) {
				try{
				    startActivity(privacyIntent);
				    return true;
				}catch(ActivityNotFoundException e){
				    Logger.warn("PrivacyMenu", e.toString());
					return false;
				}

			}
		}
		return false;
	}
}
