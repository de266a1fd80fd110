package com.zenrivio.csp.common.scheduler;

/**
 * Base abstract class for all task that are scheduled.
 * 
 *          CspScheduledTask class provides methods like task name,task type.
 *          Tasks that will be scheduled by the scheduler needs to inherit from
 *          this class.
 * 
 */
public abstract class CspScheduledTask {
	public ETaskType taskType;

	public int runCount = 0;

	public int refCount = 0;

	public boolean bCancelled = false;

	/**
	 * Increments the reference count for the task.
	 * 
	 * @return returns the incremented reference count
	 * @see CspScheduledTask#release()
	 */
	public int addRef() {
		// When the task is not reference counted, the count is left untouched and 1 is returned,
		// so callers always see a single live reference no matter how often addRef is called.
		return isReferenceCounted() ? ++refCount : 1;
	}

	/**
	 * The main method of the scheduled task, implements the task to be executed
	 * 
	 * @return
	 *          a constant indicating the task status
	 * @see ETaskStatus
	 */
	public abstract ETaskStatus execute();

	/**
	 * Returns the frequency with which the task should be executed
	 * 
	 * @return the frequency with which the task should be executed
	 */
	public abstract long getFrequency();

	/**
	 * Returns the name of the scheduled task
	 * 
	 * @return returns the name of the scheduled task
	 */
	public abstract String getName();

	/**
	 * The count of times the task was executed.
	 * 
	 * @return returns the count of times the task was executed
	 */
	public int getRunCount() {
		return runCount;
	}

	/**
	 * Returns the ETaskType of the scheduled task
	 * 
	 * @return returns the task type (ETaskType) of the scheduled task
	 */
	public ETaskType getTaskType() {
		return taskType;
	}

	/**
	 * Checks whether the task is reference counted
	 * 
	 * @return a boolean indicating whether the task is reference counted or not.
	 *         Base implementation returns "false"
	 */
	public boolean isReferenceCounted() {
		// Override to return true so that repeated addTask calls for the same type keep this task
		// alive until each one is matched by a release.
		return false;
	}

	/**
	 * This method should be used to release the scheduled task. After the
	 * release method of the instance has been called, the instance should not be
	 * referenced or the behavior would be undefined. If implemented by the task,
	 * the method must decrement the reference count and perform any other logic
	 * necessary to clean-up the instance.
	 * 
	 * @return
	 *          returns the reference count for the task
	 */
	public int release() {
		// Non-counted tasks always report 0, which removeTask treats as "remove now"; counted
		// tasks are removed only when the decrement reaches exactly 0.
		return isReferenceCounted() ? --refCount : 0;
	}

	/**
	 * Sets/updates the run count of this task
	 * 
	 * @param runcount
	 *          the run count of the task
	 */
	public void setRunCount(final int runcount) {
		runCount = runcount;
	}

	/**
	 * Sets/Updates the current task type
	 * 
	 * @param taskType
	 *          Task Type of the current task
	 */
	public void setTaskType(final ETaskType taskType) {
		this.taskType = taskType;
	}

	/**
	 * To determine whether the scheduler, when calculating time left for next
	 * executable task, should actually calculating considering the time from
	 * last execution or not
	 * 
	 * @return
	 *          a boolean indicating whether considering time from last execution
	 *          is necessary or not
	 */
	public boolean shouldConsiderLET() {
		// Returning false makes the scheduler use getFrequency() as the wait, ignoring any
		// recorded last execution time.
		return true;
	}
}
