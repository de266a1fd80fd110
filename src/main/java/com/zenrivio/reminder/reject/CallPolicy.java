/*
 * Single yes-or-no check that decides whether a number is handled.
 */
package com.zenrivio.reminder.reject;

public interface CallPolicy {
	
	public boolean shouldHandle(String number);

}
