/*
 * Decides whether an incoming number qualifies for handling. The number must not be a contact, its
 * latest system call-log entry must show the call went unanswered, and it must be on neither the
 * black list nor the white list of the firewall framework. Each firewall check gets a Reference to
 * FirewallFrame, asks it for one service, matches the number and releases the reference. The
 * checks are combined with short-circuit operators, so later checks are skipped once one fails.
 */
package com.zenrivio.reminder.reject;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.csf.frame.BlackListService;
import com.zenrivio.csf.frame.ContactsListService;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.WhiteListService;
import com.zenrivio.utils.ref.Reference;

import java.util.Date;

class RejectCallPolicy implements CallPolicy {
	
	private Context mContext = null;
	
	private static final String TAG = "RejectCallPolicy";
	
	public RejectCallPolicy(Context context) {
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Yields false when FirewallFrame gives no reference or the reference holds no frame.
	 */
	private boolean isContact(String phoneNum){
	       boolean result = false;
	        Reference<FirewallFrame> firewalls = FirewallFrame.getInstance(mContext);
	        if (firewalls != null) {
	            FirewallFrame firewall = firewalls.get();
	            if (null != firewall) {
	                ContactsListService contactsListService = (ContactsListService ) firewall.getService(FirewallFrame.Service.ContactsList);
	                result = (contactsListService.match(phoneNum));
	            }else{
	                result = false;
	            }
	            
	            // Releases the reference obtained above once the match is done.
	            firewalls.release();
	        
	        if(Logger.isLoggable(TAG, Log.DEBUG)) {
	            Logger.debug(TAG, "isContact : " + result);
	        }
	        }
		return result;
	}
	
	/**
	 * Built like isContact, but matches against the black-list service.
	 */
	private boolean isInBlackList(String phoneNum) {
        boolean result = false;
        Reference<FirewallFrame> firewalls = FirewallFrame.getInstance(mContext);
        if (firewalls != null) {
            FirewallFrame firewall = firewalls.get();
            if (null != firewall) {
                BlackListService blackListService = (BlackListService) firewall.getService(FirewallFrame.Service.BlackList);
                result = (blackListService.enforceMatch(phoneNum,
                        1));
            }else{
                result = false;
            }
            firewalls.release();
        
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "isInBlackList : " + result);
        }
        }
        return result;
    }

	/**
	 * Built like isInBlackList, but matches against the white-list service.
	 */
	private boolean isInWhiteList(String phoneNum) {
        boolean result = false;
        Reference<FirewallFrame> firewalls = FirewallFrame.getInstance(mContext);
        if (firewalls != null) {
            FirewallFrame firewall = firewalls.get();
            if (null != firewall) {
                WhiteListService whiteListService = (WhiteListService) firewall.getService(FirewallFrame.Service.WhiteList);
                result = (whiteListService.enforceMatch(phoneNum,
                        1));
            }else{
                result = false;
            }
            firewalls.release();
        
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "isInWhiteList : " + result);
        }
        }
        return result;
    }
	
	/**
	 * Reads only the newest call-log row whose number equals phoneNum exactly, using "_id desc
	 * limit 1" passed as the sort order. No row or an exception yields false.
	 */
	private boolean isNotAnswered(String phoneNum) {
	    Cursor c = null;
	    boolean ret = false;
	    try {
	        c = mContext.getContentResolver().query(
	                Calls.CONTENT_URI,
	                new String[] {Calls.NUMBER, Calls.DATE, Calls.TYPE,
	                        Calls.DURATION }, Calls.NUMBER + "=?",
	                new String[] { phoneNum }, "_id desc limit 1");
	        if (null != c && c.moveToFirst()) {
	            final int dateIndex = c.getColumnIndex(Calls.DATE);
	            final int typeIndex = c.getColumnIndex(Calls.TYPE);
	            final int durationIndex = c.getColumnIndex(Calls.DURATION);
	            long date = c.getLong(dateIndex);
	            int type = c.getInt(typeIndex);
	            long duration = c.getLong(durationIndex);
	            if(Logger.isLoggable(TAG, Log.DEBUG)) {
	                Logger.debug(TAG, "CallLog Number : " + phoneNum + " Type : " + type + " Duration: " + duration + " Date: " + (new Date(date)).toString());
	            }
	            // Missed calls count as unanswered. Other calls that are not outgoing count only
	            // with a duration of 0 or less. For example, an incoming call of 0 s gives true,
	            // an incoming call of 30 s gives false, and an outgoing call of 0 s gives false.
	            if ((Calls.OUTGOING_TYPE != type && 0 >= duration) || (Calls.MISSED_TYPE == type)) {
	                ret = true;
	            }
	        }
	    } catch (Exception e) {
	        Logger.error(TAG, "isNotAnswered() exception");
	    } finally {
	        if (null != c) {
	            c.close();
	        }
	    }
	    if(Logger.isLoggable(TAG, Log.DEBUG)) {
	        Logger.debug(TAG, "isNotAnswered : " + ret);
	    }
	    return ret;
    }		
	 

	@Override
	public boolean shouldHandle(String phoneNum) {
		// Evaluated left to right: contact, call log, black list, white list. A contact therefore
		// never triggers the call-log query.
		return !isContact(phoneNum) && isNotAnswered(phoneNum) && !isInBlackList(phoneNum) && !isInWhiteList(phoneNum);
	}

}
