/*
 * Reads security settings (app and shared keys, hash count, padding length, method, body, security
 * type and version) from a JSON string into fields exposed by getters. load must run first, and
 * until then the getters return null or zero.
 */
package com.zenrivio.csp.common.security;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.serializer.CspJsonSerializer;

public class CspSecurityTokenSerializer {

	private static final String TAG = "CspSecurityTokenSerializer";
	private static final String JSON_APP_KEY = "appkey";
	private static final String JSON_SHARED_KEY = "sharedkey";
	private static final String JSON_SECURE_HASH_COUNT = "secure_hash_count";
	private static final String JSON_SECURE_PADDING_LENGTH = "secure_padding_length";
	private static final String JSON_METHOD = "method";
	private static final String JSON_BODY = "body";
	private static final String JSON_SECURITY_TYPE = "security_type";
	private static final String JSON_SECURITY_VERSION = "security_version";

	String appKey;
	String sharedKey;
	int secureHashCount;
	int securePaddingLength;
	String method;
	String body;
	String securityType;
	String securityVersion;

	public String getAppKey() {
		return appKey;
	}

	public String getSharedKey() {
		return sharedKey;
	}

	public int getSecureHashCount() {
		return secureHashCount;
	}

	public int getSecurePaddingLength() {
		return securePaddingLength;
	}

	public String getMethod() {
		return method;
	}

	public String getBody() {
		return body;
	}

	public String getSecurityType() {
		return securityType;
	}

	public String getSecurityVersion() {
		return securityVersion;
	}

	public boolean load(String aToken) {
		boolean success = true;

		// Fields are filled one by one. If an extraction throws, earlier fields keep their new
		// values and later ones their old, and false is returned after logging.
		CspJsonSerializer jsonSerializer = new CspJsonSerializer();

		try {

			jsonSerializer.loadJSON(aToken, false);

			// appkey, sharedkey and secure_hash_count are read with the second flag set to true,
			// and the other five fields with it set to false.
			appKey = jsonSerializer
					.extractStringFromJSON(JSON_APP_KEY, true, false, false);
			sharedKey = jsonSerializer.extractStringFromJSON(JSON_SHARED_KEY,
					true, false, false);
			secureHashCount = jsonSerializer.extractIntFromJSON(
					JSON_SECURE_HASH_COUNT, true, false);

			method = jsonSerializer.extractStringFromJSON(JSON_METHOD, false,
					false, false);

			body = jsonSerializer.extractStringFromJSON(JSON_BODY, false,
					false, false);

			securePaddingLength = jsonSerializer.extractIntFromJSON(
					JSON_SECURE_PADDING_LENGTH, false, false);

			securityType = jsonSerializer.extractStringFromJSON(
					JSON_SECURITY_TYPE, false, false, false);

			securityVersion = jsonSerializer.extractStringFromJSON(
					JSON_SECURITY_VERSION, false, false, false);

		} catch (Exception e) {
			Tracer.e(TAG, "Exception in load :" + e.getMessage());
			success = false;
		}
		return success;
	}

}
