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
 * Walks the MMS rows queried by open, one scan object per row in date order; findNext returns null
 * once the rows run out.
 */
public class MmsMessageEnumerator extends MessageBaseEnumerator {

	private static final String TAG = "MmsMessageEnumerator";

	/**
	 * Count of mms
	 */
	private int mMmsBodyCount = 0;
	
	/**
	 * MmsMessage body classify cursor
	 */
	private Cursor mBodyCursor = null;
	
	/**
	 * Constructor
	 * @param ctx Android context
	 */
	public MmsMessageEnumerator(Context ctx) {
		super(ctx, "content://mms/");
	}

	/**
	 * Constructor
	 * @param ctx Android context
	 * @param baseMsgID only messages with a greater id are enumerated
	 */
	public MmsMessageEnumerator(Context ctx, int baseMsgID) {
		super(ctx, "content://mms/");
		mBaseMessageID = baseMsgID;
	}
	
	/**
	 * Constructor
	 * @param ctx Android context
	 * @param uriPath uri path
	 * @param baseTimeStamp time stamp filter for the enumerated messages
	 */
	public MmsMessageEnumerator(Context ctx, String uriPath, long baseTimeStamp) {
		super(ctx, uriPath);
		mBaseTimeStamp = baseTimeStamp;
	}
	
	/**
	 * Constructor
	 * @param ctx Android context
	 * @param specifiedMsgBoxes message boxes to enumerate
	 */
	public MmsMessageEnumerator(Context ctx, List<Integer> specifiedMsgBoxes) {
		super(ctx, "content://mms/");
		mSpecifiedMsgBoxes = specifiedMsgBoxes;
	}
	
	/**
	 * Constructor
	 * @param ctx Android context
	 * @param specifiedMsgBoxes message boxes to enumerate
	 * @param specifiedIDs message ids to enumerate
	 */
	public MmsMessageEnumerator(Context ctx, List<Integer> specifiedMsgBoxes, List<String> specifiedIDs) {
		super(ctx, "content://mms/");
		mSpecifiedIDs = specifiedIDs;
		mSpecifiedMsgBoxes = specifiedMsgBoxes;
	}
	
	/**
	* To find a MessageBody Scan Object
	*
	* @return an instance of MmsMessageBodyScanObj if there is an
	*         MMSMesasge found; Otherwise return null 
	* @see {@link #findNext()}
	*/
	private ScanObj doFindNextMessageBodyScanObj() {
		
		MmsMessageScanObj msgBodyObj = null;
		
		try
		{
			mMmsBodyCount = mBodyCursor.getCount();
			
			if(mScanObjIndex < mMmsBodyCount)
			{
				if(mBodyCursor.moveToPosition(mScanObjIndex))
				{
					msgBodyObj = new MmsMessageScanObj(mContext, mBodyCursor);
					
					// Progress is the share of rows returned so far; with 4 rows the third call
					// gives 3/4 = 0.75. The count is nonzero here because the index is below it.
					mCurrentProgress = ((float) (mScanObjIndex + 1)) / mMmsBodyCount;
					++mScanObjIndex;
				}
			}
		}
		catch (Exception ex)
		{
			Logger.debug(TAG, "doFindNextMessageBodyScanObj", ex);
		}
		
		return msgBodyObj;
	}
	
	@Override
	public void close() {
		
		// Resets position and progress so that a later open starts from the first row.
		mScanObjIndex = 0;
		mCurrentProgress = 0.0f;
		
		if(null != mBodyCursor)
		{
			mBodyCursor.close();
			mBodyCursor = null;
		}
	}

