// Stand-in for the device's external storage (a Robolectric shadow of Environment, test sources
// only): on a device the external storage is one directory that holds the public directories
// (Download, DCIM, ...) and the apps' directories (Android/data/<package>); Robolectric keeps the
// public and app directories in one temporary directory and names another as the storage.
package com.zenrivio.sc.standin;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The external storage directory is the one that holds the public directories and the apps'
 * directories.
 */
@Implements(Environment.class)
public class ShadowExternalStorage extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStorageDirectory() {
        return ShadowEnvironment.getExternalStoragePublicDirectory(null);
    }
}
