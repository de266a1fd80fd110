/*
 * Holds a schedule unit and count and converts them to milliseconds for the scheduler. A new
 * instance has no type and a period of zero, so both setters should be called before use.
 */
package com.zenrivio.subscription.scheduler;

import java.util.concurrent.TimeUnit;

public class SubscriptionQueryScheduleConfiguration {
	
	
	public enum ScheduleType{
		
		DAILY (0),
		HOURLY (1),
		MINUTE (2),
		SECONDS (3),
		MILLISECONDS (4);
		
		/**
		 * This number is never used in the conversion to milliseconds.
		 */
		private int mType;

		private ScheduleType(int type){
			
			setmType(type);
		}

		public int getmType() {
			return mType;
		}

		public void setmType(int mType) {
			this.mType = mType;
		}
	}

	private ScheduleType mScheduleType;
	private int mSchedulePeriod;
	
	
	/**
	 * Gets the milliseconds for configured 
	 * Subscription Query scheduling period
	 * 
	 * 
	 * @return long The milliseconds for configured query schedule period
	 */
	public long getSchedulePeriodInMilliseconds(){
		
		long milliseconds = 0;
		
		// With no type set, switching on a null enum throws NullPointerException. HOURLY with
		// period 2 gives 7,200,000 ms.
		switch(mScheduleType){
		
		case DAILY:
			milliseconds = TimeUnit.DAYS.toMillis(mSchedulePeriod);
			break;

		case HOURLY:
			milliseconds = TimeUnit.HOURS.toMillis(mSchedulePeriod);
			break;
			
		case MINUTE:
			milliseconds = TimeUnit.MINUTES.toMillis(mSchedulePeriod);
			break;
			
		case SECONDS:
			milliseconds = TimeUnit.SECONDS.toMillis(mSchedulePeriod);
			break;
		
		case MILLISECONDS:
			// The period is already in milliseconds, so it is widened to long unchanged.
			milliseconds = (mSchedulePeriod);
			break;			
			
		default:
			throw new IllegalArgumentException("Unsupported value");
		}
		
		return milliseconds;
	}
	
	public ScheduleType getScheduleType() {
		return mScheduleType;
	}

	public boolean isValid(){
		
		// Checks only the period, so a configuration with no type still counts as valid.
		return (mSchedulePeriod > 0);
			
	}
	
	public void setSchedulePeriod(int mSchedulePeriod) {
		this.mSchedulePeriod = mSchedulePeriod;
	}

	public void setScheduleType(ScheduleType mScheduleType) {
		this.mScheduleType = mScheduleType;
	}
}
