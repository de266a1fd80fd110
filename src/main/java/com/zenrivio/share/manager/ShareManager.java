package com.zenrivio.share.manager;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Core interface to communicate with triggers
 *
 */
public class ShareManager
{

  private static final String TAG = "ShareManager";

  /**
   * Volatile so the unsynchronized first check in getInstance never sees a half-built instance.
   */
  private static volatile ShareManager sInstance = null;

  private ShareDB mDB = null;
  private ShareLinkBuilder                mShareLinkBuilder;
  private List<ShareTriggerObserver> mListener = new ArrayList<ShareTriggerObserver>();
  private Context mContext = null;
  private Object                          OBJ_SYNC_BUILD  = new Object();

  private ShareManager(Context context)
  {
    mDB = new ShareDB(context);
    mContext = context;
  }

  public static ShareManager getInstance(Context context)
  {
    if (sInstance == null)
    {
      synchronized(ShareManager.class)
      {
        // A null context only works once the instance exists; before that, getInstance returns
        // null. The application context is kept so no Activity is retained.
        if (sInstance == null && context != null)
        {
          context = context.getApplicationContext();
          sInstance = new ShareManager(context);
        }
      }
    }

    return sInstance;
  }


  /**
   * Check whether user has enabled share feature
   */
  private boolean isAutoShareEnabled()
  {
    // All three switches must be true. Any one set to false stops counting, triggering and ignore
    // tracking.
    boolean enabled = ShareStorage.getBool(mContext, ShareStorage.ENABLED, ShareStorage.DEFAULT_ENABLED)
          && ShareStorage.getBool(mContext, ShareStorage.AUTO_SHARING_ENABLED, ShareStorage.DEFAULT_AUTO_SHARING_ENABLED)
          && ShareStorage.getBool(mContext, ShareStorage.USER_ENABLED, ShareStorage.DEFAULT_USER_ENABLED);

    if (Logger.isLoggable(TAG, Log.DEBUG))
    {
      Logger.debug(TAG, "isAutoShareEnabled() = " + enabled);
    }

    return enabled;
  }


  /**
   * Check whether default cool down period is expired or not.
   * If expired, user can continue to trigger auto share.
   */
  private boolean isCoolDownExpired()
  {
    long coolTime = ShareStorage.getLong(mContext, ShareStorage.COOL_PERIOD, ShareStorage.DEFAULT_COOL_PERIOD);
    // The stored value is an expiry timestamp, not a duration. The default of 0 means no cool down
    // has started, so it counts as expired.
    return coolTime < System.currentTimeMillis();
  }


