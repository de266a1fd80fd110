/*
 * Stores and reads a short environment suffix string for the app. When the build flag returned by
 * isCommonHostEnabled is set, the suffix lives in a text file in the app's internal files
 * directory. init seeds that file with an empty value only if it is missing, and setEnvironment
 * can overwrite it. Otherwise getEnvironment reads the "env" entry from the application's manifest
 * meta-data. Both read paths return an empty string rather than null when nothing is found, so
 * getEnvironment returns null only for a null context.
 */
package com.zenrivio.csp.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenrivio.csp.common.BuildConfig;
import com.zenrivio.csp.common.logging.Tracer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class EnvUtils {
	static final String TAG = "EnvUtils";
	public static final String ENV_FILE = "env.cfg";
	public static final String ENV_DIR = "csp";
	public static final String DEFAULT_ENV = "";
	public static final String PROD_ENV = ".";
	
	/**
	 * Builds the path of the config file inside getFilesDir(), the same file that setEnvironment
	 * writes and getEnvironmentFromFile reads; returns null for a null context.
	 */
	public static final String getEnvFilePath(Context context) {
		if (context == null) {
			return null;
		}
		String fullEnvPath = context.getFilesDir().toString() + File.separatorChar
				+ ENV_FILE;
		return fullEnvPath;
	}

	public static String getEnvironment(Context context) {
		if (context == null) {
			return null;
		}
		String envSuffix = "";
		// The build flag picks the source: when it is set, the file that init and setEnvironment
		// write; when it is not, manifest meta-data, which setEnvironment cannot change.
		envSuffix = isCommonHostEnabled() ? getEnvironmentFromFile(context) :
									getEnvironmentFromMetaData(context);
		return envSuffix;
	}
	
	private static String getEnvironmentFromFile(Context context) {
		String fullEnvDirPath = context.getFilesDir().toString();
		File envDir = new File(fullEnvDirPath);
		String envSuffix = "";
		if (!envDir.exists()) {
			return envSuffix;
		}
		File cfgFile = new File(envDir, ENV_FILE);
		if (FileUtils.isFileExist(context, cfgFile)) {
			StringBuilder sb = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(cfgFile));

				String line;
				// Every line is trimmed and the lines are joined with no separator, so a file
				// holding "ab" and " cd" on two lines yields "abcd".
				while ((line = br.readLine()) != null) {
					sb.append(line.trim());
				}
				br.close();

				envSuffix = sb.toString().trim();
				if (null == envSuffix) {
					envSuffix = "";
				}
			} catch (FileNotFoundException e) {
				Tracer.e(TAG, e.getMessage());
			} catch (IOException e) {
				Tracer.e(TAG, e.getMessage());
			}
		}
		return envSuffix;
	}
	
	private static String getEnvironmentFromMetaData(Context context) {
		String envSuffix = null;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data; the NullPointerException
			// this causes is caught below, and the result falls back to an empty string.
			Bundle aBundle = ai.metaData;
			envSuffix = aBundle.getString("env");
		} catch (PackageManager.NameNotFoundException e) {
			Tracer.e(TAG,
					"Failed to load env meta-data, NameNotFoundException");
		} catch (NullPointerException npe) {
			Tracer.e(TAG,
					"Failed to load env meta-data, NullPointerException");
		}
		if (envSuffix == null) {
			envSuffix = "";
		}
		return envSuffix;
	}
	
	/**
	 * With the flag on, writes DEFAULT_ENV without forcing, so a suffix already stored in the file
	 * survives every later init.
	 */
	public static void init(Context context) {
		if (context == null || !EnvUtils.isCommonHostEnabled()) {
			return;
		}
		EnvUtils.setEnvironment(context, DEFAULT_ENV, false);
	}
	
	public static boolean isCommonHostEnabled() {
		return BuildConfig.COMMONHOST_FLAG;
	}
	
	/**
	 * Creates the files directory if needed, then writes only when the file is absent or
	 * forceUpdate is true; null is written as an empty string, and write errors are logged, not
	 * thrown.
	 */
	public static void setEnvironment(Context context, String environment, boolean forceUpdate) {
		if (context == null) {
			return;
		}		
		String fullEnvDirPath = context.getFilesDir().toString();
		File envDir = new File(fullEnvDirPath);
		if (!envDir.exists()) {
			envDir.mkdirs();
		}
		File cfgFile = new File(envDir, ENV_FILE);
		if (!FileUtils.isFileExist(context, cfgFile) || forceUpdate) {
			try {
				// append is false, so an existing file is truncated and holds exactly the new
				// value encoded as UTF-8.
				Writer writer = new OutputStreamWriter(new FileOutputStream(envDir + File.separator + ENV_FILE, 
						                                 false), "UTF-8");
				try {
					if (environment != null) {
						writer.write(environment);
					} else {
						writer.write("");
					}
					writer.flush();
				} finally {
					writer.close();
				}
			} catch (UnsupportedEncodingException e) {
				Tracer.e(TAG, e.getMessage());
			} catch (FileNotFoundException e) {
				Tracer.e(TAG, e.getMessage());
			} catch (IOException e) {
				Tracer.e(TAG, e.getMessage());
			}
		}
	}
}
