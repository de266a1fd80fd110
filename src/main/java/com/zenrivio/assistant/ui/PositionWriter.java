/*
 * Saves the floating icon's left and bottom coordinates in AssistantSettings without blocking the
 * caller, using one pair of keys for landscape and another for every other orientation. write
 * records the latest values and reposts this runnable on the AsyncExecutor handler after removing
 * any copy still queued. A burst of calls made before the handler runs therefore produces a single
 * write carrying the last values. run copies the three fields under the same lock, so one write
 * never mixes values from two calls. The getters read the same keys back and fall back to the
 * given default.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.assistant.storage.AssistantSettings;

/**
 * Posts the writing of the icon position to a handler, replacing any write still pending.
 */
class PositionWriter implements Runnable {
    private Handler mHandler;
    private Context mContext;
    
    private volatile int mOrientation;
    private volatile int mLeft;
    private volatile int mBottom;
    
    public PositionWriter(Context context) {
        mHandler = AsyncExecutor.getHandler();
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context.
        mContext = context.getApplicationContext();
    }
    
    private void writePositions(final int orientation, final int left, final int bottom) {
        // Any orientation other than landscape, including an undefined one, is stored under the
        // portrait keys.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AssistantSettings.setInt(mContext, "float_icon_landscape_l",
                    left);
            AssistantSettings.setInt(mContext, "float_icon_landscape_b",
                    bottom);
        } else {
            AssistantSettings.setInt(mContext,
                    "float_icon_portrait_l", left);
            AssistantSettings.setInt(mContext,
                    "float_icon_portrait_b", bottom);
        }
    }
    
    int getPositionBottom(int orientation, int def) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                AssistantSettings.getInt(mContext, "float_icon_landscape_b", def) :
                AssistantSettings.getInt(mContext, "float_icon_portrait_b", def);        
    }
    
    int getPositionLeft(int orientation, int def) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                AssistantSettings.getInt(mContext, "float_icon_landscape_l", def) :
                AssistantSettings.getInt(mContext, "float_icon_portrait_l", def);        
    }
    
    @Override
    public void run() {
        int orientation;
        int left;
        int bottom;
        synchronized (this) {
            orientation = mOrientation;
            left = mLeft;
            bottom = mBottom;
        }
        
        writePositions(orientation, left, bottom);
    }
    
    public void write(int orientation, int left, int bottom) {
        synchronized (this) {
            mOrientation = orientation;
            mLeft = left;
            mBottom = bottom;
            
            // For example, write(L, 10, 20) followed by write(L, 30, 40) before the handler runs
            // leaves one queued run, and that run stores 30 and 40.
            mHandler.removeCallbacks(this);   // remove previous one
            mHandler.post(this);
        }
    }
}
