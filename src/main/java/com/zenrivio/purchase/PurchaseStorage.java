/*
 * Holds the most recently added purchase requests, newest first and at most five, for lookup by
 * request id.
 */
package com.zenrivio.purchase;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class cache the purchase requests.
 * */
class PurchaseStorage {
    PurchaseStorage(){
        mLimit = 5;
        mRequests = new LinkedList<PurchaseRequest>();
    }

    /**
     * Scans from newest to oldest and returns null when no entry has that id.
     */
    public PurchaseRequest find(String requestId){
    	PurchaseRequest result = null;

    	Iterator<PurchaseRequest> it = mRequests.iterator();
    	PurchaseRequest request = null;
    	while(it.hasNext()){
    		request = it.next();
    		if(request.getRequestId().equals(requestId)){
    			result = request;
    			break;
    		}
    	}

        return result;
    }

    public void add(PurchaseRequest request){
        mRequests.addFirst(request);
        // Drops the oldest entry once a sixth is added.
        if(mRequests.size() > mLimit){
        	mRequests.removeLast();
        }
    }

    private final int mLimit;
    private final LinkedList<PurchaseRequest> mRequests;
}
