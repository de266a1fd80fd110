/*
 * Flags URLs as exploits by matching them against a list file of hosts and path fragments. The
 * file is read from app storage, or first extracted from a bundled asset. Initialize builds the
 * single instance, registers it for updates under "elist" and loads the list. Cache.lookup then
 * passes a parsed, lowercased URL to lookup, which checks path fragments before host suffixes.
 * onUpdateEnd and the static synchronized methods share the EList class lock, so a lookup cannot
 * run during that clear-and-reload.
 */
package com.zenrivio.android.salive;

import com.zenrivio.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

public class EList implements UpdateManager.UpdateListener
{
    private static final String FILE_LIST = "sa_elist.txt";
    private static final String COMPONENT="elist";
  
    private File mListFile;
    private HashSet<String> mExploitHostSet;
    private ArrayList<String> mExploitPathList;
    private static EList mEList = null;
    /**
     * Matches four dot-separated digit groups, so IPv4 hosts are compared whole rather than by
     * domain suffix.
     */
    private static Pattern mIP4AddressPattern = Pattern.compile("^(\\d+\\.){3,3}\\d+$");

    protected EList()
    {
        mExploitHostSet = new HashSet<String>();
        mExploitPathList = new ArrayList<String>();

        File ListDir = new File(SDKClient.mApplicationContext.getFilesDir(), COMPONENT);
        mListFile = new File(ListDir, FILE_LIST);
    }

    protected static synchronized void Initialize()
    {
        // Each call replaces any earlier instance and registers the new one.
        mEList = new EList();
        UpdateManager.getInstance().register(COMPONENT, mEList);
        mEList.init(false);
    }

    /**
     * With extract false, an existing list file is reused; otherwise the asset is copied over it
     * first. Returns false if extraction or reading fails.
     */
    private boolean init(boolean extract)
    {
        boolean result=false;
        File ListDir = new File(SDKClient.mApplicationContext.getFilesDir(), COMPONENT);

        if (!ListDir.isDirectory()) {
            ListDir.mkdir();
        }

        if (mListFile.exists() && !extract) {
            result = reload();
        }
        else if (Utils.extractAsset(SDKClient.mApplicationContext, FILE_LIST, mListFile)) {
            result = reload();
        }
        
        return result;
    }

    /**
     * Tests the whole host, then each shorter suffix down to the last label. For chunks
     * [a,b,example,com] it tries "a.b.example.com", then "com", "example.com" and "b.example.com".
     */
    private boolean isExploitHost(Cache.CacheLookupEntity e)
    {
        boolean isExploit = false;

        if (e.chunks.length == 4 && mIP4AddressPattern.matcher(e.host).matches())
        {
            isExploit = mExploitHostSet.contains(e.host);
        }
        else
        {
            // Let's check the whole domain first
            isExploit = mExploitHostSet.contains(e.host);
            if (!isExploit) {
                // Now the various chunks of domain name with '.'
                StringBuilder b = new StringBuilder(e.host.length());
                for (int i=e.chunks.length-1; i>0; i--)
                {
                    b.insert(0, e.chunks[i]);
                    if (i != e.chunks.length)
                    {
                        isExploit = mExploitHostSet.contains(b.toString());
                        if (isExploit)
                            break;
                    }
                    if (i > 0)
                    {
                        b.insert(0, ".");
                    }
                }
            }
        }

        return isExploit;
    }

    /**
     * Plain substring match, so an entry hits anywhere inside host plus path.
     */
    private boolean isExploitPath(String url)
    {
        boolean isExploitPath = false;
        for (String exploitPath : mExploitPathList)
        {
            if (url.contains(exploitPath))
            {
                isExploitPath = true;
                break;
            }
        }
        return isExploitPath;
    }

    protected static synchronized SDKQueryResponse lookup(Cache.CacheLookupEntity e)
            throws SDKException
    {
        SDKQueryResponse response = null;

        // A path longer than one character (more than just "/") is tested before the host, and
        // either match yields the same emulated exploit response.
        if ((e.path.length() > 1) && mEList.isExploitPath(e.host + e.path))
            response = SALive.emulateSALiveExploitResponse(e.uri.toString());
        else if (mEList.isExploitHost(e))
            response = SALive.emulateSALiveExploitResponse(e.uri.toString());

        return response;
    }

    /**
     * Appends to the current sets without clearing them, so callers that want a fresh list clear
     * first, as onUpdateEnd does. Lines are lowercased to match the lowercased lookup URL; lines
     * containing "/" become path fragments and blank lines are skipped. Entries read before an
     * exception stay loaded.
     */
    private boolean reload()
    {
        boolean result = true;
        FileInputStream inputFile = null;
        InputStreamReader is = null;
        BufferedReader r = null;
        try
        {
            inputFile = new FileInputStream(mListFile);
            is = new InputStreamReader(inputFile);
            r = new BufferedReader(is);

            String line = null;
            while ((line = r.readLine()) != null)
            {
                String host = line.toLowerCase();
                if (host.length() > 0)
                {
                    if (host.contains("/"))
                        mExploitPathList.add(host.toLowerCase());
                    else
                        mExploitHostSet.add(host);
                }
            }
        }
        catch (Exception e)
        {
            // Log message and keep going...
            Log.e("Caught exception processing EList.", e);
            result = false;
        }
        finally
        {
            try
            {
                if (r != null)
                    r.close();
                if (is != null)
                    is.close();
                if (inputFile != null)
                    inputFile.close();
            }
            catch (Exception e)
            {
              // Log message and keep going...
              Log.e("Caught exception closing the elist.",e);
            }
        }
        
        return result;

    }

    protected static synchronized void tearDown()
    {
        if (mEList != null)
        {
            mEList.mExploitHostSet.clear();
            mEList.mExploitPathList.clear();
            mEList = null;
        }
    }

    /* UpdateListner functions*/
    public boolean onInitialize() {
        return init(false);
    }

    public void onUpdateStart() {
    }

    public void onUpdateEnd() {
        // Uses the same lock as the static synchronized lookup, so clearing and reloading happen
        // as one step for lookups.
        synchronized (EList.class) {
            mExploitHostSet.clear();
            mExploitPathList.clear();
            reload();
        }
    }

    /**
     * Deleting the file makes init(true) re-extract the bundled asset.
     */
    public boolean rollback() {
        if (mListFile.exists()) {
          mListFile.delete();
        }
        return init(true);
    }
}
