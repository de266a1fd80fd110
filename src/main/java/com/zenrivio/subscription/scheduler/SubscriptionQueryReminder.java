/*
 * Reacts to a scheduled alarm by starting a subscription query off the calling thread. fire hands
 * off to onSchedule, which submits a Runnable to AsyncExecutor and then calls callback.onFinish at
 * once. It does not wait for the Runnable or the query it starts, so finishing the callback says
 * nothing about the query's outcome.
 */
package com.zenrivio.subscription.scheduler;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.subscription.SubscriptionQueryBroadcastAsyncTask;
import com.zenrivio.subscription.SubscriptionQueryTriggerType;

public class SubscriptionQueryReminder implements ScheduleReminder {

	
	private static final long serialVersionUID =  3631396569776686094L;
	
    private static final String TAG = SubscriptionManagerImpl.getTag(SubscriptionQueryReminder.class);
    
	
    /* (non-Javadoc)
     * @see com.zenrivio.schedule.ScheduleReminder#fire(android.content.Context, int, com.zenrivio.schedule.ScheduleCallback)
     */
    @Override
    public void fire (Context context, int id, ScheduleCallback callback) {
        onSchedule(context, callback);
    }

    final void onSchedule (final Context context, final ScheduleCallback callback) {
    	
		// The query task is created and started inside this Runnable, so fire returns without
		// blocking on it.
		AsyncExecutor.execute(new Runnable(){

			@Override
			public void run() {

				if (Logger.isLoggable(TAG, Log.DEBUG)) {
		            Logger.debug(TAG, "onSchedule start");
		        }

		        // callback to Subscription Manager
				
				  SubscriptionQueryBroadcastAsyncTask queryTask = new SubscriptionQueryBroadcastAsyncTask(context, 
		          		 																				   480,
		          			 																			   null,
		          			 																			   SubscriptionQueryTriggerType.APPLICATION_SCHEDULE,
		         /*
		          * The auto validation logic will remain unchanged hence keeping
		          * the flag false 
		          */
		          false);
		           

				 // Starts the task with no parameters.
				 queryTask.execute(new Void[0]);
				
		        if (Logger.isLoggable(TAG, Log.DEBUG)) {
		            Logger.debug(TAG, "onSchedule finish");
		        }				
				
			}
		});
		

	     // Runs right after the Runnable is submitted, possibly before the query has even been
	     // created.
	     callback.onFinish();
    }
}
