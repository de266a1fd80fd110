package com.zenrivio.wp.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Class for storing WebProctection service responce.
 * It contains functionality for checking of 
 * policies and ratings as well as constructing custom URL
 * for DLA - redirected to Warnings Page
 */
final public class WPURLRatingResult {
	
	/**
	 * Rating objects containing rating information about each processed URL
	 * 
	 */
	private	WPURLRating[] mRatings;
	/**
	 *  new formatted DLA URL getting modified with proper codes based on generated policy string
	 */
	private String mRedirURL;

	/**
	 * Local reference of the configuration
	 */
	private WPConfiguration mConfig;

	/**
	 * Replaces the substring 
	 * @param url
	 * @param oldSubstr  string to be replaced
	 * @param newSubstr  replaced string
	 */
	static void replaceSubStr(StringBuffer url, String oldSubstr, String newSubstr) {
		int defIndex = url.indexOf(oldSubstr);
		if(defIndex >= 0 ) {
			url.replace(defIndex, defIndex + oldSubstr.length(), newSubstr);
		}
	}
		
	/**
	 * Constructor of the public class
	 * @param cfg configuration for WPSDK
	 * @param urls urls used in request
	 */
	WPURLRatingResult(WPConfiguration cfg, String[] urls) {	
		mConfig = cfg;
		final int len = urls.length;
		mRatings = new WPURLRating[len];
		for(int i = 0; i < len; ++i) {
			mRatings[i] = new WPURLRating(urls[i]);
		}

	}
	

	/**
	 * Get Rating for specific url in resultset
	 * @param idx - idx of URL whose rating should be got
	 */
	public WPURLRating getRating(int idx) {
		return mRatings[idx];
	}
	
	/**
	 * Gets rating for certain URL based on request string
	 * If URL is not part of the sent list, null is returned
	 * @param url
	 * @return WPURLRating object for url 
	 */
	public WPURLRating getRating(String url) {
		for(int i = 0; i < mRatings.length; ++i ) {
			if(url.equals(mRatings[i].getURL())) {
				return mRatings[i];
			}
		}
		return null;
	}

	/**
	 * Gets rating by its index given as a string
	 * If the string is not a valid index, null is returned
	 * @param strIndex
	 * @return WPURLRating object at that index 
	 */
	WPURLRating getRatingSafe(String strIndex ) {
		int idx = -1;
		try {
			idx = Integer.valueOf(strIndex);
			if( idx < 0 || idx >= mRatings.length) {
				idx = -1;
			}
		}catch (NumberFormatException  e) {
			idx = -1;
		}
		return  (idx == -1)?null:mRatings[idx] ;
	}
	
	/**
	 * Get redirected (DLA => WP entitledURL)
	 * If policy is not signed or additional dynamic security layer is needed
	 * this method should be called. It analyzes ratings and previously set
	 * policy to redirect to legal warnings page.
	 * @param aRating rating of the URL
	 * @param aPolicy policy to be applied
	 * @return url that should be used to redirect that user agent 
	 */
	public String getRedirURLFor(WPURLRating aRating , WPPolicy aPolicy) {
		if( aRating == null || aPolicy == null) {
			return null;
		}
        StringBuffer header = new StringBuffer(mRedirURL);
		replaceSubStr(header, "[<1>]", mConfig.getID());
		String p = aPolicy.getIntersectionAsString(aRating.getScore(), aRating.getCategories());
		if( p == null ) {
			return null;  //// no risk no category in the mask to be viollated 
		}
		replaceSubStr(header, "[<2>]", p);
		try  {
			replaceSubStr(header, "[<3>]", java.net.URLEncoder.encode(aRating.getURL(),"UTF-8"));
		}catch (UnsupportedEncodingException e) {   /// utf-8 should alwasy be supported
			replaceSubStr(header, "[<3>]", aRating.getURL());
		}
		return header.toString();
	}
	
	/**
	 * Gets score of the URL 
	 * @param idx
	 * @return
	 */
	public 	int getURLScore(int idx) {
		return mRatings[idx].getScore();
	}
	
	/**
	 * Gets score of the URL 
	 * @param aURL
	 * @return
	 */
	public 	int getURLScore(String aURL) {
		for(int i = 0; i < mRatings.length; ++i ) {
			if(aURL.equals(mRatings[i].getURL())) {
				return mRatings[i].getScore();
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Return amount of URL getting processed.
	 * @return number of URL rated
	 */
	public int length() {
		return mRatings.length;
	}
	
	/**
	 * Setter for RedirURL
	 * @param redirURL
	 */
	void setRedirURL(String redirURL) {
		mRedirURL = redirURL;
	}
}
