/*
 * Shared-preferences storage named "mc.cfg" that holds the last memory-clean time and a memory-low
 * threshold. The static helpers each open the same named store through a new StorageManager, so
 * callers need only a Context, not an MCSettings instance.
 */
package com.zenrivio.mc.data;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public final class MCSettings extends SharedPreferencesStorage
{
  public static final String STORAGE_NAME = "mc.cfg";
  public static final String KEY_LAST_MEMORYCLEAN = "last_mem_clean";
  public static final String MC_MEMORY_LOW_THRESHOLD = "mc_memory_low_threshold";
  public static final int DEFAULT_MC_MEMORY_LOW_THRESHOLD = 85;

  public MCSettings(final Context context) 
  {
    super(context, STORAGE_NAME);
  }
  
  public static long getLastMCTime(Context c)
  {
    StorageManager sm = new StorageManager(c);
    Storage settings = sm.getStorage(STORAGE_NAME);
    
    // Returns 0 when no clean time has been stored yet.
    return settings.getLong(KEY_LAST_MEMORYCLEAN, 0l);
  }

  public static void setLastMCTime(Context c, long time)
  {
    StorageManager sm = new StorageManager(c);
    Storage settings = sm.getStorage(STORAGE_NAME);

    // The write goes through a transaction and takes effect only on commit.
    settings.transaction().putLong(KEY_LAST_MEMORYCLEAN, time).commit();
  }
  
  public static int getMemoryLowThreshold(Context c)
  {
    StorageManager sm = new StorageManager(c);
    Storage settings = sm.getStorage(STORAGE_NAME);
    
    // Returns 85 when no threshold has been stored.
    return settings.getInt(MC_MEMORY_LOW_THRESHOLD, DEFAULT_MC_MEMORY_LOW_THRESHOLD);
  }
}
