package com.zenrivio.wp.sdk;

/**
 *  A simple observer of the JSON response parser that fills a WPURLRatingResult.
 *  Recognized fields: "version" and "redirUrl" at the top level, and inside "response"
 *  one object per URL carrying "score", "mhr" (categories) and "dst".
 */
final class ResponseStream implements ResponseParser.IObserver {
	private WPURLRatingResult mRatings;
	private ResponseParser mParser;
	private StateStack mObjStack;
	private WPURLRating mCurRating; //  Keep track of the current rating.

	/**
	 * Pushed for every untracked object so each endObject pop matches a startObject push.
	 */
	private static final byte OBJ_OTHER		= -1;	//	Any object that is not tracked, so that popping stays balanced.
	private static final byte OBJ_VERSION	= 1;	//	Version of the response.
	private static final byte OBJ_RESPONSE	= 2;	//	Response object containing the URL objects.
	private static final byte OBJ_SCORE		= 3;
	private static final byte OBJ_REDIRURL	= 4;	//	Redirect URL of the response.
	private static final byte OBJ_URL		= 5;	//	URL matching a reputation.
	private static final byte OBJ_CATEGORIES= 6;	//	Categories attached to an URL object.
	private static final byte OBJ_DSTURL	= 7;

	ResponseStream(WPURLRatingResult ratings) {
		mRatings = ratings;
		mParser = new ResponseParser(this);
		mObjStack = new StateStack(8);
	}

	@Override
	public void addObject(String fieldName) {
		// Depth 1 is the top-level object, depth 2 the object inside "response" (marked OBJ_URL),
		// and depth 3 an object under one URL key.
		switch (mObjStack.depth()) {
			case 1:	// Top level: version, redirUrl or response
				if (fieldName.equals("version")) {
					mObjStack.poppush(OBJ_VERSION);
				} else if (fieldName.equals("redirUrl")) {
					mObjStack.poppush(OBJ_REDIRURL);
				} else if (fieldName.equals("response")) {
					mObjStack.poppush(OBJ_RESPONSE);
				} else {
					mObjStack.poppush(OBJ_OTHER);
				}
				break;
			case 2: // Inside a response: the key is the URL being rated.
				if (OBJ_URL == mObjStack.top()) {
					// The rating stays current until the next URL key, and every later score, mhr
					// or dst value is written into it.
					mCurRating = mRatings.getRatingSafe(fieldName);
				}
				break;
			case 3: // Inside a URL object: fields of the rating.
				if (fieldName.equals("score")) {
					mObjStack.poppush(OBJ_SCORE);
				} else if (fieldName.equals("mhr")) {
					mObjStack.poppush(OBJ_CATEGORIES);
				} else if (fieldName.equals("dst")) {
					mObjStack.poppush(OBJ_DSTURL);
				} else {
					mObjStack.poppush(OBJ_OTHER);
				}
				break;
		}
	}

	@Override
	public void endArray() {
		//Nothing in here.
	}

	@Override
	public void endObject() {
		mObjStack.pop();
	}

	@Override
	public void setValue(double value) {
		//For now we do not use any double field.
	}

	@Override
	public void setValue(int value) throws ResponseParser.FormatException {
		// The version is accepted either as the number 1 or the string "1".
		if (mObjStack.top() == OBJ_SCORE) {
			if (mCurRating != null) {
				mCurRating.setScore(value);
			}
		} else if (mObjStack.top() == OBJ_VERSION) {
			if (value != 1) {
				throw new ResponseParser.FormatException("Bad response version");
			}
		}
	}

	@Override
	public void setValue(String value) throws ResponseParser.FormatException {
		switch (mObjStack.top()) {
			case OBJ_VERSION:
				if (!value.equals("1")) {
					throw new ResponseParser.FormatException("Bad response version");
				}
				break;
			case OBJ_REDIRURL:
				mRatings.setRedirURL(value);
				break;
			case OBJ_CATEGORIES:
				if (mCurRating != null) {
					mCurRating.setCategories(value);
				}
				break;
			case OBJ_DSTURL:
				if (mCurRating != null) {
					mCurRating.setDLADstURL(value);
				}
				break;
		}
	}

	@Override
	public void setValue(boolean value) {
		//For now we do not use any boolean value.
	}

	@Override
	public void startArray() {
		//Arrays are not tracked.
	}

	@Override
	public void startObject() {
		if (mObjStack.top() == OBJ_RESPONSE) {
			mObjStack.push(OBJ_URL);	//	The object in a response object is always a URL object.
		} else {
			mObjStack.push(OBJ_OTHER);
		}
	}

	void write(byte[] buffer, int len) throws WPSDKException   {
		try {
			// Parser state carries across calls, so a response may be written in chunks of any
			// size. Completion is not checked here.
			mParser.parse(buffer, len);
		} catch (ResponseParser.FormatException e) {
			// Format errors reach callers only as WPSDKException.
			throw new WPSDKException("Invalid response format: " + e.getMessage());
		}
	}
}
