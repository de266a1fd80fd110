/*
 * Deletes a file threat by path, then, on Honeycomb and later, removes the row for that path from
 * the external media store. preAction takes only non-null FILE threats, and postAction always
 * passes.
 */
package com.zenrivio.dsf.threat.actions;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteFileAction extends Action {
	private static final String DESC = "DeleteFileAction";
	private List<String> mSupportedContentTypes = null;
	private Context mContext = null;

	public DeleteFileAction(Context context) {
		super(context);
		// Requires a non-null context, since getApplicationContext is called on it directly.
		mContext = context.getApplicationContext();
	}
	
	@TargetApi(11)
	@Override
	protected boolean doAction(Threat threat) {
		boolean success = false;
		if (threat != null) {
			// The delete call's own return value is ignored; whether the file exists afterwards
			// decides the outcome.
			new File(threat.getInfectedObjID()).delete();
			// Until it is inverted below, success holds the opposite meaning: true while the file
			// still exists.
			success = new File(threat.getInfectedObjID()).exists();
			// Once the file is gone, also remove its entry from the media store
			if (!success &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Uri uri = MediaStore.Files.getContentUri("external");
				String selection = "_data=?";
				String[] selectionA = {threat.getInfectedObjID()};	
				// Rows are matched where the _data column equals the same path that was deleted.
				mContext.getContentResolver().delete(uri, selection, selectionA);
			}
			if (Logger.isLoggable(DESC, Log.DEBUG)) {
				Logger.d(DESC, "Result of delete file " 
						+ threat.getInfectedObjID() + " : " 
						+ (!success ? "successful" : "failed"));
			}
			// Flips to the real result: a path that is gone after delete gives exists false, which
			// becomes true here.
			success = !success;
		}
		return success;
	}

	@Override
	public String getActionType() {
		return ActionType.Delete.getTypeString();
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
		return threat == null ? false : getSupportedContentTypes().contains(threat.getInfectedObjType());
	}

}
