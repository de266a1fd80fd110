/*
 * Holds one profile's internal name, its user-visible custom name and an integer status, where
 * loadDetailsOnResume reads status 1 as locked.
 */
package com.zenrivio.modes;

public class ModeDetails {

	private String profileName;
	private String customProfileName;
	private int status;

	public ModeDetails() {
	}

	public ModeDetails(String profileName, String customProfileName, int status) {
		super();
		this.profileName = profileName;
		this.customProfileName = customProfileName;
		this.status = status;
	}

	/**
	 * Two details are equal when their custom names match ignoring case; the argument must be a
	 * non-null ModeDetails.
	 */
	@Override
	public boolean equals(Object o) {
		ModeDetails details = (ModeDetails) o;
		return this.customProfileName.equalsIgnoreCase(details.customProfileName);
	}

	public String getCustomProfileName() {
		return customProfileName;
	}

	public String getProfileName() {
		return profileName;
	}

	public int getStatus() {
		return status;
	}

	public void setCustomProfileName(String customProfileName) {
		this.customProfileName = customProfileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Custom name first, then profile name, joined by a colon.
		return customProfileName + ":" + profileName;
	}
}
