/*
 * Pairs a package name with its extend time. These are the values stored in each table row and
 * sent to the data server, and the no-argument constructor lets cursor loops fill them field by
 * field.
 */
package com.zenrivio.batteryoptimize.app;

public class ExtendTime {
	private String packagename;
	private int    extendTime;
	
	public ExtendTime() {}
	
	public ExtendTime(String packagename, int extendTime) {
		this.packagename = packagename;
		this.extendTime = extendTime;
	}

	public int getExtendTime() {
		return extendTime;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setExtendTime(int extendTime) {
		this.extendTime = extendTime;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}
	
}
