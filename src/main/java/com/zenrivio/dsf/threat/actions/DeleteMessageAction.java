/*
 * Deletes an SMS or MMS threat from the system message provider. The infected object ID is split
 * on colons to build a selection: the first field binds to _id, the second to the date column, and
 * a fourth field equal to "3" switches to matching _id with type or msg_box equal to 3. When a
 * delete removes no rows, a query with the same selection follows, so a message that is already
 * gone still counts as deleted. preAction accepts only non-null SMS or MMS threats, and postAction
 * always passes.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.ArrayList;
import java.util.List;

public class DeleteMessageAction extends Action {
	private static final String DESC = "DeleteMessageAction";
	private List<String> mSupportedContentTypes = null;
	/**
	 * Application context, null when the constructor gets a null context; doDeleteMessage then
	 * returns false.
	 */
	private Context mContext = null;

	public DeleteMessageAction(Context context) {
		super(context);
		if (context != null) {
			mContext = context.getApplicationContext();
		}
	}

	private boolean doDeleteMessage(Threat threat) {
		boolean success = false;
		if (mContext != null && threat != null) {
			ContentResolver cr = mContext.getContentResolver();
			if (cr != null) {
				int n = 0;
				String[] ids = TextUtils.split(threat.getInfectedObjID(), ":");	
				String sel = null;
				Uri uri = null;
				String[] args = ids;
				// Example: "7:900" for MMS selects "_id=? and date=?" with args {"7","900"};
				// "7:900:y:3" selects "_id=? and msg_box=3" with args {"7"}.
				if (ids.length >= 2) {
					if (ContentType.SMS.getTypeString().equals(threat.getInfectedObjType())) {	
						uri = Uri.parse("content://sms/");
						if (ids.length >= 4 && ids[3].equals(String.valueOf(3))) {
							sel = "_id=? and type=3";
							args = new String[]{ids[0]};
						} else {
							sel = "_id=? and date=?";
							args = new String[]{ids[0], ids[1]};
						}
					} else if (ContentType.MMS.getTypeString().equals(threat.getInfectedObjType())) {
						uri = Uri.parse("content://mms/");
						if (ids.length >= 4 && ids[3].equals(String.valueOf(3))) {
							sel = "_id=? and msg_box=3";
							args = new String[]{ids[0]};
						} else {
							sel = "_id=? and date=?";
							args = new String[]{ids[0], ids[1]};
						}
					}
				} else {
					if (ContentType.SMS.getTypeString().equals(threat.getInfectedObjType())) {
						uri = Uri.parse("content://sms/");
						sel = "_id=?";
					} else if (ContentType.MMS.getTypeString().equals(threat.getInfectedObjType())) {
						uri = Uri.parse("content://mms/");
						sel = "_id=?";
					}
				}
				// A type other than SMS or MMS leaves uri and sel null, so nothing is deleted and
				// false is returned.
				if (uri != null && sel != null) {
					n = cr.delete(uri, sel, args);
					if (Logger.isLoggable(DESC, Log.DEBUG)) Logger.d(DESC, "Number of message deleted is " + n);
					
					success = n > 0;
					// Zero deleted rows may mean the message was already removed, so the same
					// selection is queried again and an empty result counts as success; a failed
					// query leaves false.
					if (n == 0) {
						Cursor cursor = null;
						try {	
							cursor = cr.query(uri, 
									null, 
									sel, 
									args, 
									null);	
							success = cursor.getCount() == 0;
						} catch(Exception ex) {	
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
			}
		}		
		return success;
	}
	
	@Override
	protected boolean doAction(Threat threat) {
		boolean success = false;
		if (threat != null) {
			success = doDeleteMessage(threat);
			if (Logger.isLoggable(DESC, Log.DEBUG)) {
				Logger.d(DESC, "Result of delete message (id : " +
						threat.getInfectedObjID() + ") " + " : " 
						+ (success ? "successful" : "failed"));
			}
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
			mSupportedContentTypes = new ArrayList<String>(2);
			mSupportedContentTypes.add(ContentType.SMS.getTypeString());
			mSupportedContentTypes.add(ContentType.MMS.getTypeString());
		}
		// Logs the list on every call at debug level, not only when it is first built.
		if (Logger.isLoggable(DESC, Log.DEBUG)) Logger.d(DESC, "supported content types : "
				+ mSupportedContentTypes);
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
