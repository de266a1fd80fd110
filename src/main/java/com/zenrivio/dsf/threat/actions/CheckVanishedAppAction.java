/*
 * Confirms that an app threat is gone by asking the package manager for the package named by the
 * threat's infected object ID. preAction limits it to APP content, doAction reports success only
 * when the lookup fails with not-found, and postAction always passes.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * CheckVanishedAppAction will check that app has been deleted from phone system
 *
 */
public class CheckVanishedAppAction extends Action {
	private static final String DESC = "Check Vanished Application";
	/**
	 * Built lazily by getSupportedContentTypes on first call and then reused; holds just the APP
	 * type string.
	 */
	private List<String> mSupportedContentTypes = null;
	
	public CheckVanishedAppAction(Context context) {
		super(context);
	}
	
	@SuppressWarnings("unused")
	@Override
	protected boolean doAction(Threat threat) {
		boolean success = false;
		try {
			// The returned info is unused; only whether the lookup throws matters.
			PackageInfo pkgInfo = getContext().getPackageManager().getPackageInfo(threat.getInfectedObjID(), 0);
		} catch(PackageManager.NameNotFoundException ex) {
			// Not-found means the package is no longer installed, which is the success case; any
			// other exception leaves false, as does a lookup that finds the package.
			success = true;
		} catch(Exception ex) {
		}
		return success;
	}

	@Override
	public String getActionType() {
		return ActionType.CheckVanished.getTypeString();
	}

	@Override
	public String getDependedActionType(Threat threat) {
		return null;
	}

	@Override
	public String getDescription() {
		return DESC;
	}

	@Override
	public List<String> getSupportedContentTypes() {
		if (mSupportedContentTypes == null) {
			mSupportedContentTypes = new ArrayList<String>(1);
			mSupportedContentTypes.add(ContentType.APP.getTypeString());
		}
		return mSupportedContentTypes;
	}

	@Override
	public boolean isDestructive() {
		return true;
	}

	@Override
	protected boolean postAction(Threat threat) {
		return true;
	}

	@Override
	protected boolean preAction(Threat threat) {
		return getSupportedContentTypes().contains(threat.getInfectedObjType());
	}

}
