package com.zenrivio.runningappinfo;

/**
 * Mutable pair of a pid and a process name. Defaults are null and 0.
 */
public class RuningProcessInfo {
	private String pkgName;
	private int pid;
	/**
	 * Get the value of pid.
	 *
	 * @return The value of pid.
	 */
	public int getPid() {
		return pid;
	}
	/**
	 * Get the value of pkgName.
	 *
	 * @return The value of pkgName.
	 */
	public String getPkgName() {
		return pkgName;
	}
	/**
	 * Set the value of pid.
	 *
	 * @param pid the value is to be set in pid.
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}
	/**
	 * Set the value of pkgName.
	 *
	 * @param pkgName the value is to be set in pkgName.
	 */
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	
}
