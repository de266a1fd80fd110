/*
 * Flags .apk files for cleaning when the archive cannot be parsed, or when its package is already
 * installed at the same or a higher version code. init must run first: it stores the package
 * manager and caches each installed package's name and version code. match then reads the
 * archive's own package info and compares it against that cache. An archive for a package that is
 * not installed is never matched.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 识别已经安装的apk文件
 * 判断结果包括：
 *  1.已经安装的apk
 *  2.已经安装应用的旧版本apk
 */
public final class ApkScanner extends FileScanner {
    @Override
    public String getCategory() {
        return "ext.apk";
    }

    @Override
    public void init(Context context, Callback.ScannerCallBack callback) {
        // Clearing first keeps a repeated init from adding the installed packages a second time.
        mInstalledPackages.clear();
        mPkgMgr = context.getApplicationContext().getPackageManager();
        if (mPkgMgr == null) {
            return;
        }

        // Any failure while listing packages is swallowed, leaving the cache empty or partial, so
        // matching then falls back to the unparseable-archive rule alone.
        try {
            List<PackageInfo> packages = mPkgMgr.getInstalledPackages(0);
            if (packages != null) {
                for(PackageInfo info : packages) {
                    InstalledPkg pkg = new InstalledPkg();
                    pkg.pkgName = info.packageName;
                    pkg.verCode = info.versionCode;
                    mInstalledPackages.add(pkg);
                }
            }
        } catch (Exception ignored){}
    }

    @Override
    public boolean match(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }

        // The extension test is case-insensitive, so "Game.APK" passes.
        if (!file.getName().toLowerCase().endsWith(".apk")) {
            return false;
        }

        // Flags 0 ask for no extra details; only the package name and version code are used below.
        PackageInfo pkgInfo = mPkgMgr.getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (pkgInfo == null) {
            return true;  //解析不了的安装包也算作匹配
        }

        for (InstalledPkg pkg : mInstalledPackages) {
            if (pkg.pkgName.equals(pkgInfo.packageName)) {   // 已安装应用的旧版本apk
                // Example: installed version 12 with archive version 10 or 12 gives true; archive
                // version 13 is newer than what is installed and is kept.
                if (pkg.verCode >= pkgInfo.versionCode) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean needTraversalScan() {
        return true;
    }

    @Override
    public void end() {
    }

    @Override
    public int getPriority() {
        // Only the value is defined here; how priorities order scanners is decided by the code
        // that uses them.
        return 100;
    }

    class InstalledPkg
    {
        public String pkgName;   //应用包名
        public int verCode;      //应用Version Code
    }

    private PackageManager mPkgMgr;
    private ArrayList<InstalledPkg> mInstalledPackages = new ArrayList<InstalledPkg>();               //已安装apk信息列表
}
