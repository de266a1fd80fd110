package com.zenrivio.csp.common.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.logging.CloudLogger;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.sdk.CspGeneralException;
import com.zenrivio.csp.utils.DeviceUtils;
import com.zenrivio.csp.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manager class to manage tasks like starting/stopping and other different
 * task management operations.
 * 
 */
public class CspScheduledTaskManager extends BroadcastReceiver {

	private static CspScheduledTaskManager instance = null;

	private static final String TAG = "CspScheduledTaskManager";

	private static ArrayList<CspScheduledTask> tasks = null;

	private static CspScheduledTask currentTask = null;

	private static HashMap<String, Long> taskToLETime = null;

	/**
	 * A single worker thread means queued runs of executeNextTask execute one after another and
	 * never overlap.
	 */
	private static final int MAX_THREAD_POOL_SIZE = 1;

	private static ExecutorService executorService ;

	/**
	 * A fair lock hands the lock to waiting threads in arrival order.
	 */
	private static final ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Returns an instance of the scheduler. This is a singleton class
	 * 
	 * @return
	 *          Returns the Scheduler instance
	 */
	public static CspScheduledTaskManager getInstance() {
		// The collections and executor are created only with a new instance. stop() clears the
		// instance, so the next call rebuilds them.
		if (instance == null) {
			instance = new CspScheduledTaskManager();
			tasks = new ArrayList<CspScheduledTask>();
			taskToLETime = new HashMap<String,Long>();
			executorService = Executors.newFixedThreadPool(MAX_THREAD_POOL_SIZE);
		}
		return instance;
	}

