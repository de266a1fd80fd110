package com.zenrivio.csf.ext.invoker;

import android.content.Context;

import com.zenrivio.csf.ext.addon.PhoneNumberStandardizer;

public class PhoneNumberStandardizerInvoker extends InterfaceInvoker implements PhoneNumberStandardizer {
	private static final String INTERFACE_NAME = "csf.ext.ifs.PhoneNumberStandardizer";

	private static final String MARK_NDPHONE = "ND:";
	private static final int    LEN_MARK_NDPHONE  = MARK_NDPHONE.length();
	
	private final PhoneNumberStandardizer mExtensionImpl;
	
    public PhoneNumberStandardizerInvoker(Context context) {
    	super(context, INTERFACE_NAME);
		
    	Object obj = getInterface();
    	if(obj == null) {
    		mExtensionImpl = null;
    	}
    	else if(obj instanceof PhoneNumberStandardizer) {
    		mExtensionImpl = (PhoneNumberStandardizer)obj;
    	}
    	else 
    		mExtensionImpl = null;
    }

    /**
     * 
     * @param phoneNo input phone no
     * @return standarized phone no
     */
    @Override
    public String standardizePhoneNumber(String phoneNo) {
    	// Null gives an empty string, and an extension, when present, replaces all the local rules
    	// below.
    	if(phoneNo == null)
    		return "";
    	else if(mExtensionImpl != null) {
    		return mExtensionImpl.standardizePhoneNumber(phoneNo);
    	}
    	else if(isMarkNDPhoneNumber(phoneNo))
    		return getNDPhoneNumber(phoneNo);
    	else {
    		//keep digits, '*' and '?' only; a leading '+' becomes "00"
    		StringBuffer sb = new StringBuffer(phoneNo.length());
    		
    		char c;
    		for (int i = 0; i < phoneNo.length(); i ++) {
    			c = phoneNo.charAt(i);

    			// Only a '+' seen before any kept character becomes "00", so "+44 20" gives
    			// "004420". Other characters, including a later '+', are dropped.
    			if ((c == '+') && (sb.length() == 0)) {
    				sb.append("00");
    			}
    			
    			if ((c >= '0') && (c <= '9')) {
    				sb.append(c);
    			} else if (c == '*' || c == '?') {
    			    sb.append(c);
    			}
    		}
    		
    		phoneNo = sb.toString();
    		
    		// drop a single leading '0' (but not "00")
    		if ((phoneNo != null) && (phoneNo.length() > 1)) {
    		    // For example, "020 7946" becomes "0207946" and then "207946". A "00" prefix stays
    		    // intact.
    		    if (phoneNo.charAt(0) == '0' && phoneNo.charAt(1) != '0') {
    		        phoneNo = phoneNo.substring(1);
    		    }
    		}
    		
    		return phoneNo;
    	}
    }
    
    /**
     * check if the given phone no is with ND mark or not
     * @param phoneNo phone no to check
     * @return true for the given phone no is with ND mark
     */
    public static boolean isMarkNDPhoneNumber(String phoneNo) {
    	// phoneNo must not be null.
    	return phoneNo.startsWith(MARK_NDPHONE);
    }
    
    /**
     * translate the given phone no to non-differential phone no
     * @param logicalPhoneNO phone to be translated
     * @return non-differential phone no in the given phone no
     */
    public static String getNDPhoneNumber(String logicalPhoneNO) {
    	// "ND:123" gives "123", and unmarked input comes back unchanged.
    	return (!isMarkNDPhoneNumber(logicalPhoneNO))?logicalPhoneNO:
    		logicalPhoneNO.substring(LEN_MARK_NDPHONE, logicalPhoneNO.length());
    }

    /**
     * check if the given phone no is a non-differential phone no
     * @param phoneNo phone to be checked
     * @return true for the phone no is a non-differential no, else false
     */
    public static boolean isNDPhoneNumber(String phoneNo) {
    	// True when the text after one optional leading '+' does not parse as a long, such as
    	// "12*3" or a number with too many digits for a long.
    	if((phoneNo == null) || (phoneNo.length() == 0))
    		return false;
    	else {
    		int offset = (phoneNo.charAt(0) == '+' ? 1 : 0);
    		try {
    			Long.parseLong(phoneNo.substring(offset, phoneNo.length()));
    			return false;
    		}
    		catch(Exception e) {
    			return true;
    		}
    	}
    }
    
    /**
     * translate the given phoneNO to logical phone no
     * @param phoneNO phone to be translated
     * @return the new generated logical phone no for the non-differential phone no
     */
    public static String markNDPhoneNumber(String phoneNO) {
    	// Marking is idempotent: "ND:5" stays "ND:5", while "5" becomes "ND:5".
    	return ((isMarkNDPhoneNumber(phoneNO)) ? phoneNO : 
    		(MARK_NDPHONE + phoneNO)
    		);
    }
}
