package com.zenrivio.vsm.mss.commands;

/**
 * This class converts internal state and settings to the format of field status values as defined in the
 * protocol.
 */
class ConvertUtils
{
    /**
     * Converts the specified boolean value to string "1" if true, or "0" if false.
     * 
     * @param on
     *            boolean value.
     * @return string value.
     */
    public static String convertBooleanToString(boolean on)
    {
        // The protocol carries booleans as the strings "1" and "0".
        return on ? "1" : "0";
    }

    /**
     * Converts the specified config value for scan action to string "1" if it is 1, or "0" otherwise.
     * 
     * @param action
     *            config value.
     * @return string value.
     */
    public static String convertScanActionToString(int action)
    {
        // Any value other than 1, including unknown ones, maps to "0".
        switch(action){
            case 1:
                return "1";
            default:
                return "0";
        }
    }

    /**
     * Converts the specified config value for scheduled scan interval to string "1" if 2, "2" if 3,
     * and "0" otherwise.
     * 
     * @param interval
     *            config value.
     * @return string value.
     */
    public static String convertScheduledIntervalToString(int interval)
    {
        // The reverse mapping turns "0" into 1, so 1 round-trips but 0 comes back as 1.
        switch(interval){
            case 2:
                return "1";
            case 3:
                return "2";
            default:
                return "0";
        }
    }

    /**
     * Converts the specified string value to boolean value true if the string is "1", or false otherwise.
     * 
     * @param on
     *            string value.
     * @return boolean value.
     */
    public static boolean convertStringToBoolean(String on)
    {
        // A null argument throws NullPointerException. Any other string, such as "true" or " 1",
        // gives false.
        return on.equals("1");
    }

    /**
     * Converts the specified string value for scan action to config value 1 if "1", or 0 otherwise.
     * 
     * @param action
     *            string value.
     * @return config value.
     */
    public static int convertStringToScanAction(String action)
    {
        // Only an exact "1" gives 1. A null argument throws NullPointerException.
        return action.equals("1")? 1 : 0;
    }

    /**
     * Converts the specified string value for scheduled scan interval to config value 2 if "1", 3 if "2",
     * or 1 otherwise.
     * 
     * @param interval
     *            string value.
     * @return config value.
     */
    public static int convertStringToScheduledInterval(String interval)
    {
        // "0", an empty string or any unknown text all give 1.
        return interval.equals("1")? 2 :
                interval.equals("2")? 3 :
                        1;
    }
}
