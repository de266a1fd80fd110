package com.zenrivio.share.manager;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.storage.StorageItem;
import com.intel.android.storage.StorageProvider;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Storage Provider for share settings.
 *
 */
public final class ShareStorageAgent implements StorageProvider
{
  public ShareStorageAgent(Context context, AttributeSet attrs)
  {
  }


  /**
   * Gets the active storage configurations.
   *
   * @param context The context in which the storage configurations should be obtained.
   * @return Collection of storage configurations, can't be NULL.
   */
  @Override
  public Collection<StorageItem> getStorage(Context context)
  {
    // Provides the single share.cfg item that the ShareStorage static helpers look up and cast.
    // The constructor arguments are not used.
    LinkedList<StorageItem> storageItems = new LinkedList<StorageItem>();
    storageItems.add(new ShareStorage(context, ShareStorage.SHARE_STORAGE_NAME));
    return storageItems;
  }
}
