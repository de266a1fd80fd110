package com.zenrivio.android.salive;

import com.intel.android.log.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache maintains a cache of query responses
 * 
 * Cache is a singleton class.
 */
class Cache {
  /**
   * Singleton instance; it stays null until Initialize runs with a configuration, and tearDown
   * resets it to null.
   */
  private static final String TAG = "Cache";
  private static Cache mCache = null;

  // Map of cached results
  private ConcurrentHashMap<String, CacheEntry> mCacheEntries;

  private final long cacheTTLMS;

  /**
   * Initializes the singleton Cache object.
   */
  protected static synchronized void Initialize() {
    // The TTL is read from the configuration only when the singleton is created. Later
    // configuration changes do not reach a cache that already exists.
    SDKConfiguration config = SDKClient.mConfiguration.get();

    if (config != null) {
      if (mCache == null)
        mCache = new Cache(config.cacheTTLMS);
    }
  }

  protected Cache(long cacheTTLMS) {
    mCacheEntries = new ConcurrentHashMap<String, CacheEntry>();
    this.cacheTTLMS = cacheTTLMS;
  }

  /**
   * Adds a single query response in Cache.
   * 
   * @param queryResp
   *          The query response to add.
   */
  public static void add(SDKQueryResponse queryResp) throws SDKException {
    Initialize();

    // A response already served from cache is not stored again, so a hit never refreshes its
    // timestamp. A copy is stored with fromCache set to true, so later hits come back marked as
    // cached.
    if (!queryResp.fromCache) {
      mCache.addInternal(new SDKQueryResponse(queryResp.originalUrl, queryResp.resolvedUrl, queryResp.redirectUrl, queryResp.urlRisk, queryResp.policy, true));
    }
  }

  private void addInternal(SDKQueryResponse queryResp) {
    // Entries are keyed by resolved URL, so a response without one is dropped.
    if (queryResp == null || queryResp.resolvedUrl == null)
      return;

    try {
      mCacheEntries.put(queryResp.resolvedUrl, new CacheEntry(queryResp));
    }
    catch (SDKException e) {
      Log.w("addInternal", e);
    }
    catch (Exception e) {
      Log.w("addInternal", e);
    }
  }

  /**
   * Checks for cache expiry. If the entry has expired, the entry is removed from cache.
   * 
   * @param cacheEntry
   *          The cache entry to check for expiry.
   * @return true If the entry has expired.
   */
  private boolean deleteIfExpired(CacheEntry cacheEntry) {
    boolean deletedEntry = false;

    // The comparison is strictly greater than. With a TTL of 60000, an entry stored at t=1000 is
    // still returned at t=61000 and removed at t=61001. An expired entry leaves the map only when
    // it is looked up, or on tearDown.
    if ((System.currentTimeMillis() - cacheEntry.mTimeStamp) > cacheTTLMS) {
      // Entries are stored under the resolved URL
      mCacheEntries.remove(cacheEntry.mSDKResponse.resolvedUrl);
      deletedEntry = true;
    }
    return deletedEntry;
  }

  public static SDKQueryResponse lookup(String url) throws SDKException {
    SDKQueryResponse response = null;

    Initialize();

    CacheLookupEntity e = null;

    try {
      // An unparsable URL returns null without consulting any of the three sources.
      e = new CacheLookupEntity(url.toLowerCase());
    }
    catch (Exception ex) {
      if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
        Log.e("Error while attempting cache lookup for url:" + url, ex);
      }
      return null;
    }

    // Precedence is exploit list, then good list, then cache, and the first non-null result wins.
    // The cache step uses the URL as passed, not lowercased, and matches it against stored
    // resolved URLs.
    do {
      // Check to see if this is in the elist
      response = EList.lookup(e);
      if (response != null) {
        break;
      }

      // Check to see if this is in the glist
      response = GList.lookup(e);
      if (response != null) {
        break;
      }

      // Check to see if this is in the cache
      response = mCache.lookupInternal(url);
      if (response != null) {
        break;
      }
    } while (false);

    return response;
  }

  /**
   * Looks up the cache for a URL
   * 
   * @param url
   *          The url to look for in the cache
   * @return A SDKQueryResponse object from cache if present, null otherwise.
   */
  private SDKQueryResponse lookupInternal(String url) {
    try {
      CacheEntry cacheEntry = mCacheEntries.get(url);
      if (cacheEntry != null && !deleteIfExpired(cacheEntry)) {
        return cacheEntry.mSDKResponse;
      } else {
        return null;
      }
    }
    catch (SDKException e) {
      Log.w(e.toString());
    }
    catch (Exception e) {
      Log.w(e.toString());
    }
    return null;
  }

  protected static synchronized void tearDown() {
    if (mCache != null) {
      if (mCache.mCacheEntries != null) {
        mCache.mCacheEntries.clear();
      }
      mCache = null;
    }
  }

  /**
   * Cache entry. Contains the query response and the time when the entry is put in cache.
   */
  private class CacheEntry {
    private SDKQueryResponse mSDKResponse;
    private long mTimeStamp;

    private CacheEntry(SDKQueryResponse queryResp) {
      mSDKResponse = queryResp;
      mTimeStamp = System.currentTimeMillis();
    }
  }

  /**
   * Parsed form of a lowercased URL, used by the list lookups. The chunks are the host split on
   * dots, with trailing empty strings dropped.
   */
  protected static class CacheLookupEntity {
    protected final String host;
    protected final String path;
    protected final String chunks[];
    protected URI uri;

    private CacheLookupEntity(String url) throws URISyntaxException {
      this.uri = new URI(url);

      if (uri.getScheme() != null) {
        this.host = uri.getHost();
        this.path = uri.getPath();
        this.chunks = host.split("\\.", 0);
      }
      // Handle hosts specified as: www.yahoo.com/blah/blah
      else {
        String p = uri.getPath();
        int slash = p.indexOf('/');
        this.host = slash >= 0 ? p.substring(0, slash) : p;
        this.path = slash >= 0 ? p.substring(slash) : "";
        this.chunks = host.split("\\.", 0);
      }
    }
  }
}
