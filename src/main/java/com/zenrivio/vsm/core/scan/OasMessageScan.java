/*
 * Watches the combined SMS/MMS content provider and, once a burst of changes settles, hands the
 * scan manager enumerators for messages added since the last check plus draft and outbox messages
 * that changed. enable() first records the highest SMS and MMS row ids, the newest drafts and the
 * current draft and sending ID sets, then registers MessageObserver. Each change bumps a counter
 * and posts a delayed task, and only the task holding the latest count runs scanNewMsg. That
 * method runs the SMS pass, then the MMS pass, under one lock. Each pass scans rows above the
 * stored maximum, diffs the stored ID sets against the provider, then saves the new maximum and
 * sets for the next pass.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.LooperHandler;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.MessageBaseEnumerator;
import com.zenrivio.dsf.scan.impl.MessageBaseScanObj;
import com.zenrivio.dsf.scan.impl.MmsMessageEnumerator;
import com.zenrivio.dsf.scan.impl.SmsMessageEnumerator;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.PermissionsChecker;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Realtime scan for SMS and MMS messages.
 */
public class OasMessageScan extends OasScanBase {
    private static final String TAG = "OasMessageScan";

    private enum MessageType { SMS, MMS }

    public OasMessageScan(Context context, RealtimeScanMgr oasMgr) {
        super(context, oasMgr);
    }

    @Override
    public void destroy() {
        disable();
    }

    @Override
    public String getType() {
        return "OasScanMsg";
    }