  /**
   * When conditions reached and then user decide to share message, postphone cool down period start.
   * The period is configurable and will increase for each time postphone happens, up to the max step
   */
  private void postphoneCooldownPeriod()
  {
    // Trigger counts restart after a share, so the threshold must be reached again once the new
    // period ends.
    mDB.clearTriggerCount();

    // get next cool down period step, range from 1 to max step
    long step = ShareStorage.getLong(mContext, ShareStorage.COOL_PERIOD_STEP, ShareStorage.DEFAULT_COOL_PERIOD_STEP);
    long maxStep = ShareStorage.getLong(mContext, ShareStorage.COOL_PERIOD_STEP_MAX, ShareStorage.DEFAULT_COOL_PERIOD_STEP_MAX);
    long interval = ShareStorage.getLong(mContext, ShareStorage.COOL_INTERVAL, ShareStorage.DEFAULT_COOL_INTERVAL);
    // The step is increased before use and capped at maxStep. With the defaults (step 1, max 3, 30
    // days), the first share gives 60 days and later shares give 90 days.
    step++;
    if (step > maxStep)
    {
      step = maxStep;
    }
    // This is computed in long because interval is long. For example, 30 * 86400 * 1000 * 2 =
    // 5,184,000,000 ms.
    long newCoolTime = System.currentTimeMillis() + (interval * 86400 * 1000 * step);

    ShareStorage.setLong(mContext, ShareStorage.COOL_PERIOD, newCoolTime);
    ShareStorage.setLong(mContext, ShareStorage.COOL_PERIOD_STEP, step);

    if (Logger.isLoggable(TAG, Log.DEBUG))
    {
      Logger.debug(TAG, "cool down postphoned, expired at:" + (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", newCoolTime));
    }
  }


  /**
   * Clear trigger count.
   */
  public void clearTriggerCount()
  {
    Logger.debug(TAG, "clearTriggerCount");
    mDB.clearTriggerCount();
  }


  /**
   * Call to force start cool down period immediately.
   */
  public void coolDown()
  {
    // This uses the plain interval and leaves the stored step alone. With the default it is 30
    // days from now.
    long coolTime = ShareStorage.getLong(mContext, ShareStorage.COOL_INTERVAL, ShareStorage.DEFAULT_COOL_INTERVAL)
                                                                        * 86400 * 1000 + System.currentTimeMillis();
    ShareStorage.setLong(mContext, ShareStorage.COOL_PERIOD, coolTime);

    if (Logger.isLoggable(TAG, Log.DEBUG))
    {
      Logger.debug(TAG, "cool down starts, expired at:" + (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", coolTime));
    }
  }


  /**
   * Get the ShareLinkBulder.
   *
   * @return ShareLinkBuilder ShareLinkBuilder
   */
  public ShareLinkBuilder getShareLinkBuilder()
  {
    synchronized (OBJ_SYNC_BUILD){
      return mShareLinkBuilder;
    }

  }

  /**
   * Increase trigger count and return whether reached threshold.
   * @return 0: not reach, 1: reached
   */
  public long increaseTriggerCount(final String type, long delta)
  {
    long ret = 0;

    if (Logger.isLoggable(TAG, Log.DEBUG))
    {
      Logger.debug(TAG, "increaseTriggerCount(" + type + "," + delta + ")");
    }

    if (isAutoShareEnabled())
    {
      if (isCoolDownExpired())
      {
        // A result of 1 from the DB means this increase reached the threshold. Observers are
        // called later on AsyncExecutor, not on the caller's thread.
        if (mDB.increaseTriggerCount(type, delta) == 1)
        {
          // return value equale to 1 means reach threshold
          AsyncExecutor.getInstance().post(new Runnable()
          {
            @Override
            public void run()
            {
              List<ShareTriggerObserver> listener = null;
              synchronized(mListener)
              {
                // The list is copied under the lock, so observers may register or unregister from
                // onTrigger without breaking the loop.
                listener = new ArrayList<ShareTriggerObserver>(mListener);
              }

              for (ShareTriggerObserver o : listener)
              {
                o.onTrigger(type);
              }
            }
          });
          // Returns 1 only when auto share is enabled, the cool down has expired and the DB
          // reports the threshold was reached. Otherwise it returns 0.
          ret = 1;
        }
      }
      else
      {
        // during cool down, count only up to one below the threshold
        long remaining = mDB.getTriggerThreshold(type) - mDB.getTriggerCount(type) - 1;
        if (delta > remaining)
        {
          delta = remaining;
        }
        // A zero or negative delta is never applied during cool down, including when remaining is
        // negative.
        if (delta > 0)
        {
          mDB.increaseTriggerCount(type, delta);
        }
      }
    }

    return ret;
  }


  /**
   * Check whether type has been triggered and not show popup
   * @return true means the type has been triggered and not handle by user
   */
  public boolean isTriggered(String type)
  {
    boolean enabled = false;
    if (isAutoShareEnabled())
    {
      // if not cool down, bypass
      if (isCoolDownExpired())
      {
        // Returns false whenever auto share is disabled or a cool down is running, whatever the DB
        // holds.
        enabled = mDB.isTriggered(type);
      }
    }

    return enabled;
  }


  /**
   * Register trigger undelivered observer
   */
  public void registerObserver(ShareTriggerObserver observer)
  {
    synchronized(mListener)
    {
      // Registering the same observer twice is ignored, so each observer gets one onTrigger call
      // per event.
      if (!mListener.contains(observer))
      {
        mListener.add(observer);
      }
    }
  }


  /**
   * Reset SDK config to default value and clear share history
   */
  public void reset()
  {
    ShareStorage.reset(mContext);
    mDB.reset();
  }


  /**
   * Set the ShareLinkBuilder.
   *
   * @param shareLinkBuilder ShareLinkBuilder
   */
  public void setShareLinkBuilder(ShareLinkBuilder shareLinkBuilder)
  {
    synchronized (OBJ_SYNC_BUILD){
      mShareLinkBuilder = shareLinkBuilder;
    }
  }


  public void setShared(boolean shared)
  {
    if (Logger.isLoggable(TAG, Log.DEBUG))
    {
      Logger.debug(TAG, "setShared(" + shared + ")");
    }

    // While auto share is disabled, user responses change neither the cool down nor the ignore
    // count.
    if (isAutoShareEnabled())
    {
      if (shared)
      {
        postphoneCooldownPeriod();

        // set reset ignore count to zero
        ShareStorage.setLong(mContext, ShareStorage.IGNORE_COUNT, ShareStorage.DEFAULT_IGNORE_COUNT);
      }
      else
      {
        long threshold    = ShareStorage.getLong(mContext, ShareStorage.IGNORE_THRESHOLD,
                                                           ShareStorage.DEFAULT_IGNORE_THRESHOLD);

        // Declines are counted across popups and reset to 0 only by a share. With the default
        // threshold of 2, the second decline sets USER_ENABLED to false.
        long ignoreCount  = ShareStorage.getLong(mContext, ShareStorage.IGNORE_COUNT,
                                                           ShareStorage.DEFAULT_IGNORE_COUNT) + 1;

        ShareStorage.setLong(mContext, ShareStorage.IGNORE_COUNT, ignoreCount);

        if (ignoreCount >= threshold)
        {
          ShareStorage.setBool(mContext, ShareStorage.USER_ENABLED, false);
        }
      }
    }
  }

  
  /*
   * Set the trigger threshold for the given type.
   */
  public void setThreshold(String type, long threshold)
  {
    if (Logger.isLoggable(TAG, Log.DEBUG))
    {
      Logger.debug(TAG, "setThreshold(" + type + "," + threshold + ")");
    }

    mDB.setThreshold(type, threshold);
  }

  /**
   * Unregister trigger undelivered observer
   */
  public void unregisterObserver(ShareTriggerObserver observer)
  {
    synchronized(mListener)
    {
      mListener.remove(observer);
    }
  }


  /**
   * Disable auto share on user's choice
   */
  public void userDisable()
  {
    // Only reset() sets USER_ENABLED back to its default.
    ShareStorage.setBool(mContext, ShareStorage.USER_ENABLED, false);
  }
}
