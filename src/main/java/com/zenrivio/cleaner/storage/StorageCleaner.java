package com.zenrivio.cleaner.storage;

/**
 * Storage Cleaner Enter point.
 */
public final class StorageCleaner {
    /**
     * States reported to a TaskObserver for a task.
     */
    public static enum TaskState {
        START, FINISH
    }

    public static interface TaskObserver {
        public void onStatusChange(final Task task, final TaskState state);
    }

    private TaskDispatcher mTaskDispatcher;

    public StorageCleaner() {
        mTaskDispatcher = new TaskDispatcher();
    }

    /**
     * Clean task.
     * 
     * @param task clean task need submit
     * @return when return false, task cannot be submit.
     */
    public boolean Clean(final CleanTask task) {
        // Null is rejected here. Otherwise the result is whatever the dispatcher reports for the
        // submit.
        if (null == task) {
            return false;
        }

        return mTaskDispatcher.submit(task);
    }

    /**
     * Scan task.
     * 
     * @param task scan task need submit
     * @return when return false, task cannot be submit.
     */
    public boolean Scan(final ScanTask task) {
        // Same as Clean: null is rejected before the dispatcher sees it.
        if (null == task) {
            return false;
        }

        return mTaskDispatcher.submit(task);
    }

    /**
     * Get current running task
     */
    public Task getRunningTask() {
        return mTaskDispatcher.getRunningTask();
    }

    /**
     * Register global observer.
     * @param obr task state observer
     * @return false if register failed.
     */
    public boolean regGlobalTaskObserver(final TaskObserver obr) {
        return mTaskDispatcher.regObserver(obr);
    }

    /**
     * Unregister global observer.
     * @param obr task state observer
     * @return false if unregister failed.
     */
    public boolean unregGlobalTaskObserver(final TaskObserver obr) {
        return mTaskDispatcher.unregObserver(obr);
    }
}
