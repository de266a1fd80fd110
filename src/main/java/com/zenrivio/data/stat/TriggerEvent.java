/*
 * Describes one reason to sample data usage: the foreground-app change, whether the sample must be
 * saved, optional installed or removed package names, and whether to track at all. Both the
 * wall-clock and since-boot times are captured when the object is built.
 */
package com.zenrivio.data.stat;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.zenrivio.data.sdk.DateFormat;

public class TriggerEvent {
	private boolean mForceSave = false;
	private TopAppTrack mTopAppTrack = null;
	private long mTime = System.currentTimeMillis();
	private long mElapsedRealtime = SystemClock.elapsedRealtime();
	private String mNewIntallPackage;
	private String mUnIntallPackage;
	private boolean mDoTrack = true; // default is true

	public TriggerEvent(TopAppTrack stats, boolean forceSave) {
		// A null track is replaced by an empty TopAppTrack so the foreground getters return 0 or
		// "" instead of throwing.
		if(stats != null) {
			mTopAppTrack = stats;
		} else {
			mTopAppTrack = new TopAppTrack();
		}
		mForceSave = forceSave;
	}
	
	public TriggerEvent() {
		mTopAppTrack = new TopAppTrack();
	}

	public long getElapsedRealtime() {
		return mElapsedRealtime;
	}

	public String getFgPkgName() {
		return mTopAppTrack.newPackage;
	}

	public int getFgUid() {
		return mTopAppTrack.newUid;
	}

	public String getNewInstallPackage() {
		return mNewIntallPackage;
	}

	public String getPreFgPkgName() {
		return mTopAppTrack.oldPackage;
	}

	public int getPreFgUid() {
		return mTopAppTrack.oldUid;
	}

	public long getTime() {
		return mTime;
	}

	public String getUnInstallPackage() {
		return mUnIntallPackage;
	}

	public boolean isForceSave() {
		return mForceSave;
	}

	public boolean isTrackDataUsage() {
		return mDoTrack;
	}

	public void setNewInstallPackage(String uid) {
		mNewIntallPackage = uid;
	}

	public void setTrackDataUsage(boolean doTrack) {
		mDoTrack = doTrack;
	}

	public void setUnInstallPackage(String del) {
		mUnIntallPackage = del;
	}
	
	@Override
	public String toString() {
		// The nested track is added as a string, so its JSON appears escaped; the install names
		// and the track flag are left out, and hh is the 12-hour field.
		String timeString = DateFormat.format("yyyy-MM-dd hh:mm:ss", getTime()).toString();
		JsonObject jObject = new JsonObject();
		jObject.addProperty("TopAppTrack", mTopAppTrack.toString());
		jObject.addProperty("ForceSave", isForceSave());
		jObject.addProperty("Time", timeString);
		jObject.addProperty("ElapsedRealtime", getElapsedRealtime());
		return jObject.toString();
	}

}
