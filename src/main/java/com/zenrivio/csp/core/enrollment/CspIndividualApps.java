/*
 * Puts the PP and SDK info objects into one JSON object under "PP" and "sdk". A fresh default
 * object stands in for any part that was not set. Exceptions are swallowed, and whatever was added
 * before the failure is returned.
 */
package com.zenrivio.csp.core.enrollment;

import org.json.JSONObject;

//This class is used for serializing the PP and SDK info to JSON
class CspIndividualApps {
	private static final String JSON_PP_INFO = "PP";
	private static final String JSON_SDK_INFO = "sdk";
	
	private CspPPInfo ppInfo;
	private CspSDKInfo sdkInfo;
	
	public CspPPInfo getPpInfo() {
		return ppInfo == null ? new CspPPInfo() : ppInfo;
	}
	public CspSDKInfo getSdkInfo() {
		return sdkInfo == null ? new CspSDKInfo() : sdkInfo;
	}
	public void setPpInfo(CspPPInfo ppInfo) {
		this.ppInfo = ppInfo;
	}
	public void setSdkInfo(CspSDKInfo sdkInfo) {
		this.sdkInfo = sdkInfo;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		try {
			json.put(JSON_PP_INFO, getPpInfo().toJSON());
			json.put(JSON_SDK_INFO, getSdkInfo().toJSON());
		} catch(Exception e) {
			
		}
		
		return json;
	}

}
