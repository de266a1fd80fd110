/*
 * Installs and removes a periodic subscription query under the fixed SCHEDULE_TASK_URI through a
 * ScheduleManagerDelegate. schedule and cancel both require a configuration and otherwise throw
 * IllegalAccessException. The one-argument constructor leaves it null, so updateConfiguration must
 * run before either is used. Each schedule call registers a MillisecondsTrigger built from the
 * configured period, paired with a new SubscriptionQueryReminder. updateConfiguration swaps the
 * configuration and reschedules under a lock on this, but schedule and cancel do not take that
 * lock themselves.
 */
package com.zenrivio.subscription.scheduler;

import android.content.Context;

import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.subscription.SubscriptionManagerImpl;

import java.util.Date;

public class SubscriptionScheduler {

	private static final String TAG = SubscriptionManagerImpl.getTag(SubscriptionScheduler.class);
    
    public static final String SCHEDULE_TASK_URI = "mfe.schedule.deferred.partner.Subscription.check";
        
    private ScheduleManager mScheduleManager = null;
        
    private SubscriptionQueryScheduleConfiguration mSubscriptionQueryScheduleConfiguration ;
    

	/**
	 * Scheduling Constructor without a schedule configuration
	 * 
	 * @param context
	 */
	public SubscriptionScheduler(final Context context) {
		mScheduleManager = new ScheduleManagerDelegate(context);
	}

	/**
	 * Advanced Scheduling Constructor(Constructor sets schedule parameters)
	 * 
	 * @param context
	 * @param configuration
	 */
	public SubscriptionScheduler(final Context context, SubscriptionQueryScheduleConfiguration configuration) {
		mScheduleManager = new ScheduleManagerDelegate(context);
        this.mSubscriptionQueryScheduleConfiguration = configuration;
	}
	
	
	private ScheduleTrigger getTrigger() {
    	
    	ScheduleTrigger trigger;
    	    	
    	// MINUTE with period 30 gives 1,800,000 ms, which is used for both the interval and the
    	// trigger timing. isValid is not checked, so a zero period passes through.
    	long milliseconds = mSubscriptionQueryScheduleConfiguration.getSchedulePeriodInMilliseconds();
    	
    	trigger = new MillisecondsTrigger(milliseconds, milliseconds);
    	
    	return trigger;
	}
	
    
    /**
     * Returns true when either argument is null.
     */
    private Boolean needsReSchedule(ScheduleManager.Schedule currentSchedule, Date lastFixedDate) {
    	
    	Boolean needsRepair = false;
    	
    	//------------------------------------------------------------------------------------------------------
    	//If no schedules exist or lastFixedDate is not yet fixed (or) if the schedule needs repair. 
    	//Install a new schedule.
    	//------------------------------------------------------------------------------------------------------

		needsRepair = currentSchedule == null || lastFixedDate == null;
    	
    	return needsRepair;
    }
    
    public void cancel() throws IllegalAccessException{
		
		if (mSubscriptionQueryScheduleConfiguration == null){

			throw new IllegalAccessException("Invalid Subscription Configuration");
		}

        // Delete the existing schedule
        if (mScheduleManager.get(SCHEDULE_TASK_URI) != null) {
        	
            mScheduleManager.delete(SCHEDULE_TASK_URI);
        }
	}
    
    public void schedule(Date lastFixedDate) throws IllegalAccessException {
    
		if (mSubscriptionQueryScheduleConfiguration == null){

			throw new IllegalAccessException("Invalid Subscription Configuration");
		}

    	ScheduleManager.Schedule currentSchedule = mScheduleManager.get(SCHEDULE_TASK_URI);
    	
    	// currentSchedule is already non-null here, so this branch is taken only when
    	// lastFixedDate is null. It deletes the existing schedule before setting the new one.
    	if (currentSchedule != null && needsReSchedule(currentSchedule, lastFixedDate)) {
	    		//-------------------------------------------------------------------
	    		// Delete the schedule and reinstall again. 
	    		//-------------------------------------------------------------------
	    		mScheduleManager.delete(SCHEDULE_TASK_URI);
	    		mScheduleManager.set(SCHEDULE_TASK_URI, getTrigger(), new SubscriptionQueryReminder());
    	}
    	else {
            // Both branches end by setting the same URI, trigger and reminder, so every call to
            // schedule leaves a schedule in place.
            mScheduleManager.set(SCHEDULE_TASK_URI, getTrigger(), new SubscriptionQueryReminder());
    	}
    }
    
    /**
     * Updates configuration of Subscription Manager's fetch period
     * and reschedules the alarm based on it
     * 
     * @param subscriptionQueryScheduleConfiguration
     * @param lastFixedDate
     * @throws IllegalAccessException 
     */
    public void updateConfiguration(final SubscriptionQueryScheduleConfiguration subscriptionQueryScheduleConfiguration, final Date lastFixedDate) throws IllegalAccessException{
    	
        // Keeps the configuration swap and the reschedule together, so two concurrent updates
        // cannot interleave.
        synchronized(this){
        	
        	mSubscriptionQueryScheduleConfiguration =  subscriptionQueryScheduleConfiguration;
        	
        	schedule(lastFixedDate);
        }
    }
}
