/*
 * Reads /proc/mounts and returns the mount points that pass two filters, as an array, or null when
 * none qualify or the file cannot be read. getExtStorages reads the whole file into one growing
 * byte buffer and splits it into lines. From each line with at least three fields it keeps the
 * second space-separated field, unless isFilteredMountPoint rejects it or, when asked,
 * isFilteredFileSysType rejects the third field.
 */
package com.zenrivio.utils;

import android.util.Log;

import com.intel.android.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for obtaining different storage details
 */

public class MountsHelper {

	private static final String TAG = "MountsHelper";


	public static String[] getExtStorages(boolean filterFileSysTypes) {
        File file = new File("/proc/mounts");
		String[] rList = null;
		int re = -1;
		byte[] block = new byte[1024];
		byte[] buff = null;
		int index = 0;
		int ofst=0;
		String[] toks = null;
		List<String> extList = new LinkedList<String>();

        try {
        	// start
            FileInputStream fis = new FileInputStream(file);

			// read All
            do {
				// Each read enlarges buff by exactly re bytes and copies the chunk in at offset
				// ofst; the loop goes on only while a full 1024-byte block came back.
				if (0 < (re = fis.read(block))) {
					if (null == buff) {
						buff = new byte[re];
					} else {
						byte[] buff2 = new byte[buff.length + re];
						System.arraycopy(buff, 0, buff2, 0, buff.length);
						buff = buff2;
					}
					System.arraycopy(block, 0, buff, ofst, re);
					ofst += re;
				}
			} while(re == 1024);

			// close
            fis.close();

			// parsing
			String[] lines = (new String(buff)).split("\\r?\\n");
			index = 0;

			do {
				// get tokens
				toks = lines[index].split(" ");

				// Mount lines are source, mount point and file system type, so toks[1] is the
				// mount point and toks[2] the type.
				if (toks != null && toks.length >= 3) { //at least "a b c"
					if (!isFilteredMountPoint(toks[1])) {
						if (!filterFileSysTypes || !isFilteredFileSysType(toks[2])) {
							extList.add(toks[1]);
						}
					}
				}
				index++;
			} while (index < lines.length);

        } catch (FileNotFoundException e) {
			Logger.debug(TAG, "File not found");
        } catch (Exception e) {
			Logger.debug(TAG, "IO Exception", e);
		}
		
		// Convert
		if (extList == null || extList.size() <= 0) {
			Logger.debug(TAG, "no mounted removable device found");
			rList = null; //none
		} else {
			rList = new String[extList.size()];
			for (int i=0; i < rList.length; i++) {
				rList[i] = extList.get(i);
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "got removable device:" + rList[i]);
				}
			}
		}

        return rList;
    }

	// Filters out every file system type that is not in the list
	static boolean isFilteredFileSysType(String sysType) {
		boolean filtered = false;
		String[] filters = new String[] {"vfat", "fuse", "msdos", "ntfs", "sdcardfs"};

		int i = 0;
		while (i < filters.length && !sysType.equals(filters[i])) {
			i++;
		}

		// If i reaches filters.length there was no exact match, so ext4 returns true and is
		// dropped while vfat returns false and is kept.
		if (i >= filters.length) {
			filtered = true;
		}

		return filtered;
  	}

	/**
	 * Returns true for any mount point starting with one of the prefixes, so /mnt/secure/asec is
	 * rejected; because matching is by prefix, /mnt/asecure is rejected as well.
	 */
	static boolean isFilteredMountPoint(String mountPointName) {
		boolean filtered = false;
		String[] filters = new String[] {"/mnt/secure", "/mnt/asec"};

		int i = 0;
		while (i < filters.length && !mountPointName.startsWith(filters[i])) {
			i++;
		}

		if (i < filters.length) {
			filtered = true;
		}

		return filtered;

	}
}
