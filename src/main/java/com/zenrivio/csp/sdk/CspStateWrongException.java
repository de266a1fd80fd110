/*
 * Checked exception carrying only the message passed to its Exception superclass.
 */
package com.zenrivio.csp.sdk;

public class CspStateWrongException extends Exception {
    private static final long serialVersionUID = 4441457101748866889L;

    public CspStateWrongException(String msg){
        super(msg);
    }
}