	@Override
	protected ScanObj findNext() {
		
		ScanObj nextScanObj = null;
		
		if(Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.debug(TAG, "find next "  + "mBodyCursor = " + mBodyCursor);
		}
		
		if(null != mContext && null != mUri && null != mBodyCursor)
		{	
			nextScanObj = doFindNextMessageBodyScanObj();
			
			if(nextScanObj != null)
			{
				MessageBaseScanObj mmsMessageBodyScanObj = (MessageBaseScanObj) nextScanObj;
				if(Logger.isLoggable(TAG, Log.DEBUG)){
					Logger.debug(TAG, "Msg Id = " + mmsMessageBodyScanObj.getMsgId() 
							+ "\nSubject = " + mmsMessageBodyScanObj.getSubject()
							+ "\nBody = " + mmsMessageBodyScanObj.getBody()
							+ "\nAddress = " + mmsMessageBodyScanObj.getAddress()
							+ "\nBox = "+mmsMessageBodyScanObj.getMsgBox()
							+ "\nDate = " + mmsMessageBodyScanObj.getTimeStamp()
							+ "\nProgress = " + mCurrentProgress);
				}
			}
		}
		
		return nextScanObj;
	}

	@Override
	public String getEnumeratorName() {
		return this.getClass().getName();
	}

	@Override
	public String getSupportedContentType() {
		return ContentType.MMS.getTypeString();
	}

	@Override
	public void open() {
		
		if(null != mBodyCursor)
		{
			mBodyCursor.close();
		}
		
		
		StringBuilder sbfSelect = new StringBuilder();
		List<String> listArg = new ArrayList<String>();
		StringBuilder sbfSortOrder = new StringBuilder();
		

		// A positive base id takes precedence: the id list is then ignored, and only rows with a
		// greater _id are selected.
		if(mBaseMessageID > 0)
		{
			sbfSelect.append("_id");
			sbfSelect.append(">? ");
			listArg.add(String.valueOf(mBaseMessageID));
		}
		else if(mSpecifiedIDs != null && mSpecifiedIDs.size() > 0)
		{
			sbfSelect.append("(");
			// For ids "5" and "9" this builds "(_id=? or _id=?)" with arguments ["5", "9"].
			for(int i = 0; i <  mSpecifiedIDs.size(); i++)
			{
				if(i != 0)
				{
					sbfSelect.append(" or ");
				}
				sbfSelect.append("_id");
				sbfSelect.append("=?");
				listArg.add(mSpecifiedIDs.get(i));
			}
			sbfSelect.append(")");
		}
		
		if(mSpecifiedMsgBoxes != null && mSpecifiedMsgBoxes.size() > 0)
		{
			if(sbfSelect.length() > 0)
				sbfSelect.append(" and ");
			
			sbfSelect.append("(");
			for(int i = 0; i < mSpecifiedMsgBoxes.size(); i++)
			{
				if(i != 0)
					sbfSelect.append(" or ");
				sbfSelect.append("msg_box");
				sbfSelect.append("=?");
				listArg.add(String.valueOf(mSpecifiedMsgBoxes.get(i)));
			}
			sbfSelect.append(")");
		}
		
		// Only a non-negative timestamp filters by date, so -1000 both skips this filter and sorts
		// newest first.
		if (mBaseTimeStamp >= 0) {
			if(sbfSelect.length() > 0)
				sbfSelect.append(" and ");
            sbfSelect.append("date");
            sbfSelect.append(">?");
            listArg.add(String.valueOf(mBaseTimeStamp));
        }
		
		sbfSortOrder.append("date");
		// -1000 requests the latest messages first
		if (mBaseTimeStamp == -1000L) {
			sbfSortOrder.append(" DESC");
		}
		
		try {
			// Arguments are collected in placeholder order (ids, then boxes, then date), so they
			// must stay in step with the selection text.
			mBodyCursor = mContext.getContentResolver().query( 
					mUri,
					null,																// Won't use any projections
					sbfSelect.toString(),												// selection 
					listArg.toArray(new String[0]),							// selectionArgs 
					sbfSortOrder.toString());											// sortOrder 
		}
		catch (SecurityException npe)
		{
            // When permission is denied on a first open, the cursor stays null, so findNext
            // returns null and nothing is enumerated.
            Logger.warn(TAG, "[open]Permission Denial: android.permission.READ_SMS", npe);
		}
	}

	@Override
	public void reset() {
		// Rewinds to the first row without querying again; the open cursor is kept.
		mScanObjIndex = 0;
		mCurrentProgress = 0.0f;

	}

}
