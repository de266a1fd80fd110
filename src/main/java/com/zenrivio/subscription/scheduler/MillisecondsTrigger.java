package com.zenrivio.subscription.scheduler;

import com.zenrivio.schedule.TimedTrigger;

/**
 * Scheduler Trigger implementation for milliseconds timeout
 *
 */
public class MillisecondsTrigger extends TimedTrigger{
	
	private static final long serialVersionUID = 9092547547406929400L;


	/**
	 * Constructor
	 * 
	 * @param interval
	 * @param triggerTiming
	 */
	public MillisecondsTrigger (long interval, long triggerTiming) {
		
		super(interval, triggerTiming);
	}
	

	
	/**
	 * Uses the same value for both the interval and the trigger timing.
	 */
	public MillisecondsTrigger (int interval) {
		
		super(interval, interval);
	}
	
	/**
	 * Equals operation between objects
	 */
	@Override
	public boolean equals(Object anotherObject) {
	         
		boolean pass = false;
		
		if (anotherObject != null) {
		             
			// The same instance is equal to itself. Otherwise the fields are compared.
			if (this == anotherObject) {
		
				pass = true;
			}
			else if (anotherObject instanceof MillisecondsTrigger) {
				             
				MillisecondsTrigger anotherTrigger = (MillisecondsTrigger) anotherObject;
				             
				pass = (	(anotherTrigger.mInterval == mInterval) &&
									(anotherTrigger.mTriggerTiming == mTriggerTiming)
							);
			}
		}
		return pass;
	}

			/**
			 * Hash function
			 */
	         @Override
	         public int hashCode() {
	        	 
	             // The sum is truncated to int. For example, interval 1000 with timing 2000 gives
	             // 3000, and so does the swapped pair.
	             return (int) (mInterval  + mTriggerTiming);
	         }

	@Override
	protected long getTriggerTimingInterval() {

		// Fixed at 1, whatever values were given to the constructor.
		return 1;
	}
}
