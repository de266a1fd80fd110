/*
 * Requests an app uninstall like DeleteAppAction, but marks the delete intent with the inherited
 * EXTRACT_ASYNC extra and reports its own action type and description. Content-type checks, the
 * device-admin dependency and the post-check all come from the parent.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.scan.core.Threat;

public class AsyncDeleteAppAction extends DeleteAppAction {
	private static final String DESC = "Async Delete Application";
	
	public AsyncDeleteAppAction(Context context) {
		super(context);
	}

	@Override
	protected boolean doAction(Threat threat) {
		boolean success = false;
		// Unlike the parent's doAction, a null threat is handled here and simply yields false.
		if (threat != null) {
			try {
				Uri packageUri = Uri.fromParts("package", 
						threat.getInfectedObjID(), 
						null);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
				intent.putExtra(EXTRACT_ASYNC, true);
				success = startActivityForResult(intent);
			} catch(Exception ex) {
			}
		}
		return success;
	}
	
	@Override
	public String getActionType() {
		return ActionType.AsyncDelete.getTypeString();
	}
	
	@Override
	public String getDescription() {
		return DESC;
	}
}
