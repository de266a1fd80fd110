/*
 * Routes sequential broadcasts to subscribers kept per port, where a port is the class name of a
 * receiver component that is switched on while the port has subscribers and off once its last one
 * is removed. Broadcasts arrive through the SequentialBroadcastService observer callback and are
 * wrapped in a DispatchingTask that runs on the manager's executor. The task walks the port's
 * subscribers from highest to lowest priority and hands each matching receiver the intent. A
 * SequentialBroadcastReceiver can pause the walk with goAsync until its PendingBroadcast finishes,
 * or stop it with setAborted. A partial wake lock is held while a walk runs, and Broadcast.end()
 * is called once the walk completes or is aborted.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.PriorityList;
import com.intel.android.log.Logger;
import com.intel.android.service.GenericDelegable;
import com.intel.android.service.ServiceManager;
import com.intel.android.inflater.Inflater;
import com.zenrivio.sequentialevent.SequentialBroadcastReceiver.PendingBroadcast;
import com.zenrivio.sequentialevent.SequentialBroadcastReceiver.SequentialBroadcast;
import com.zenrivio.sequentialevent.SequentialBroadcastService.Broadcast;
import com.zenrivio.sequentialevent.SequentialBroadcastService.BroadcastObserver;
import com.zenrivio.sequentialevent.SequentialReceiverRegistrationAgent.ReceiverDeclaration;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class SequentialReceiverManagerImpl extends GenericDelegable implements Inflater.ItemContainer<Object>, BroadcastObserver, SequentialReceiverManager
{
    private static final String TAG = "SequentialReceiverManagerImpl";

    /**
     * Port class name to its subscribers, ordered by SubscriberComparator; every read or write
     * holds this map's monitor.
     */
    private final Map<String, PriorityList<SequentialBroadcastSubscriber>> mSubscribers = new HashMap<String, PriorityList<SequentialBroadcastSubscriber>>();
    private final ExecutorService mExecutor;

    public SequentialReceiverManagerImpl(Context context)
    {
        super(context);

        mExecutor = AsyncExecutor.newExecutor(1, TAG);

        // Registers this instance to receive onReceiveBroadcast callbacks from the service.
        SequentialBroadcastService.setObserver(this);
    }

    /**
     * Inflation constructor; the attributes are ignored.
     */
    public SequentialReceiverManagerImpl(Context context, AttributeSet attrs)
    {
        this(context);
    }

    /**
     * Creating the list for a port also enables that port's receiver component, so the component
     * turns on exactly when its first subscriber arrives.
     */
    private final void addSubscriber(String port, SequentialBroadcastSubscriber subscriber)
    {
        synchronized(mSubscribers)
        {
            PriorityList<SequentialBroadcastSubscriber> subscribers = mSubscribers.get(port);

            if(subscribers == null)
            {
                subscribers = new PriorityList<SequentialBroadcastSubscriber>(new SubscriberComparator());
                mSubscribers.put(port, subscribers);

                enablePortReceiver(port, true);
            }

            subscribers.add(subscriber);
        }
    }

    /**
     * The port string is used as the component's class name. A failure is only logged, so the
     * subscriber map stays updated even if the component state could not be changed.
     */
    private final void enablePortReceiver(final String port, boolean enable)
    {
        try
        {
            getContext().getPackageManager().setComponentEnabledSetting(//
                    new ComponentName(getContext(), port), //
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, //
                    PackageManager.DONT_KILL_APP);
        }
        catch(Exception e)
        {
            if(Logger.isLoggable(TAG, Log.WARN))
            {
                Logger.warn(TAG, "enablePortReceiver(" + port + ", " + enable + ")", e);
            }
        }
    }

    /**
     * Blocks until the ServiceManager is initialized. It is called from DispatchingTask.run, so
     * the wait happens on the executor thread, not on the broadcast caller. A port with no
     * subscribers yields an empty list, which dispatches to nobody.
     */
    private final Collection<SequentialBroadcastSubscriber> getSubscriber(String port)
    {
        // Wait until the service manager has been initialized
        ServiceManager serviceMgr = ServiceManager.getInstance(getContext());
        serviceMgr.waitInitialization();

        synchronized(mSubscribers)
        {
            PriorityList<SequentialBroadcastSubscriber> subscribers = mSubscribers.get(port);

            if (subscribers != null)
            {
                return subscribers.getAll();
            }
        }

        return Collections.emptyList();
    }

    /**
     * Matching uses the subscriber's equals, and the subscriber is removed from every port that
     * holds it. A port whose list remove call returns 0 is dropped and its receiver component is
     * disabled, which mirrors addSubscriber.
     */
    private final void removeSubscriber(SequentialBroadcastSubscriber subscriber)
    {
        synchronized(mSubscribers)
        {
            Iterator<Map.Entry<String, PriorityList<SequentialBroadcastSubscriber>>> portIter = mSubscribers.entrySet().iterator();
            while (portIter.hasNext())
            {
                Map.Entry<String, PriorityList<SequentialBroadcastSubscriber>> entry = portIter.next();

                if(entry.getValue().remove(subscriber) == 0)
                {
                    portIter.remove();
                    enablePortReceiver(entry.getKey(), false);
                }
            }
        }
    }

    @Override
    public void addItem(Object component)
    {
        // Only registration agents are supported. Each declaration names a receiver class, so it
        // goes through the static-subscriber overload of registerReceiver.
        if(component instanceof SequentialReceiverRegistrationAgent)
        {
            List<ReceiverDeclaration> declarations = ((SequentialReceiverRegistrationAgent) component).getReceiverDeclarations();
            for(ReceiverDeclaration declaration : declarations)
            {
                registerReceiver(declaration.receiver, declaration.filter, declaration.port);
            }
        }
        else if(Logger.isLoggable(TAG, Log.WARN))
        {
            Logger.warn(TAG, "addItem() doens't support " + component.getClass());
        }
    }

    @Override
    public void dispatchBroadcast(BroadcastReceiver port, Intent intent)
    {
        SequentialBroadcastService.dispatchBroadcast(getContext(), port, intent);
    }

    @Override
    public String getName()
    {
        return "mfe.sequential-receiver";
    }

    @Override
    public void onFinishInflate()
    {
        //do nothing here
    }

    @Override
    public void onReceiveBroadcast(Broadcast broadcast)
    {
        // Each broadcast becomes its own task; the task also resubmits itself later if a receiver
        // goes async.
        mExecutor.submit(new DispatchingTask(getContext(), broadcast));
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter, Class<? extends BroadcastReceiver> port)
    {
        addSubscriber(port.getName(), new DynamicBroadcastSubscriber(receiver, filter));
    }

    @Override
    public void registerReceiver(Class<? extends BroadcastReceiver> receiver, IntentFilter filter, Class<? extends BroadcastReceiver> port)
    {
        addSubscriber(port.getName(), new StaticBroadcastSubscriber(receiver, filter));
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        // A new subscriber with a null filter serves only as the equals key for removal.
        removeSubscriber(new DynamicBroadcastSubscriber(receiver, null));
    }

    /**
     * Walks one broadcast's subscribers and also serves as the SequentialBroadcast handle passed
     * to SequentialBroadcastReceivers. mCurrentReceiver and mAsync are guarded by this object's
     * monitor, so a receiver can call goAsync or setAborted only while it is the current receiver.
     */
    private final class DispatchingTask implements SequentialBroadcast, Comparable<DispatchingTask>, Runnable
    {
        private static final long POWER_AWAKE_TIMEOUT = 10000L;

        private final long mTimestamp;
        private final WakeLock mWakeLock;
        private final Broadcast mBroadcast;
        private final String mMimeType;

        /**
         * Once true, doDispatch stops before the next subscriber and ends the broadcast.
         */
        private boolean mAborted;
        /**
         * Set by goAsync while a receiver's onReceive is running; doDispatch checks it when
         * onReceive returns.
         */
        private boolean mAsync;

        private BroadcastReceiver mCurrentReceiver;
        private Set<SequentialBroadcastSubscriber> mHit;
        /**
         * Created on the first run; on later runs it keeps its position, so a resumed walk
         * continues with the next subscriber instead of starting over.
         */
        private Iterator<SequentialBroadcastSubscriber> mSubscribers;

        public DispatchingTask(Context context, Broadcast broadcast)
        {
            mTimestamp = SystemClock.elapsedRealtime();
            mHit = new HashSet<SequentialBroadcastSubscriber>();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Because the lock is not reference counted, repeated acquires across run, resume and
            // run again are released by a single release. The 10 000 ms timeout frees the lock if
            // nothing releases it.
            mWakeLock.setReferenceCounted(false);
            mWakeLock.acquire(POWER_AWAKE_TIMEOUT);

            mBroadcast = broadcast;
            // The type is resolved once and reused for every subscriber's filter match.
            mMimeType = broadcast.getIntent().resolveType(context);
        }

        private final void doDispatch()
        {
            while(!mAborted && mSubscribers.hasNext())
            {
                SequentialBroadcastSubscriber subscriber = mSubscribers.next();
                if(mHit.contains(subscriber))
                {
                    continue;
                }

                if(!subscriber.match(mBroadcast.getIntent(), mMimeType))
                {
                    continue;
                }

                BroadcastReceiver receiver = subscriber.getReceiver();
                if(receiver == null)
                {
                    continue;
                }

                try
                {
                    if(receiver instanceof SequentialBroadcastReceiver)
                    {
                        // onReceive runs under the monitor. A goAsync or setAborted call from
                        // inside onReceive re-enters on the same thread, while a finish call from
                        // another thread waits until mAsync has been read here.
                        synchronized(this)
                        {
                            mCurrentReceiver = receiver;
                            mAsync = false;

                            ((SequentialBroadcastReceiver) receiver).onReceive(getContext(), this);
                            // If the receiver did not go async, it stops being current, so later
                            // goAsync or setAborted calls from it are rejected.
                            if(!mAsync)
                            {
                                mCurrentReceiver = null;
                            }
                            else
                            {
                                // The receiver went async; dispatching resumes once it finishes
                                return;
                            }
                        }
                    }
                    else
                    {
                        // Plain receivers get the intent directly and cannot pause or abort the
                        // walk.
                        receiver.onReceive(getContext(), mBroadcast.getIntent());
                    }
                }
                catch(Exception e)
                {
                    // A throwing receiver is logged and the walk moves on to the next subscriber.
                    if(Logger.isLoggable(TAG, Log.WARN))
                    {
                        Logger.warn(TAG, receiver.getClass() + ".onReceive()", e);
                    }
                }
            }

            if(Logger.isLoggable(TAG, Log.DEBUG))
            {
                Logger.debug(TAG, "Broadcast [" + mBroadcast.getIntent() + "] took " + (SystemClock.elapsedRealtime() - mTimestamp));
            }

            // Reached only when the loop ends or is aborted; the async return above skips it until
            // the walk later resumes and finishes.
            mBroadcast.end();
        }

        private final void onPendingFinished(BroadcastReceiver receiver, boolean aborted)
        {
            synchronized(this)
            {
                // A finish is accepted only from the receiver that went async and only once,
                // because mCurrentReceiver is cleared right after.
                if(mCurrentReceiver != receiver || !mAsync)
                {
                    if(Logger.isLoggable(TAG, Log.WARN))
                    {
                        Logger.warn(TAG, "Missequence onPendingFinished(" + receiver.getClass() + ") call!");
                    }

                    return;
                }

                mCurrentReceiver = null;
            }

            // finish(true) stops the rest of the walk; finish(false) lets it continue when the
            // task runs again.
            mAborted = aborted;

            if(Logger.isLoggable(TAG, Log.WARN))
            {
                Logger.debug(TAG, receiver.getClass()+ " onPendingFinished(" + getIntent() + ", " + mAborted + ")");
            }

            // The lock is reacquired before resubmitting, because the earlier run released it when
            // the walk paused.
            mWakeLock.acquire(POWER_AWAKE_TIMEOUT);
            mExecutor.submit(this);
        }

        @Override
        public int compareTo(DispatchingTask another)
        {
            // Earlier tasks sort first; a task created at 1000 ms compares to one created at 1500
            // ms as -500.
            return (int) (this.mTimestamp - another.mTimestamp);
        }

        @Override
        public Intent getIntent()
        {
            return mBroadcast.getIntent();
        }

        @Override
        public PendingBroadcast goAsync(final BroadcastReceiver receiver)
        {
            synchronized(this)
            {
                // Returns null when the caller is not the receiver currently in onReceive, or when
                // it has already gone async.
                if(mCurrentReceiver != receiver || mAsync)
                {
                    if(Logger.isLoggable(TAG, Log.WARN))
                    {
                        Logger.warn(TAG, "Missequence goAsync(" + receiver.getClass() + ") call!");
                    }

                    return null;
                }

                mAsync = true;
            }

            if(Logger.isLoggable(TAG, Log.WARN))
            {
                Logger.debug(TAG, receiver.getClass() + " goAsync: " + getIntent());
            }

            // The handle captures the receiver, so onPendingFinished can check that it is the one
            // still pending.
            return new PendingBroadcast()
            {
                @Override
                public void finish(boolean abrupt)
                {
                    onPendingFinished(receiver, abrupt);
                }
            };
        }

        @Override
        public void run()
        {
            mWakeLock.acquire(POWER_AWAKE_TIMEOUT);

            if(mSubscribers == null)
            {
                mSubscribers = getSubscriber(mBroadcast.getPort()).iterator();
            }

            // Returns early when a receiver goes async; the wake lock is still released below, and
            // onPendingFinished takes it again.
            doDispatch();

            mWakeLock.release();
        }

        @Override
        public void setAborted(BroadcastReceiver receiver)
        {
            synchronized(this)
            {
                // Only the receiver currently being dispatched may abort. This includes an async
                // receiver that has not yet finished, because mCurrentReceiver stays set until
                // then.
                if(mCurrentReceiver != receiver)
                {
                    if(Logger.isLoggable(TAG, Log.WARN))
                    {
                        Logger.warn(TAG, "Missequence setAborted(" + receiver.getClass() + ") call!");
                    }

                    return;
                }
            }

            mAborted = true;

            if(Logger.isLoggable(TAG, Log.WARN))
            {
                Logger.warn(TAG, receiver.getClass() + " aborted: " + getIntent());
            }
        }
    }

    private static final class SubscriberComparator implements Comparator<SequentialBroadcastSubscriber>
    {
        @Override
        public int compare(SequentialBroadcastSubscriber one, SequentialBroadcastSubscriber another)
        {
            // Sorts higher priority first: with one at 10 and another at 5, the result is 5 - 10 =
            // -5, so one comes first.
            return another.getPriority() - one.getPriority();
        }
    }
}
