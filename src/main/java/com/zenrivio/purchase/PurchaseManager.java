package com.zenrivio.purchase;

import android.content.Context;

import com.intel.android.log.Logger;
import com.intel.android.util.SnapshotList;

import java.util.Hashtable;

/**
 * Process-wide registry of purchase requests: running ones keyed by id, plus the last five
 * finished ones. Observers hear every state change.
 */
public class PurchaseManager {
	private static final String TAG = "PurchaseManager";

    private static final PurchaseManager sInstance = new PurchaseManager();

    /**
     * An observer of purchase request state changes, registered by {@link PurchaseManager#addObserver(Observer)}
     * */
    public interface Observer {
        /**
         * Called when the state of the {@link PurchaseRequest} object is changed. If the request's state is {@link PurchaseRequest.State#Finished} then the
         * {@link PurchaseRequest#getResult()} method returns the <tt>PURCHASE_RESULT_XXX</tt> result of the request.
         * @param request the request of which the state is changed.
         * */
        public void onRequestStateChanged(PurchaseRequest request);
    }

    public static PurchaseManager getInstance(){
        return sInstance;
    }

    /**
     * add the observer to monitor the purchase request state
     * @param observer the observer to add.
     * */
    public void addObserver(Observer observer){
    	mObservers.add(observer);
    }

    /**
     * Get the related {@link PurchaseRequest} object with a specified requestId. If the request is finished then the result of the
     * <tt>PURCHASE_RESULT_XXX</tt> can be retrieved by {@link PurchaseRequest#getResult()} method.
     * @param requestId the request id.
     * @return the related purchase request object.
     * */
    public PurchaseRequest getRequest(String requestId){
        // Running requests are checked first, then the finished cache. Returns null for unknown
        // ids and for finished requests already pushed out of the cache.
        synchronized(this){
        	PurchaseRequest request = mRunningRequests.get(requestId);
            if(request == null){
                request = mFinishedRequests.find(requestId);
            }
            return request;
        }
    }

    /**
     * Whether has the purchase request which is ongoing.
     * @return true for has ongoing purchase request; otherwise false.
     */
    public boolean hasRunningRequest(){
        boolean result = false;
        synchronized(this){
            result = ! mRunningRequests.isEmpty();
        }
        return result;
    }

    /**
     * submit a purchase request
     * @param context the Context Object
     * @param productId the product id
     * @param isAutoRenew indicates whether the purchase product is auto renew or not
     * @return the purchase request object
     */
    public PurchaseRequest request(Context context, String productId, boolean isAutoRenew) {

    	PurchaseRequest request = PurchaseRequestFactory.createRequest(productId, isAutoRenew);
        synchronized(this){
        	// Registered before submit so that getRequest and hasRunningRequest already see it
        	// while submit runs.
        	mRunningRequests.put(request.getRequestId(), request);
        }
        // Called outside the lock so a slow submit does not block other threads using this
        // manager.
        request.submit(context);
        if(Logger.isLoggable(TAG, 3)){
            Logger.debug(TAG, "submited request("+request.getRequestId()+", "+request.getProductId()+")");
        }

        return request;
    }

    /**
     * Remove the purchase observer
     * @param observer the Observer object
     */
    public void removeObserver(Observer observer){
    	mObservers.remove(observer);
    }

    protected PurchaseManager(){}

    
    /**
     * Notify the purchase observer that the purchase request state is changed
     * @param request the Purchase Request object
     */
    public void onRequestUpdated(PurchaseRequest request){
        if(Logger.isLoggable(TAG, 3)){
            Logger.debug(TAG, "onRequestUpdated("+request.getRequestId()+", "+request.getProductId()+", "+request.getState() + ", " + request.getResult()+")");
        }

        synchronized(this){
            if(! mRunningRequests.contains(request.getRequestId())){
                mRunningRequests.put(request.getRequestId(), request);
            }

            // A finished request moves from the running table to the bounded cache. Its result
            // must be set before this point to be reported.
            if(PurchaseRequest.State.Finished == request.getState()){
                mRunningRequests.remove(request.getRequestId());
                mFinishedRequests.add(request);
            }
        }

        // Observers are called on the caller's thread after the lock is released, iterating over a
        // snapshot.
        Observer [] observers = mObservers.getSnapshot().toArray(new Observer[0]);
        for(Observer observer : observers){
            observer.onRequestStateChanged(request);
        }
    }

    //members

    private SnapshotList<Observer> mObservers = new SnapshotList<Observer>();

    private final Hashtable<String, PurchaseRequest> mRunningRequests = new Hashtable<String, PurchaseRequest>();
    private final PurchaseStorage mFinishedRequests = new PurchaseStorage();
}
