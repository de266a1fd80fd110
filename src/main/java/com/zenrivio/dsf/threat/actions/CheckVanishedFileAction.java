/*
 * Confirms that a file threat is gone by testing, through FileUtils, whether the path in the
 * threat's infected object ID still exists. preAction accepts only non-null FILE threats, doAction
 * succeeds when the path is absent, and postAction always passes.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * CheckVanishedFileAction will check that file has been deleted from phone system
 *
 */
public class CheckVanishedFileAction extends Action {
	private static final String DESC = "CheckVanishedFileAction";
	/**
	 * Created on the first call of getSupportedContentTypes with the FILE type only, then reused.
	 */
	private List<String> mSupportedContentTypes = null;
	
	public CheckVanishedFileAction(Context context) {
		super(context);
	}
	
	@Override
	protected boolean doAction(Threat threat) {
		boolean success = false;
		try {
			FileUtils bf = new FileUtils(threat.getInfectedObjID());
			// Any exception, including one while building the FileUtils, leaves success false, so
			// a state that cannot be checked counts as not vanished.
			success = !bf.exists();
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
			mSupportedContentTypes.add(ContentType.FILE.getTypeString());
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
		// Null threats are rejected here before getSupportedContentTypes is consulted.
		return threat == null ? false : getSupportedContentTypes().contains(threat.getInfectedObjType());
	}

}
