package com.zenrivio.wp.sdk;

/**
 * Policy with information about accossiated WPCategories. 
 */
final public class WPPolicy {
	static private final int NIBBLES_FOR_SCORE = 4; 
	static private final int BITS_PER_NIBBLE = 4; 
	
	private final WPCategories[] mCategories;
	private final int mThreshold;
	private boolean mHasPhishing;
	
	/**
	 * WPPolicy constructor that allows to set 
	 * risk level
	 * categories that are treated as violations
	 * @param risk
	 * @param violations
	 */
	public WPPolicy(WPReputation.Risk risk, WPCategories... violations) {
		if (violations == null || violations.length == 0 ) {
			throw  new IllegalArgumentException();
		}
		mCategories = violations;
		mHasPhishing = false;
		int ord = WPCategories.RiskMinimalOrHigher.ordinal();

		for (int i = 0;i < mCategories.length;i++) {
			if(mCategories[i].ordinal() >= ord ) {
				throw  new IllegalArgumentException();
			}
			if(mCategories[i]  == WPCategories.Phishing) {
				mHasPhishing = true;
			}
		}
		
		if(risk == WPReputation.Risk.Minimal) {
			mThreshold = WPReputation.ScoreRange.MinimalLow.value();
		}else if(risk == WPReputation.Risk.Unverified) {
			mThreshold = WPReputation.ScoreRange.UnverifiedLow.value();
		}else if(risk == WPReputation.Risk.Medium) {
			mThreshold = WPReputation.ScoreRange.MediumLow.value();
		}else if(risk == WPReputation.Risk.High) {
			mThreshold = WPReputation.ScoreRange.HighLow.value();
		}else {
			mThreshold = WPReputation.ScoreRange.HighHigh.value()+1;
		}		
			
	}
	/**
	 * Creates a policy from small collection of violations.
	 * @param violations
	 */
	public WPPolicy(WPCategories... violations) {
		this(null, violations);
	}
	
	/**
	 * Validate whether categories or risk level are set for certain rating
	 * @param categories
	 * @param rate
	 * @return true if specifiedcategory if set in specified rating
	 */
	public static boolean hasCategory(WPCategories categories,WPURLRating rate) {
		if((categories == WPCategories.Phishing) && (WPReputation.isPhishing(rate.getScore())) ) {
			return true;
		}
		return isCategoryPresentInString(categories, rate.getCategories());
	}

	/**
	 * Mehtod that checks whether category is present in string
	 * @param categories category for check
	 * @param aString PolicyString where bit should be avaluated
	 * @return true if category is present
	 */
	static boolean isCategoryPresentInString(WPCategories categories, String aString) {

		int idx = categories.ordinal();
		int pos = idx/  NIBBLES_FOR_SCORE;
		boolean status=false;

		if(aString != null && pos  < aString.length()) {
			int offset = idx -  pos * NIBBLES_FOR_SCORE;

			// get nibble 
			int c = aString.charAt((aString.length() - 1) -  pos);
			// conver into int
			if( c <=  '9') {
				c = c - '0'; /// [0,9]
			}
			else if( c <=  'F') {
				c = (c - 'A') + 10; ///[A,F] is [10.15]
			}
			else{
				c = (c - 'a') + 10; ///[a,f] // only first 4 leasrt bits mathers
			}
			status = ((c & (0x01<<offset))!= 0x00 );
			
		}

		return status;
	}
	/**
	 * Static method to set bit in array of 
	 * nibbles simulating capacity bits
	 * NOTE : The length of the array should be sufficient
	 * @param categoryToBePresent
	 * @param bitmask
	 */
	static void setCategoryBitInArray(WPCategories categoryToBePresent, byte[] bitmask) {

		int idx = categoryToBePresent.ordinal();
		int pos = idx/  NIBBLES_FOR_SCORE;
		if(bitmask.length  > pos) {
			int offset = idx -  pos * NIBBLES_FOR_SCORE;
			pos = bitmask.length - 1 - pos;

			// get nibble
			bitmask[pos] = (byte) ( bitmask[pos]| (0x01<<offset));  // bits in first nibble  
		}
	}

	/**
	 * This method is part of scalable/dynamic policy algorithm. When it is called
	 * all shared data between policy and the reputation of the URL is evaluated and transformed
	 * into string. This string then is used by bellow algorithm to refine DLA.
	 * @param score
	 * @param categories
	 * @return string representing the intersection of policy and reputation 
	 */
	String getIntersectionAsString(int score, String categories) {
        String  ret =    null; 
        if(categories != null) {

        	byte[] buffer =  new byte[categories.length() + NIBBLES_FOR_SCORE];

        	/// initialize buffer with 0's 
        	for(int i = 0; i < buffer.length; ++i ) {
        		buffer[i] = 0x00; 
        	}
        	
        	/// all bits are in place
            for(int i = 0; i < mCategories.length; ++i ) {
    			if(isCategoryPresentInString(mCategories[i],categories)) {
    				setCategoryBitInArray(mCategories[i], buffer);
    			}
            }

            /// Threat phising as culprit here
            buffer[3] =  (byte)((score < 0)?0x02:  ((score < 50)?  ((score < 30)? 0x00: 0x08): 0x04 )); 
    		
    		int count = 0; 
    		// all bites are in place ...   
    		// convert nibbles into characters
    		for(int i = 0; i < buffer.length; ++i ) {
    			buffer[i] = (byte)((buffer[i]) + ( ( buffer[i] > 9)?('a' - 10):'0'));
    			if(((byte)'0') != buffer[i]) {
    				count++;
    			}
    		}
    		if( count != 0) {
       			ret = new String(buffer);
    		}

        }	
		return ret;
	}
	/**
	 * Checks which categories are violated if any 
	 * @param rating
	 * @return Categories - enum values representing category type or risk  
	 */
	public WPCategories[] getViolations(WPURLRating rating) {
		WPCategories[] temp = new WPCategories[mCategories.length + 1]; 
		int score = rating.getScore();
		int len = 0;
		String categories = rating.getCategories();
		for(int i = 0; i < mCategories.length; ++i ) {
			if(mCategories[i] == WPCategories.Phishing) {
				if (WPReputation.isPhishing(score)) {
					len++;
					score = -score;
					temp[i] = WPCategories.Phishing;
				}
			}
			else if(isCategoryPresentInString(mCategories[i], categories)) {
				temp[i] = mCategories[i];
				len++;
			}
			else {
				temp[i] = null;
			}
		}
		if(!mHasPhishing && WPReputation.isPhishing(score)) {
			score = -score;
		}
		if(score >= mThreshold) {
			temp[mCategories.length] = WPCategories.scoreToCategoryRisk(score); 
			len++;
		}
		else {	
			temp[mCategories.length] = null;
		}
		WPCategories[] ret = new WPCategories[len]; 
		for(int i = 0, j = 0; j < len && i < temp.length; ++i ) {
			if(temp[i] != null) {
				ret[j++] = temp[i]; 
			}
		}
		return ret;
	}
	
	public boolean validate(WPURLRating rating) {
		String categories = rating.getCategories();
		if(categories != null )
			for(int i = 0; i < mCategories.length; ++i ) {
				if(isCategoryPresentInString(mCategories[i],categories)) {
					return true;
				}
			}
		
		int len = rating.getScore();
		if(WPReputation.isPhishing(len)) {
			if(mHasPhishing) {
				return true;
			}
			len = -len;
		}		
		
		return len >= mThreshold ;
	}
};
