package com.zenrivio.engine.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Android engine that passes the device build information to the engine
 * environment and can scan installed application packages.
 *
 */
public class MCSEngine extends MCSEngineBase {
  /* build board */
  private final static String ENV_BLD_BOARD = "BLD_BOARD";
  /* bootloader */
  private final static String ENV_BLD_BOOTLOADER = "BLD_BOOTLOADER";
  /* brand */
  private final static String ENV_BLD_BRAND = "BLD_BRAND";
  /* ABI */
  private final static String ENV_BLD_CPU_ABI = "BLD_CPU_ABI";
  /* ABI 2 */
  private final static String ENV_BLD_CPU_ABI2 = "BLD_CPU_ABI2";
  /* device */
  private final static String ENV_BLD_DEVICE = "BLD_DEVICE";
  /* display */
  private final static String ENV_BLD_DISPLAY = "BLD_DISPLAY";
  /* fingerprint */
  private final static String ENV_BLD_FINGERPRINT = "BLD_FINGERPRINT";
  /* hardware type */
  private final static String ENV_BLD_HARDWARE = "BLD_HARDWARE";
  /* host */
  private final static String ENV_BLD_HOST = "BLD_HOST";
  /* build ID */
  private final static String ENV_BLD_ID = "BLD_ID";
  /* user visible manufacturer */
  private final static String ENV_BLD_MANUFACTURER = "BLD_MANUFACTURER";
  /* user visible model */
  private final static String ENV_BLD_MODEL = "BLD_MODEL";
  /* product name */
  private final static String ENV_BLD_PRODUCT = "BLD_PRODUCT";
  /* hardware serial number */
  private final static String ENV_BLD_SERIAL = "BLD_SERIAL";
  /* builds settings */
  private final static String ENV_BLD_TAGS = "BLD_TAGS";
  /* build time */
  private final static String ENV_BLD_TIME = "BLD_TIME";
  /* build type */
  private final static String ENV_BLD_TYPE = "BLD_TYPE";
  /* user name */
  private final static String ENV_BLD_USER = "BLD_USER";
  /* incremental version */
  private final static String ENV_BLD_VER_INCREMENTAL = "BLD_VER_INCREMENTAL";
  /* software SDK version */
  private final static String ENV_BLD_VER_SDK_INT = "BLD_VER_SDK_INT";
  /* software public version */
  private final static String ENV_BLD_VER_RELEASE = "BLD_VER_RELEASE";
  /* software code name */
  private final static String ENV_BLD_VER_CODENAME = "BLD_VER_CODENAME";
  /* radio version */
  private final static String ENV_BLD_RADIO_VERSION = "BLD_RADIO_VERSION";

  /**
   * Stays null when built without a context; scanPackage then refuses to run.
   */
  private Context mContext = null;
  private PackageManager mPackageManager = null;

  /**
   * Constructor
   * 
   * @param context the Android application context associated with the
   *                MCSEngine instance
   * @param configs an array of pre-set configuration atoms. If some of them is
   *                not valid, an EngineException is thrown.
   * @throws EngineException thrown if some pre-set configuration is invalid.
   */
  public MCSEngine(Context context, ConfigAtom[] configs) throws EngineException {
    // Arguments to super() cannot use the instance, so the environment is built by a static
    // method.
    super(configs, makeEnv());

    if (context != null) {
      mContext = context.getApplicationContext();
      mPackageManager = context.getPackageManager();
    }
  }

  /**
   * Constructor to create an MCE engine instance with the given configuration
   * atoms
   * 
   * @param configs an array of configuration atoms
   * @throws EngineException thrown if there are some invalid configurations in
   *                         the atoms
   */
  public MCSEngine(ConfigAtom[] configs) throws EngineException {
    super(configs, makeEnv());
  }

