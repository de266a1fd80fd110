/*
 * Reschedules a retryable task, either through an optional backoff scheduler while the network
 * restriction is met, or by waiting for a connectivity change. schedule tries the delegate first,
 * then falls back to registering itself as a network observer and holding the task as mCallback.
 * onConnectivityChanged posts run on the shared handler, and run, once the restriction is met,
 * posts the callback after the connect delay plus jitter and unregisters. Only one waiting task is
 * held at a time, guarded by this object's lock, and cancel undoes the handler, delegate and
 * monitoring paths.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.network.NetworkChangedObserver;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.network.NetworkRestriction;

public final class NetworkingRetryStrategy extends AbsRetryStrategy implements Runnable, NetworkChangedObserver {

  /**
   * Defaults are any network, no delay, no backoff delegate, unlimited retries and elapsed time,
   * and no jitter.
   */
  public static class Builder {

    private NetworkRestriction mRestriction = NetworkRestriction.Any;

    private long mDelayAfterConnected = 0;

    private RetryableTask.RetryScheduler mBackoffStrategy = null;

    private long mMaxRetries = Long.MAX_VALUE;

    private long mMaxElapsedTime = Long.MAX_VALUE;

    private long mRandomJitter = 0;

    public Builder setRestriction(NetworkRestriction restriction) {
      mRestriction = restriction;
      return this;
    }

    public Builder setDelayAfterConnected(long delay) {
      mDelayAfterConnected = delay;
      return this;
    }

    public Builder setBackoffStrategy(RetryableTask.RetryScheduler backoffStrategy) {
      mBackoffStrategy = backoffStrategy;
      return this;
    }

    public Builder setMaxRtries(long maxTries) {
      mMaxRetries = maxTries;
      return this;
    }

    public Builder setMaxElapsedTime(long maxElapsedTime) {
      mMaxElapsedTime = maxElapsedTime;
      return this;
    }

    public Builder setRandomJitter(long randomJitter) {
      mRandomJitter = randomJitter;
      return this;
    }

    public NetworkingRetryStrategy build(Context context) {
      return new NetworkingRetryStrategy(context,
          mRestriction, mDelayAfterConnected, mBackoffStrategy,
          mMaxRetries, mMaxElapsedTime, mRandomJitter);
    }

  }

  private static final String TAG = "NetworkingRetryStrategy";

  private final Context mContext;

  private final NetworkRestriction mRestriction;

  private final long mDelayAfterConnected;

  private final RetryableTask.RetryScheduler mBackoffDelegate;

  /**
   * Counts tries spent waiting for the network; it restarts at 1 when schedule sees a first try.
   */
  private long mSelfTryCount = 1;

  /**
   * Counts tries handed to the backoff delegate; run resets it to 1 on each connection, so backoff
   * starts over after a reconnect.
   */
  private long mDelegateTryCount = 1;

  /**
   * The task waiting for connectivity; non-null means this object is registered as a network
   * observer.
   */
  private Runnable mCallback = null;

  protected NetworkingRetryStrategy(Context context, NetworkRestriction restriction,
      long delayAfterConnected, RetryableTask.RetryScheduler backoffStrategy,
      long maxRetries, long maxElapsedTime, long randomJitter) {
    super(maxRetries, maxElapsedTime, randomJitter);
    mContext = context.getApplicationContext();
    mRestriction = restriction;
    mDelayAfterConnected = delayAfterConnected;
    mBackoffDelegate = backoffStrategy;
  }

  private void delegateCancel(Runnable task) {
    if (mBackoffDelegate != null) {
      mBackoffDelegate.cancel(task);
    }
  }

  /**
   * Delegation happens only when a delegate exists and the restriction is fulfilled right now, and
   * then the delegate's own return value decides success.
   */
  private boolean delegateSchedule(Runnable task, long tryCount) {
    return mBackoffDelegate != null && mRestriction.isFulfilled(mContext)
              ? mBackoffDelegate.schedule(task, tryCount) : false;
  }

  /**
   * Registers only on the first wait; a later task replaces the held one without registering a
   * second time.
   */
  private void startNetworkMonitoringLocked(Runnable task) {
    if (mCallback == null) {
      new NetworkManagerDelegate(mContext).registerNetworkChangedObserver(this);
    }

    mCallback = task;
  }

  /**
   * Unregisters only when the given task is the one being waited for, so cancelling another task
   * leaves monitoring in place.
   */
  private void stopNetworkMonitoringLocked(Runnable task) {
    if (task == mCallback) {
      new NetworkManagerDelegate(mContext).unregisterNetworkChangedObserver(this);
      mCallback = null;
    }
  }

  @Override
  public void cancel(Runnable task) {
    if (Logger.isLoggable(TAG, Log.DEBUG)) {
      Logger.debug(TAG, "cancel(" + task + "), this = " + this);
    }

    synchronized (this) {
      stopNetworkMonitoringLocked(task);
    }

    // Removes the task in case run has already posted it to the handler.
    getSharedHandler().removeCallbacks(task);

    delegateCancel(task);
  }

  @Override
  public void onConnectivityChanged() {
    // Moves the restriction check onto the shared handler thread, where run and the posted
    // callbacks execute.
    getSharedHandler().post(this);
  }

  @Override
  public void run() {
    if (mRestriction.isFulfilled(mContext)) {
      if (Logger.isLoggable(TAG, Log.DEBUG)) {
        Logger.debug(TAG, "Network established! this = " + this);
      }

      synchronized (this) {
        // Rechecked under the lock because cancel may have cleared mCallback after this run was
        // posted.
        if (mCallback != null) {
          mDelegateTryCount = 1;

          // The post must come before stopNetworkMonitoringLocked, which clears mCallback.
          getSharedHandler().postDelayed(mCallback, mDelayAfterConnected + getJitter());
          stopNetworkMonitoringLocked(mCallback);
        }
      }
    }
  }

  @Override
  public boolean schedule(Runnable task, long tryCount) {
    if (Logger.isLoggable(TAG, Log.DEBUG)) {
      Logger.debug(TAG, "schedule(" + task + ", " + tryCount + "), this = " + this);
    }

    // A try count of 1 marks a fresh task, so the self count restarts; the delegate count is not
    // reset here.
    if (1 == tryCount) {
      mSelfTryCount = 1;
    }

    // Called with a count of 1 so this early check does not depend on the self try count, which is
    // checked only after delegation fails.
    if (isExpired(1)) {
      Logger.debug(TAG, "Expired (elapsed time)!");
    } else if (delegateSchedule(task, mDelegateTryCount)) {
      Logger.debug(TAG, "Delegated!");
      mDelegateTryCount++;
      return true;
    } else if (isExpired(mSelfTryCount)) {
      Logger.debug(TAG, "Expired!");
    } else {
      synchronized (this) {
        startNetworkMonitoringLocked(task);
      }
      // Example: the first fallback is checked with mSelfTryCount 1 and then raises it to 2, so
      // the next fallback is checked against 2.
      mSelfTryCount++;

      Logger.debug(TAG, "Scheduled!");
      return true;
    }

    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(256);

    sb.append("NetworkingRetryStrategy").append(" { ");
    sb.append("mRestriction = ").append(mRestriction).append(", ");
    sb.append("mDelayAfterConnected = ").append(mDelayAfterConnected).append(", ");
    sb.append("mBackoffDelegate = ").append(mBackoffDelegate).append(", ");
    sb.append("mSelfTryCount = ").append(mSelfTryCount).append(", ");
    sb.append("mDelegateTryCount = ").append(mDelegateTryCount).append(", ");
    sb.append("mCallback = ").append(mCallback);
    sb.append(" }");

    return sb.toString();
  }

}
