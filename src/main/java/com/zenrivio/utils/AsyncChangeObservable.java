/*
 * Coalesces change notifications: any number of dispatchChange calls made before the posted
 * runnable runs lead to one onChanged call per observer, delivered on the handler from
 * AsyncExecutor. The mToNotify flag, guarded by the runnable's own monitor, records whether a post
 * is outstanding. The runnable clears it before notifying, so a change raised during delivery
 * posts again.
 */
package com.zenrivio.utils;

import android.os.Handler;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;

public class AsyncChangeObservable<T extends ChangeObserver> implements
        ChangeObservable<T>
{
    private static final String TAG = "AsyncChangeObservable";

    private final SnapshotList<ChangeObserver> mObservers;

    private boolean mToNotify = false;

    private final Runnable mNotifyRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            boolean notify;

            // Locks the runnable itself, the same monitor dispatchChange takes, so reading and
            // clearing the flag cannot interleave with a new post.
            synchronized (this)
            {
                notify = mToNotify;
                mToNotify = false;
            }

            if (notify)
                for (ChangeObserver ob : mObservers.getAll())
                    try
                    {
                        // An exception from one observer is logged and the remaining observers are
                        // still notified.
                        ob.onChanged();
                    }
                    catch (Exception e)
                    {
                        Logger.warn(TAG, "dispatchChange()", e);
                    }
        }
    };

    private final Handler mNotifyHandler;

    public AsyncChangeObservable()
    {
        mObservers = new SnapshotList<ChangeObserver>();
        mNotifyHandler = AsyncExecutor.getHandler();
    }

    public AsyncChangeObservable(int capacity)
    {
        mObservers = new SnapshotList<ChangeObserver>(capacity);
        mNotifyHandler = AsyncExecutor.getHandler();
    }

    public AsyncChangeObservable(SnapshotList<ChangeObserver> observers)
    {
        mObservers = observers;
        mNotifyHandler = AsyncExecutor.getHandler();
    }

    @Override
    public void addObserver(T observer)
    {
        mObservers.add(observer);
    }

    @Override
    public void dispatchChange()
    {
        synchronized (mNotifyRunnable)
        {
            // Skips posting when one is already pending or nobody listens; the flag holds the post
            // result, so a failed post leaves it false and a later call can try again.
            if (!mToNotify && mObservers.size() != 0)
                mToNotify = mNotifyHandler.post(mNotifyRunnable);
        }
    }

    @Override
    public int numberOfObservers()
    {
        return mObservers.size();
    }

    @Override
    public void removeObserver(T observer)
    {
        mObservers.remove(observer);
    }
}
