package com.zenrivio.wp.sdk;

/**
 * Main class implementing the request to rate the specified URLs.
 */
final public class WPSDK {
	/**
	 * Mime-type cosntant
	 */
	static private final String ENC_TYPE_APP_OCTETSTREAM = "application/octet-stream";
	/**
	 * Mime-type cosntant
	 */
	static private final String CONTENT_TYPE_APP_WWW_URLENCODED = "application/x-www-form-urlencoded";
	/**
	 * Content type
	 */
	static private final String CONTENT_TYPE = "Content-Type";
	/**
	 * Post method
	 */
	static private final String POST_METHOD= "POST";
	/**
	 *  Responce
	 */
	private WPURLRatingResult mResponce;
	/**
	 * Result objects of asynchronous requests still waiting for their response
	 */
	private final java.util.Map<IHttpRequest, WPURLRatingResult> mPending =
			java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<IHttpRequest, WPURLRatingResult>());
	/**
	 * WebProtection configuration
	 */
	private final WPConfiguration mCfg;
	/**
	 * Constructor of Rating that accepts
	 * @param cfg  configuration for webprotection
	 */
	public WPSDK(WPConfiguration cfg) {
		if (cfg == null ) {
			throw new IllegalArgumentException();
		}
		mCfg = cfg;
	}
	/**
	 * Processes an asyncronous request and closes the request at the end
	 * @param aRequest
	 * @return aResult 
	 * @throws WPSDKException
	 */
	public WPURLRatingResult processAsyncResponse(IHttpRequest aRequest) throws WPSDKException {
		try {
			WPURLRatingResult target = mPending.remove(aRequest);
			return processResponse(aRequest, target != null ? target : mResponce);
		}finally {
			aRequest.close();
		}
	}
	/**
	 * Process response from the request
	 * @param aRequest request which is analyzed.
	 * @return aResult 
	 * @throws WPSDKException
	 */
	WPURLRatingResult processResponse(IHttpRequest aRequest) throws WPSDKException {
		return processResponse(aRequest, mResponce);
	}
	/**
	 * Process response from the request into the given result object
	 */
	private WPURLRatingResult processResponse(IHttpRequest aRequest, WPURLRatingResult target) throws WPSDKException {
		assert mCfg.log("Starting response processing");		
		byte[] buffer = new byte[1024];
		ResponseStream rBuilder;
		rBuilder = new ResponseStream(target);
		try {
			int len = aRequest.receive(buffer);
			while(len > 0) {
				assert mCfg.log("parsing response");
				rBuilder.write(buffer,len);
				len = aRequest.receive(buffer);
			}
		}catch (Exception e) {
			throw new WPSDKException(e);
		}
		return target;
	}
	
	/**
	 * Runs rating for the list of URLs 
	 * @param ui  unique id flag should be on or off
	 * @param urls
	 * @return aRsult 
	 * @throws WPSDKException
	 */
	public WPURLRatingResult rateURLs(boolean ui,String... urls) throws WPSDKException{
		assert mCfg.log("Building request");		
		if(urls == null) {
			throw new WPSDKException("Invalid URL passed into rateURLs");
		}
		if(urls.length == 0) {
			throw new WPSDKException("Empty URL array.");
		}
		
		mResponce = new WPURLRatingResult(mCfg,urls);
		
		assert mCfg.log("Preparing output buffer");		
		StringBuilder buffer = new StringBuilder();
		WPConfiguration.Obf oh = mCfg.getObfuscator();
		buffer.append(oh.getPayload());

		/// Write urls and append new line after each url	
		for(int i = 0; i < urls.length;++i) {
			
			if(urls[i] == null || urls[i].equals("") ||  urls[i].equals("about:blank")  ) {
				throw new WPSDKException("Invalid URL passed into rateURLs");
			}
			buffer.append(urls[i]).append("\n");
		}
		final byte[] data = buffer.toString().getBytes();
		assert mCfg.log("Obfuscating data");		
		/// obfuscate in place 
		oh.encodeInPlace(data);
		assert mCfg.log("Preparing url");
		String url  = mCfg.getURL(ui,data);
		WPURLRatingResult rslt = null;
		IHttpRequest r = mCfg.getFactory().newRequest();
		// an asynchronous request stays open; processAsyncResponse closes it
		boolean keepOpen = false;
		try {
			assert mCfg.log("Initializing request object ...");
			r.setUrl(url);
			r.setMethod(POST_METHOD);
			r.setHeaderField(CONTENT_TYPE,mCfg.isObfusgationEnabled()?ENC_TYPE_APP_OCTETSTREAM:CONTENT_TYPE_APP_WWW_URLENCODED);	
			if(r.isAsynchronous()) {
				assert mCfg.log("Sending data and leaving");
				mPending.put(r, mResponce);
				r.send(data);
				keepOpen = true;
			}
			else {
				assert mCfg.log("Sending data and waiting for response");
				r.send(data);
				rslt = processResponse(r);
			}
		}catch (Exception e) {
			throw new WPSDKException(e);
		}finally {
			if (!keepOpen && r != null) {
					mPending.remove(r);
					r.close();
			}
		}
		return rslt;
	}
};
