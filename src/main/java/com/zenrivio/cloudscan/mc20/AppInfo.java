/*
 * Holds what is known about one installed package: identity fields read from the package manager,
 * hash and reputation-related values, and lists of markets, developer IDs and per-dex hashes.
 * Equality and hashing use only package name, app hash, size and version code, so two records that
 * differ only in category or prevalence are equal. needUpdate compares the installed version with
 * the stored one and resets the hash when it changed, so a caller knows it must be recomputed.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

public class AppInfo {

	/**
	 * Sentinel for the version and time fields below, meaning no value has been recorded yet.
	 */
	public static final long NEVER_UPDATED = -1;

	public static final int APP_TYPE_UNKNOWN = 0;
	public static final int APP_TYPE_SYSTEM = 1;
	public static final int APP_TYPE_DOWNLOAD = 2;

	public String pkgName;
	public String appHash;
	public String categoryCode;
	public String category;
	public String version;
	/**
	 * -1 here and in size marks a value not yet read from the package manager.
	 */
	public int versionCode = -1;
	public long size = -1;
	public int type = APP_TYPE_UNKNOWN;
	public long rputVersion = NEVER_UPDATED;
	public long firstFoundTime = NEVER_UPDATED;
	public long firstUnknownTime = NEVER_UPDATED;
	public long prevalence = 0;

	public List<String> marketList;

	List<String> devIds;
	List<DexHash> dexHashes;

	public static class DexHash implements Serializable {
		private static final long serialVersionUID = 3429824914770498058L;
		public String name;
		public String hash;

		public DexHash(final String entName, final String entHash) {
			name = entName;
			hash = entHash;
		}
	};

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else {
			return (obj != null) && (obj instanceof AppInfo)
					&& ((appHash == null) ? ((AppInfo) obj).appHash == null : appHash.equals(((AppInfo) obj).appHash))
					&& (((AppInfo) obj).size == size) && (((AppInfo) obj).versionCode == versionCode)
					&& ((pkgName == null) ? ((AppInfo) obj).pkgName == null : pkgName.equals(((AppInfo) obj).pkgName));
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((appHash == null) ? 0 : appHash.hashCode());
		// Folds the 64-bit size into an int by XORing its high and low halves; the four fields
		// hashed are exactly those compared in equals, keeping the two consistent.
		result = (prime * result) + ((int) (size ^ (size >>> 32)));
		result = (prime * result) + versionCode;
		result = (prime * result) + ((pkgName == null) ? 0 : pkgName.hashCode());

		return result;
	}

	/**
	 * Returns false both when the version is unchanged and when getAppVersion yields -1 because
	 * the package is gone; only a real version change stores the new versionCode and clears
	 * appHash as a side effect.
	 */
	public boolean needUpdate(final Context ctx) {
		final int curVerCode = AppInfoGenerator.getAppVersion(ctx, pkgName);
		if ((curVerCode != -1) && (curVerCode != versionCode)) {
			versionCode = curVerCode;
			appHash = null;

			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		String ret = "====AppInfo";
		ret += "\npkgName = " + pkgName;
		ret += "\nappHash = " + appHash;
		ret += "\ntype = " + type;
		ret += "\nversion = " + version;
		ret += "\nversionCode = " + versionCode;
		ret += "\nsize = " + size;
		ret += "\nprevalence = " + prevalence;
		ret += "\nrputVersion = " + rputVersion;
		ret += "\ncategory = " + category;
		ret += "\ncategoryCode = " + categoryCode;

		if (devIds != null) {
			ret += "==devIds: \n";
			for (final String dev : devIds) {
				ret += "dev = " + dev + "\n";
			}
		}

		if (dexHashes != null) {
			ret += "==dexHashes: \n";
			for (final DexHash dex : dexHashes) {
				ret += "dex.name = " + dex.name + "\n";
				ret += "dex.hash = " + dex.hash + "\n";
			}
		}

		if (marketList != null) {
			ret += "==Markets: \n";
			for (final String market : marketList) {
				ret += "market = " + market + "\n";
			}
		}

		return ret;
	}
}
