package com.zenrivio.wp.sdk;

/**
 * Reputation information of concrete Web page<br><br>
 * 
 * This class will implement and hold the information related
 * to certain Information about WebPage rating
 */
final public class WPURLRating {
	
	/**
	 * When DLA entitled URL response contains this is ths URL
	 * that should be displayed. When redirection is needed for
	 * other reasons this field is null.
	 */
	private String mDstURL;
	/**
	 * URL for which this object contains rating information.
	 * After redirected following URL should be used to
	 * extract the rating.
	 */
	private String mURL;
	/**
	 * Categories assigned to this URL.
	 * Empty string indicate no cateogory.
	 * null indicate that rating is not done yet
	 */
	private String mCategories;
	/**
	 * Integer score in range 
	 */
	private int mScore;
	
	/**
	 * Creates an unrated entry for the URL.
	 * @param aURLToBeRated
	 */
	WPURLRating(String aURLToBeRated) {
		mURL = aURLToBeRated;
		mCategories = null;
		mDstURL = null;
		mScore = 0; 
	}
	
	/**
	 * Get assessment categories if any for rated URL
	 * @return assessment categories or NULL or empty string.
	 */
	String getCategories() {
		return  mCategories;
	}
	/**
	 * Return actual destination URL that needs to be displayed
	 * @return Destination URL that should be shown to user. This can be null if external 
	 * redirection is needed. 
	 */
	public String getDLADestinationURL() {
		return	mDstURL;
	}
	/**
	 * Get score 
	 * @return assigned score to rated URL
	 */
	public int getScore() {
		return mScore;
	}
	/**
	 * Get just the URL
	 * @return rated URL
	 */
	public String getURL() {
		return mURL;
	}
	/**
	 * Assign Categories
	 */
	void  setCategories(String aCategories) {
		mCategories = aCategories;
	}
	/**
	 * Set DLA URL
	 * @param aDstURL destination URL
	 */
	void setDLADstURL(String aDstURL) {
		mDstURL = aDstURL;
	}
	/**
	 * Set Score
	 * @param score reputation score
	 */
	void setScore(int score) {
		mScore = score;
	}
};
