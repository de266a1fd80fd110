/*
 * Holds the profile type that is passed with a scan. The no-argument constructor and false both
 * give MCS_PROFILE_NONE, while true gives MCS_PROFILE_DETECTED.
 */
package com.zenrivio.engine;

public class ScanOptions {
	private int profileType;

	public ScanOptions() {
		this.profileType = MCSEngineBase.MCS_PROFILE_NONE;
	}

	public ScanOptions(int profileType) {
		this.profileType = profileType;
	}

	public ScanOptions(boolean profile) {
		this.profileType = profile ? MCSEngineBase.MCS_PROFILE_DETECTED : MCSEngineBase.MCS_PROFILE_NONE;
	}

	/**
	 * Returns true for any type other than NONE, including MCS_PROFILE_ERROR (32).
	 */
	public boolean getDoProfile() {
		return (profileType != MCSEngineBase.MCS_PROFILE_NONE) ? true : false;
	}

	public int getProfileType() {
		return profileType;
	}
}
