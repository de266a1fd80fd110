/*
 * Finds storage mount points. On API 19 and above, getRemovableDevices takes volume roots from the
 * app's external files directories plus the primary external storage directory. Below that it
 * keeps the dev_mount entries from /etc/vold.fstab that MountsHelper.getExtStorages(false) also
 * reports, or falls back to MountsHelper.getExtStorages(true) when none are parsed. All methods
 * are static and keep no state.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class VoldHelper {
	private static final String LEGACY_DEVICE = "/storage/emulated/legacy";
	private static final String STORAGE_EMULATED_DEVICE = "/storage/emulated/";
	private static final String TAG = "MountsHelper";
	private static final String DIR_ANDROID_DATA = "/Android/data";

	/**
	 * @param srcPaths paths to check
	 * @return null if srcPaths is null or empty.
	 */
	public static String[] filterOutDuplicatedPath(String[] srcPaths) {
		if (srcPaths == null || srcPaths.length == 0)
			return null;
		ArrayList<String> output = new ArrayList<String>();

		/* Whether include internal sdcard path */
		boolean needFilter = false;
		// Only the first legacy match matters: the legacy mount is added once, ahead of every
		// other path, and it turns on the dropping of emulated paths below.
		String firstChecker[] = srcPaths;
		for (String dev : firstChecker) {
			if (dev.startsWith(LEGACY_DEVICE)) {
				output.add(LEGACY_DEVICE);
				needFilter = true;
				break;
			}
		}
		for (String dev : srcPaths) {
			FileStat fileStat = JniHelper.getFileStat(dev);

			if (Logger.isLoggable("MountsHelper", Log.DEBUG))
				Logger.d("MountsHelper", "src : " + dev);

			// A null stat drops the path, and so does type 6, which the log reports as a link.
			// With filtering on, legacy, /storage/emulated/0 and /storage/sdcard1 become legacy
			// and /storage/sdcard1. The result can be an empty array rather than null.
			if (fileStat == null) {
				Logger.d("MountsHelper", "localFileState is null!");
			} else if (fileStat.getType() == 6) {
				if (Logger.isLoggable("MountsHelper", Log.DEBUG))
					Logger.d("MountsHelper", dev + " is a link");
			} else if (needFilter
					&& (dev.startsWith(STORAGE_EMULATED_DEVICE) || dev
							.startsWith(LEGACY_DEVICE))) {
				if (Logger.isLoggable("MountsHelper", Log.DEBUG))
					Logger.d("MountsHelper", dev + " is not a valid device");
			} else {
				if (Logger.isLoggable("MountsHelper", Log.DEBUG))
					Logger.d("MountsHelper", dev + " is a valid device!");
				output.add(dev);
			}
		}
		return output.toArray(new String[output.size()]);
	}

	public static String[] getRemovableDevices(Context context) {
		String[] results = null;
		// The returned order comes from a HashSet in both branches, so it is unspecified.
		if (Build.VERSION.SDK_INT >= 19) {
			results = getRemovableDevices(context, Build.VERSION.SDK_INT);
		} else {
			LinkedList<String> voldConfigdevices = null;

			// Samsung models starting with GT-I95 skip vold.fstab and end in the mount-scan
			// fallback.
			if (Build.MODEL != null && Build.MODEL.startsWith("GT-I95")
					&& "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
				if (Logger.isLoggable("MountsHelper", Log.DEBUG)) {
					Logger.d("MountsHelper", "Ingore /etc/vold.fstab for device "
							+ Build.MANUFACTURER + " " + Build.MODEL);
				}
			} else {
				voldConfigdevices = VoldHelper.parseVoldConfig();
			}

			if (voldConfigdevices != null && voldConfigdevices.size() > 0) {
				String[] hardwareExtStorages = MountsHelper
						.getExtStorages(false);
				// Removes in place: i advances only when an entry is kept, because remove shifts
				// the next entry into index i. An entry survives only on an exact string match
				// with a hardware storage path.
				for (int i = 0; i < voldConfigdevices.size();) {
					String path = voldConfigdevices.get(i);
					int j = 0;
					for (; j < hardwareExtStorages.length; j++) {
						if (path.compareTo(hardwareExtStorages[j]) == 0)
							break;
					}
					if (j >= hardwareExtStorages.length) {
						voldConfigdevices.remove(i);
					} else {
						i += 1;
					}
				}

				Set<String> set = new HashSet<String>();
				// The primary storage path is added whatever happens in the loop above, so it is
				// in the result even if every vold entry was removed.
				File file = Environment.getExternalStorageDirectory();
				if (file != null) {
					String devPath = file.getAbsolutePath();
					if (!TextUtils.isEmpty(devPath)) {
						set.add(devPath);
						if (Logger.isLoggable(TAG, Log.DEBUG))
							Logger.d(TAG, "got removable device path from API = "
									+ devPath);
					}
				}
				if (voldConfigdevices != null
						&& voldConfigdevices.size() > 0) {
					for (String dev : voldConfigdevices) {
						File devFile = new File(dev);
						set.add(devFile.getAbsolutePath());
						if (Logger.isLoggable(TAG, Log.DEBUG))
							Logger.d(TAG, "removable device path from mounts = "
									+ devFile.getPath()
									+ " absolute path = "
									+ devFile.getAbsolutePath());
					}
					if (Logger.isLoggable(TAG, Log.DEBUG))
						Logger.d(TAG, "got removable device number : "
								+ set.size());
				} else {
					Logger.d(TAG, "no mounted removable device found by mounts");
				}
				results = set.toArray(new String[set.size()]);
			} else {
				Logger.d(TAG, "vold.ftab not exist.");
				results = MountsHelper.getExtStorages(true);
			}
		}
		return results;
	}

	private static String[] getRemovableDevices(Context context, int apiLevel) {
		if (context == null || apiLevel < 19) {
			return null;
		}
		
		// An entry can be null when its volume is unavailable, hence the skip below.
		File[] file_paths = context.getExternalFilesDirs(null);
		
		Set<String> set = new HashSet<String>(2);
		if (file_paths != null && file_paths.length > 0) {
			for (File file : file_paths) {
				if (file == null) {
					continue;
				}
				String devPath = file.getAbsolutePath();
				// Cuts from /Android/data onward to get the volume root, so
				// /storage/sdcard1/Android/data/pkg/files becomes /storage/sdcard1. Entries
				// without that segment are ignored.
				int i = devPath.indexOf(DIR_ANDROID_DATA);
				if (i >= 0) {
					String dev = devPath.substring(0, i);
					if (!TextUtils.isEmpty(dev)) {
						if(set.add(dev)) {
							if (Logger.isLoggable(TAG, Log.DEBUG))
								Logger.d(TAG, "found removable device by getExternalFilesDirs(): " + dev);
						}
					}
				}
			}
		}

		File file = Environment.getExternalStorageDirectory();
		if (file != null) {
			String devPath = file.getAbsolutePath();
			if (!TextUtils.isEmpty(devPath)) {
				if(set.add(devPath)) {
					if (Logger.isLoggable(TAG, Log.DEBUG))
						Logger.d(TAG, "found removable device by getExternalStorageDirectory() : " + devPath);
				}
			}
		}
		
		// Gives null instead of an empty array when neither source yielded a path.
		String[] devices = null;		
		if(set.size() > 0) {
			devices = set.toArray(new String[set.size()]);
		}
		
		return devices;
	}
	
	public static LinkedList<String> parseVoldConfig() {
		File voldConfig = new File("/etc/vold.fstab");

		byte[] buf = new byte[1024];
		byte[] content = null;
		int size = 0;
		int rc = 0;
		LinkedList<String> list = new LinkedList<String>();
		try {
			FileInputStream in = new FileInputStream(voldConfig);

			// Grows content by copying it into a larger array for each chunk read. The loop stops
			// once a read returns fewer bytes than the 1024-byte buffer.
			do {
				rc = in.read(buf);
				if (rc > 0) {
					if (content == null) {
						content = new byte[rc];
					} else {
						byte[] construct = new byte[content.length + rc];
						System.arraycopy(content, 0, construct, 0,
								content.length);
						content = construct;
					}
					System.arraycopy(buf, 0, content, size, rc);
					size += rc;
				}
			} while (rc == buf.length);
			in.close();

			// An empty file leaves content null, so this constructor throws and the catch returns
			// the empty list.
			String strConfig = new String(content);
			String[] lines = strConfig.split("\\r?\\n");
			for (int i = 0; i < lines.length; i++) {
				// Fields are split on single spaces and the third is the mount point, so dev_mount
				// sdcard /mnt/sdcard auto yields /mnt/sdcard.
				String tmp[] = lines[i].split(" ");
				if (tmp != null && tmp[0] != null) {
					if (tmp[0].equals("dev_mount")) {
						if (tmp.length >= 3 && tmp[2] != null) {
							list.add(tmp[2]);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// no vold config on this device
		} catch (Exception e) {
			// unreadable or empty config, keep what was parsed
		}

		return list;
	}

}
