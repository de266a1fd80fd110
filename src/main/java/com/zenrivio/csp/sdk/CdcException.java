/*
 * Checked exception holding a short message, which is also passed to Exception as its detail
 * message, and a separate description string, both returned unchanged by getters.
 */
package com.zenrivio.csp.sdk;

public class CdcException extends Exception {
    private static final long serialVersionUID = -7166752628394156462L;

    private String exceptionMsg;
    private String exceptionDescription;

    public CdcException(String msg, String desc) {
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
