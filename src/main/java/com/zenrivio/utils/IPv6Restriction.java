/*
 * Lazily creates one shared restriction whose supports check tests once whether /proc/net/arp
 * exists, then returns that cached answer to every later call regardless of context.
 */
package com.zenrivio.utils;

import android.content.Context;

import java.io.File;

public class IPv6Restriction implements Restriction {

	private Boolean mResult = null;
	
	private static IPv6Restriction sSelf = null;
	
	protected IPv6Restriction() {}
	
	public static synchronized Restriction get() {
		if (null == sSelf) sSelf = new IPv6Restriction();
		return sSelf;
	}
	
	@Override
	@SuppressWarnings("all")
	public synchronized boolean supports(Context context) {
		return (null != mResult)? mResult : (mResult = (new File("/proc/net/arp")).exists());
	}

}
