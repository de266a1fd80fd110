package com.zenrivio.purchase;

import android.content.Context;

import java.util.Random;

/**
 * Base of one purchase attempt. It starts as Requesting with result PURCHASE_RESULT_OK and type
 * Purchased; subclasses drive it through submit and setState.
 */
public abstract class PurchaseRequest {
	/**Purchase success*/
	public static final int PURCHASE_RESULT_OK = 0;
    /**Purchase failed as the purchase is canceled by the user*/
    public static final int PURCHASE_RESULT_ERROR_CANCELED = 1;
    /**Purchase failed as it's not supported */
    public static final int PURCHASE_RESULT_ERROR_UNAVAILABLE = 2;
    /**Purchase failed as it's not synchronized */
    public static final int PURCHASE_RESULT_ERROR_SYNCHRONIZATION = 3;
    /**Purchase failed as it's not available in the purchase system*/
    public static final int PURCHASE_RESULT_ITEM_UNAVAILABLE = 4;
    /**Purchase failed as the network is not available*/
    public static final int PURCHASE_RESULT_ERROR_NETWORK = 5;
    /**Unknown error occurred*/
    public static final int PURCHASE_RESULT_ERROR_UNKNOWN = 6;
    /**An old order needs to be recovered*/
    public static final int PURCHASE_RESULT_RECOVER_OLD_ORDER = 7;
    /**
     * the purchase state
     */
    public static enum State{
        /**Initial state while requesting*/
    	Requesting,

    	/**After authorized*/
        Authorized,

        /**Synchronizing the purchase information*/
        Synchronizing,

        /**Synchronized*/
        Synchronized,

        /**Request ended*/
        Finished
    }
    
    /**
     * the purchase type
     */
    public static enum Type{
        /**The item is purchased successfully*/
    	Purchased,
        /**The item is canceled from the purchase system*/
        Canceled,
        /**The item is returned from the purchase system*/
        Refunded
    }

    /**
     * The id is the random prefix, chosen once per class load, then "-", then a shared counter.
     * For example, prefix 42 gives "42-0", then "42-1"; a negative prefix gives "-42-0".
     */
    public PurchaseRequest(String productId, boolean isAutoRenew){
    	// Locks on the shared prefix object so two threads never get the same counter value.
    	synchronized(REQUEST_ID_PREFIX){
    		mRequestId = REQUEST_ID_PREFIX.toString() + "-" + sNextReqeustId;

    		sNextReqeustId += 1;
    	}

		mProductId = productId;
		mIsAutoRenew = isAutoRenew;
    }

    /**
     * Uses the caller's id as is and leaves the counter untouched.
     */
    public PurchaseRequest(String productId, String requestID, boolean isAutoRenew){
        mRequestId = requestID;
        mProductId = productId;
        mIsAutoRenew = isAutoRenew;
    }

    /**
     * Gets the product ID
     * @return the product id
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * Gets the request id
     * @return the request id
     */
    public String getRequestId() {
        return mRequestId;
    }

    /**
     * Gets the purchase result
     * @return the result
     */
    public int getResult() {
        return mResult;
    }

    /**
     * Sets the purchase result
     * @param result the result of purchase
     */
    public void setResult(int result) {
        // This does not notify observers, so set the result before setState(Finished) for them to
        // see it.
        this.mResult = result;
    }

    /**
     * Gets the purchase state
     * @return the state
     */
    public State getState() {
        return mState;
    }

    /**
     * Sets the state
     * @param state the purchase state
     */
    public void setState(State state) {
        // Notifies the manager on every call, on the calling thread, even when the state is
        // unchanged.
        this.mState = state;
        PurchaseManager.getInstance().onRequestUpdated(this);
    }

   
    /**
     * Sets the type
     * @param type the type of purchase
     */
    public void setType(Type type) {
		this.mType = type;
	}

	/**
     * Gets the type
     * @return the purchase type
     */
    public Type getType() {
		return mType;
	}

    /**
     * Submits the purchase request
     * @param context the context object
     */
    public abstract void submit(Context context);

    /**
     * Indicates whether auto renew or not
     * @return true for auto renew
     */
    public boolean isAutoRenew(){
    	return mIsAutoRenew;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString(){
        StringBuilder buf = new StringBuilder(256);
        buf.append("PurchaseRequest {");
        buf.append(" mRequestId = ").append(mRequestId).append(",");
        buf.append(" mProductId = ").append(mProductId).append(",");
        buf.append(" mState = ").append(mState).append(",");
        buf.append(" mType = ").append(mType).append(",");
        buf.append(" mResult = ").append(mResult);
        buf.append(" }");

        return buf.toString();
    }

    private static final Integer REQUEST_ID_PREFIX = (new Random()).nextInt();
    private static long sNextReqeustId = 0;

    private String mRequestId;
    private String mProductId;
    private State mState = State.Requesting;
    private Type mType = Type.Purchased;
    private int mResult = PURCHASE_RESULT_OK;
    private boolean mIsAutoRenew;
}
