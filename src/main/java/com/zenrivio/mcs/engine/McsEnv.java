/*
 * Builds the environment the MCS scan engine is configured with and locates its native library.
 * getScanEngineEnv sets a system property and returns ConfigEnvAtom entries, the engine home
 * directory first and then update variables that addUpdateEnv derives from the device id, the
 * subscriber id and attribute settings. Both ids are encoded with TeaCryptUtils before use. The
 * home path and the library directory are computed once and cached in static fields behind
 * synchronized getters.
 */
package com.zenrivio.mcs.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.log.Logger;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;
import com.zenrivio.provider.Device;

import java.io.File;
import java.util.LinkedList;

/**
 * Prepares MCS engine environment configuration such as engine home path and environment variables.
 */
public class McsEnv
{
    /**
     * Key passed to TeaCryptUtils for both encoded ids; it must hold at least 16 bytes, since
     * encoding reads four 4-byte words from it.
     */
    private static final byte[] TEA_KEY = new byte[]
    {
        'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_',
    };

    private static final String DEFAULT_MCS_MAKER = "mfe";

    private static final String DEFAULT_MCS_MODEL = "android";

    /**
     * A null default leaves AFFID out of the environment unless the attribute is set.
     */
    private static final String DEFAULT_MCS_AFFID = null;

    private static final String ATTRIBUTE_PATH = "com.zenrivio.vsm";

    private static final String ATTRIBUTE_MCS_MAKER = "mcs_maker";

    private static final String ATTRIBUTE_MCS_MODEL = "mcs_model";

    private static final String ATTRIBUTE_MCS_AFFID = "mcs_affid";

    /**
     * Cached by getXMHome on its first call; later calls return it unchanged, even for another
     * context.
     */
    private static String sXMHome = null;

    /**
     * Directory with a trailing separator, chosen on the first getLibPath call.
     */
    private static String sLibPath = null;

    private static final String TAG = "McsEnv";

    private static void addUpdateEnv(Context context, LinkedList<ConfigAtom> list)
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // MCSSERIALNBR
        String deviceId = "0" + TeaCryptUtils.encodeTeaData(Device.getString(context, "device_id"), TEA_KEY);

        // MCS_URLM_CNBR
        String imsi;

        try
        {
            // getSubscriberId can throw SecurityException without the phone-state permission; that
            // and any other failure leave imsi null, and the fallback below makes sure the
            // variable is always set.
            imsi = tm.getSubscriberId();
        }
        catch (SecurityException e)
        {
            imsi = null;
            Logger.warn(TAG, "Permission ACCESS_PHONE_STATE is required to access IMSI.");
        }
        catch (Exception e)
        {
            imsi = null;
            Logger.warn(TAG, "", e);
        }

        if (imsi == null)
        {
            imsi = "000000";
        }

        // Encoded the same way as the device id but without the leading "0"; the output has two
        // hex digits per input byte.
        imsi = TeaCryptUtils.encodeTeaData(imsi, TEA_KEY);

        AttributesManager xmlAttributeHelper = new AttributesManager(context);

        Attributes container = xmlAttributeHelper.getAttributes(ATTRIBUTE_PATH);

        // Each value comes from the attribute container when present, otherwise from the defaults
        // above.
        String mcsMaker = container.getString(ATTRIBUTE_MCS_MAKER, DEFAULT_MCS_MAKER);
        String mcsModel = container.getString(ATTRIBUTE_MCS_MODEL, DEFAULT_MCS_MODEL);
        String mcsAffId = container.getString(ATTRIBUTE_MCS_AFFID, DEFAULT_MCS_AFFID);

        // set update env
        list.add(new ConfigEnvAtom("MCSMAKER", mcsMaker));
        list.add(new ConfigEnvAtom("MCSMODEL", mcsModel));
        list.add(new ConfigEnvAtom("MCSSERIALNBR", deviceId));
        list.add(new ConfigEnvAtom("MCS_URLM_CNBR", imsi));

        if (mcsAffId != null)
        {
            list.add(new ConfigEnvAtom("AFFID", mcsAffId));
        }
    }

    @SuppressLint("NewApi")
    public static synchronized String getLibPath(Context context, String libName)
    {
        // Searched only once: the directory found for the first libName is reused for every later
        // name, even one not present there.
        if (sLibPath == null)
        {
            String libDirPath = null;

            // Prefers the app's native library directory (dataDir/lib before Gingerbread), then
            // each ':'-separated entry of java.library.path in order, then /system/lib/.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
            {
                libDirPath = context.getApplicationInfo().nativeLibraryDir;
            }
            else
            {
                libDirPath = context.getApplicationInfo().dataDir + File.separator + "lib";
            }

            File libFile = new File(libDirPath, libName);

            if (libFile.exists())
            {
                sLibPath = libDirPath + File.separator;
            }
            else
            {
                String javaLibraryPath = System.getProperty("java.library.path");

                if (!TextUtils.isEmpty(javaLibraryPath))
                {
                    for (String path : javaLibraryPath.split(":"))
                    {
                        libFile = new File(path, libName);

                        if (libFile.exists())
                        {
                            sLibPath = path + File.separator;

                            break;
                        }
                    }
                }
            }

            if (sLibPath == null)
            {
                sLibPath = "/system/lib/";
            }

            if (Logger.isLoggable(TAG, Log.DEBUG))
            {
                Logger.debug(TAG, "Set lib path to " + sLibPath);
            }
        }

        // E.g. a cached "/x/lib/" and libName "libm.so" give "/x/lib/libm.so".
        return sLibPath + libName;
    }

    /**
     * As a side effect, sets the com.zenrivio.mcs.home system property. XM_HOME comes first,
     * followed by the update variables.
     */
    public static ConfigAtom[] getScanEngineEnv(Context context)
    {
        // /data/data/[package name]/mcs/
        String xmHome = getXMHome(context);

        // Set before the atoms are built, with the same cached path that XM_HOME receives.
        System.setProperty("com.zenrivio.mcs.home", xmHome);

        LinkedList<ConfigAtom> list = new LinkedList<ConfigAtom>();

        // getXMHome is cached, so this second call returns the same string.
        list.add(new ConfigEnvAtom("XM_HOME", getXMHome(context)));

        addUpdateEnv(context, list);

        ConfigAtom[] array = new ConfigAtom[list.size()];

        list.toArray(array);

        return array;
    }

    /**
     * Get a path that may be used to write files.
     * 
     * @param context
     *            Context associated with engine.
     * @return Engine xml home.
     */
    public static synchronized String getXMHome(Context context)
    {
        // dataDir plus "mcs" and a trailing separator, e.g. dataDir "/d" gives "/d/mcs/"; the
        // directory itself is not created here.
        if (sXMHome == null)
        {
            sXMHome = new StringBuilder().append(context.getApplicationInfo().dataDir).
                    append(File.separator).append("mcs").
                    append(File.separator).toString();
        }

        return sXMHome;
    }
}
