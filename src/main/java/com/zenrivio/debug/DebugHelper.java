package com.zenrivio.debug;

/**
 * Helper methods for debug purpose only
 *
 */
public class DebugHelper {

    private static final String maskChar = "X";
    
    /**
     * mask all char with 'X' except the first and last char, e.g. abcd -> aXXd
     * 
     * @param data The inputed string to be masked. 
     * @return The masked string.
     */
    public static String maskString(String data) {
        // Null input returns null, and an empty string comes back empty. Only the first and last
        // characters survive, e.g. "abcd" gives "aXXd", "ab" gives "aX" and "a" gives "X".
        if (data != null) {
            int len = data.length();
            if (len == 1) {
                return maskChar;
            }
            else if (len == 2) {
                char[] info = data.toCharArray();
                info[1] = maskChar.charAt(0);
                return new String(info);
            }
            else {
                char[] info = data.toCharArray();
                for (int i=1; i<(len-1); i++) {
                    info[i] = maskChar.charAt(0);
                }
                return new String(info);
            }
        }
        return null;
    }
    
}
