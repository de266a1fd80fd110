package com.zenrivio.purchase.google;

/**
 * Exception thrown when something went wrong with in-app billing.
 * A PartnerIabException has an associated PartnerIabResult (an error).
 * To get the result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class PartnerIabException extends Exception {
    /**
     * Set by every constructor and returned by getResult.
     */
    PartnerIabResult mResult;

    public PartnerIabException(int response, String message) {
        this(new PartnerIabResult(response, message));
    }
    
    public PartnerIabException(int response, String message, Exception cause) {
        this(new PartnerIabResult(response, message), cause);
    }

    public PartnerIabException(PartnerIabResult r) {
        this(r, null);
    }
    
    /**
     * All constructors end here. The message is taken from the result, and the cause may be null.
     */
    public PartnerIabException(PartnerIabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    /**
     * Returns the PartnerIabResult (result of the operation that threw this exception).
     * 
     * @return The PartnerIabResult (result of the operation that threw this exception).
     */
    public PartnerIabResult getResult() { return mResult; }
}
