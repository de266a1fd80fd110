/*
 * Holds one app's package name and version, which JsonFormat sends as a "pack"/"ver" entry in a
 * request.
 */
package com.zenrivio.batteryadvisor.clouddata;

public class PayLoadObj {
	private String packagename;
	private int version;

	public String getPackagename() {
		return packagename;
	}

	public int getVersion() {
		return version;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public void setVersion(int version) {
		this.version = version;
	}

}
