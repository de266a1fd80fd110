/*
 * Routes activity results back to the code that asked for them. startActivityForResult tags each
 * launch with a request code from a rotating range and stores the listener under that code. The
 * hosting activity passes its results to onActivityResult, which looks up the listener and hands
 * it the result once. One instance is shared, created lazily.
 */
package com.zenrivio.dsf.threat;

import android.content.Intent;
import android.util.SparseArray;

import com.intel.android.log.Logger;

import java.lang.reflect.Method;

public final class ActivityResultBroker {
    
    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }
    
    private static ActivityResultBroker sInstance = null;
    public synchronized static ActivityResultBroker getInstance() {
        if(sInstance == null) {
            sInstance = new ActivityResultBroker();
        }
        return sInstance;
    }
    
    private final int mMinReqCode;
    private final int mMaxReqCode;
    private final SparseArray<ActivityResultListener> mListeners;
    
    private int mReqCode;
    
    private ActivityResultBroker() {
        // Codes cycle through 60001..63999, so after 63999 the next code is 60001 again.
        mMinReqCode = 60001;
        mMaxReqCode = 63999;
        mListeners = new SparseArray<ActivityResultListener>();
        
        mReqCode = mMinReqCode;
    }
    
    private void nextReqCode() {
        mReqCode++;
        if(mReqCode > mMaxReqCode) {
            mReqCode = mMinReqCode;
        }
    }
    
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        ActivityResultListener listener = mListeners.get(requestCode);
        if(listener != null) {
            // Removed before the callback so each code is answered only once; results with unknown
            // codes are ignored.
            mListeners.remove(requestCode);
            listener.onActivityResult(resultCode, data);
        }
    }
    
    /**
     * Start an activity for result
     */
    public synchronized void startActivityForResult(final Object activity, final Intent intent,final ActivityResultListener listener) {
        // Launches through the host's public startActivityForResult(Intent, int), found by
        // reflection. The listener is stored before the launch; on any failure it is removed again
        // and IllegalArgumentException is thrown. The code advances only after a successful
        // launch.
        Method method = null;
        try {
            method = activity.getClass().getMethod("startActivityForResult", new Class[] {Intent.class,Integer.TYPE});
        }catch(NoSuchMethodException e) {
            Logger.log("ActivityResultBroker", "startActivityForResult", e);
        }
        mListeners.put(mReqCode, listener);
        try {
            method.invoke(activity, new Object[] {intent,Integer.valueOf(mReqCode)});
        }catch(Exception e) {
            Logger.log("ActivityResultBroker", "startActivityForResult", e);
            mListeners.remove(mReqCode);
            throw new IllegalArgumentException("Invalid host provided");
        }
        nextReqCode();
    }
}
