package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.intel.android.log.Logger;

import java.util.List;

/**
 * Cached reputation of one package. A lastUpdateTime of -1 and a locale of LOCALE_UNKNOWN mean
 * never fetched, and needUpdate and needNewLocale rely on these sentinels.
 */
public class BaseReputation {
  private final String TAG = "BaseReputation";

  /**
   * Unknown reputation that the value of "rating" parameter in description.
   */
  public final static int RATING_UNKNOWN = 0;

  /**
   * Good reputation that the value of "rating" parameter in description.
   */
  public final static int RATING_GOOD = 1;

  /**
   * Low reputation that the value of "rating" parameter in description.
   */
  public final static int RATING_LOW = 2;

  /**
   * Medium reputation that the value of "rating" parameter in description.
   */
  public final static int RATING_MEDIUM = 3;

  /**
   * High reputation that the value of "rating" parameter in description.
   */
  public final static int RATING_HIGH = 4;

  public final static String LOCALE_UNKNOWN = "unknown";

  /* The package name of this application */
  public String pkgName;

  /* Score of the reputation */
  public int score = 0;

  /* Rating of the reputation */
  public int rating = RATING_UNKNOWN;

  /* The score of the developer */
  public int devScore = 0;

  /**
   * The locale information of the reputation information.
   */
  public String locale = LOCALE_UNKNOWN;

  /* Last update timestamp of the reputation */
  public long lastUpdateTime = -1;

  /**
   * The type of the reputation.
   */
  public int type = 0;

  /* A list of description of this reputation */
  public List<ReputationDesc> descList;

  /**
   * Whether the reputation is rated and the current locale is not the same as
   * {@link #locale}.
   */
  boolean needNewLocale(Context context) {
    // An unknown rating never asks for a new locale. The comparison ignores case, so "en_US" and
    // "en_us" match.
    ConfigMgrImpl cfgMgr =
        (ConfigMgrImpl) ConfigMgrFactory.getConfigMgr(context);
    String curLocality = cfgMgr.getLocaleString();
    boolean ret =
        (rating != RATING_UNKNOWN && !curLocality.equalsIgnoreCase(locale));
    return ret;
  }

  void clearLocale() {
    // Resetting to LOCALE_UNKNOWN makes any real configured locale differ, so needUpdate then
    // reports true.
    locale = LOCALE_UNKNOWN;
  }

  void clearLastUpdateTime() {
    lastUpdateTime = -1;
  }

  void setLastUpdateTime() {
    lastUpdateTime = System.currentTimeMillis();
  }

  void setLocale(String locality) {
    locale = locality;
  }

  public BaseReputation() {
    super();
    Tracer.track(this, TAG);
  }

  /**
   * True when never updated, or when the configured locale differs; a null configured locale
   * counts as a match. Otherwise the TTL follows the rating: good uses the safe TTL, unknown the
   * unknown TTL, and low, medium or high the risky TTL.
   */
  boolean needUpdate(ConfigMgr cfgMgr) {
    long ttl = -1;
    boolean ret = true;

    if (lastUpdateTime != -1) {
      String cl = ((ConfigMgrImpl) cfgMgr).getLocaleString();
      if (null == cl || cl.equalsIgnoreCase(locale)) {

        long currentTime = System.currentTimeMillis();

        switch (rating) {
        case RATING_GOOD:
          ttl = cfgMgr.getSafeAppTTL();
          break;
        case RATING_UNKNOWN:
          ttl = cfgMgr.getUnknownAppTTL();
          break;
        default:
          ttl = cfgMgr.getRiskyAppTTL();
        }

        if(Logger.isLoggable(TAG, Log.DEBUG)) {
          Logger.log(TAG, "pkg = " + pkgName + " currentTime - lastUpdateTime = "
              + (currentTime - lastUpdateTime) + " ttl = " + ttl);
        }

        // Times are milliseconds, so TTLs must be too. Because of >=, an entry with a one-day TTL
        // updated exactly 86400000 ms ago is already due.
        ret = (currentTime - lastUpdateTime) >= ttl;
      }
    }

    return ret;
  }
  
  @Override
  public String toString() {
  	StringBuffer buffer = new StringBuffer();
  	buffer.append("pkgName = " + pkgName + "\n");
  	buffer.append("score = " + score + "\n");
  	buffer.append("rating = " + rating + "\n\n");
  	buffer.append("devScore = " + devScore + "\n");
  	buffer.append("locale = " + locale + "\n");
  	buffer.append("lastUpdateTime = " + lastUpdateTime + "\n");
  	if (descList != null) {
  		buffer.append("==Descriptions: \n");
  		for (ReputationDesc desc : descList) {
  			buffer.append("name = " + desc.name + "\n");
    		buffer.append("desc = " + desc.desc + "\n");
    		buffer.append("group = " + desc.group + "\n");
    		buffer.append("rating = " + desc.rating + "\n");
  		}
  	}
  	return buffer.toString();
  }
}
