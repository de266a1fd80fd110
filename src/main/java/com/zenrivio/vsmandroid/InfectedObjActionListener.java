/*
 * Logs through LogUtils what happened when an action was taken on a detected threat. A constructor
 * or UpdateActionListener records the item's display name and content type, and the message
 * subject and address for SMS or MMS. onActionFinished then picks the log call from the action,
 * the content type and the success flag. Delete and Trust are the actions logged, and Trust is
 * logged only when it succeeded on an app.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.vsm.common.MessageThreatUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;

public class InfectedObjActionListener implements ThreatMgr.ActionResultListener {
	public static final String TAG = "InfectedObjActionListener";

	private String displayName = null;
	private String msgSubject = null;
	private String msgAddress = null;
	private String contentType = null;
	
	/**
	 * Holds the application context rather than the caller's context, so the listener does not
	 * keep an Activity alive.
	 */
	private Context context = null;
	
	/**
	 * Leaves every field null; with contentType null, onActionFinished matches no content branch
	 * and logs nothing until UpdateActionListener is called.
	 */
	public InfectedObjActionListener() {
		
	}
	
	/**
	 * For SMS or MMS, the subject and address are taken from the object's first threat.
	 */
	public InfectedObjActionListener(Context ctx, InfectedObj obj) {
		context = ctx.getApplicationContext();
		if ( obj != null ) {
			displayName = obj.getScanObj().getDisplayName();
			contentType = obj.getContentType();
			if ( contentType.equals(ContentType.SMS.getTypeString())
					|| contentType.equals(ContentType.MMS.getTypeString())) { 
				Threat t = obj.getThreats()[0]; 
				msgSubject = MessageThreatUtils.getSubject(context, t);
				msgAddress = MessageThreatUtils.getAddress(context, t);
			}
		}
	}
	
	/**
	 * Calls equals on the constant, so a threat with a null object type just skips the message
	 * lookup.
	 */
	public InfectedObjActionListener(Context ctx, Threat t) {
		context = ctx.getApplicationContext();
		if ( t != null ) {
			displayName = t.getInfectedObjName();
			contentType = t.getInfectedObjType();
			if ( ContentType.SMS.getTypeString().equals(contentType)
					|| ContentType.MMS.getTypeString().equals(contentType)) { 
				msgSubject = MessageThreatUtils.getSubject(context, t);
				msgAddress = MessageThreatUtils.getAddress(context, t);
			}
		}
	}

	/**
	 * For SMS or MMS, only the subject and address are refreshed and any earlier displayName is
	 * kept; other types refresh displayName. A null threat clears every field except the context.
	 */
	public void UpdateActionListener(Context ctx, Threat t) {
		if (t != null) {
			context = ctx.getApplicationContext();
			contentType = t.getInfectedObjType();
			if ( ContentType.SMS.getTypeString().equals(contentType)
					|| ContentType.MMS.getTypeString().equals(contentType)) { 
				msgSubject = MessageThreatUtils.getSubject(context, t);
				msgAddress = MessageThreatUtils.getAddress(context, t);
			} else {
				displayName = t.getInfectedObjName();
			}
		} else {
			displayName = null;
			contentType = null;
			msgSubject = null;
			msgAddress = null;
		}
	}

	/**
	 * A message deletion is logged only when both subject and address are known. Deletions of
	 * content types other than app, message or file are not logged.
	 */
	@Override
	public void onActionFinished(String action, boolean succ) {
		if ( action.equals(ActionType.Delete.getTypeString()) ) {

			//log the deletion 
			if ( ContentType.APP.getTypeString().equals(contentType) ) {
				if(succ) {
					LogUtils.logPackageDeleteSucc(context, displayName);
				} else {
					LogUtils.logPackageDeleteFail(context, displayName);
				}
			} else if ( ContentType.SMS.getTypeString().equals(contentType)
					|| ContentType.MMS.getTypeString().equals(contentType)) { 
				if (msgSubject != null && msgAddress != null) {
					if(succ) {
						LogUtils.logMsgDeleteSucc(context, msgSubject, msgAddress);
					} else {
						LogUtils.logMsgDeleteFail(context, msgSubject, msgAddress);
					}
				}
			} else if ( ContentType.FILE.getTypeString().equals(contentType) ) {
				if(succ) {
					LogUtils.logFileDeleteSucc(context, displayName);
				} else {
					LogUtils.logFileDeleteFail(context, displayName);
				}
			} 
		} else if (ActionType.Trust.getTypeString().equals(action)) {
			//log the trust
			if (succ && ContentType.APP.getTypeString().equals(contentType)) {
				LogUtils.logPackageIgnored(context, displayName);
			}
		}
	}
}
