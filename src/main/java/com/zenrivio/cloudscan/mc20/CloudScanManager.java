package com.zenrivio.cloudscan.mc20;

import android.content.Context;

/**
 * Process-wide entry point. It starts the shared scanner while at least one of the privacy or
 * trust reputation scans is enabled, and stops it when both are off.
 */
public class CloudScanManager {

  /**
   * volatile so the unsynchronized first check in getInstance reads the published reference.
   */
  private static volatile CloudScanManager sInstance;

  private Context mContext;

  public static final String INTENT_EXTRA_APP_INFO =
      "com.zenrivio.cloudscan.appinfo";
  public static final String INTENT_EXTRA_TIME = "com.zenrivio.cloudscan.time";
  public static final String INTENT_UNKNOWN_APP =
      "com.zenrivio.cloudscan.mc20.UNKNOWN_REPUTATION";
  public static final String INTENT_UNKNOWN_APP_UPDATED =
      "com.zenrivio.cloudscan.mc20.UNKNOWN_REPUTATION_UPDATED";

  /**
   * Fallback server settings, used when configuration supplies no url or key. AppRequestGenerator
   * replaces both fields together.
   */
  public static final String DEFAULT_SCAN_SERVER_URL =
      "https://appcloud.example/aa";
  public static final String DEFAULT_SCAN_SERVER_KEY =
      "SCAN_SERVER_KEY_PLACEHOLDER";

  public static final String DEFAULT_INFECTION_SERVER_URL =
      "https://appcloud.example/det";
  public static final String DEFAULT_INFECTION_SERVER_KEY =
      "INFECTION_SERVER_KEY_PLACEHOLDER";
  
  public static final String DEFAULT_ACTION_SERVER_URL =
        "https://appcloud.example/ac";
  public static final String DEFAULT_ACTION_SERVER_KEY =
        "ACTION_SERVER_KEY_PLACEHOLDER";
  

  private boolean mTrustEnabled = false;

  private boolean mPrivacyEnabled = false;

  /**
   * Initializes the cloud scan manager.
   */
  private CloudScanManager() {
  }

  /**
   * Address and key of a cloud server.
   */
  public static class CloudServerInfo {
    /**
     * Either field may be null, in which case callers fall back to the defaults for both.
     */
    public String url;
    public String key;
  }

  /**
   * Returns an instance of the cloud scan manager.
   * 
   * @param context
   *            The application Context.
   * @return An instance of the cloud scan manager.
   */
  public static CloudScanManager getInstance(final Context context) {
    // Double-checked locking on the volatile instance
    if (sInstance == null) {
      synchronized (CloudScanManager.class) {
        if (sInstance == null) {
          sInstance = new CloudScanManager();
          // init runs once per process, on the first call, and records the boot time in the config
          // manager.
          sInstance.init(context);
        }
      }
    }

    return sInstance;
  }

  private void init(Context context) {
    // Holding the application context keeps the singleton from retaining a shorter-lived Context.
    mContext = context.getApplicationContext();
    ((ConfigMgrImpl) ConfigMgrFactory.getConfigMgr(mContext))
        .setBootTime();
  }

  private void start() {
    ((CloudScannerImpl) CloudScannerFactory.getScanner(mContext)).start();
  }

  private void stop() {
    ((CloudScannerImpl) CloudScannerFactory.getScanner(mContext))
        .stop();
  }

  /**
   * Disables the privacy reputation scan. The scanner stops if the trust
   * reputation scan is disabled too.
   * 
   */
  public synchronized void disablePrivacyReputation() {
    mPrivacyEnabled = false;
    // Stops only when this call leaves both scans disabled. The flags and the start or stop call
    // change together under the instance lock.
    if (!mTrustEnabled) {
      stop();
    }
  }

  /**
   * Disables the trust reputation scan. The scanner stops if the privacy
   * reputation scan is disabled too.
   * 
   */
  public synchronized void disableTrustReputation() {
    mTrustEnabled = false;
    if (!mPrivacyEnabled) {
      stop();
    }
  }

  /**
   * Enables the privacy reputation scan. The scanner starts if the trust
   * reputation scan is not already enabled.
   */
  public synchronized void enablePrivacyReputation() {
    mPrivacyEnabled = true;
    // Starts only when the other scan was off, so enabling a second scan does not start the
    // scanner again.
    if (!mTrustEnabled) {
      start();
    }
  }

  /**
   * Enables the trust reputation scan. The scanner starts if the privacy
   * reputation scan is not already enabled.
   */
  public synchronized void enableTrustReputation() {
    mTrustEnabled = true;
    if (!mPrivacyEnabled) {
      start();
    }
  }

  /**
   * Gets the instance of action report manager.
   * 
   * @return The instance of action report manager.
   */
  public ActionReportManager getActionReportMgr() {
    return ActionReportManager.getInstace(mContext);
  }

  /**
   * Gets the instance of reputation manager.
   * 
   * @return The instance of reputation manager.
   */
  public AppReputationMgr getAppReputationMgr() {
    return AppReputationMgr.getInstance(mContext);
  }

  /**
   * Gets the instance of client configuration manager.
   * 
   * @return The instance of client configuration manager.
   */
  public ConfigMgr getConfigMgr() {
    return ConfigMgrFactory.getConfigMgr(mContext);
  }

  /**
   * Gets the instance of cloud scanner.
   * 
   * @return The instance of cloud scanner.
   */
  public CloudScanner getScanner() {
    return CloudScannerFactory.getScanner(mContext);
  }

  /**
   * Checks if the privacy or the trust reputation scan is enabled.
   * 
   * @return <code>true</code> if any of the reputation scans is enabled.<br>
   *         <code>false</code> if all reputation scans are disabled.
   */
  public synchronized boolean isEnabled() {
    return (mPrivacyEnabled || mTrustEnabled);
  }

  /**
   * Checks if the privacy reputation scan is enabled.
   * 
   * @return <code>true</code> if the privacy reputation scan is
   *         enabled.<br>
   *         <code>false</code> if the privacy reputation scan is
   *         disabled.
   */
  public synchronized boolean isPrivacyReputationEnabled() {
    return mPrivacyEnabled;
  }

  /**
   * Checks if the trust reputation scan is enabled.
   * 
   * @return <code>true</code> if the trust reputation scan is
   *         enabled.<br>
   *         <code>false</code> if the trust reputation scan is disabled.
   */
  public synchronized boolean isTrustReputationEnabled() {
    return mTrustEnabled;
  }

}
