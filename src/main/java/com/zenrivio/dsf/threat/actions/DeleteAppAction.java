/*
 * Removes an installed app by sending an ACTION_DELETE intent for the package named in the
 * threat's infected object ID, through the inherited startActivityForResult. preAction needs the
 * inherited canStartActivity and APP content. getDependedActionType reports "remove da" when the
 * package is an active device administrator. postAction succeeds only once the package manager no
 * longer finds the package.
 */
package com.zenrivio.dsf.threat.actions;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.ArrayList;
import java.util.List;

public class DeleteAppAction extends Action {
	private static final String DESC = "Delete Application";
	private List<String> mSupportedContentTypes = null;
	
	public DeleteAppAction(Context context) {
		super(context);
	}

	@Override
	protected boolean doAction(Threat threat) {
		boolean success = false;
		try {
			// Builds a package-scheme URI from the package name alone; any exception here or in
			// starting the activity yields false.
			Uri packageUri = Uri.fromParts("package", 
					threat.getInfectedObjID(), 
					null);
			Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
			success = startActivityForResult(intent);
		} catch(Exception ex) {
		}
		return success;
	}

	@Override
	public String getActionType() {
		return ActionType.Delete.getTypeString();
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	@Override
	public synchronized String getDependedActionType(Threat threat) {
		String actionType = null;
		// Active admins are only queried from FROYO on; older releases, a null admin list or any
		// exception all leave null, meaning no prerequisite action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			String packageName = threat.getInfectedObjID();
			try {
				DevicePolicyManager mDPM = (DevicePolicyManager) 
						getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
				List<ComponentName> enabledAdmins = null;
				enabledAdmins = mDPM.getActiveAdmins();
				if (enabledAdmins != null) {
					for (ComponentName admin : enabledAdmins) {
						// Matches on package name alone, so any admin component from that package
						// triggers the dependency.
						if (packageName.equals(admin.getPackageName())) {
							actionType = "remove da";
							break;
						}
					}
				}
			} catch(Exception e) {
			}
		}
		
		return actionType;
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
	
	@SuppressWarnings("unused")
	@Override
	protected boolean postAction(Threat threat) {
		boolean handled = false;
		try {
			// Only the not-found exception marks the uninstall as done; if the package is still
			// found or another error occurs, handled stays false.
			PackageInfo pkgInfo = getContext().getPackageManager().getPackageInfo(threat.getInfectedObjID(), 0);
		} catch(PackageManager.NameNotFoundException notFound) {
			handled = true;
		} catch(Exception ex) {
		}
		return handled;
	}
	
	@Override
	protected boolean preAction(Threat threat) {
		return canStartActivity() 
				&& getSupportedContentTypes().contains(threat.getInfectedObjType());
	}
}
