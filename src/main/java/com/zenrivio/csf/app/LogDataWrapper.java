package com.zenrivio.csf.app;

import com.zenrivio.utils.log.LogData;

/**
 * Holds one LogData record in a final field, so it can't be swapped after construction.
 */
class LogDataWrapper {
    /**
     * logData:the log message record.
     */
    protected final LogData mLogData;

    /**
     *
     * @param log LogData
     */
    public LogDataWrapper(final LogData log) {
        mLogData = log;
    }

    /**
     *
     * @return mLogData
     */
    public LogData getLogData() {
        return mLogData;
    }
}
