package com.zenrivio.android.salive;

import com.intel.android.log.Logger;
import com.zenrivio.android.util.Utils;
import com.zenrivio.wp.sdk.WPReputation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Good list, loaded lazily on the first lookup; a match yields a Minimal-risk response.
 */
class GList
{
  private static final String TAG = "GList";

  private static Object mLock = new Object();
  private static boolean mInitialized = false;

  // Map of glist entries
  private static HashSet<String> mGListSet= new HashSet<String>();

  private static Pattern mIP4AddressPattern = Pattern.compile("^(\\d+\\.){3,3}\\d+$");

  /**
   * Perform a "lookup" against Glist to see if the entity is in the file.
   *
   * @param e The host to lookup. Note that "host" form is required as per
   * the GList file.
   * @return response If the host is in the GList, null otherwise.
   */
  public static SDKQueryResponse lookup(Cache.CacheLookupEntity e) throws SDKException
  {
    SDKQueryResponse response = null;

    // Ensure that GList is initialized
    synchronized(mLock) {
      // If loading fails, mInitialized stays false, so every later lookup retries the extraction.
      // The set itself is also read under the lock.
      if (!mInitialized)
      {
        if (!setupGlistFile())
        {
          // Log message and keep going...
          Log.e("Failed to initialize GList");
        }
        else
          mInitialized = true;
      }

    try
    {

      // Three fixed hosts with exactly three labels short-circuit to Minimal before the configured
      // list or the file is consulted.
      if (e.chunks.length == 3 && (e.host.equals("www.sa-live.com")
              || e.host.equals("www.zenrivio.com") || e.host.equals("www.siteadvisor.com")))
      {
        response = SALive.emulateSALiveResponse(e.uri.toString(), WPReputation.Risk.Minimal);
      }
      else
      {
        // Configured hosts match only by exact, case-sensitive equality against the lowercased
        // host.
        if (SDKClient.mConfiguration.get().oemGList != null) {
          for (String host : SDKClient.mConfiguration.get().oemGList) {
            if (e.host.equals(host)) {
              response = SALive.emulateSALiveResponse(e.uri.toString(), WPReputation.Risk.Minimal);
              break;
            }
          }
        }

        if (response == null)
        {
          if (e.chunks.length == 4 && mIP4AddressPattern.matcher(e.host).matches())
          {
            if (mGListSet.contains(e.host))
              response = SALive.emulateSALiveResponse(e.uri.toString(), WPReputation.Risk.Minimal);
          }
          else if (mGListSet.contains(e.host))
            response = SALive.emulateSALiveResponse(e.uri.toString(), WPReputation.Risk.Minimal);
          else
          {
            StringBuilder b = new StringBuilder(e.host.length());
            // Suffix match from the right, e.g. "x.example.org" tries "org", then "example.org".
            // The full host was already tested by the branch above.
            for (int i = e.chunks.length - 1; i > 0; i--)
            {
              b.insert(0, e.chunks[i]);

              if (i != e.chunks.length && mGListSet.contains(b.toString()))
              {
                response = SALive.emulateSALiveResponse(e.uri.toString(), WPReputation.Risk.Minimal);
                break;
              }

              if (i > 0)
              {
                b.insert(0, ".");
              }
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any exception, including a missing configuration, ends up here, and null is treated as no
      // match.
      Log.w(ex.toString());
    }
    }

    return response;
  }

  /**
   * Extracts the asset sa_glist.txt into files/sa_glist/sa_glisttop1000.txt
   * and loads its entries into the GList set.
   *
   * @return true if the file was extracted and read, false otherwise.
   */
  private static boolean setupGlistFile()
  {
    // The lock is reentrant, so this nests safely inside lookup's block. The asset is extracted
    // again on every load, replacing any existing file.
    synchronized(mLock) {
      boolean extracted = false;
      if (SDKClient.mApplicationContext != null)
      {
        File fi = new File(SDKClient.mApplicationContext.getFilesDir(), "sa_glist");

        if (!fi.isDirectory())
        {
          fi.mkdir();
        }

        File inputFile = new File(fi, "sa_glisttop1000.txt");

        try {
          extracted = Utils.extractAsset(SDKClient.mApplicationContext, "sa_glist.txt",
                  inputFile);
        }
        catch (Exception e) {
          // Log message and keep going...
          if (Logger.isLoggable(TAG, android.util.Log.ERROR))
            Log.e("GList asset file extraction failed for file: " + inputFile.getAbsolutePath(),
                    e);
          extracted = false;
        }

        if (extracted == true)
        {
          FileInputStream fis = null;
          InputStreamReader is = null;
          BufferedReader r = null;

          try
          {
            fis = new FileInputStream(inputFile);

            is = new InputStreamReader(fis);
            r = new BufferedReader(is);

            String host = null;
            while ((host=r.readLine()) != null)
            {
              // Lines are not trimmed or filtered, so an empty line adds "" to the set.
              host = host.toLowerCase();
              mGListSet.add(host.toLowerCase());
            }
          }
          catch (Exception e)
          {
            // Log message and keep going...
            Log.e("Caught exception reading the GList.", e);
            extracted = false; // failed to process, so fail to initialize
          }
          finally
          {
            try
            {
              if (r != null)
                r.close();
              if (is != null)
                is.close();
              if (fis != null)
                fis.close();
            }
            catch (Exception e)
            {
              // Log message and keep going...
              Log.e("Caught exception closing the GList.", e);
            }
          }
        }
      }
      return extracted;
    }
  }

  /**
   * Cleans up by removing any references to static/singleton objects.
   */
  protected static void tearDown()
  {
    // Clearing the set and the flag makes the next lookup reload from the asset.
    synchronized(mLock) {
    mGListSet.clear();
    mInitialized = false;
    }
  }
}
