/*
 * Checked exception pairing a message, also used as the Exception detail message, with a
 * description string, both stored as given and exposed through getters.
 */
package com.zenrivio.csp.sdk;

public class CspGeneralException extends Exception {
    private static final long serialVersionUID = 4646638656598514091L;

    private String exceptionMsg;
    private String exceptionDescription;

    public CspGeneralException(String msg, String desc) {
        super(msg);
        this.exceptionMsg = msg;
        this.exceptionDescription = desc;
    }

    public String getExceptionDescription(){
        return exceptionDescription;
    }

    public String getExceptionMsg(){
        return exceptionMsg;
    }
}
