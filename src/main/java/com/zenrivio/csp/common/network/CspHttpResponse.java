package com.zenrivio.csp.common.network;

public class CspHttpResponse {
    /**
     * By default the body is empty and the code is 0 until set. Callers see 0 when no HTTP status
     * was received.
     */
    String strHTTPresponse = "";
	int responsecode = 0;

    public CspHttpResponse() {
    }
    /**
	 * returns the response received from server
	 * @return
	 */
	public String getResponse() {
		return strHTTPresponse;
	}

	/** 
	 * returns the HTTP response code received from server
	 * @return
	 */
	public int getResponseCode() {
		return responsecode;
	}

	/**
	 * sets the http response
	 * @param strHTTPresponse
	 */
	public void setResponse(String strHTTPresponse) {
		this.strHTTPresponse = strHTTPresponse;
	}
    /**
     * Creates Response with String and responsecode
     * @param strResponse
     * @param iResponsCode
     */
    public CspHttpResponse(String strResponse, int iResponsCode){
        this.strHTTPresponse = strResponse;
        this.responsecode = iResponsCode;
    }
	/**
	 * sets the response code
	 * @param responseCode
	 */
	public void setResponseCode(int responseCode) {
		this.responsecode = responseCode;
	}
	
}
