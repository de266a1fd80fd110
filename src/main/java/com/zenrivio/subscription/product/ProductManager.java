/*
 * Dispatches a requested product state to one of four abstract hooks that subclasses implement,
 * and returns the hook's boolean result. The constructor fetches the shared configuration manager
 * so the hooks can use it.
 */
package com.zenrivio.subscription.product;

import android.content.Context;

import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.wsstorage.ConfigManager;

public abstract class ProductManager {

  public enum ProductState {
    ACTIVATED,
    INACTIVE,
    REGISTERED,
    UNREGISTERED,
    NOACTION
  }

  protected final Context mContext;
  protected final ConfigManager mConfigMgr;

  public ProductManager(final Context context) {
    mContext = context;
    mConfigMgr = ConfigManager.getInstance(context);
  }

  /**
   * Maps REGISTERED, UNREGISTERED, ACTIVATED and INACTIVE to their hooks, and returns false for
   * NOACTION without calling any hook. Every failure comes out as a RuntimeException, including a
   * null state, which fails the switch, and the checked exception deactivateProduct may throw.
   */
  public boolean updateProductState(final Context context,
      final ProductState productState) {
    try {
      boolean result = false;
      switch (productState) {
      case REGISTERED:
        result = registerProduct(context);
        break;

      case UNREGISTERED:
        result = unRegisterProduct(context);
        break;

      case ACTIVATED:
        result = activateProduct(context);
        break;

      case INACTIVE:
        result = deactivateProduct(context);
        break;

      case NOACTION:
        break;

      default:
        throw new RuntimeException("Invalid state");
      }
      return result;
    } catch (final Throwable ex) {
      // Wraps any Throwable, so the "Invalid state" exception reaches callers nested inside a
      // second RuntimeException.
      throw new RuntimeException(ex);

    }
  }

  // --------- Begin protected methods ---------- //

  protected abstract boolean registerProduct(Context context);

  protected abstract boolean unRegisterProduct(Context context);

  protected abstract boolean activateProduct(Context context);

  protected abstract boolean deactivateProduct(Context context)
              throws UseConfigSpecificMethod;

}
