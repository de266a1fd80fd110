/*
 * Holds one application's traffic counters, keyed by uid and package name, with the wall-clock and
 * since-boot times of the sample. Counter setters ignore -1, so a failed read keeps the previous
 * value, which starts at 0. A special "Total" instance with uid -1 stands for the sum over all
 * apps, and toString renders the fields as a JSON string for logging.
 */
package com.zenrivio.data.stat;

import com.google.gson.JsonObject;
import com.intel.android.log.Logger;

/**
 * This object is for track the application's data usage information.
 * Each DataUsage object refers to  data usage information a specific application.
 */
public class DataUsage implements Cloneable {
	private final static String TAG = "DataUsage";
	/**express service type */
	public static final String PKGNAME_FOR_SYSTEM = "System";
	public static final String PKGNAME_FOR_UNINSTALLED = "Uninstalled Apps";
	/** Total data usage type */
	public static final String PKGNAME_FOR_TOTAL_USAGE = "Total";
	public static final int UID_FOR_TOTAL_USAGE = -1;

	private int uid;
	private String packageName;
	private long totalRx = 0L;
	private long totalTx = 0L;
	private long mobiRx = 0L;
	private long mobiTx = 0L;
	private long mobiFg = 0L;
	private long mobiBg = 0L;
	private long mTime = 0L; //  time in milliseconds since the Epoch, UTC.
	private long elapsedRealtime = 0L;  // millisecond since this device booting up


	public DataUsage() {
	}

	public DataUsage(final int uid, final String pkgName) {
		this.uid = uid;
		this.packageName = pkgName;
	}

	/**
	 * Returns a fresh total record with uid -1, name "Total", and every counter and both times at
	 * 0.
	 */
	public static DataUsage newEmptyTotalDataUsage() {
		DataUsage product = new DataUsage(UID_FOR_TOTAL_USAGE, PKGNAME_FOR_TOTAL_USAGE);
		return product;
	}
	
	@Override
	public DataUsage clone() {
		// Because the class implements Cloneable, super.clone succeeds, and the shallow copy is
		// independent since every field is a primitive or a String.
		DataUsage o = null;
		try {
			o = (DataUsage) super.clone();
		} catch (CloneNotSupportedException e) {
			Logger.warn(TAG, "clone: ", e);
		} 
		return o;
	}

	public long getElapsedRealtime() {
		return elapsedRealtime;
	}
	
	public long getMobiBg() {
		return mobiBg;
	}

	public long getMobiFg() {
		return mobiFg;
	}

	public long getMobiRx() {
		return mobiRx;
	}

	public long getMobiTx() {
		return mobiTx;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public long getTime() {
		return mTime;
	}

	public long getTotalRx() {
		return totalRx;
	}

	public long getTotalTx() {
		return totalTx;
	}

	public int getUid() {
		return uid;
	}

	public void setElapsedRealtime(long time) {
		this.elapsedRealtime = time;
	}
	
	public void setMobiBg(long data) {
		// -1 is treated as no reading: setMobiBg(-1) leaves mobiBg unchanged, while any other
		// value, including 0 or other negatives, overwrites it.
		if (data != -1) {
			mobiBg = data;
		}
	}

	public void setMobiFg(long data) {
		if (data != -1) {
			mobiFg = data;
		}
	}

	public void setMobiRx(long data) {
		if (data != -1) {
			mobiRx = data;
		}
	}

	public void setMobiTx(long data) {
		if (data != -1) {
			mobiTx = data;
		}
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setTime(long time) {
		this.mTime = time;
	}

	/**
	 * Same -1 rule as the mobile counters: setTotalRx(-1) keeps the earlier total.
	 */
	public void setTotalRx(long data) {
		if (data != -1) {
			totalRx = data;
		}
	}

	public void setTotalTx(long data) {
		if (data != -1) {
			totalTx = data;
		}
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	@Override
	public String toString() {
		// The two time fields are not written, and mobiBg appears under the key mobiBx.
		JsonObject jObject = new JsonObject();
		jObject.addProperty("uid", uid);
		jObject.addProperty("packageName", packageName);
		jObject.addProperty("totalRx", totalRx);
		jObject.addProperty("totalTx", totalTx);
		jObject.addProperty("mobiRx", mobiRx);
		jObject.addProperty("mobiTx", mobiTx);
		jObject.addProperty("mobiFg", mobiFg);
		jObject.addProperty("mobiBx", mobiBg);		
		return jObject.toString();
	}

}
