/*
 * Base for message enumerators: subclasses supply findNext and the content type, and this class
 * provides the prefetch-then-hand-out iteration that attaches progress and urgency to each object.
 * The other protected fields are not read here and are left to subclasses.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.List;

public abstract class MessageBaseEnumerator implements ContentEnumerator {
    private static final String TAG = "MessageBaseEnumerator";

    public static final long DESC_DATE   = -1000;

    protected Context mContext = null;
    protected Uri mUri = null;
    protected ScanObj mNextScanObj = null;
    protected float mCurrentProgress = 0.0f;
    protected int mScanObjIndex = 0;

    protected List<String> mSpecifiedIDs = null;
    protected List<Integer> mSpecifiedMsgBoxes = null;
    protected long mBaseTimeStamp = -1;
    protected int mBaseMessageID = -1;
    /**
     * Default weight, changed only through setWeight.
     */
    private float mWeight = 0.5f;
	/**
	 * Stays 0 until setUrgency is called, and is applied to every object that next returns.
	 */
	private int mUrgency;

    public MessageBaseEnumerator(Context context, String uriString) {
        if(context != null){
            mContext = context.getApplicationContext();
        }
        mUri = Uri.parse(uriString);
        Tracer.register(this, TAG);
    }

    protected abstract ScanObj findNext();

    public abstract String getSupportedContentType();

    @Override
    public float getWeight() {
        return mWeight;
    }

    @Override
    public boolean hasNext() {
        if(mNextScanObj == null){
            mNextScanObj = findNext();
        }
        return (mNextScanObj != null);
    }

    @Override
    public ScanObj next() {
        ScanObj ret = mNextScanObj;
        if(mNextScanObj == null){
            ret = findNext();
        }
        if(ret != null){
            ret.attachToken("DeviceContentEnumerator.Progress", mCurrentProgress);
             ret.setUrgency(mUrgency);
        }
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.debug(TAG, "progress : " + mCurrentProgress);
        }
        // Cleared on every call, so a prefetched object is returned once and the next call fetches
        // anew.
        mNextScanObj = null;
        return ret;
    }

	/**
	 * Set the urgency.
	 * 
	 * @param urgency
	 *            Urgency
	 */
	public final void setUrgency(final int urgency) {
		mUrgency = urgency;
	}

    public void setWeight(float weight){
        mWeight = weight;
    }
}