  /**
   * Calls a public static no-argument method by name. Any failure, such as a missing method or a
   * non-String result, yields null instead of an exception.
   */
  @SuppressWarnings("rawtypes")
  private static String callStringMethod(Class o, String methodName) {
    String result = null;

    try {
      Method m = o.getMethod(methodName, new Class[] {
      });

      result = (String) m.invoke(null, new Object[] {
      });
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Reads a public static int field by name; Field.get boxes it to Integer. Returns null on any
   * failure, including a missing field.
   */
  @SuppressWarnings("rawtypes")
  private static Integer getIntField(Class o, String fieldName) {
    Integer result = null;

    try {
      Field m = o.getField(fieldName);

      result = (Integer) m.get(null);
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Same as getIntField for long fields, boxed to Long; null on any failure.
   */
  @SuppressWarnings("rawtypes")
  private static Long getLongField(Class o, String fieldName) {
    Long result = null;

    try {
      Field m = o.getField(fieldName);

      result = (Long) m.get(null);
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Same as getIntField for String fields; null on any failure or when the field itself is null.
   */
  @SuppressWarnings("rawtypes")
  private static String getStringField(Class o, String fieldName) {
    String result = null;

    try {
      Field m = o.getField(fieldName);

      result = (String) m.get(null);
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Looking fields up by name means a value missing on this platform only drops its key, and never
   * fails the engine construction.
   */
  private static ConfigEnvAtom[] makeEnv() {
    // 26 slots hold the platform entry plus all 24 build keys. Entries are packed from the front,
    // so unread keys leave null slots at the end, and at least one trailing slot is always null.
    ConfigEnvAtom[] kConfigEnv = new ConfigEnvAtom[26];

    // initialize platform type
    kConfigEnv[0] = new ConfigEnvAtom("PLATFORM_TYPE", "android");

    // initialize CODENAME
    String tmpStr = getStringField(Build.VERSION.class, "CODENAME");
    // Slot 0 is taken by the platform type. A key is added only when its value was read as
    // non-null.
    int index = 1;

    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_VER_CODENAME, tmpStr);
    }

    // initialize INCREMENTAL
    tmpStr = getStringField(Build.VERSION.class, "INCREMENTAL");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_VER_INCREMENTAL, tmpStr);
    }

    // initialize RELEASE
    tmpStr = getStringField(Build.VERSION.class, "RELEASE");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_VER_RELEASE, tmpStr);
    }

    // initialize SDK_INT
    Integer tmpInt = getIntField(Build.VERSION.class, "SDK_INT");
    if (tmpInt != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_VER_SDK_INT, tmpInt
          .toString());
    }

    // initialize BOARD
    tmpStr = getStringField(Build.class, "BOARD");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_BOARD, tmpStr);
    }

