package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.ArrayList;
import java.util.List;

/**
 * It's to enumerate SMS messages 
 */
public class SmsMessageEnumerator extends MessageBaseEnumerator {
	private static final String TAG = "SmsMessageEnumerator";

	private Cursor mCursor = null;
	/**
	 * Create an Sms message enumerator.
	 * @param context Current context
	 */
	public SmsMessageEnumerator(Context context) {
		super(context, "content://sms/");
	}
	
	/**
	 * Create an Sms message enumerator.
	 * @param context Current context
	 * @param baseMessageID the base message ID, only scan messages whose IDs are 
	 * greater than baseMessageID 
	 */
	public SmsMessageEnumerator(Context context, int baseMessageID) {
		super(context, "content://sms/");
		// A positive ID makes open() ignore any list of specified IDs.
		mBaseMessageID = baseMessageID;
	}
	
	/**
	 * Create an Sms message enumerator.
	 * @param context Current context
	 * @param specifiedMsgBoxes only scan messages in these message boxes
	 * @param ids only scan messages with these IDs
	 */
	public SmsMessageEnumerator(Context context, List<Integer> specifiedMsgBoxes, List<String> ids) {
		super(context, "content://sms/");
		mSpecifiedIDs = ids;
		mSpecifiedMsgBoxes = specifiedMsgBoxes;
	}
	
	/**
	 * @param context Current context
	 * @param smsOrMms content URI to enumerate
	 * @param baseTimeStamp only scan messages newer than this timestamp
	 */
	public SmsMessageEnumerator(Context context, String smsOrMms, long baseTimeStamp) {
		super(context, smsOrMms);
		mBaseTimeStamp = baseTimeStamp;
	}
	
	@Override
	public void close() {
        // Clears the index and progress, so the next findNext without open returns null until a
        // new cursor exists.
        this.mScanObjIndex = 0;
        this.mCurrentProgress = 0f;
        
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    protected ScanObj findNext() {
        ScanObj scanObj = null;
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
        	Logger.debug(TAG, "find next mCursor = " + mCursor);
        }
        if (mContext != null && mUri != null && mCursor != null) {
            try {
                int count = mCursor.getCount();
                if (mScanObjIndex < count) {
                    
                    if (mCursor.moveToPosition(mScanObjIndex)) {
                        scanObj = new SmsMessageScanObj(mContext, mCursor);
                        this.mScanObjIndex ++;
                        // Progress is the fraction of rows consumed, e.g. 3 of 12 rows gives 0.25.
                        this.mCurrentProgress = (Float.valueOf(this.mScanObjIndex)) / count;
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, "findNext()", e);
            }
        }
        
        return scanObj;
    }

    @Override
    public String getEnumeratorName() {
		return this.getClass().getName();
	}

    @Override
    public String getSupportedContentType() {
        return ContentType.SMS.getTypeString();
    }

    @Override
    public void open() {
        if (mContext != null && mUri != null) {
            if (this.mCursor != null) {
                mCursor.close ();
            }
            
            // Builds a selection whose placeholders are bound from params in the order they are
            // appended. For example: "(_id=? or _id=?) and (type=?) and date>?".
            StringBuilder sb = new StringBuilder ();
            ArrayList<String> params = new ArrayList<String>();
            
            if (mBaseMessageID > 0) {
            	sb.append ("_id").append (">? ");
            	params.add(String.valueOf(mBaseMessageID));
            } else if(mSpecifiedIDs!= null && mSpecifiedIDs.size() > 0){
            	// The ID alternatives are parenthesised so that the following " and " applies to
            	// the whole group.
            	sb.append("(");
            	for(int i=0; i<mSpecifiedIDs.size(); i++){
            		if(i != 0){
            			sb.append(" or ");
            		}
            		sb.append("_id")
            		.append("=?");
            		params.add(mSpecifiedIDs.get(i));
            	}
            	sb.append(")");
            }
            //only enumerate specified msg box
            if(mSpecifiedMsgBoxes != null && mSpecifiedMsgBoxes.size() > 0){
            	if(sb.length() > 0){
            		sb.append(" and ");
            	}
            	sb.append("(");
            	for(int i=0; i<mSpecifiedMsgBoxes.size(); i++){
            		if(i != 0){
            			sb.append(" or ");
            		}
            		sb.append("type")
            		.append("=?");
            		params.add(String.valueOf(mSpecifiedMsgBoxes.get(i)));
            	}
            	sb.append(")");
            }
            
            //if the timestamp is less 0, skip the check
            if(mBaseTimeStamp >= 0){
            	if(sb.length() > 0){
            		sb.append(" and ");
            	}
            	sb.append("date").append(">?");
            	params.add(String.valueOf(mBaseTimeStamp));
            }

            StringBuilder queryOrder;
            queryOrder = new StringBuilder("date");
            //scan the latest sms first
            if(mBaseTimeStamp == -1000L){
            	queryOrder.append(" DESC");
            }
            try{
                mCursor = mContext.getContentResolver ().query (
                        mUri, null, sb.toString (), params.toArray(new String[params.size()]), queryOrder.toString());
            }catch (Exception e) {
                Logger.warn(TAG, "open exception:", e);
            }
            
            // Enumeration restarts from the first row after every open.
            mScanObjIndex = 0;
        }
    }
    
    @Override
    public void reset() {
        mScanObjIndex = 0;
        mCurrentProgress = 0f;
    }

}