    class MessageObserver extends ContentObserver {

        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.d(TAG, "MessageObserver.onChange()");
            // mNewEventCount is read and reset by scanNewMsg under the same lock, so each posted
            // task gets a distinct index.
            synchronized (SYNC_NEWEVENT) {
                // The 2 second delay lets further changes arrive and raise the counter, so every
                // earlier task sees a stale index and returns.
                final int lastedIndex = ++mNewEventCount;
                // Only the latest of a burst of changes triggers the scan
                AsyncExecutor.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanNewMsg(lastedIndex);
                    }
                }, 2 * 1000);
            }
        }
    }

    private MessageObserver mObserverMsg = null;

    /**
     * Guards mNewEventCount.
     */
    private Object SYNC_NEWEVENT = new Object();
    /**
     * Serializes whole SMS+MMS scan passes, so two delayed tasks never interleave their reads and
     * writes of the max ids and ID sets.
     */
    private Object SYNC_SCANMESSAGE = new Object();
    /**
     * Guards mObserverMsg and mEnabled across enable(), the task it posts, and disable().
     */
    private Object SYNC_OBSERVER = new Object();
    private int mNewEventCount = 0;
    /**
     * Highest _id seen in the SMS and MMS providers at the last pass; rows above these are scanned
     * as new, rows at or below are only scanned when the draft and sending diffs pick them up.
     */
    private int mSmsMaxMsgId = 0;
    private int mMmsMaxMsgId = 0;

    /**
     * Snapshots from the previous pass, compared against the provider's current state to find
     * drafts that were edited, sent or left the outbox.
     */
    private ScanObj mLastSmsDraftScanObj = null;
    private ScanObj mLastMmsDraftScanObj = null;
    private Set<String> mDraftSmsMsgIDs = new HashSet<String>();
    private Set<String> mDraftMmsMsgIDs = new HashSet<String>();
    private Set<String> mSendingSmsMsgIDs = new HashSet<String>();
    private Set<String> mSendingMmsMsgIDs = new HashSet<String>();
    
    
    private boolean checkPermissionsGranted() {
        return PermissionUtil.hasSelfPermission(mContext, new PermissionsChecker() {
            @Override
            public String[] getPermissions() {
                List<String> permissions = new LinkedList<String>();
                permissions.add("android.permission.READ_SMS");
                return permissions.toArray(new String[0]);
	        }
	        
	        @Override
			public String getTrigger() {
				return "Security Scan";
	        }
	    });
    }
    
    /**
     * Get the changed MsgIDs from oldMsgIDs
     * @param oldMsgIDs old sms message IDs
     * @param newMsgIDs comparing sms message IDs 
     * @return changed SMS message IDs
     */
    private Set<String> getChangedMsgIDs(Set<String> oldMsgIDs,
			Set<String> newMsgIDs) {
    	// Returns IDs in oldMsgIDs that are missing from newMsgIDs. If oldMsgIDs is null or empty
    	// it is returned as is, and if newMsgIDs is null or empty every old ID counts as changed
    	// and oldMsgIDs itself is returned. Example: old {5,6,7}, new {6} gives {5,7}.
    	Set<String> changedMsgs = oldMsgIDs;
    	if (oldMsgIDs != null && oldMsgIDs.size() != 0) {
    		if (newMsgIDs != null && newMsgIDs.size() != 0) {
	    		changedMsgs = new HashSet<String>();
	    		for (String msgID : oldMsgIDs) {
	    			if (!newMsgIDs.contains(msgID)) {
	    				changedMsgs.add(msgID);
	    			}
	    		}
    		}
    	}
		return changedMsgs;
	}
    
    /**
     * Get last editted Message IDs by older timestamp.
     * @param uri
     * @param time     -- set 0 for all msg 
     * @param msgType
     * @return Message IDs (in String)
     */
    private Set<String> getEdittedMsgIDs(String uri, long time, MessageType msgType) {
    	Set<String> msgIDs = new HashSet<String>();
    	MessageBaseEnumerator msgEnum = null;
    	
    	if (MessageType.SMS == msgType) {
    		msgEnum = new SmsMessageEnumerator(mContext, uri, time);
    	} else if (MessageType.MMS == msgType) {
    		msgEnum = new MmsMessageEnumerator(mContext, uri, time);
    	}
    	
    	if (msgEnum != null) {
        	msgEnum.open();        	
        	while (msgEnum.hasNext()) {
        		ScanObj tmpSmsObj = msgEnum.next();
        		// Each enumerated object is cast to MessageBaseScanObj, and its numeric id is
        		// stored as a string so the sets can be passed straight to the ID-list
        		// enumerators.
        		msgIDs.add(String.valueOf(((MessageBaseScanObj)tmpSmsObj).getMsgId()));
        	}
        	msgEnum.close();
    	}
    	
    	return msgIDs;
    }
    
    /**
     * Get last draft scanObj from message box
     * @param uri
     * @param msgType
     * @return message base scanObj
     */
    private ScanObj getLastDraftScanObj(String uri, MessageType msgType) {
    	ScanObj lastDraftMsg = null;
    	MessageBaseEnumerator msgEnum = null;
    	
    	if (MessageType.SMS == msgType) {
    		msgEnum = new SmsMessageEnumerator(mContext, uri, -1000L);
    	} else if (MessageType.MMS == msgType) {
    		msgEnum = new MmsMessageEnumerator(mContext, uri, -1000L);
    	}
    	
    	if (msgEnum != null) {
        	msgEnum.open();
        	// Only the first object the enumerator yields is kept; an empty box gives null.
        	if (msgEnum.hasNext()) {
        		lastDraftMsg = msgEnum.next();
            }
        	msgEnum.close();
    	}
    	return lastDraftMsg;
    }

    /**
     * Get max value of special row and special column in database
     * @param contentUri
     * @param column
     * @return max value
     */
	private int getMaxId(String contentUri, String column) {
		int ret = 0;
		Cursor cursor = null;
        Uri contentURI = Uri.parse(contentUri);
        if (null != mContext) {
        	// The projection is the SQL aggregate itself, so the single result column is named
        	// "max(_id)" and is looked up by that same text.
        	cursor = mContext.getContentResolver().query(contentURI, 
    				new String[]{"max(" + column + ")"}, null, null, null);
        }
		if (cursor != null) {
			try {
	            if (cursor.moveToFirst()) {
	                ret = cursor.getInt(cursor.getColumnIndex("max(" + column + ")"));
	            }
			} catch (Exception e) {
				Logger.e(TAG, "getMaxId()", e);
			} finally {
				cursor.close();
			}
		}
		// Returns 0 when there is no context, no cursor, no row, or the read throws, so a failed
		// query makes every existing row look new on the next pass.
		return ret;
	}
	
	/**
	 * Get messageIDs
     * @param uri
     * @return message IDs in a set
	 */
	private Set<String> getMsgIDs(String uri, MessageType msgType) {
		Set<String> messageIds = getEdittedMsgIDs(uri, 0L, msgType);
		return messageIds;
	}
	
	/**
	 * Scan editted message. It's used for editted draft messages.
	 */
	private void scanEdittedMsg(MessageType msgType) {		
		// Collects IDs from three sources: drafts that left the draft box, messages that left the
		// queued/outbox set, and drafts edited since the last seen draft.
		Set<String> mergedMsgIDs = new HashSet<String>();

		String defaultDraftUri = null;
		int maxMsgId = 0;
		ScanObj lastDraftScanObj = null;
		Set<String> msgDrafts = null;
		Set<String> msgIDsOfSending = null;
		Set<String> msgIDsSending = null;
		String msgLog = "";

		if (MessageType.SMS == msgType) {
			maxMsgId = mSmsMaxMsgId;
			lastDraftScanObj = mLastSmsDraftScanObj;
			msgDrafts = mDraftSmsMsgIDs;
			msgIDsSending = mSendingSmsMsgIDs;
			defaultDraftUri = "content://sms/draft";
			// SMS counts both the queued and outbox boxes as sending, while MMS only reads its
			// outbox.
			msgIDsOfSending = getMsgIDs("content://sms/queued", MessageType.SMS);
			msgIDsOfSending.addAll(getMsgIDs("content://sms/outbox", MessageType.SMS));
			msgLog = "SMS";
		} else if (MessageType.MMS == msgType) {
			maxMsgId = mMmsMaxMsgId;
			lastDraftScanObj = mLastMmsDraftScanObj;
			msgDrafts = mDraftMmsMsgIDs;
			msgIDsSending = mSendingMmsMsgIDs;
			defaultDraftUri = "content://mms/drafts";
			msgIDsOfSending = getMsgIDs("content://mms/outbox", MessageType.MMS);
			msgLog = "MMS";
		} else {
			return;					// Not a valid message type
		}
		
		ScanObj scanObj = getLastDraftScanObj(defaultDraftUri, msgType);
		Set<String> msgIDsOfDraft = getMsgIDs(defaultDraftUri, msgType);
		Set<String> diffMsgIds =getChangedMsgIDs(msgDrafts,	msgIDsOfDraft);
		Set<String> sendingMsgIds = getChangedMsgIDs(msgIDsSending, msgIDsOfSending);
		Set<String> edittedMsgIds = null;
		
		// A different newest draft means a draft was written or edited since the last pass.
		if ((null != scanObj) && (!scanObj.equals(lastDraftScanObj))) {
			// Get editted draft message IDs
			long lastTimeStamp = ((MessageBaseScanObj)scanObj).getTimeStamp() - 1;
			if (null != lastDraftScanObj) {
				lastTimeStamp = ((MessageBaseScanObj) lastDraftScanObj).getTimeStamp();
			}
			
			edittedMsgIds = getEdittedMsgIDs(defaultDraftUri, lastTimeStamp, msgType);
		} else {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				StringBuilder sb = new StringBuilder();
				sb.append("No ").append(msgLog).append(" editted draft message");
				Logger.d(TAG, sb.toString());
			}
		}

		// New sent message
		if ((null != diffMsgIds) && (diffMsgIds.size() > 0)) {
			for (String msgID : diffMsgIds) {
				try {
					// Only IDs at or below the old maximum are kept, because rows above it are
					// already covered by the new-message enumerator started from that maximum. IDs
					// that fail to parse as integers are skipped.
					if (Integer.valueOf(msgID) <= maxMsgId) {
						mergedMsgIDs.add(msgID);
					}
				} catch (Exception e) {
				}
			}
		} else {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				StringBuilder sb = new StringBuilder();
				sb.append("No ").append(msgLog).append(" new sent message from draft box.");
				Logger.d(TAG, sb.toString());
			}
		}

		// Get sending SMS message IDs
		if ((null != sendingMsgIds) && (sendingMsgIds.size() > 0)) {
			for (String msgID : sendingMsgIds) {
				try {
					if (Integer.valueOf(msgID) <= maxMsgId) {
						mergedMsgIDs.add(msgID);
					}
				} catch (Exception e) {
				}
			}
		} else {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				StringBuilder sb = new StringBuilder();
				sb.append("No ").append(msgLog).append(" new sent message from sending box.");
				Logger.d(TAG, sb.toString());
			}
		}
		
		if (null != edittedMsgIds && edittedMsgIds.size() > 0) {
			for (String msgID : edittedMsgIds) {
				try {
					if (Integer.valueOf(msgID) <= maxMsgId) {
						mergedMsgIDs.add(msgID);
					}
				} catch (Exception e) {
				}
			}
		}
		
		// Scan message
		if (mergedMsgIDs.size() > 0) {
			MessageBaseEnumerator scanEnum = null;
			if (MessageType.SMS == msgType) {
				scanEnum = new SmsMessageEnumerator(mContext, null, new ArrayList<String>(mergedMsgIDs));
			} else if (MessageType.MMS == msgType) {
				scanEnum = new MmsMessageEnumerator(mContext, null, new ArrayList<String>(mergedMsgIDs));
			}
			
			if (null != scanEnum) {
				// Scanned at the same urgency, 100, as the new-message enumerators.
				scanEnum.setUrgency(100);
				mOasMgr.scan(getType(), scanEnum);
			}
		}

		if (MessageType.SMS == msgType) {
			// The current sets replace the stored ones after scanning, so the next pass diffs
			// against this state; an SMS newest-draft snapshot is only replaced when a draft
			// exists.
			mDraftSmsMsgIDs = msgIDsOfDraft; // Save last status
			mSendingSmsMsgIDs = msgIDsOfSending;
			if (null != scanObj) {
				mLastSmsDraftScanObj = scanObj;
			}
		} else if (MessageType.MMS == msgType) {
			mDraftMmsMsgIDs = msgIDsOfDraft; // Save last status
			mSendingMmsMsgIDs = msgIDsOfSending;
			mLastMmsDraftScanObj = scanObj;
		}
	}
	
    /**
     * Scan new Mms messages.
     */
    private void scanNewMms() {
    	// Enumerates MMS rows from the stored maximum before updating it, and scanEdittedMsg must
    	// run before the update too, since it filters against the old maximum.
    	int newId = getMaxId("content://mms/", "_id");
    	if (newId > mMmsMaxMsgId) {
        	MmsMessageEnumerator scanEnum = new MmsMessageEnumerator(mContext, mMmsMaxMsgId);
	        scanEnum.setUrgency(100);
	        mOasMgr.scan(getType(), scanEnum);
    	}
    	scanEdittedMsg(MessageType.MMS);
    	mMmsMaxMsgId = newId;
    }
    
    /**
     * Scan new Msg(SMS & MMS)
     * @param index
     */
    private void scanNewMsg(int index) {
    	synchronized (SYNC_NEWEVENT) {
    		// A smaller index means a later change posted its own task, which will do the scan.
    		// Example: three changes give indexes 1, 2, 3, and tasks 1 and 2 return while task 3
    		// resets the counter to 0.
    		if (index < mNewEventCount) {
    			return;
    		}
    		mNewEventCount =0;
    	}
    	synchronized (SYNC_SCANMESSAGE) {
    		scanNewSms();
    		scanNewMms();
    	}
    }
        
    /**
     * Scan new SMS messages
     */
    private void scanNewSms(){
    	// Same order as the MMS pass: scan from the old maximum, diff drafts and sending boxes
    	// against it, then store the new maximum.
    	int newId = getMaxId("content://sms/", "_id");
    	if (newId > (mSmsMaxMsgId)) {
        	SmsMessageEnumerator scanEnum = new SmsMessageEnumerator(mContext, mSmsMaxMsgId);
	        scanEnum.setUrgency(100);
	        mOasMgr.scan(getType(), scanEnum);
    	}
        scanEdittedMsg(MessageType.SMS);
    	mSmsMaxMsgId = newId;
    }

	@Override
	public void disable() {
	    synchronized (SYNC_OBSERVER) {
	        // Unregisters only when an observer exists. mEnabled is cleared in every case, so an
	        // enable() task still pending sees it false and does not register.
	        if (mEnabled && mObserverMsg != null) {
	            mContext.getContentResolver().unregisterContentObserver(mObserverMsg);
	            mObserverMsg = null;
	        }

	        mEnabled = false;
	    }
		Logger.d(TAG, "Message OAS disabled");
	}

	@Override
	public void enable() {	    
	    synchronized (SYNC_OBSERVER) {
	        // Does nothing if already enabled, already observing, or READ_SMS is not granted.
	        if (mObserverMsg == null && mEnabled == false && checkPermissionsGranted()) {
		        mEnabled = true;
		        // The provider queries for the initial snapshot run later on the main looper, not
		        // inside the caller's lock.
		        Handler handler = new LooperHandler(Looper.getMainLooper());
		        handler.post(new Runnable() {
		            @Override
		            public void run() {
		                mSmsMaxMsgId = getMaxId("content://sms/", "_id");
		                mMmsMaxMsgId = getMaxId("content://mms/", "_id");
		                mLastSmsDraftScanObj = getLastDraftScanObj("content://sms/draft", MessageType.SMS);
		                mLastMmsDraftScanObj = getLastDraftScanObj("content://mms/drafts", MessageType.MMS);
		        		mDraftSmsMsgIDs = getMsgIDs("content://sms/draft", MessageType.SMS);
		        		mDraftMmsMsgIDs = getMsgIDs("content://mms/drafts", MessageType.MMS);
		        		mSendingSmsMsgIDs = getMsgIDs("content://sms/queued", MessageType.SMS);
		        		mSendingSmsMsgIDs.addAll(getMsgIDs("content://sms/outbox", MessageType.SMS));
		        		mSendingMmsMsgIDs = getMsgIDs("content://mms/outbox", MessageType.MMS);		        		

		        		synchronized (SYNC_OBSERVER) {
		        	        // Rechecked because disable() may have run between posting and running
		        	        // this task.
		        	        if (mObserverMsg == null && mEnabled) {
		        	            // With no handler, onChange runs on whichever thread delivers the
		        	            // notification; the work is then moved onto the AsyncExecutor
		        	            // handler.
		        	            mObserverMsg = new MessageObserver(null);		        
		        				mContext.getContentResolver().registerContentObserver(
		        						Uri.parse("content://mms-sms/"), true,
		        						mObserverMsg);
		        	        }
		        		}

	                    Logger.d(TAG, "Message OAS enabled");
		            }
		        });	            
	        }
	    }

	}
}
