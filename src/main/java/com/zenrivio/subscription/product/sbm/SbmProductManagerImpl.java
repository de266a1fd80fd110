/*
 * Implements the product hooks for the SBM MMS license. Activation and expiry both require an
 * accepted EULA. They then record an EULA entry, subscription information and a subscription start
 * time through the shared configuration manager and the registration helpers. Registration and
 * unregistration only log and return false. activateProduct and deactivateProduct return true
 * exactly when the EULA check passes.
 */
package com.zenrivio.subscription.product.sbm;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.registration.utils.SilentRegUtils;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.subscription.product.ProductManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.util.Calendar;

public final class SbmProductManagerImpl extends ProductManager {
  private final String TAG = SubscriptionManagerImpl
      .getTag(SbmProductManagerImpl.class);

  /**
   * Registration policy store, used by deactivateProduct to start a subscription dated one day
   * back.
   */
  private RegPolicyManager mRegPolicyMgr;

  /**
   * attrs is accepted but not read.
   */
  public SbmProductManagerImpl(final Context context, AttributeSet attrs) {
    super(context);
    mRegPolicyMgr = RegPolicyManager.getInstance(context);
  }

  // --------- Begin protected methods ---------- //

  @Override
  protected boolean registerProduct(final Context context) {
    if (Logger.isLoggable(TAG, 3)) {
        Logger.d(TAG, "registerProduct: Method is not implemented");
      }
    return false;
  }

  @Override
  protected boolean unRegisterProduct(Context context) {
      if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "unRegisterProduct: Method is not implemented");
      }
      return false;
  }

  @Override
  protected boolean activateProduct(final Context context) {

    // Stays false, and no configuration is touched, when the EULA has not been accepted.
    boolean result = false;
    if (Logger.isLoggable(TAG, 3)) {
      Logger.d(TAG, "Enable SBM MMS License process started");
    }
    StateManager stateMgr = StateManager.getInstance(context);
    if (stateMgr.hasEULABeenAccepted()) {

      // One timestamp is reused for the EULA entry, the subscription information and the
      // subscription start, so all three record the same instant.
      long currentTime = System.currentTimeMillis();

      String eula = mConfigMgr
          .getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED);
      // Term in days from the SKU configuration. insertEula's return value becomes the reference
      // time handed to startSubscription below.
      int term = mConfigMgr
          .getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS);

      long reftime = SilentRegUtils.insertEula(eula,
          term, mConfigMgr, currentTime);

      mConfigMgr
          .setSubscriptionInformation(
              4,
              mConfigMgr
                  .getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS),
              currentTime, currentTime, false);

      // Uses mContext, the context given at construction, rather than the context argument.
      SilentRegUtils.startSubscription(mContext, mConfigMgr,
          currentTime, reftime);
        result = true;
    } else {
      if (Logger.isLoggable(TAG, 3)) {
        Logger.d(TAG, "Cannot enable SBM MMS product. EULA is not accepted");
      }
    }
    if (Logger.isLoggable(TAG, 3)) {
      Logger.d(TAG, "Enable SBM MMS License process finished");
    }

    return result;
  }

  @Override
  protected boolean deactivateProduct(final Context context)
      throws UseConfigSpecificMethod {

    boolean result = false;
    if (Logger.isLoggable(TAG, 3)) {
      Logger.d(TAG, "Expire SBM MMS License process started");
    }
    StateManager stateMgr = StateManager.getInstance(context);
    if (stateMgr.hasEULABeenAccepted()) {

      long currentTime = System.currentTimeMillis();

      // Records the declined EULA string with a term of 0 days, at the current time.
      String eula = mConfigMgr
          .getStringConfig(ConfigManager.Configuration.EULA_DECLINED);
      int term = 0;

      SilentRegUtils.insertEula(eula, term, mConfigMgr,
              currentTime);

      // Expiry hours are set to the string "0" before the subscription information is rewritten.
      mConfigMgr.setConfig(ConfigManager.Configuration.SUBSCRIPTION_EXPIRY_HRS,
          Long.toString(0L));

      // Same clock time one calendar day earlier. Passing it to startSubscription dates the
      // subscription one day in the past, unlike activateProduct, which starts it at the current
      // time.
      Calendar yesterday = Calendar.getInstance();
      yesterday.add(Calendar.DATE, -1);

      mConfigMgr
              .setSubscriptionInformation(
                      2,
                      mConfigMgr.getIntegerConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS),
                      currentTime, currentTime, false);

      mRegPolicyMgr.startSubscription(yesterday.getTimeInMillis());

      result = true;
    } else {

      if (Logger.isLoggable(TAG, 3)) {
        Logger.d(TAG, "Cannot expire SBM MMS product. EULA is not accepted");
      }
    }
    if (Logger.isLoggable(TAG, 3)) {
      Logger.d(TAG, "Expire SBM MMS License process finished");
    }

    return result;
  }
}
