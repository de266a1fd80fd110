/*
 * Checked exception carrying a message, also the Exception detail message, a description, and an
 * integer response code. The code is stored exactly as passed, with no range check.
 */
package com.zenrivio.csp.sdk;

public class CspHttpException extends Exception {
    private static final long serialVersionUID = 5225519752004007006L;

    private String exceptionMsg;
    private String exceptionDescription;
    private int exceptionResponseCode;

    public CspHttpException(String msg, String desc, int error) {
        super(msg);
        this.exceptionMsg = msg;
        this.exceptionDescription = desc;
        this.exceptionResponseCode = error;
    }

    public String getExceptionDescription(){
        return exceptionDescription;
    }

    public String getExceptionMsg(){
        return exceptionMsg;
    }

    public int getExceptionResponseCode(){return exceptionResponseCode;}
}
