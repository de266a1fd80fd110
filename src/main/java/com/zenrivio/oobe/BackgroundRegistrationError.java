/*
 * Defines the result codes that background registration returns, each with a numeric value, and a
 * set of integer failure-reason constants.
 */
package com.zenrivio.oobe;

/**
 * Class Name: BackgroundRegistrationError.java
 * Description:
 * It holds error code for background registration
 */
public final class BackgroundRegistrationError {

	static ResultCode mResult;
	static ResultCode mResultCode;

	/**
	 * Each constant carries the value passed to its constructor, numbered 0 to 18 in declaration
	 * order, so SUCCESS is 0 and ERROR_ALREADY_ACTIVATED is 18.
	 */
	public static enum ResultCode {
		SUCCESS(0),
		ALREADY_REGISTERED(1),
		ERROR_PIN(2),
		ERROR_EMAIL(3),
		ERROR_MSISDN(4),
		ERROR_PASSWORD(5),
		ERROR_NETWORK(6),
		ERROR_TIMEOUT(7),
		UNKNOWN(8),
		ERROR_FATAL(9),
		REG_IN_PROGRESS(10),
		ERROR_MCC_MNC_BLOCK(11),
		ERROR_EXPORT_COMPLIANT(12),
		TABLET_NOT_SUPPORTED(13),
		ERROR_MULTIPELICENSE(14),
		ERROR_MMS_EULA_NOT_ACCEPTED(15),
		ERROR_INVALID_DATA(16),
		ERROR_PREVIOUS_CALL_RUNNING(17),
		ERROR_ALREADY_ACTIVATED(18);
		
		private final int value;

		ResultCode(int value) {
			this.value = value;
		}

		public int getResultcode() {
			// ALREADY_REGISTERED is reported as 0, the same as SUCCESS, so callers treat it as
			// success; every other constant reports its own value, e.g. ERROR_TIMEOUT gives 7.
			return (this == ResultCode.ALREADY_REGISTERED || this == ResultCode.SUCCESS)?ResultCode.SUCCESS.value:this.value;
		}

		public String getResultcodeDesc() {
			// Returns the constant's name, e.g. "ERROR_NETWORK", because toString is not
			// overridden here.
			return toString();
		}
	}

	/**
	 * These failure reasons are plain ints, separate from ResultCode; the values skip 15 and 16
	 * and use -1 for unknown and 100 for an incorrect MCC/MNC.
	 */
	public static final int FAILURE_REASON_NONE = 0;
	public static final int FAILURE_REASON_ISBNORESPONSE = 1;
	public static final int FAILURE_REASON_WSNORESPONSE = 2;
	public static final int FAILURE_REASON_DUPLICATEHARWAREID = 3;
	public static final int FAILURE_REASON_NOTPROVISIONED = 4;
	public static final int FAILURE_REASON_DUPLICATEDEVICNICKNAME = 5;
	public static final int FAILURE_REASON_DUPLICATEEMAIL = 6;
	public static final int FAILURE_REASON_DUPLICATESERVICE = 7;
	public static final int FAILURE_REASON_AUTHENTICATIONFAILURE = 8;
	public static final int FAILURE_REASON_ACCOUNTLOCKEDOUT = 9;
	public static final int FAILURE_REASON_DEVICEALREADYUSED = 10;
	public static final int FAILURE_REASON_DUPLICATEMSISDN = 11;
	public static final int FAILURE_REASON_INCORRECTPIN = 12;
	public static final int FAILURE_REASON_PINLOCKEDOUT = 13;
	public static final int FAILURE_INCORRECTACTIVATIONCODE = 14;
	public static final int FAILURE_MULTIPLE_LICENSES = 17;
	public static final int FAILURE_REASON_UNKNOWN = -1;
	public static final int FAILURE_REASON_INCORRECT_MCC_MNC = 100;

}
