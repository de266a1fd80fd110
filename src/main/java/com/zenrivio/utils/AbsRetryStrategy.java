/*
 * Base for retry schedulers. It gives subclasses one shared handler, optional random jitter and an
 * expiry test that is bounded by both the retry count and the elapsed time.
 */
package com.zenrivio.utils;

import android.os.Handler;
import android.os.SystemClock;

import com.intel.android.concurrent.AsyncExecutor;

/**
 * Provide the capability of retrying failed tasks until the specified max retries or max elapsed time is exhausted.
 */
public abstract class AbsRetryStrategy implements RetryableTask.RetryScheduler {

	private static final Handler sSharedHandler = AsyncExecutor.getHandler();

	private final long mMaxRetries;

	private final long mMaxElapsedTime;

	private final long mRandomJitter;

	/**
	 * Zero until a count of 1 is seen. If isExpired is first called with another count, the time
	 * check measures from device boot.
	 */
	private long mInitiationTime = 0;

	protected AbsRetryStrategy(final long maxRetries, final long maxElapsedTime, final long randomJitter) {
		mMaxRetries = maxRetries;
		mMaxElapsedTime = maxElapsedTime;
		mRandomJitter = randomJitter;
	}

	protected static final Handler getSharedHandler() {
		return sSharedHandler;
	}

	protected final long getJitter() {
		// A jitter setting of 0 skips the random call and yields 0. Otherwise the value comes from
		// LocalRandom, bounded by mRandomJitter.
		return 0 != mRandomJitter ? LocalRandom.current().nextLong(mRandomJitter) : 0;
	}

	/**
	 * The clock starts when retriedCount is 1, so counts must begin at 1. With 3 max retries and
	 * 10000 ms, count 4 expires, as does any count checked more than 10000 ms after count 1.
	 */
	protected final boolean isExpired(final long retriedCount) {
		if (1l == retriedCount) mInitiationTime = SystemClock.elapsedRealtime();
		return retriedCount > mMaxRetries || SystemClock.elapsedRealtime() - mInitiationTime > mMaxElapsedTime;
	}
}
