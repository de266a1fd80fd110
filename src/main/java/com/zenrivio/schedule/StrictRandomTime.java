/*
 * Static helpers that pick random scheduling times in seconds and random weekdays.
 */
package com.zenrivio.schedule;

import java.util.Calendar;
import java.util.Random;

public final class StrictRandomTime {
	public static int avoidTriggerOnJust30Minutes(final int after){
		int secondsAvoid=after;
		if(after%300==0){
			// A multiple of 300 moves 1 to 4 minutes later, so 1800 becomes a value from 1860 to
			// 2040.
			secondsAvoid=after+(1+new Random().nextInt(4))*60;
		}
		return secondsAvoid;
	}
	public static int getRandomTimeInDay(final int from,final int duration){
		Random rand = new Random(Calendar.getInstance().getTimeInMillis());
		// A duration below 1 hour makes the bound non-positive, and nextInt then throws.
		int nextInt = rand.nextInt(duration*60*60-1);
		return from*60*60+nextInt;
	}
	public static int getRandomWeekDay(){
		Random rand = new Random(Calendar.getInstance().getTimeInMillis());
		// Returns 1 to 7, which matches WeeklyTrigger's SUNDAY to SATURDAY.
		return 1+rand.nextInt(7);
	}
}
