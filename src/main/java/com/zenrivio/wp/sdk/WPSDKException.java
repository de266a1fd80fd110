package com.zenrivio.wp.sdk;

/**
 * Exception class that wraps all exceptions
 * 
 */
final public class WPSDKException extends Exception {


	private static final long serialVersionUID = -4086617813758097688L;
	private Exception mExternal;
	
	/**
	 * Constructor for external exception
	 * @param aExternal
	 */
	WPSDKException(Exception aExternal) {
		super("External exception caught.");
		mExternal = aExternal;
	}
	/**
	 * Constructor of WPSDKException
	 * @param aDescription or reason why exception is caught
	 */
	WPSDKException(String aDescription) {
		super(aDescription);
		mExternal = null;
	}
	/**
	 * Getter to extract external form exception. 
	 * If NULL then it is WPSDK internal exception
	 * @return
	 */
	public Exception getExternal() {
		return mExternal;
	}
};
