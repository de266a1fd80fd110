package com.zenrivio.subscription;

import android.content.Intent;

import com.intel.android.log.Logger;
import com.zenrivio.subscription.messages.MessageManager;

/**
 * This class holds the static ongoing subscription state, invoked across service and components
 * for querying subscription states.
 */
public class SubscriptionQueryStateManager
{
    public static String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryStateManager.class);
    public static final int DEFAULT_TIMEOUT_SECONDS = 60;
    /**
     * 60 / 2 = 30 seconds, so the initialization wait ends well within the default timeout.
     */
    public static final int INITIALIZATION_TIMEOUT_SECONDS = DEFAULT_TIMEOUT_SECONDS/2;//should be less than the default timeout
    /**
     * 60 * 8 = 480 seconds.
     */
    public static final int BROADCAST_TIMEOUT_SECONDS = DEFAULT_TIMEOUT_SECONDS * 8;
    /**
     * 300 seconds, kept below the 480 second broadcast timeout.
     */
    public static final int MESSAGE_MANAGER_TIMEOUT_SECONDS = 300;//should be less than the overall broadcast timeout.
    /**
     * 480 - 480 / 8 = 420 seconds, one default timeout short of the broadcast timeout.
     */
    public static final int FEEDBACK_TIMEOUT_SECONDS = BROADCAST_TIMEOUT_SECONDS - BROADCAST_TIMEOUT_SECONDS/8;

    /**
     * Static and volatile, so every instance and thread sees the same requestor; UNKOWN means
     * idle. The methods lock only their own instance, so check-and-set is atomic only among
     * callers sharing one manager.
     */
    public static volatile SubscriptionQueryTriggerType sCurrentRunnningSubscriptionCheckRequestorId = SubscriptionQueryTriggerType.UNKOWN;

    private final int ONE_SECOND_IN_MILLISECONDS = 1000;

    private final SubscriptionManagerImpl mSubManagerService;
    private final SubscriptionQueryFeedbackBroadcastReceiver mSubQueryFeedbackBR;
    private final SubscriptionQueryTriggerEventBroadcastReceiver mSubQueryTriggerBR;

    /**
     * Set by notifyTriggerStart; null means a completion from any receiver is accepted.
     */
    public SubscriptionQueryTriggerEventBroadcastReceiver mMonitoredBroadcast;

    public SubscriptionQueryStateManager(SubscriptionManagerImpl manager)
    {
        mSubManagerService = manager;
        mSubQueryFeedbackBR = mSubManagerService.getSubscriptionQueryFeedbackBroadcastReceiver();
        mSubQueryTriggerBR = mSubManagerService.getSubscriptionTriggerBroadcastReceiver();
    }

    /**
     * This method checks for the application broadcast arrival and, if actions were pending, clears
     * the pending flag and wakes up the threads waiting on the message manager.
     */
    public void checkAndReleaseLock()
    {
        //check for the receiver being the app clients, if so wake up the message manager lock
        if(isApplicationBroadcast() && SubscriptionBroadcastReceiver.sHasPendingActions.compareAndSet(true, false))
        {
            if(Logger.isLoggable(TAG, 3))
            {
                Logger.debug(TAG, "SubscriptionQueryFeedbackBroadcastReceiver Application Broadcast has arrived. going to unlock message manager.");
            }

            // compareAndSet lets only one caller clear the pending flag and notify. The flag is
            // cleared before notifyAll, so woken threads in waitOnMessageManagerToComplete read it
            // as false and leave their loop; notifyAll must hold the same monitor they wait on.
            synchronized (mSubManagerService.getMessageManager())
            {
                mSubManagerService.getMessageManager().notifyAll();
            }
        }
    }

    /**
     * This method forwards the subscription query to the trigger broadcast receiver.
     * @param intent the intent describing the subscription query.
     */
    public synchronized void doSubscriptionQuery(Intent intent)
    {
        // Synchronized on this manager, so queries reach the trigger receiver one at a time.
        mSubQueryTriggerBR.doSubscriptionQuery(intent);
    }

    /**
     * This method checks the requestor and returns true if the current query has come from the
     * application.
     * @return true if the current trigger was from the application.
     */
    public synchronized boolean isApplicationBroadcast()
    {
        // checkAndReleaseLock relies on this: only an APPLICATION_BROADCAST requestor may release
        // the message manager wait.
        boolean value = (sCurrentRunnningSubscriptionCheckRequestorId == SubscriptionQueryTriggerType.APPLICATION_BROADCAST);

        if(Logger.isLoggable(TAG, 3))
        {
            Logger.debug(TAG,"Check for Requestor id: " + sCurrentRunnningSubscriptionCheckRequestorId + " result: " + value);
        }
        return value;
    }

    /**
     * This method queries the state of the manager on whether a subscription check is running.
     * @return true if the current requestor is not unknown
     */
    public synchronized boolean isSubscriptionCheckRunning()
    {
        boolean value = (sCurrentRunnningSubscriptionCheckRequestorId != SubscriptionQueryTriggerType.UNKOWN);

        if(Logger.isLoggable(TAG, 3))
        {
            Logger.debug(TAG,"IsSubscriptionCheckRunning returned: " + value);
        }
        return value;
    }

    /**
     * This method releases the lock for the SubscriptionQueryFeedbackBroadcastReceiver.
     * The general flow is check not being run, already received(false), make the compare
     * aggregate call, and then make the notifyAll call.
     */
    public synchronized void notifyFeedbackCompleted()
    {
        // The flag is set before notifyAll so a woken waiter reads true and stops, and a waiter
        // that starts later returns at once. Locks are taken in the order this manager, then the
        // receiver.
        mSubQueryFeedbackBR.onReceiveCalled.compareAndSet(false, true);
        synchronized (mSubQueryFeedbackBR)
        {
            mSubQueryFeedbackBR.notifyAll();
        }
        if(Logger.isLoggable(TAG, 3))
        {
            Logger.debug(TAG, "Notify completed on broadcast feedback " + mSubQueryFeedbackBR);
        }
    }

    /**
     * This method aquires the lock for the SubscriptionQueryFeedbackBroadcastReceiver.
     * The general flow is check not being run, already received(true), make the compare
     * aggregate call.
     */
    public synchronized void notifyFeedbackStart()
    {
        // Clears an earlier completion so the next wait blocks until notifyFeedbackCompleted runs
        // again.
        mSubQueryFeedbackBR.onReceiveCalled.compareAndSet(true,false);
        if(Logger.isLoggable(TAG, 3))
        {
            Logger.debug(TAG, "Notify start on broadcast feedback " + mSubQueryFeedbackBR);
        }
    }

    /**
     * This method notifies the lock completion for the SubscriptionQueryTriggerEventBroadcastReceiver.
     * The general flow is check not being run, already received(false), make the compare
     * aggregate call, and then make the notifyAll call.
     * @param br the broadcast receiver that has completed.
     */
    public synchronized void notifyTriggerCompleted(SubscriptionQueryTriggerEventBroadcastReceiver br)
    {
        //if no broadcast is monitored or the completing broadcast is the one
        //notified as start then proceed on completion
        //this is to avoid multiple stale notifications.
        if(mMonitoredBroadcast == null || mMonitoredBroadcast == br)
        {
            mSubQueryTriggerBR.onReceiveCalled.compareAndSet(false, true);
            synchronized (mSubQueryTriggerBR)
            {
                mSubQueryTriggerBR.notifyAll();
            }
            if(Logger.isLoggable(TAG, 3))
            {
                Logger.debug(TAG, "Notify completed on broadcast trigger " + mSubQueryTriggerBR);
            }
        }
    }

    /**
     * This method notifies the lock start for the SubscriptionQueryTriggerEventBroadcastReceiver and
     * aquires it.
     * The general flow is check not being run, already received(true), and make the compare
     * aggregate call.
     * @param br the broadcast receiver to monitor, may be null.
     */
    public synchronized void notifyTriggerStart(SubscriptionQueryTriggerEventBroadcastReceiver br)
    {
        //reset the received flag only when a broadcast is monitored
        mMonitoredBroadcast = br;
        // With null, monitoring stops and the flag is left as is, so an already recorded
        // completion still ends the next wait at once.
        if(mMonitoredBroadcast != null)
        {
            mSubQueryTriggerBR.onReceiveCalled.compareAndSet(true, false);
        }

        if(Logger.isLoggable(TAG, 3))
        {
            Logger.debug(TAG, "Notify start on broadcast trigger " + mSubQueryTriggerBR);
        }
    }

    /**
     * This method turns off the current state and notifies that no query is running
     */
    public synchronized void setNotRunning()
    {
        // Must follow every successful setRunningIfNoSubscriptionCheckRunning; until it runs,
        // every later request is refused.
        sCurrentRunnningSubscriptionCheckRequestorId = SubscriptionQueryTriggerType.UNKOWN;
    }

    /**
     * This method checks the current subscription state and sets the current requestor id if not
     * already running.
     * @param requestorId the requestor to set as running.
     * @return true if the requestor id was set.
     */
    public synchronized boolean setRunningIfNoSubscriptionCheckRunning(SubscriptionQueryTriggerType requestorId)
    {
        boolean retValue = false;
        // The check and the set happen under one lock, so of two concurrent callers on the same
        // instance only one gets true.
        if(!isSubscriptionCheckRunning())
        {
            if(Logger.isLoggable(TAG, 3))
            {
                Logger.debug(TAG,"setRunningIfNoSubscriptionCheckRunning set subscription requestor ID to: " + requestorId + " .***************");
            }
            sCurrentRunnningSubscriptionCheckRequestorId = requestorId;
            retValue = true;
        }

        if(Logger.isLoggable(TAG, 3))
        {
            Logger.debug(TAG,"setRunningIfNoSubscriptionCheckRunning returned: " + retValue);
        }
        return retValue;
    }

    /**
     * This method waits on the message manager lock until the message manager releases it by
     * calling notifyAll.
     * The general flow is to wait in one second steps while the broadcast has pending actions,
     * until the timeout has expired.
     */
    public void waitOnMessageManagerToComplete()
    {
        // The loop runs while delay >= 0, so 300 allows up to 301 one-second waits; a notify or
        // spurious wakeup also uses up a step.
        int delay = MESSAGE_MANAGER_TIMEOUT_SECONDS;// wait till max time out

        MessageManager manager = mSubManagerService.getMessageManager();
        synchronized (manager)
        {
            //wait while actions are pending and the timeout has not expired.
            while ( SubscriptionBroadcastReceiver.sHasPendingActions.get() && delay >= 0)
            {
                if (Logger.isLoggable(TAG, 3))
                {
                    Logger.debug(TAG, "Going to wait on the " + manager + ". Remaining iterations " + delay);
                }
                // An interrupt is logged and counted as one step; the interrupt status stays
                // cleared and waiting continues.
                try
                {
                    manager.wait(ONE_SECOND_IN_MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    if(Logger.isLoggable(TAG, 6))
                    {
                        Logger.error(TAG, "MessageManager Wait was interrupted");
                    }
                    e.printStackTrace();
                }
                delay--;
            }
            // Only the log differs; the method returns nothing, so callers read sHasPendingActions
            // themselves to tell completion from timeout.
            if(!SubscriptionBroadcastReceiver.sHasPendingActions.get())
            {
                if(Logger.isLoggable(TAG, 3))
                {
                    Logger.debug(TAG, "Done waiting. MessageManager " + manager + " has completed.");
                }
            }
            else
            {
                if(Logger.isLoggable(TAG, 5))
                {
                    Logger.warn(TAG, "Done waiting. MessageManager " + manager + " not completed after " + MESSAGE_MANAGER_TIMEOUT_SECONDS + " seconds. Giving up!");
                }
            }
        }
    }

    /**
     * This method waits for the initialization to complete.
     * The general flow is query the subManager for initialized state, if not then wait for otherwise
     * proceed.
     * @return true if the initialization has completed without timeout.
     */
    public boolean waitOnSubscriptionManagerInitialization()
    {
        int delay = INITIALIZATION_TIMEOUT_SECONDS;// wait till max time out

        // Waits on the manager's own monitor, so only a notify on that object wakes it early;
        // otherwise isInitialized is polled each second, up to 31 steps.
        synchronized (mSubManagerService) {
	        while ( !mSubManagerService.isInitialized() && delay >= 0)
	        {
	            if (Logger.isLoggable(TAG, 3))
	            {
	                Logger.debug(TAG, "Not initalized. Going to wait for another " + delay + " seconds.");
	            }
	            try
	            {
	                mSubManagerService.wait(ONE_SECOND_IN_MILLISECONDS);
	            }
	            catch (InterruptedException e)
	            {
	                if(Logger.isLoggable(TAG, 6))
	                {
	                    Logger.error(TAG, "SubscriptionManagerImpl Wait was interrupted.");
	                }
	                e.printStackTrace();
	            }
	            delay--;
	        }

            // Read again after the loop, so an initialization that finishes during the last step
            // still counts.
            boolean isCompleted = mSubManagerService.isInitialized();

            if(!isCompleted)
            {
                if(Logger.isLoggable(TAG, 5))
                {
                    Logger.warn(TAG, "Done waiting for initialization to complete. Still not initalized, bailing out.");
                }
            }
            else
            {
                if(Logger.isLoggable(TAG, 3))
                {
                    Logger.debug(TAG, "Done waiting for initialization to complete. Initalized. Proceed to next step.");
                }
            }

            return isCompleted;
        }
    }

    /**
     * This method waits on the broadcast feedback receiver lock until it has received the
     * broadcast.
     * The general flow is to wait in one second steps while no call has been received,
     * until the given number of seconds has passed.
     * @param delay number of seconds to wait on for the feedback.
     */
    public void waitOnSubscriptionQueryFeedbackBroadcastReceiverToComplete(int delay)
    {
        synchronized (mSubQueryFeedbackBR)
        {
	        // A negative delay skips waiting, and 0 still allows one second. The flag is only read
	        // here, so it stays true until notifyFeedbackStart resets it.
	        while (!mSubQueryFeedbackBR.onReceiveCalled.get() && delay >= 0)
	        {
	            if (Logger.isLoggable(TAG, 3))
	            {
	                Logger.debug(TAG, "Going to wait for " + mSubQueryFeedbackBR + " to receive. Going to wait for another " + delay + " seconds.");
	            }
	            try
	            {
	                mSubQueryFeedbackBR.wait(ONE_SECOND_IN_MILLISECONDS);
	            }
	            catch (InterruptedException e)
	            {
	                if(Logger.isLoggable(TAG, 6))
	                {
	                    Logger.error(TAG, "######################SubscriptionQueryFeedbackBroadcastReceiver " + mSubQueryFeedbackBR + " wait was interrupted.");
	                }
	                e.printStackTrace();
	            }
	            delay--;
	        }

            boolean isCompleted = mSubQueryFeedbackBR.onReceiveCalled.get();

            if(isCompleted)
            {
                if(Logger.isLoggable(TAG, 3))
                {
                    Logger.debug(TAG, "Done waiting. SubscriptionQueryFeedbackBroadcastReceiver Broadcast " + mSubQueryFeedbackBR + " has completed.");
                }
            }
            else
            {
                if(Logger.isLoggable(TAG, 5))
                {
                    Logger.warn(TAG, "Done waiting SubscriptionQueryFeedbackBroadcastReceiver Broadcast " + mSubQueryFeedbackBR + " has not completed.");
                }
            }
        }
    }

    /**
     * This method waits on the manager/event clients broadcast receiver lock until it has completed
     * transactions.
     * The general flow is to wait in one second steps while no call has been received, and then
     * compare-And-set the received flag(true) back to false.
     * @param delay numnber of seconds to wait for the broadcast trigger to complete
     * @return true if the broadcast trigger has completed.
     */
    public boolean waitOnSubscriptionTriggerBroadcastReceiverToComplete(int delay)
    {
        synchronized (mSubQueryTriggerBR)
        {
	        while (!mSubQueryTriggerBR.onReceiveCalled.get() && delay >= 0)
	        {
	            if(Logger.isLoggable(TAG, 3))
	            {
	                Logger.debug(TAG, "Going to wait for " + mSubQueryTriggerBR + " to complete. Going to wait for another " + delay + " seconds.");
	            }

	            try
	            {
	                mSubQueryTriggerBR.wait(ONE_SECOND_IN_MILLISECONDS);
	            }
	            catch (InterruptedException e)
	            {
	                if(Logger.isLoggable(TAG, 6))
	                {
	                    Logger.error(TAG, "SubscriptionQueryTriggerEventBroadcastReceiver Wait was interrupted.");
		        		Logger.error(TAG,e.toString());
	                }
	            }
	            delay--;
	        }

            // compareAndSet consumes the completion: true is returned once and the flag reset, so
            // a second wait without a new notifyTriggerCompleted times out.
            boolean isCompleted = mSubQueryTriggerBR.onReceiveCalled.compareAndSet(true, false);

            if(isCompleted)
            {
                if(Logger.isLoggable(TAG, 3))
                {
                    Logger.debug(TAG, "Done waiting. SubscriptionQueryTriggerEventBroadcastReceiver Broadcast " + mSubQueryTriggerBR + " has completed.");
                }
            }
            else
            {
                if(Logger.isLoggable(TAG, 6))
                {
                    Logger.error(TAG, "Done waiting. SubscriptionQueryTriggerEventBroadcastReceiver Broadcast " + mSubQueryTriggerBR + " has not completed.");
                }
            }
            return isCompleted;
        }
    }
}
