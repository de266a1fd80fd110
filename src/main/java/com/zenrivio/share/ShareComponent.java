/*
 * Creates an MMSShareLinkBuilder on initialize and installs it as the link builder of the shared
 * ShareManager. It also registers itself as a license observer, though its license and clear-data
 * callbacks do nothing.
 */
package com.zenrivio.share;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.share.manager.ShareManager;

public class ShareComponent implements Component, LicenseObserver {
	private Context context;

	public ShareComponent(Context context, AttributeSet attribute){
		super();
		this.context = context.getApplicationContext();
		LicenseManagerDelegate lmd = new LicenseManagerDelegate(this.context);
		lmd.registerLicenseObserver(this);
	}
	
	@Override
	public void initialize() {
		// create the share link builder
		MMSShareLinkBuilder m = new MMSShareLinkBuilder(context);
		ShareManager.getInstance(context).setShareLinkBuilder(m);
	}

	@Override
	public void clearUserData() {
	}

	@Override
	public void onLicenseChanged() {
	}

}
