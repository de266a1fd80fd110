/*
 * The constructor posts this object to AsyncExecutor; run then loads the manual-mode available and
 * optimizable settings from OptimizationManager and posts the supplied callback through
 * UiThreadUtils. Callers read the loaded values through the getters once the callback runs.
 */
package com.zenrivio.batteryadvisor.utils;

import android.content.Context;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;

public class OptimizationManagerAdapter implements Runnable{
    /**
     * Until run has completed, the getters return these placeholder modes and false, so the values
     * should be read from the callback.
     */
    private Mode mAvailables = new Mode("invalid");
    private Mode mOptimizables = new Mode("invalid");
    private boolean mHasOptimizables = false;
    private Runnable mRunnable;
    private Context mContext;

    public OptimizationManagerAdapter(Context context, Runnable runnable){
        mContext = context.getApplicationContext();
        mRunnable = runnable;
        // Posting comes last so that mContext and mRunnable are already assigned when run
        // executes.
        AsyncExecutor.getInstance().post(this);
    }

    private void update(){
        mAvailables = OptimizationManager.getInstance(mContext).getAvailables("manual");
        mOptimizables = OptimizationManager.getInstance(mContext).getOptimizables("manual");
        mHasOptimizables = OptimizationManager.getInstance(mContext).hasOptimizables("manual");
    }

    public Mode getAvailables() {
        return mAvailables;
    }

    public Mode getOptimizables() {
        return mOptimizables;
    }

    public boolean hasOptimizables() {
        return mHasOptimizables;
    }

    @Override
    public void run() {
        update();
        UiThreadUtils.getInstance().post(mRunnable);
    }
}
