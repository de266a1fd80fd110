/*
 * Keeps the app-privacy settings in the private preferences file "ap_sdk", caches them in memory
 * and tells registered listeners when a setter changes one. getInstance hands out a single shared
 * manager. init then builds the inner AppPrivacyConfig, which loads every value (writing defaults
 * for missing keys) and listens for preference writes to refresh its cache; deinit stops that
 * listening. The manager's getters and setters only delegate to that inner object, so init must
 * run before any of them. Setters change a field and commit it under the SYNC_CONFIG lock, which
 * also guards the listener list, then most notify listeners after releasing it.
 */
package com.zenrivio.AppPrivacy.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.intel.android.log.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PrivacyConfigMgr {
   private static final String TAG = "PrivacyConfigMgr";
   /**
    * Preference key for each setting. The code below spells the same strings out as literals, so a
    * renamed key must be changed in both places.
    */
   public static final String KEY_STATUS = "apconfig_status";
   public static final String KEY_OAS_STATUS = "apconfig_oas_status";
   public static final String KEY_OSS_TYPE = "apconfig_oss_type";
   public static final String KEY_OSS_DATE = "apconfig_oss_date";
   public static final String KEY_OSS_TIME = "apconfig_oss_time";
   public static final String KEY_OSSSCAN_DOWNLOADEDAPP = "apconfig_ossscan_downloadedapp";
   public static final String KEY_OSS_DEC_TRAFFIC = "apconfig_oss_dec_traffic";
   public static final String KEY_RISK_LEVEL = "apconfig_risk_level";
   public static final String KEY_UPGRADED_AA = "apconfig_upgraded_aa";
   public static final String KEY_OSS_NEXTTIME = "apconfig_oss_next_time";
   public static final String KEY_ODSSCAN_DOWNLOADEDAPP = "apconfig_odsscan_downloadedapp";
   public static final String KEY_OSS_HAS_MISSED = "apconfig_oss_has_missed";
   public static final String KEY_OSS_IS_RETRY = "apconfig_oss_retry";
   public static final String KEY_OSS_PRETRIGGERED = "apconfig_oss_pretriggered";
   /**
    * Listeners told of setter changes. The list is guarded by SYNC_CONFIG and copied before
    * callbacks run (see notifyConfigChange).
    */
   private List<PrivacyConfigChangedListener> mConfigListeners = new LinkedList<>();
   /**
    * Null until init() runs. Every delegating getter and setter below dereferences it, so calling
    * one earlier throws NullPointerException.
    */
   private AppPrivacyConfig mConfig = null;
   private Context mContext = null;
   private static PrivacyConfigMgr mInstance = null;
   /**
    * SYNC_CONFIG guards the cached values, their preference writes and the listener list.
    * SYNC_CONFIGMGR guards only singleton creation.
    */
   private static final Object SYNC_CONFIG = new Object();
   private static final Object SYNC_CONFIGMGR = new Object();
   /**
    * Set by init and cleared by deinit. A repeated init keeps the existing AppPrivacyConfig, and a
    * deinit without an earlier init does nothing.
    */
   private static boolean mInitDone = false;

   /**
    * Creates the manager on the first call and returns the same one afterwards. The context
    * matters only on that first call: a null context there returns null and creates nothing, while
    * later calls ignore the argument. Only the application context is kept, so a caller passing an
    * Activity does not tie the singleton to it.
    */
   public static PrivacyConfigMgr getInstance(Context context) {
      synchronized(SYNC_CONFIGMGR) {
         if(mInstance == null) {
            if(context == null) {
               return null;
            }

            mInstance = new PrivacyConfigMgr();
            mInstance.mContext = context.getApplicationContext();
         }

         return mInstance;
      }
   }

   /**
    * Copies the listener list under SYNC_CONFIG and calls each listener after releasing the lock.
    * A listener can therefore register or unregister during its callback without disturbing the
    * iteration, and slow listeners don't block threads waiting on the lock. Callbacks run on the
    * setter's calling thread, in registration order.
    */
   private void notifyConfigChange(String key) {
      LinkedList<PrivacyConfigChangedListener> listeners = null;
      synchronized(SYNC_CONFIG) {
         if(this.mConfigListeners != null && this.mConfigListeners.size() != 0) {
            listeners = new LinkedList<>(this.mConfigListeners);
         } else {
            Logger.debug("PrivacyConfigMgr", "no listeners to notify.");
            return;
         }
      }

      Iterator<PrivacyConfigChangedListener> iterator = listeners.iterator();

      while(iterator.hasNext()) {
         PrivacyConfigChangedListener listener = iterator.next();
         listener.onConfigChanged(key);
      }

      Logger.debug("PrivacyConfigMgr", "config changed notified.");
   }

   /**
    * Only stops listening for preference writes. mConfig is kept, so getters still return the last
    * cached values but no longer see outside edits. A later init() builds a new AppPrivacyConfig
    * that reloads everything from storage.
    */
   public void deinit() {
      if(mInitDone) {
         this.mConfig.unregisterPreferencesListener();
         mInitDone = false;
      }

   }

   /**
    * Returns the live cached object, not a copy. The inner setOssConfig copies new values into it,
    * so holders see later updates. Writing its fields directly changes the cache without saving or
    * notifying.
    */
   public PrivacyOssConfig getOssConfig() {
      return this.mConfig.getOssConfig();
   }

   public int getRiskLevel() {
      return this.mConfig.getRiskLevel();
   }

   public boolean hasOSSMissed() {
      return this.mConfig.hasOSSMissed();
   }

   public boolean hasPreTriggered() {
      return this.mConfig.hasPreTriggered();
   }

   /**
    * Must run before any getter or setter. The first call loads the preferences and may commit
    * defaults synchronously on the calling thread.
    */
   public void init() {
      if(!mInitDone) {
         this.mConfig = this.new AppPrivacyConfig();
         mInitDone = true;
      }

   }

   public boolean isEnabled() {
      return this.mConfig.getStatus();
   }

   public boolean isEndProtectionEnabled() {
      return this.mConfig.isEndProtectionEnabled();
   }

   public boolean isOasEnabled() {
      return this.mConfig.isOasEnabled();
   }

   public boolean isOdsScanDownloadedAppsOnly() {
      return this.mConfig.isOdsScanDownloadedAppsOnly();
   }

   public boolean isRetryOSS() {
      return this.mConfig.isOSSRetry();
   }

   public boolean isUpgraded() {
      return this.mConfig.isUpgraded();
   }

   /**
    * Ignores a listener already present (compared with equals) and always returns true.
    */
   public boolean registerConfigChangedListener(PrivacyConfigChangedListener listener) {
      synchronized(SYNC_CONFIG) {
         Logger.debug("PrivacyConfigMgr", "add config change listener.");
         if(!this.mConfigListeners.contains(listener)) {
            this.mConfigListeners.add(listener);
         }

         return true;
      }
   }

   public boolean setEnable(boolean enable) {
      return this.mConfig.setEnable(enable);
   }

   public boolean setODSScanDownloadedAppsOnly(boolean downloadedOnly) {
      return this.mConfig.setODSScanDownloadedAppsOnly(downloadedOnly);
   }

   public void setOSSMissed(boolean missed) {
      this.mConfig.setOSSMissed(missed);
   }

   public void setOSSRetry(boolean retry) {
      this.mConfig.setOSSRetry(retry);
   }

   public boolean setOasEnable(boolean enable) {
      return this.mConfig.setOasEnable(enable);
   }

   public boolean setOssConfig(PrivacyOssConfig config) {
      return this.mConfig.setOssConfig(config);
   }

   public void setPreTriggered(boolean preTriggered) {
      this.mConfig.setPretriggered(preTriggered);
   }

   public boolean setRiskLevel(int riskLevel) {
      return this.mConfig.setRiskLevel(riskLevel);
   }

   public void setUpgraded(boolean upgraded) {
      this.mConfig.setUpgraded(upgraded);
   }

   /**
    * Removes the first listener equal to the argument. Returns true whether or not one was found.
    */
   public boolean unregisterConfigChangedListener(PrivacyConfigChangedListener listener) {
      synchronized(SYNC_CONFIG) {
         Iterator<PrivacyConfigChangedListener> iterator = this.mConfigListeners.iterator();

         while(iterator.hasNext()) {
            PrivacyConfigChangedListener current = iterator.next();
            if(current.equals(listener)) {
               Logger.debug("PrivacyConfigMgr", "remove config change listener.");
               iterator.remove();
               break;
            }
         }

         return true;
      }
   }

   /**
    * Inner (non-static) class because it reads the outer manager's mContext. Its fields are the
    * in-memory copy of the preferences and are read and written only while holding SYNC_CONFIG.
    */
   public class AppPrivacyConfig implements SharedPreferences.OnSharedPreferenceChangeListener {
      public static final String APSDK_PREF_NAME = "ap_sdk";
      private boolean mEndProtection = false;
      private PrivacyOssConfig mOssConfig = new PrivacyOssConfig();
      /**
       * These starting values last only until loadConfig runs. mStatus starts true but is replaced
       * by the stored value or false, while the conditionally loaded keys (next time, missed,
       * retry, pretriggered) keep these values when absent.
       */
      private boolean mStatus = true;
      private boolean mOasStatus = false;
      private int mRiskLevel = 2;
      private boolean mUpgraded = false;
      private long mNextOssTime = 0L;
      private boolean mIsODSScanDownloadedAppOnly = false;
      private boolean mHasMissedOSS = false;
      private boolean mHasPretriggeredOSS = false;
      private boolean mRetryOSS = false;

      /**
       * Loads before registering the preferences listener, so the defaults committed by loadConfig
       * do not call back into onSharedPreferenceChanged.
       */
      public AppPrivacyConfig() {
         this.loadConfig();
         this.registerPreferencesListener();
      }

      // Reads the stored values and writes defaults for keys that are not stored yet.
      private void loadConfig() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            boolean changed = false;
            // Mode 0 is Context.MODE_PRIVATE. Every read, write and listener call in this class
            // uses the same file name and mode.
            SharedPreferences preferences = PrivacyConfigMgr.this.mContext.getSharedPreferences("ap_sdk", 0);
            SharedPreferences.Editor editor = preferences.edit();
            // Each pair reads a value with its default and, when the key is absent, queues that
            // default so the file holds the key from then on. On a fresh install one commit
            // writes: status false, oas status true, interval 1, date 0, time 0, risk level 2, and
            // false for the downloaded-app, traffic and upgraded flags.
            this.mStatus = preferences.getBoolean("apconfig_status", false);
            if(!preferences.contains("apconfig_status")) {
               editor.putBoolean("apconfig_status", this.mStatus);
               changed = true;
            }

            this.mOasStatus = preferences.getBoolean("apconfig_oas_status", true);
            if(!preferences.contains("apconfig_oas_status")) {
               editor.putBoolean("apconfig_oas_status", this.mOasStatus);
               changed = true;
            }

            this.mOssConfig.interval = preferences.getInt("apconfig_oss_type", 1);
            if(!preferences.contains("apconfig_oss_type")) {
               editor.putInt("apconfig_oss_type", this.mOssConfig.interval);
               changed = true;
            }

            this.mOssConfig.triggerDate = preferences.getInt("apconfig_oss_date", 0);
            if(!preferences.contains("apconfig_oss_date")) {
               editor.putInt("apconfig_oss_date", this.mOssConfig.triggerDate);
               changed = true;
            }

            this.mOssConfig.triggerTime = preferences.getLong("apconfig_oss_time", 0L);
            if(!preferences.contains("apconfig_oss_time")) {
               editor.putLong("apconfig_oss_time", this.mOssConfig.triggerTime);
               changed = true;
            }

            this.mOssConfig.scanDownloadedApps = preferences.getBoolean("apconfig_ossscan_downloadedapp", false);
            if(!preferences.contains("apconfig_ossscan_downloadedapp")) {
               editor.putBoolean("apconfig_ossscan_downloadedapp", this.mOssConfig.scanDownloadedApps);
               changed = true;
            }

            this.mOssConfig.mShouldPostponeByTraffic = preferences.getBoolean("apconfig_oss_dec_traffic", false);
            if(!preferences.contains("apconfig_oss_dec_traffic")) {
               editor.putBoolean("apconfig_oss_dec_traffic", this.mOssConfig.mShouldPostponeByTraffic);
               changed = true;
            }

            this.mRiskLevel = preferences.getInt("apconfig_risk_level", 2);
            if(!preferences.contains("apconfig_risk_level")) {
               editor.putInt("apconfig_risk_level", this.mRiskLevel);
               changed = true;
            }

            this.mUpgraded = preferences.getBoolean("apconfig_upgraded_aa", false);
            if(!preferences.contains("apconfig_upgraded_aa")) {
               editor.putBoolean("apconfig_upgraded_aa", this.mUpgraded);
               changed = true;
            }

            // The next-time, missed, retry and pretriggered keys are read only when present and
            // are never written here. On a fresh install they stay absent and the fields keep 0
            // and false.
            if(preferences.contains("apconfig_oss_next_time")) {
               this.mNextOssTime = preferences.getLong("apconfig_oss_next_time", -1L);
            }

            this.mIsODSScanDownloadedAppOnly = preferences.getBoolean("apconfig_odsscan_downloadedapp", false);
            if(!preferences.contains("apconfig_odsscan_downloadedapp")) {
               editor.putBoolean("apconfig_odsscan_downloadedapp", this.mIsODSScanDownloadedAppOnly);
               changed = true;
            }

            if(preferences.contains("apconfig_oss_has_missed")) {
               this.mHasMissedOSS = preferences.getBoolean("apconfig_oss_has_missed", false);
            }

            if(preferences.contains("apconfig_oss_retry")) {
               this.mRetryOSS = preferences.getBoolean("apconfig_oss_retry", false);
            }

            if(preferences.contains("apconfig_oss_pretriggered")) {
               this.mHasPretriggeredOSS = preferences.getBoolean("apconfig_oss_pretriggered", false);
            }

            // Commits only when a default was queued, so a load with a complete file does no
            // write. commit() writes synchronously.
            if(changed) {
               editor.commit();
            }

         }
      }

      public PrivacyOssConfig getOssConfig() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mOssConfig;
         }
      }

      public int getRiskLevel() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mRiskLevel;
         }
      }

      public boolean getStatus() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mStatus;
         }
      }

      public boolean hasOSSMissed() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mHasMissedOSS;
         }
      }

      public boolean hasPreTriggered() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mHasPretriggeredOSS;
         }
      }

      public boolean isEndProtectionEnabled() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mEndProtection;
         }
      }

      public boolean isOSSRetry() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mRetryOSS;
         }
      }

      public boolean isOasEnabled() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mOasStatus;
         }
      }

      public boolean isOdsScanDownloadedAppsOnly() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mIsODSScanDownloadedAppOnly;
         }
      }

      public boolean isUpgraded() {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            return this.mUpgraded;
         }
      }

      /**
       * Runs for each committed change to "ap_sdk", including this class's own saveConfigChange
       * commits, which just re-read the value already cached. Only the keys listed refresh the
       * cache; the missed, retry, pretriggered and postpone-by-traffic keys are picked up only by
       * loadConfig. Config listeners are not notified from here.
       */
      @Override
      public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            if(null == key) {
               // a clear() on Android 11 and later reports no key: no single setting changed
            } else if(key.equals("apconfig_status")) {
               // Except for the next-time key, these defaults match loadConfig's, so a removed key
               // reads back as a fresh install's value.
               this.mStatus = preferences.getBoolean("apconfig_status", false);
            } else if(key.equals("apconfig_oas_status")) {
               this.mOasStatus = preferences.getBoolean("apconfig_oas_status", true);
            } else if(key.equals("apconfig_oss_type")) {
               this.mOssConfig.interval = preferences.getInt("apconfig_oss_type", 1);
            } else if(key.equals("apconfig_oss_date")) {
               this.mOssConfig.triggerDate = preferences.getInt("apconfig_oss_date", 0);
            } else if(key.equals("apconfig_oss_time")) {
               this.mOssConfig.triggerTime = preferences.getLong("apconfig_oss_time", 0L);
            } else if(key.equals("apconfig_ossscan_downloadedapp")) {
               this.mOssConfig.scanDownloadedApps = preferences.getBoolean("apconfig_ossscan_downloadedapp", false);
            } else if(key.equals("apconfig_risk_level")) {
               this.mRiskLevel = preferences.getInt("apconfig_risk_level", 2);
            } else if(key.equals("apconfig_upgraded_aa")) {
               this.mUpgraded = preferences.getBoolean("apconfig_upgraded_aa", false);
            } else if(key.equals("apconfig_oss_next_time")) {
               this.mNextOssTime = preferences.getLong("apconfig_oss_next_time", System.currentTimeMillis());
            } else if(key.equals("apconfig_odsscan_downloadedapp")) {
               this.mIsODSScanDownloadedAppOnly = preferences.getBoolean("apconfig_odsscan_downloadedapp", false);
            }

         }
      }

      /**
       * SharedPreferences holds its listeners only weakly, so this registration lasts while the
       * manager keeps this object in mConfig.
       */
      public void registerPreferencesListener() {
         PrivacyConfigMgr.this.mContext.getSharedPreferences("ap_sdk", 0).registerOnSharedPreferenceChangeListener(this);
      }

      /**
       * Writes the cached value for one key and commits it synchronously. The key must be
       * non-null, since key.equals is called on it, and an unrecognised key commits an empty edit.
       * For the next-time key it stores System.currentTimeMillis() at the moment of the call
       * rather than any field. Callers already hold SYNC_CONFIG; Java monitors are reentrant, so
       * locking again here does not block.
       */
      public void saveConfigChange(String key) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            SharedPreferences preferences = PrivacyConfigMgr.this.mContext.getSharedPreferences("ap_sdk", 0);
            SharedPreferences.Editor editor = preferences.edit();
            if(key.equals("apconfig_status")) {
               editor.putBoolean("apconfig_status", this.mStatus);
            } else if(key.equals("apconfig_oas_status")) {
               editor.putBoolean("apconfig_oas_status", this.mOasStatus);
            } else if(key.equals("apconfig_oss_type")) {
               editor.putInt("apconfig_oss_type", this.mOssConfig.interval);
            } else if(key.equals("apconfig_oss_date")) {
               editor.putInt("apconfig_oss_date", this.mOssConfig.triggerDate);
            } else if(key.equals("apconfig_oss_time")) {
               editor.putLong("apconfig_oss_time", this.mOssConfig.triggerTime);
            } else if(key.equals("apconfig_ossscan_downloadedapp")) {
               editor.putBoolean("apconfig_ossscan_downloadedapp", this.mOssConfig.scanDownloadedApps);
            } else if(key.equals("apconfig_risk_level")) {
               editor.putInt("apconfig_risk_level", this.mRiskLevel);
            } else if(key.equals("apconfig_upgraded_aa")) {
               editor.putBoolean("apconfig_upgraded_aa", this.mUpgraded);
            } else if(key.equals("apconfig_oss_next_time")) {
               editor.putLong("apconfig_oss_next_time", System.currentTimeMillis());
            } else if(key.equals("apconfig_oss_has_missed")) {
               editor.putBoolean("apconfig_oss_has_missed", this.mHasMissedOSS);
            } else if(key.equals("apconfig_oss_retry")) {
               editor.putBoolean("apconfig_oss_retry", this.mRetryOSS);
            } else if(key.equals("apconfig_oss_pretriggered")) {
               editor.putBoolean("apconfig_oss_pretriggered", this.mHasPretriggeredOSS);
            } else if(key.equals("apconfig_oss_dec_traffic")) {
               editor.putBoolean("apconfig_oss_dec_traffic", this.mOssConfig.mShouldPostponeByTraffic);
            } else if(key.equals("apconfig_odsscan_downloadedapp")) {
               editor.putBoolean("apconfig_odsscan_downloadedapp", this.mIsODSScanDownloadedAppOnly);
            }

            editor.commit();
         }
      }

      /**
       * Commits under the lock, then notifies after releasing it, so listener callbacks run
       * without SYNC_CONFIG held. Always returns true.
       */
      public boolean setEnable(boolean enable) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            this.mStatus = enable;
            this.saveConfigChange("apconfig_status");
         }

         PrivacyConfigMgr.this.notifyConfigChange("apconfig_status");
         return true;
      }

      public boolean setODSScanDownloadedAppsOnly(boolean downloadedOnly) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            this.mIsODSScanDownloadedAppOnly = downloadedOnly;
            this.saveConfigChange("apconfig_odsscan_downloadedapp");
         }

         PrivacyConfigMgr.this.notifyConfigChange("apconfig_odsscan_downloadedapp");
         return true;
      }

      /**
       * The missed, retry and pretriggered setters persist their value without notifying config
       * listeners.
       */
      public void setOSSMissed(boolean missed) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            this.mHasMissedOSS = missed;
            this.saveConfigChange("apconfig_oss_has_missed");
         }
      }

      public void setOSSRetry(boolean retry) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            this.mRetryOSS = retry;
            this.saveConfigChange("apconfig_oss_retry");
         }
      }

      public boolean setOasEnable(boolean enable) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            this.mOasStatus = enable;
            this.saveConfigChange("apconfig_oas_status");
         }

         PrivacyConfigMgr.this.notifyConfigChange("apconfig_oas_status");
         return true;
      }

      /**
       * A config failing isValidCfg returns false with nothing changed, and a null config throws
       * inside isValidCfg. Values are copied field by field into the cached object, each followed
       * by its own commit, so five separate writes reach storage. Listeners get a single
       * notification keyed apconfig_oss_date for the whole change. Example: interval 2, date 3 and
       * time 3600 pass; the same values with date 0 return false.
       */
      public boolean setOssConfig(PrivacyOssConfig config) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            if(!PrivacyOssConfig.isValidCfg(config)) {
               return false;
            }

            this.mOssConfig.interval = config.interval;
            this.saveConfigChange("apconfig_oss_type");
            this.mOssConfig.triggerTime = config.triggerTime;
            this.saveConfigChange("apconfig_oss_time");
            this.mOssConfig.triggerDate = config.triggerDate;
            this.saveConfigChange("apconfig_oss_date");
            this.mOssConfig.scanDownloadedApps = config.scanDownloadedApps;
            this.saveConfigChange("apconfig_ossscan_downloadedapp");
            this.mOssConfig.mShouldPostponeByTraffic = config.mShouldPostponeByTraffic;
            this.saveConfigChange("apconfig_oss_dec_traffic");
         }

         PrivacyConfigMgr.this.notifyConfigChange("apconfig_oss_date");
         return true;
      }

      public void setPretriggered(boolean preTriggered) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            this.mHasPretriggeredOSS = preTriggered;
            this.saveConfigChange("apconfig_oss_pretriggered");
         }
      }

      /**
       * Accepts only 0, 1, 2 and 4. Any other value, such as 3, returns false with no write and no
       * notification.
       */
      public boolean setRiskLevel(int riskLevel) {
         boolean valid = true;
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            if(riskLevel == 1 || riskLevel == 0 || riskLevel == 2 || riskLevel == 4) {
               this.mRiskLevel = riskLevel;
               this.saveConfigChange("apconfig_risk_level");
               valid = true;
            } else {
               valid = false;
            }
         }

         if(valid) {
            PrivacyConfigMgr.this.notifyConfigChange("apconfig_risk_level");
         }

         return valid;
      }

      /**
       * Returns nothing, but like setEnable it persists the value and then notifies listeners.
       */
      public void setUpgraded(boolean upgraded) {
         synchronized(PrivacyConfigMgr.SYNC_CONFIG) {
            this.mUpgraded = upgraded;
            this.saveConfigChange("apconfig_upgraded_aa");
         }

         PrivacyConfigMgr.this.notifyConfigChange("apconfig_upgraded_aa");
      }

      public void unregisterPreferencesListener() {
         PrivacyConfigMgr.this.mContext.getSharedPreferences("ap_sdk", 0).unregisterOnSharedPreferenceChangeListener(this);
      }
   }
}