    // initialize bootloader
    tmpStr = getStringField(Build.class, "BOOTLOADER");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_BOOTLOADER, tmpStr);
    }

    // initialize BRAND
    tmpStr = getStringField(Build.class, "BRAND");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_BRAND, tmpStr);
    }

    // initialize CPU_ABI
    tmpStr = getStringField(Build.class, "CPU_ABI");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_CPU_ABI, tmpStr);
    }

    // initialize CPU_ABI2
    tmpStr = getStringField(Build.class, "CPU_ABI2");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_CPU_ABI2, tmpStr);
    }

    // initialize DEVICE
    tmpStr = getStringField(Build.class, "DEVICE");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_DEVICE, tmpStr);
    }

    // initialize DISPLAY
    tmpStr = getStringField(Build.class, "DISPLAY");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_DISPLAY, tmpStr);
    }

    // initialize FINGERPRINT
    tmpStr = getStringField(Build.class, "FINGERPRINT");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_FINGERPRINT, tmpStr);
    }

    // initialize HARDWARE
    tmpStr = getStringField(Build.class, "HARDWARE");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_HARDWARE, tmpStr);
    }

    // initialize HOST
    tmpStr = getStringField(Build.class, "HOST");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_HOST, tmpStr);
    }

    // initialize ID
    tmpStr = getStringField(Build.class, "ID");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_ID, tmpStr);
    }

    // initialize MANUFACTURER
    tmpStr = getStringField(Build.class, "MANUFACTURER");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_MANUFACTURER, tmpStr);
    }

    // initialize MODEL
    tmpStr = getStringField(Build.class, "MODEL");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_MODEL, tmpStr);
    }

    // initialize PRODUCT
    tmpStr = getStringField(Build.class, "PRODUCT");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_PRODUCT, tmpStr);
    }

    // initialize SERIAL
    tmpStr = getStringField(Build.class, "SERIAL");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_SERIAL, tmpStr);
    }

    // initialize TAGS
    tmpStr = getStringField(Build.class, "TAGS");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_TAGS, tmpStr);
    }

    // initialize TIME
    Long tmpLong = getLongField(Build.class, "TIME");
    if (tmpLong != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_TIME, tmpLong.toString());
    }

    // initialize TYPE
    tmpStr = getStringField(Build.class, "TYPE");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_TYPE, tmpStr);
    }

    // initialize USER
    tmpStr = getStringField(Build.class, "USER");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_USER, tmpStr);
    }

    // initialize RADIO_VERSION
    tmpStr = MCSEngine.callStringMethod(Build.class, "getRadioVersion");
    if (tmpStr != null) {
      kConfigEnv[index++] = new ConfigEnvAtom(ENV_BLD_RADIO_VERSION, tmpStr);
    }

    return kConfigEnv;
  }

  /**
   * Scans specified Android app package for malware.
   * 
   * @param pkgName the Android application package to scan
   * @param configs an array of runtime configuration atoms in addition to
   *                precompiled configurations specified during the creation of
   *                the engine instance
   * @param cb an interface to control the process of scanning and analysis
   * @param options an object holding the parameters of a scan operation
   * @return results of the scan
   * @throws EngineException thrown if there are some invalid configurations in
   *                         the atoms, or any error encountered during the
   *                         process of scanning and/or analysis
   */
  synchronized public ScanResult scanPackage(String pkgName, ConfigAtom[] configs, ScanCB cb,
      ScanOptions options) throws EngineException {
    // Only the constructor taking a non-null context sets this.
    if (mContext == null) {
      throw new EngineException(2130706433,
          "Android application context is not passed"
              + "via constructor of MCSEngine");
    }

    PackageInfo info = null;

    try {
      // An unknown package becomes an EngineException, so callers see a single exception type.
      info = mPackageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
    } catch (NameNotFoundException e) {
      throw new EngineException(2130706434, "Invalid Android package name is given");
    }

    ScanResult sr = null;

    // Each signing certificate is scanned as raw bytes with a fixed config. The caller's configs
    // and callback are not used here.
    for (Signature sig : info.signatures) {
      byte[] data = sig.toByteArray();

      ConfigAtom[] configSig = {
          new ConfigAtom(10, new Long(0)),
          new ConfigAtom(35, 4)
      };

      try {
        sr = scanData(data, configSig, null, options);
      } catch (EngineException e) {
        // A signature whose scan fails is skipped, and the remaining signatures are still checked.
        continue;
      }

      // an infection of type 9 in a signature ends the scan with no infections
      if (sr.getInfections() != null) {
        Infection[] infections = sr.getInfections();
        for (Infection inf : infections) {
          if (inf.getType() == 9) {
            // Profiles from the signature scan are kept, and the APK file itself is never scanned.
            return new ScanResult(new Infection[] {
            }, sr.getProfiles());
          }
        }
      }
    }

    String apkPath = info.applicationInfo.sourceDir;
    boolean byHash = false;
    ConfigAtom[] alteredConfig = configs;

    // If the caller already supplies atom 36, 37, 38 or 42 with a non-null value, no hash is
    // computed here. An atom with a null value does not count, and the search continues.
    if (configs != null) {
      for (ConfigAtom config : configs) {
        if (config == null)
          continue;

        int configName = config.getName();
        Object value = null;
        if (configName == 36
            || configName == 37
            || configName == 38
            || configName == 42) {
          byHash = ((value = config.getValue()) != null);
          if (byHash) {
            break;
          }
        }
      }
    }

    if (!byHash) {
      File apkHandle = new File(apkPath);

      // apply stable hash here
      int versionCode = info.versionCode;
      // File.lastModified and length return 0 for a missing file, giving an all-'0' value.
      long lastModified = apkHandle.lastModified();
      long apkSize = apkHandle.length();
      // int versionCode is widened to long before multiplying. Example: versionCode 3,
      // lastModified 16, size 256 gives data0 "30" (48) and data1 "1000" (4096).
      String data0 = Long.toHexString(Math.abs(versionCode * lastModified));
      String data1 = Long.toHexString(Math.abs(lastModified * apkSize));
      StringBuilder srcData = new StringBuilder(32);

      srcData.append(data0);
      srcData.append(data1);

      int dataLen = srcData.length();
      // setLength truncates past 32 chars or pads with NUL chars, which the loop turns into '0'.
      // Example: "301000" becomes "301000" followed by 26 '0' chars.
      srcData.setLength(32);

      for (int i = dataLen; i < 32; i++) {
        srcData.setCharAt(i, '0');
      }

      // The caller's configs array is never modified; a new array carries the hash.
      ConfigAtom fastHash = new ConfigAtom(42, new String(srcData));

      if (configs == null) {
        alteredConfig = new ConfigAtom[] {
          fastHash
        };
      } else {
        alteredConfig = new ConfigAtom[configs.length + 1];
        System.arraycopy(configs, 0, alteredConfig, 0, configs.length);
        // The hash goes last, after all caller atoms.
        alteredConfig[configs.length] = fastHash;
      }
    }

    // The callback is only used for the file scan.
    return scanFile(apkPath, alteredConfig, cb, options);
  }
}
