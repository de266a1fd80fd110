/*
 * Quarantines an app threat through the shared QuarantineManager instance obtained from the
 * context. preAction requires APP content and an available manager, doAction asks the manager to
 * quarantine the package named by the infected object ID, and postAction confirms that the manager
 * now reports it quarantined. getDependedActionType flags active device administrators the same
 * way DeleteAppAction does.
 */
package com.zenrivio.dsf.threat.actions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;

import java.util.ArrayList;
import java.util.List;

public class QuarantineAppAction extends Action {
	private static final String DESC = "Quarantine Application";
	private List<String> mSupportedContentTypes = null;
	/**
	 * Obtained once in the constructor and used by preAction, doAction and postAction.
	 */
	private QuarantineManager mQm = null;
	
	public QuarantineAppAction(Context context) {
		super(context);
		mQm = QuarantineManager.getInstance(context);		
	}

	@Override
	protected boolean doAction(Threat threat) {
		return mQm.quarantineApplication(threat.getInfectedObjID());
	}

	@Override
	public String getActionType() {
		return ActionType.Quarantine.getTypeString();
	}

	@Override
	public String getDependedActionType(Threat threat) {
		String actionType = null;
		// Returns "remove da" when any active admin component belongs to the package; before
		// FROYO, with no admins, or on any exception it returns null. Unlike DeleteAppAction's
		// version, this method is not synchronized.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			String packageName = threat.getInfectedObjID();
			try {
				DevicePolicyManager mDPM = (DevicePolicyManager) 
						getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
				List<ComponentName> enabledAdmins = null;
				enabledAdmins = mDPM.getActiveAdmins();
				if (enabledAdmins != null) {
					for (ComponentName admin : enabledAdmins) {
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
	
	@Override
	protected boolean postAction(Threat threat) {
		return mQm.isQuarantined(threat.getInfectedObjID());
	}
	
	@Override
	protected boolean preAction(Threat threat) {
		return getSupportedContentTypes().contains(threat.getInfectedObjType())
				&& mQm.isAvailable();
	}

}
