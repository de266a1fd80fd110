/*
 * Defines the keys and defaults for share settings kept in the storage named "share.cfg", with
 * static helpers that read or write one value per call. Each helper looks the storage up again
 * through a new StorageManager and casts it to this class, so it relies on a ShareStorage being
 * provided under that name, as ShareStorageAgent does. Writers open and commit their own
 * transaction, and reset passes the whole storage to the library's reset.
 */
package com.zenrivio.share.manager;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

/**
 * StorageItem class for share settings
 *
 */
public final class ShareStorage extends
             SharedPreferencesStorage
{
  /**
   * Global share switch
   */
  public static final String ENABLED  = "enabled";
  public static final boolean DEFAULT_ENABLED = true;


  /**
   * Share setting switch
   */
  public static final String AUTO_SHARING_ENABLED     = "auto_sharing_enabled";
  public static final boolean DEFAULT_AUTO_SHARING_ENABLED = true;


  /**
   * Switch set after user set don't ask again
   */
  public static final String USER_ENABLED  = "user_enabled";
  public static final boolean DEFAULT_USER_ENABLED = true;


  /**
   * Cool down expiry time in milliseconds
   */
  public static final String COOL_PERIOD     = "cool_time";
  /**
   * Compared against System.currentTimeMillis(), so zero counts as already expired and cool down
   * is off until a time is stored.
   */
  public static final long DEFAULT_COOL_PERIOD = 0;


  /**
   * Cool down step settings
   */
  public static final String COOL_PERIOD_STEP     = "cool_step";
  /**
   * Each postponement adds one before using the step, so with these defaults the first share uses
   * step 2 (30 days times 2, or 60 days) and later ones stop at 3, giving 90 days.
   */
  public static final long DEFAULT_COOL_PERIOD_STEP = 1;

  public static final String COOL_PERIOD_STEP_MAX     = "cool_step_max";
  public static final long DEFAULT_COOL_PERIOD_STEP_MAX = 3;

  public static final String COOL_INTERVAL     = "cool_interval";
  /**
   * Callers multiply by 86400 * 1000 to get milliseconds, so 30 days becomes 2,592,000,000 ms.
   */
  public static final long DEFAULT_COOL_INTERVAL = 30; // days


  /**
   * Auto close interval setting in second
   */
  public static final String AUTO_CLOSE_INTERVAL     = "auto_close_interval";
  /**
   * Read as an int and multiplied by 1000L by the popup helpers, so the default becomes 30000 ms.
   */
  public static final int    DEFAULT_AUTO_CLOSE_INTERVAL = 30; // 30 seconds

  /**
   * Ignore count and threshold
   */

  public static final String IGNORE_COUNT     = "Ignore_count";
  public static final long DEFAULT_IGNORE_COUNT = 0;

  public static final String IGNORE_THRESHOLD     = "Ignore_theshold";
  /**
   * Each decline adds one to IGNORE_COUNT, so the default disables USER_ENABLED on the second
   * decline (0+1=1 stays below 2, then 1+1=2 reaches it), while a share sets the count back to
   * zero.
   */
  public static final long DEFAULT_IGNORE_THRESHOLD = 2;




  public static final String SHARE_CONTENT_PRODUCT_LINK     = "share_content_product_link";
  public static final String DEFAULT_SHARE_CONTENT_PRODUCT_LINK = "https://www.share-product.example/share";

  public static final String SHARED_APP_NAME     = "shared_app_name";
  public static final String DEFAULT_SHARED_APP_NAME = "MMS";


  public static final String SHARE_SHORT_LINK_REQUEST     = "share_short_link";
  public static final String DEFAULT_SHARE_SHORT_LINK_REQUEST = "http://short-link.example/api/shorten?input_url=%s&format=text";

  /**
   * Storage name
   */
  public static final String SHARE_STORAGE_NAME = "share.cfg";


  public ShareStorage(Context context, String name)
  {
    super(context, name);
  }


  public static boolean getBool(Context aContext, String key, boolean defaultValue)
  {
    // The cast throws ClassCastException if the storage under this name is not a ShareStorage.
    ShareStorage storageItem =
      (ShareStorage) new StorageManager(aContext).getStorage(SHARE_STORAGE_NAME);
    return storageItem.getBoolean(key, defaultValue);
  }


  public static long getLong(Context aContext, String key, long defaultValue)
  {
    ShareStorage storageItem =
      (ShareStorage) new StorageManager(aContext).getStorage(SHARE_STORAGE_NAME);
    return storageItem.getLong(key, defaultValue);
  }

  public static String getString(Context aContext, String key, String defaultValue)
  {
    ShareStorage storageItem =
        (ShareStorage) new StorageManager(aContext).getStorage(SHARE_STORAGE_NAME);
    return storageItem.getString(key, defaultValue);
  }


  /**
   * Reset storage item value to default value.
   *
   * @param aContext Application context.
   */
  public static final void reset(Context aContext)
  {
    Storage storageItem =
      new StorageManager(aContext).getStorage(
                SHARE_STORAGE_NAME);
    storageItem.reset();
  }


  public static void setBool(Context aContext, String key, boolean value)
  {
    // A null key skips the write silently, while the getters pass any key straight to the storage.
    if (key != null)
    {
      ShareStorage storageItem =
          (ShareStorage) new StorageManager(aContext).getStorage(SHARE_STORAGE_NAME);

      // Each setter commits on its own, so two successive setLong calls are separate commits
      // rather than one atomic update.
      Storage.Editor editor =  storageItem.transaction();
      editor.putBoolean(key, value);
      editor.commit();
    }
  }


  public static void setLong(Context aContext, String key, long value)
  {
    if (key != null)
    {
      ShareStorage storageItem =
          (ShareStorage) new StorageManager(aContext).getStorage(SHARE_STORAGE_NAME);

      Storage.Editor editor =  storageItem.transaction();
      editor.putLong(key, value);
      editor.commit();
    }
  }

  public static void setString(Context aContext, String key, String value)
  {
    if (key != null)
    {
      ShareStorage storageItem =
          (ShareStorage) new StorageManager(aContext).getStorage(SHARE_STORAGE_NAME);

      Storage.Editor editor =  storageItem.transaction();
      editor.putString(key, value);
      editor.commit();
    }
  }


}
