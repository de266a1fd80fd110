/*
 * Static helpers that use PackageManager to look up an installed package's label, version code,
 * version name, icon and APK path, and that strip a "package:" prefix from a URI string. Each
 * lookup swallows exceptions and falls back to null, 0 or the package name.
 */
package com.zenrivio.vsm.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.utils.AppIconHelper;

public class PackageUtils {

    public static final String STR_PACKAGE_SCHEME_PREFIX = "package:";

    public static String getAppName(final Context context,
            final String _strPkgName) {

        String strPackageAppName = null;
        try {
            final PackageManager packageManager = context
                    .getPackageManager();
            final PackageInfo packageInfo = packageManager
                    .getPackageInfo(_strPkgName, 0);
            if (null != packageInfo) {
                // Stays null when getPackageInfo returns null.
                strPackageAppName = new String(
                        packageInfo.applicationInfo
                                .loadLabel(packageManager).toString());
            }
        } catch (Exception e) {
            // A package that is not installed makes getPackageInfo throw NameNotFoundException, so
            // the package name itself is returned in place of the label.
            strPackageAppName = _strPkgName;
        }

        return strPackageAppName;
    }

    public static int getAppVerCode(final Context context,
            final String _pkg) {
        // Stays 0 when the package is not installed or the lookup fails.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(_pkg, 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
        }

        return versionCode;
    }

    public static String getAppVerName(final Context context,
            final String _pkg) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(_pkg, 0);
            if (packageInfo != null) {
                return packageInfo.versionName;
            }
        } catch (Exception e) {
        }
        return null;
    }

    @SuppressLint("NewApi")
    public static Drawable getPkgIcon(final Context context,
            final String strPkgName) {

        Drawable pkgIcon = null;
        try {
            pkgIcon = AppIconHelper.getAppIcon(context, strPkgName);
            // Falls back to the app logo only when there is no icon and the API level is 9 or
            // higher. An exception from either helper leaves the result null.
            if (null == pkgIcon && Build.VERSION.SDK_INT >= 9) {
                pkgIcon = AppIconHelper.getAppLogo(context, strPkgName);
            }
        } catch (Exception _ex) {
        }
        return pkgIcon;
    }

    public static String getPkgNameFromUri(final String _strUri) {
        String strPackage = null;
        if (TextUtils.isEmpty(_strUri)) {
            return strPackage;
        }

        strPackage = _strUri;
        // Only strings that start with "package:" change: "package:com.example.app" gives
        // "com.example.app". A string such as "x package:y" is returned unchanged. Because the
        // prefix starts at index 0, the first colon is the prefix's own, so exactly the prefix is
        // removed.
        int iIndoex = strPackage.indexOf(STR_PACKAGE_SCHEME_PREFIX);
        if (iIndoex == 0) {

            int iPackageIndex = strPackage.indexOf(":");
            if (iPackageIndex > 0) {
                strPackage = strPackage.substring(iPackageIndex
                        + ":".length());
            }
        }
        return strPackage;
    }

    public static String getPkgPath(final Context context,
            final String pkgName) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(pkgName, 0);
            if (packageInfo != null) {
                // sourceDir is the installed APK's path. The method returns null when the package
                // cannot be found.
                return packageInfo.applicationInfo.sourceDir;
            }
        } catch (Exception e) {
        }
        return null;
    }

}