	/**
	 * Adds a task to the schedulers pool. If there are more than one requests
	 * with the same task type, then incrementing the reference count of that task
	 * by one.
	 * 
	 * @param context
	 *          Application context.
	 * @param intent
	 *          Intent object
	 * @param type
	 *          The type of the task that has to be added.
	 */
	public void addTask(final Context context, final Intent intent, final ETaskType type) {
		boolean bFound = false;
		lock.lock();
		try {
			if (tasks != null) {
				for (int i = 0; i < tasks.size(); i++) {
					// Matching by name means a second add of the same type bumps the existing
					// task's reference instead of adding a duplicate.
					if (type.equalsName(tasks.get(i).getTaskType().toString())) {
						// This task has been added more than once
						tasks.get(i).addRef();
						bFound = true;
						break;
					}
				}
			}

			if (!bFound) {
				CspScheduledTask task = CspScheduledTaskFactory.createScheduledTask(context, type);
				if (task != null) {
					tasks.add(task);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * To cancel the pending alarm set for the scheduler
	 * 
	 * @param context
	 *          Application context
	 * @param intent
	 *          Intent object
	 */
	public void cancelScheduler(final Context context, final Intent intent) {
		// To find and cancel the alarm, this must describe the same intent and request code 0 that
		// scheduleNextTask used.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (null != pendingIntent) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		Tracer.i(TAG, "Scheduler cancelled");
	}

	/**
	 * To form a specific task to execute
	 * 
	 * @param type
	 *          The task type of the task that has to be executed.
	 */
	public void execute(final ETaskType type) {
		lock.lock();
		try {
			for (int i = 0; i < tasks.size(); i++) {
				if (type.equalsName(tasks.get(i).getTaskType().toString())) {
					tasks.get(i).execute();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * This will look for next executable task, either it wall wait for some time
	 * sleep and come back later when it is time to launch after sleep, run the
	 * next executable task and then sleep
	 * 
	 * @param context
	 *          The application context
	 * @param intent
	 *          Intent object
	 */
	public void executeNextTask(final Context context, final Intent intent) {
		lock.lock();
		try {

			long secondsForNextExec = getNextTaskToExecute();

			Tracer.i(TAG, "Next task to run after " + secondsForNextExec + " seconds.");
			// This drains every task due now. Each run records its time, so the next lookup moves
			// on. A zero-frequency task has to change its frequency or return TaskRemove, or it is
			// picked again.
			while (null != currentTask && 0 == secondsForNextExec) {
			
				// Returning here sets no alarm, so nothing runs until the next broadcast or start.
				if (!NetworkUtils.isNetworkAvailable(context)) {
				
					Tracer.e(TAG, "network not available, will not execute tasks");
					return;					
				}
				try {
					
					executeTask(context, currentTask);
				} catch (CspGeneralException e) {						
					return;
				}
				currentTask = null;
				secondsForNextExec = getNextTaskToExecute();
			}

			// No alarm is set when no task was found, because currentTask is then null.
			if (null != currentTask && 0 < secondsForNextExec) {
				scheduleNextTask(context, intent, secondsForNextExec);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * This will look for next executable task, either it wall wait for some time
	 * sleep and come back later when it is time to launch after sleep, run the
	 * next executable task and then sleep
	 * 
	 * @param context
	 *          	The application context
	 * @param intent
	 *          	Intent object
	 */
	public void executeNextTaskAsync(final Context context, final Intent intent) {
		// Without network, nothing is queued and no alarm is set.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			Tracer.e(TAG, "ExecuteNextTaskAsync() fails, network not available");
		}
		else {
		
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					
					// CloudLogger is silenced for this worker thread during the pass, then reset
					// with -1.
					CloudLogger.getInstance(context).setDisableLogsForThreadId(Thread.currentThread().getId());
					executeNextTask(context, intent);
					CloudLogger.getInstance(context).setDisableLogsForThreadId(-1L);
				}
			};
		
			if (executorService != null && !executorService.isShutdown()) { 
				if (runner != null) {
					executorService.execute(runner);
				}
			}
			
		}
		
	}

	/**
	 * Method to execute a CspScheduledTask tasks.
	 * 
	 * @param context
	 *          The application context
	 * @param task
	 *          The task to be executed
	 * @throws CspGeneralException 
	 */
	public void executeTask(final Context context, final CspScheduledTask task) throws CspGeneralException {
		if (task != null) {
			Tracer.i(TAG, "Launching task " + task.getName());
			// Any exception thrown by the task other than CspGeneralException propagates, and the
			// run count is not updated.
			ETaskStatus taskStatus = task.execute();

			CspTaskStore store;
			// update the run count
			task.setRunCount(task.getRunCount() + 1);

			// status of task decides whether the last execution time of the task
			// is updated in the persistency store and in the task execution
			// timestamp map
			if (taskStatus == ETaskStatus.TaskRemove) {
				// 0 ref count means this task is no longer needed and hence
				// "de-link" this task
				removeTask(task.getTaskType());
			}
			else if (taskStatus == ETaskStatus.NetworkError) {
				// Throwing stops executeNextTask's loop. The last execution time is not recorded,
				// so the task stays due.
				throw new CspGeneralException("Network Error while executing task", "Network Error while executing task, there is not need to proceed further now");
			}
			else if (taskStatus == ETaskStatus.TaskSucceeded || taskStatus == ETaskStatus.TaskFailed || taskStatus == ETaskStatus.TaskDBError) {

				// If task is done, update Task DB with last exec time,
				// irrespective of Success or failure

				long currentTime = DeviceUtils.getCurrentTime();
				String taskName = task.getName();
				store = new CspTaskStore(context);

				// Writing to both the store and the map keeps restarts and the next lookup in
				// step. Any other status leaves the time unchanged.
				store.store(taskName, currentTime);
				taskToLETime.put(taskName, currentTime);
			}
		}
	}

	/**
	 * The method searches for the task that has to be executed next. If no
	 * capable task is found, it returns 0 seconds
	 * 
	 * @return
	 *          Returns the seconds to sleep until the next executable task
	 */
	public long getNextTaskToExecute() {
		// A result of 0 means either "run now" or "nothing to run". Callers tell these apart by
		// whether currentTask is null.
		long nextExecutionTimestamp = 0; // secondsLeftForExec
		CspScheduledTask nextTaskTobeExecuted = null;

		if (tasks != null) {
			for (CspScheduledTask task : tasks) {

				// Get each task's frequency
				long taskFrequency = task.getFrequency();
				// Tasks with a negative frequency are ignored
				if (taskFrequency < 0) {
					Tracer.i(TAG, "Ignoring task=" + task.getName() + ", freq=" + taskFrequency);
					continue;
				}
				// If task frequency is 0, then that has priority over others,
				// one-time task and should run first before any other task
				if (taskFrequency == 0) {
					nextTaskTobeExecuted = task;
					nextExecutionTimestamp = 0;
					break;
				}

				// next task to be executed should be a task whose next
				// execution timestamp is least
				// and that value should be minimum than other tasks timestamp
				if (task.shouldConsiderLET()) {
					String taskName = task.getName();

					//Find the time from last execution
					if (taskToLETime.get(taskName) == null) {
						//No last execution time is known for this task, skip it
						continue;
					}

					long lastExecTime = taskToLETime.get(taskName);
					// A recorded 0 gives no baseline, so the full frequency is used as the wait.
					if (lastExecTime != 0) {						
						long timeFromLET = DeviceUtils.getCurrentTime() - lastExecTime;
						//If time From last execution time is greater than the threshold (which we call frequency in this case) execute immediately
						if (timeFromLET > taskFrequency) {
							taskFrequency = 0;
						}
						else {
							// For example, with frequency 3600 and a last run 1000 ago, the wait
							// is 2600. With a last run 4000 ago, the task is due now (0).
							taskFrequency = taskFrequency - timeFromLET;
						}						
					}

				}	

				// 0 also means "none chosen yet", so the first candidate always wins and only
				// strictly smaller waits replace it. Ties keep list order.
				if (0 == nextExecutionTimestamp || taskFrequency < nextExecutionTimestamp) {
					nextExecutionTimestamp = taskFrequency;
					nextTaskTobeExecuted = task;
				}

				// A due task ends the search, so later tasks in the list wait for a later pass.
				if (nextExecutionTimestamp == 0) {
					break;
				}

			}
			// This side effect sets the task that executeNextTask runs and scheduleNextTask names.
			// It is null when every task was skipped.
			currentTask = nextTaskTobeExecuted;
		}
		return nextExecutionTimestamp;
	}

	/**
	 * Method searches and returns the task as specified by the task type
	 * 
	 * @param type
	 *          Type of the task
	 * 
	 * @return
	 *          Task that matches the requested task type
	 */
	public CspScheduledTask getTask(final ETaskType type) {
		lock.lock();
		try {
			for (int i = 0; i < tasks.size(); i++) {
				if (type.equalsName(tasks.get(i).getTaskType().toString())) {
					return tasks.get(i);
				}
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Method to initialize the last execution time for each task
	 * 
	 * @param context
	 *          Application context
	 */
	public void initializeLastExecutionTime(Context context) {
		lock.lock();
		try {
			if (tasks != null) {
				CspTaskStore store = new CspTaskStore(context);
				// Stored times replace the map. Tasks with no record, or a 0 record, get the current
				// time, so their first run waits a full period instead of being due at once.
				taskToLETime = store.get();

				long currTime = DeviceUtils.getCurrentTime();
				for (CspScheduledTask task : tasks) {
					String taskName = task.getName();

					if (taskToLETime.isEmpty() || !taskToLETime.containsKey(taskName) 
							|| taskToLETime.get(taskName) == 0) {
						taskToLETime.put(taskName, currTime);
						//also store this in DB
						store.store(taskName, currTime);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Check if the task is present in the schedulers pool
	 * 
	 * @param type
	 *         The type of task to be searched 
	 * 
	 * @return
	 *          A boolean status indicating if the task is present or not
	 */
	public boolean isTaskPresent(ETaskType type) {
		boolean bTaskFound = false;
		lock.lock();
		try {
			for (int i = 0; i < tasks.size(); i++) {
				if (type.equalsName(tasks.get(i).getTaskType().toString())) {
					bTaskFound = true;
					break;
				}
			}
		} finally {
			lock.unlock();
		}

		return bTaskFound;
	}

	/**
	 * The notify method is used by the scheduler to notify the tasks. The method
	 * looks for the next executable task and executes it and waits for the next
	 * execution timestamp.
	 * 
	 * @param context
	 *          Application context
	 * @param intent
	 *          Intent object
	 */
	public void notify(final Context context, final Intent intent) {
		executeNextTaskAsync(context, intent);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Only broadcasts carrying the action set in scheduleNextTask trigger a pass.
		if (intent != null && intent.getAction() != null
				&& intent.getAction().compareTo("com.zenrivio.csp.intent.action.SCHEDULER") == 0) {
			Tracer.i(TAG, "execute next task if any");
			executeNextTaskAsync(context, intent);
		}
	}

	/**
	 * To remove all tasks from the Scheduler pool
	 */
	public void removeAllTasks() {
		lock.lock();
		try {
			if (tasks != null) {
				tasks.clear();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * To remove a specific task from the scheduler pool
	 * 
	 * @param type
	 *          Type of the task that has to be removed
	 */
	public void removeTask(final ETaskType type) {
		lock.lock();
		try {
			for (int i = 0; i < tasks.size(); i++) {
				if (type.equalsName(tasks.get(i).getTaskType().toString())) {
					// 0 ref count means this task is no longer needed and hence
					// "de-link" this task
					if (tasks.get(i).release() == 0) {
						tasks.remove(i);
					}
					break;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * To set an alarm on the scheduler with the next executable task
	 * 
	 * @param context
	 *          Application context
	 * @param intent
	 *          Intent object
	 * @param secondsForNextExec
	 *          Seconds left for the next executable task
	 */
	public void scheduleNextTask(final Context context, final Intent intent, final long secondsForNextExec) {
		// Seconds are converted to milliseconds for AlarmManager. For example, 90 becomes 90000.
		final long millis = secondsForNextExec * 1000;
		// The action must match the one onReceive checks, or the alarm fires without running
		// anything.
		intent.setAction("com.zenrivio.csp.intent.action.SCHEDULER");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (null != pendingIntent) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			long timeToHit = System.currentTimeMillis() + millis;
			// Setting an alarm with an equal PendingIntent replaces the earlier one, so at most
			// one wake-up is pending. RTC_WAKEUP wakes the device at that wall-clock time.
			alarmManager.set(AlarmManager.RTC_WAKEUP, timeToHit, pendingIntent);
			Tracer.i(TAG, "Scheduler will come back in " + secondsForNextExec + " secondsfor next task " + currentTask.getName());
		}
	}

	/**
	 * To start the scheduler
	 * 
	 * @param context
	 *          Application context
	 * @param intent
	 *          Intent object
	 */
	public void start(final Context context, final Intent intent) {
		//First initialize the last execution time
		initializeLastExecutionTime(context);
		// Initialization must come first, or the map is empty and every task that considers its
		// last execution time is skipped.
		executeNextTaskAsync(context, intent);
	}

	/**
	 * To stop the scheduler
	 * 
	 * @param context
	 *          Application context
	 * @param intent
	 *          Intent object
	 */
	public void stop(final Context context, final Intent intent) {
		// The alarm is cancelled first so no broadcast re-enters. shutdown() still lets already
		// queued runs finish.
		cancelScheduler(context, intent);
		removeAllTasks();
		if(executorService != null && !executorService.isShutdown()) {
			executorService.shutdown();
		}			
		instance = null;
	}
}
