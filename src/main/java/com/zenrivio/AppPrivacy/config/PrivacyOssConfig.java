/*
 * Holds one scan schedule (interval, trigger date and trigger time) plus two scan flags as public
 * fields. Static range checks let the config manager reject a schedule before saving it. equals
 * and hashCode compare only the three schedule fields, so objects differing only in the flags are
 * equal.
 */
package com.zenrivio.AppPrivacy.config;

public class PrivacyOssConfig {
   private static int INTERVAL_DAY = 86400;
   public boolean mShouldPostponeByTraffic = false;
   public boolean scanDownloadedApps = false;
   public int interval = 1;
   public int triggerDate = 0;
   public long triggerTime = 0L;


   public PrivacyOssConfig() {}

   /**
    * Each out-of-range argument becomes 0. Since 0 is a valid interval and time but not a valid
    * date, an object built with a bad date such as 9 fails isValidCfg, as does one from the
    * no-argument constructor.
    */
   public PrivacyOssConfig(int interval, int triggerDate, long triggerTime) {
      int value;
      if(isValidInterval(interval)) {
         value = interval;
      } else {
         value = 0;
      }

      this.interval = value;
      if(isValidTriggerDate(triggerDate)) {
         value = triggerDate;
      } else {
         value = 0;
      }

      this.triggerDate = value;
      long time = 0L;
      if(isValidTriggerTime(triggerTime)) {
         time = triggerTime;
      }

      this.triggerTime = time;
   }

   static boolean isValidCfg(PrivacyOssConfig config) {
      return isValidInterval(config.interval) && isValidTriggerDate(config.triggerDate) && isValidTriggerTime(config.triggerTime);
   }

   static boolean isValidInterval(int interval) {
      return interval == 1 || interval == 0 || interval == 2;
   }

   static boolean isValidTriggerDate(int triggerDate) {
      return triggerDate >= 1 && triggerDate <= 7;
   }

   /**
    * Accepts 0 through INTERVAL_DAY - 1, so 86399 passes and 86400 fails.
    */
   static boolean isValidTriggerTime(long triggerTime) {
      return triggerTime >= 0L && triggerTime < (long)INTERVAL_DAY;
   }

   @Override
   public boolean equals(Object other) {
      return other != null && other instanceof PrivacyOssConfig && this.interval == ((PrivacyOssConfig)other).interval && this.triggerDate == ((PrivacyOssConfig)other).triggerDate && this.triggerTime == ((PrivacyOssConfig)other).triggerTime;
   }

   @Override
   public int hashCode() {
      // Example: interval 1, date 3, time 3600 gives (32*31+3)*31 + 3600 = 34445.
      int intervalValue = this.interval;
      int dateValue = this.triggerDate;
      long timeValue = this.triggerTime;
      return ((intervalValue + 31) * 31 + dateValue) * 31 + (int)(timeValue ^ timeValue >>> 32);
   }

   @Override
   public String toString() {
      return "interval = " + this.interval + " triggerDate = " + this.triggerDate + " triggerTime = " + this.triggerTime;
   }
}
