/*
 * Converts non-negative numbers to and from strings in a positional base given by a digit
 * alphabet, chosen from the USE_BASE_100 flag on every call. GetBaseNumberStringfromLong
 * validates, converts with GetString and pads on the left, while GetIntFromBaseNumberString
 * decodes with Getlong and rejects values above the int range. A string decodes back to its number
 * only if both calls see the same flag value.
 */
package com.zenrivio.utils;

import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.exceptions.OverflowException;

public class NumberUtils{

    /**
     * Sixty-four symbols, giving base 64 with A as the zero digit.
     */
    private static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/" ;
    private static final String BASE_HUNDRED_DIGITS= "!;#$&+0123456789=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u3002\u30a7\u78d5\u724c\u5de7\u960e\u5240\u54d9\u6eb4\u9a85\u6baa\u8031\u9cbd\ue2ed" ;



    public static String GetBaseNumberStringfromInt(int x, int minLength)
    throws Exception{
    	return GetBaseNumberStringfromLong(x, minLength);
    }
    
    public static String GetBaseNumberStringfromLong(long x, int minLength)
        throws Exception
    {
    	ConfigManager config = ConfigManager.getInstance(null);
    	
        String digits;

        if(
     		config.getBooleanConfig(ConfigManager.Configuration.USE_BASE_100) == true  
        )
        	digits = BASE_HUNDRED_DIGITS ;
        else
        	digits = DIGITS ;

        int digit_size = digits.length() ;
        
        String string;


        // Negative input throws; the message reports the base as the alphabet length.
        if(x < 0){
          throw(new Exception(String.format("Base %d number must be positive", digit_size))); 
        }

        
    	string = GetString(x, digits) ;
        
        
        // Pads with the zero digit; example: base 64, x 5 and minLength 3 give F, then AAF.
        while (string.length() < minLength)
  		  string = digits.charAt(0)+string ;
            
        return(string);
    }

    public static int GetIntFromBaseNumberString(String s)
      throws OverflowException
    {

        ConfigManager config = ConfigManager.getInstance(null);
    	
        String digits;

        if(
     		config.getBooleanConfig(ConfigManager.Configuration.USE_BASE_100) == true  
        )
        	digits = BASE_HUNDRED_DIGITS ;
        else
        	digits = DIGITS ;

    	long x = Getlong(s, digits) ;
    	
        // Values above Integer.MAX_VALUE throw instead of wrapping on the int cast.
        if ( x > Integer.MAX_VALUE )
            throw(new OverflowException("Number too large for a 32 bit int.")) ;

        return((int)x);
    }

    private static String GetString(long x, String digits) {

        int digit_size = digits.length() ;
        
        long multiplier = 0 ;

        String string = new String("") ;


        // Takes remainders from the least significant digit upward, prepending each; example: 70
        // in base 64 gives 70 % 64 = 6, which is G, then 1, which is B, so the result is BG.
        for(multiplier = x; multiplier >= digit_size;
           multiplier /= digit_size)
          string =  digits.charAt((int)(multiplier % digit_size))+string;

        string =  digits.charAt((int)(multiplier % digit_size))+string;

        

        return string ;
    }


    private static long Getlong(String s, String digits) {

        int digit_size = digits.length() ;

        long x = 0 ;
        // Sums each digit's alphabet index times the base raised to its position from the right;
        // example: BG gives 1 * 64 + 6 = 70, and a character not in the alphabet has index -1.
        for(int i = 0; i<s.length(); i++)
          x +=  digits.indexOf(s.charAt(i))*
                (long)Math.pow(digit_size,s.length()-i-1);

        return( x);
    }

}
