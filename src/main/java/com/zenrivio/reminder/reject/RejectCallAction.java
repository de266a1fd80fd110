package com.zenrivio.reminder.reject;

/**
 * Actions run in the order they were added; one that returns false skips all later actions for
 * that number.
 */
interface RejectCallAction {
	
	/**
	 * do some action.
	 * @param rejectPhoneNum The rejected phone number.
	 * @return True to continue the action, while false to stop.
	 */
	public boolean doAction(String rejectPhoneNum);

}
