/*
 * Confirms that an SMS or MMS threat has left the message store by rebuilding the same selection
 * DeleteMessageAction uses and counting matching rows. The infected object ID is split on colons:
 * the first field binds to the row _id, the second to the date column, and a fourth field equal to
 * "3" switches to a single-id match with a type or msg_box column of 3. Success means the query
 * returned zero rows.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * CheckVanishedMessageAction will check that message has been deleted from phone system
 *
 */
public class CheckVanishedMessageAction extends Action {
	private static final String DESC = "CheckVanishedMessageAction";
	private List<String> mSupportedContentTypes = null;
	/**
	 * Application context taken from the constructor argument; it stays null when that argument is
	 * null, and doAction then throws inside its try and returns false.
	 */
	private Context mContext = null;
	public CheckVanishedMessageAction(Context context) {
		super(context);
		if (context != null) {
			mContext = context.getApplicationContext();
		}		
	}
	
	@Override
	protected boolean doAction(Threat threat) {
		boolean success = false;
		Cursor cursor = null;
		try {
			ContentResolver cr = mContext.getContentResolver();
			if (cr == null) {
				return success;
			}
			
			// Example: "12:500" gives ids {"12","500"}; for SMS this selects "_id=? and date=?"
			// with args {"12","500"}, while "12:500:x:3" selects "_id=? and type=3" with args
			// {"12"}.
			String[] ids = TextUtils.split(threat.getInfectedObjID(), ":");	
			String sel = null;
			Uri uri = null;
			String[] args = ids;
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
				// With fewer than two fields args stays as the split array, so an ID of "12" binds
				// its single field to _id.
				if (ContentType.SMS.getTypeString().equals(threat.getInfectedObjType())) {
					uri = Uri.parse("content://sms/");
					sel = "_id=?";
				} else if (ContentType.MMS.getTypeString().equals(threat.getInfectedObjType())) {
					uri = Uri.parse("content://mms/");
					sel = "_id=?";
				}
			}
			
			cursor = cr.query(uri, null, sel, args, null);	
			// Zero matching rows means the message is gone; any remaining row means it is still
			// present.
			success = cursor.getCount() == 0;
			
		} catch(Exception ex) {
			Logger.d(DESC, "doAction", ex);
			// Any failure during the lookup is treated as still present rather than as vanished.
			success = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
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
			mSupportedContentTypes = new ArrayList<String>(2);
			mSupportedContentTypes.add(ContentType.SMS.getTypeString());
			mSupportedContentTypes.add(ContentType.MMS.getTypeString());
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
