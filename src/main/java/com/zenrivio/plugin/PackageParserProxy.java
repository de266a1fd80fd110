/*
 * Reads the package name, version code, version name and signing certificates of an APK file
 * through the hidden android.content.pm.PackageParser class, reached by reflection. A static
 * initializer looks up, once per class load, the constructor and parsePackage variant for the
 * running API level, plus collectCertificates and the fields of the nested Package class. Each
 * instance parses one file in its constructor and keeps the parser and the parsed Package object.
 * The getters read fields from that object; on failure they log a warning and return null or 0.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.intel.android.log.Logger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class PackageParserProxy {

    /**
     * Reflective handles filled by the static initializer; they stay null if the lookup fails, and
     * for the constructor and parsePackage only the pair matching the running API level is set.
     */
    private static Constructor<?> PACKAGEPARSER_CONSTRUCTOR = null;
    private static Constructor<?> PACKAGEPARSER_CONSTRUCTOR_V21 = null;
    private static Method PACKAGEPARSER_PARSEPACKAGE = null;
    private static Method PACKAGEPARSER_PARSEPACKAGE_V21 = null;
    private static Method PACKAGEPARSER_COLLECTCERTIFICATES = null;
    private static Field PACKAGEPARSER_PACKAGE_PACKAGENAME = null;
    private static Field PACKAGEPARSER_PACKAGE_SIGNATURES = null;
    private static Field PACKAGEPARSER_PACKAGE_VERSIONCODE = null;
    private static Field PACKAGEPARSER_PACKAGE_VERSIONNAME = null;

    private static final String TAG = "PackageParserProxy";

    static {
        // Any exception during lookup ends it silently, leaving every handle not yet assigned at
        // null.
        try {
            final Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
            // Finds the nested class whose simple name is Package; its type is needed for the
            // collectCertificates signature and for the field lookups.
            for (final Class<?> c : packageParserClass.getDeclaredClasses()) {
                if (c.getSimpleName().equals("Package")) {

                    // Before Lollipop the parser takes a path, and parsePackage takes a file, a
                    // path, display metrics and flags; from Lollipop on the parser has a
                    // no-argument constructor, and parsePackage takes only a file and flags.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        PACKAGEPARSER_CONSTRUCTOR = packageParserClass.getDeclaredConstructor(new Class<?>[] { String.class });
                        PACKAGEPARSER_CONSTRUCTOR.setAccessible(true);
                        PACKAGEPARSER_PARSEPACKAGE = packageParserClass.getDeclaredMethod("parsePackage", new Class<?>[] {
                                File.class, String.class, DisplayMetrics.class, Integer.TYPE });
                        PACKAGEPARSER_PARSEPACKAGE.setAccessible(true);
                    } else {
                        // For Android L & up
                        PACKAGEPARSER_CONSTRUCTOR_V21 = packageParserClass.getDeclaredConstructor(new Class<?>[] {});
                        PACKAGEPARSER_CONSTRUCTOR_V21.setAccessible(true);
                        PACKAGEPARSER_PARSEPACKAGE_V21 = packageParserClass.getDeclaredMethod("parsePackage", new Class<?>[] {
                                File.class, Integer.TYPE });
                        PACKAGEPARSER_PARSEPACKAGE_V21.setAccessible(true);

                    }

                    PACKAGEPARSER_COLLECTCERTIFICATES = packageParserClass.getDeclaredMethod("collectCertificates", new Class<?>[] {
                            c, Integer.TYPE });
                    PACKAGEPARSER_COLLECTCERTIFICATES.setAccessible(true);

                    PACKAGEPARSER_PACKAGE_PACKAGENAME = c.getDeclaredField("packageName");
                    PACKAGEPARSER_PACKAGE_PACKAGENAME.setAccessible(true);
                    PACKAGEPARSER_PACKAGE_VERSIONCODE = c.getDeclaredField("mVersionCode");
                    PACKAGEPARSER_PACKAGE_VERSIONCODE.setAccessible(true);
                    PACKAGEPARSER_PACKAGE_VERSIONNAME = c.getDeclaredField("mVersionName");
                    PACKAGEPARSER_PACKAGE_VERSIONNAME.setAccessible(true);
                    PACKAGEPARSER_PACKAGE_SIGNATURES = c.getDeclaredField("mSignatures");
                    PACKAGEPARSER_PACKAGE_SIGNATURES.setAccessible(true);
                    break;
                }
            }
        } catch (final Exception e) {
        }
    }

    private Object mParser = null;
    private Object mPackage = null;

    /**
     * Parses filepath right away, passing flags value 8 to the parsePackage variant chosen for the
     * API level. Reflection failures surface as the declared exceptions, and a null result is
     * rejected with IllegalArgumentException.
     */
    public PackageParserProxy(Context context, String filepath) throws IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // KitKat or lesser
            mParser = PACKAGEPARSER_CONSTRUCTOR.newInstance(filepath);
            mPackage = PACKAGEPARSER_PARSEPACKAGE.invoke(mParser, new File(filepath), "",
                    context.getResources().getDisplayMetrics(), 8);
        } else {
            // Since Lollipop
            mParser = PACKAGEPARSER_CONSTRUCTOR_V21.newInstance();
            mPackage = PACKAGEPARSER_PARSEPACKAGE_V21.invoke(mParser, new File(filepath), 8);
        }
        if (null == mPackage) {
            throw new IllegalArgumentException("non-package file: " + filepath);
        }
    }

    /**
     * Reads packageName from the parsed Package; any reflection failure, including a handle left
     * null, is caught, logged at warning level and yields null.
     */
    public String getPackageName() {
        String packageName = null;
        try {
            packageName = (String) PACKAGEPARSER_PACKAGE_PACKAGENAME.get(mPackage);
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "getPackageName()", e);
            }
        }
        return packageName;
    }

    /**
     * Returns the mSignatures field, first calling collectCertificates with flags 0 when the field
     * is still null, since parsing alone may leave it unset. Returns null if collection throws or
     * leaves the field null.
     */
    public Signature[] getSignatures() {
        Signature[] signatures = null;
        try {
            signatures = (Signature[]) PACKAGEPARSER_PACKAGE_SIGNATURES.get(mPackage);
            if (null == signatures) {
                PACKAGEPARSER_COLLECTCERTIFICATES.invoke(mParser, mPackage, 0);
                signatures = (Signature[]) PACKAGEPARSER_PACKAGE_SIGNATURES.get(mPackage);
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "getSignatures()", e);
            }
        }
        return signatures;
    }

    /**
     * Returns mVersionCode, or 0 when reading fails; a null field value fails on unboxing and also
     * gives 0.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = (Integer) PACKAGEPARSER_PACKAGE_VERSIONCODE.get(mPackage);
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "getVersionCode()", e);
            }
        }
        return versionCode;
    }

    public String getVersionName() {
        String versionName = null;
        try {
            versionName = (String) PACKAGEPARSER_PACKAGE_VERSIONNAME.get(mPackage);
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "getVersionName()", e);
            }
        }
        return versionName;
    }

}
