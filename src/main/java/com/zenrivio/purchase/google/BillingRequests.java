/*
 * Defines the requests sent to the in-app billing service: reading owned purchases, consuming a
 * purchase and starting a buy flow. Each request is handed to a shared I/O handler. Its send
 * method makes the service call and reports one integer response to the request's observer through
 * onResponse. Response codes in bundles are normalised by getResponseCodeFromBundle, and purchase
 * data is kept only after BillingSecurity.verifyPurchase accepts its signature. A buy request
 * finishes in two steps: send launches BillingActivity with a repository stub, and
 * onReceivePurchaseResult later makes the report.
 */
package com.zenrivio.purchase.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.intel.android.log.Logger;
import com.zenrivio.utils.RuntimeRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

final class BillingRequests {
    private static final String TAG = "BillingRequests";
    
    /**
     * Called with the request itself and its response code, so one observer can tell several
     * requests apart.
     */
    public static interface ResponseObserver {
        public void onRequestResponded(Request request, int response);
    }
    
    public static abstract class Request {      
        /**
         * Always the application context (see the constructor), so a request waiting in the
         * handler keeps no reference to a shorter-lived context.
         */
        protected final Context mContext;
        protected final ResponseObserver mResponseObserver;
                
        public Request(Context context, ResponseObserver observer) {          
            mContext = context.getApplicationContext();                
            mResponseObserver = observer;
        }
        
        public abstract void send(IInAppBillingService service);         
        
        /**
         * Reads RESPONSE_CODE whether the service stored it as an Integer or a Long. For example,
         * a Long 7 becomes int 7, a missing key becomes 0, and any other type becomes 6, the
         * default failure code used by every request here.
         */
        protected final int getResponseCodeFromBundle(Bundle bundle) {
            Object returnCode = bundle.get("RESPONSE_CODE");
            
            int nRet;
            if (returnCode == null) {
                // A missing response code is treated as success.
                Logger.debug(TAG, "Bundle with null response code, assuming OK (known issue)");
                nRet = 0;
                
            } else if (returnCode instanceof Integer) {
                nRet = Integer.class.cast(returnCode);
                
            } else if (returnCode instanceof Long) {
                long longValue = Long.class.cast(returnCode);
                nRet = (int) longValue;
                
            } else {
                if (Logger.isLoggable(TAG, 5)) {
                    Logger.warn(TAG, "Unexpected type for bundle response code: " + returnCode);
                }
                
                nRet = 6;
            }
            
            return nRet;
        }
                
        /**
         * Notifies the observer first and then logs. A null observer is allowed, and then the
         * response is only logged.
         */
        protected void onResponse(int response) {
            if (mResponseObserver != null)
                mResponseObserver.onRequestResponded(this, response);
                
            if (Logger.isLoggable(TAG, 3)) {
                Logger.debug(TAG, "onRespone: request = " + toString() + ", response = " + response + ")");                
            }
        }
        
        /**
         * Hands this request to the handler instance returned for the application context; cancel
         * removes it through the same instance.
         */
        public void submit() {
            BillingIOHandler.getInstance(mContext).submitRequest(this);
        }
        
        /**
         * Reports a response without contacting the service. It does not remove the request from
         * the handler.
         */
        public void withdraw(int response) {
            onResponse(response);
        }
        
        /**
         * Removes the request from the handler without notifying the observer.
         */
        public void cancel() {
            BillingIOHandler.getInstance(mContext).removeRequest(this);
        }
    }
        
    /**
     * Collects verified purchases for one or more product types and follows continuation tokens,
     * so every page of each type is read.
     */
    public static class GetPurchasesRequest extends Request {
        
        private final String[] mProductTypes;        
        /**
         * Filled only by send. getPurchases returns a read-only view of this list, so purchases
         * added later show through a view taken earlier.
         */
        private final LinkedList<BillingPurchase> mPurchases = new LinkedList<BillingPurchase>();
        
        public GetPurchasesRequest(Context context, ResponseObserver observer, String... productTypes) {
            super(context, observer);
            
            mProductTypes = productTypes;
        }
        
        public Collection<BillingPurchase> getPurchases() {
            return Collections.unmodifiableCollection(mPurchases);             
        }

        @Override
        public void send(IInAppBillingService service) {   
            
            // Stays 6 if the service throws before any bundle is read.
            int nRet = 6;
            
            try {
                // This string is a continuation token. 
                // It is returned by a call to getPurchases and specifies the next item to retrieve.
                // The first time 
                // getPurchases() is called, this parameter should be null.
                String continueToken = null;
                
                // Product types are handled in the order given. A nonzero code on any page stops
                // paging for this type and skips the remaining types.
                for (String productType : mProductTypes) {
                    do {
                        Bundle bundle = service.getPurchases( 3, mContext.getPackageName(), productType, continueToken );
                        
                        nRet = getResponseCodeFromBundle(bundle);
                        // Purchases already collected from earlier pages or types are kept when a
                        // later page fails.
                        if (nRet != 0)
                            break;
                                                
                        // getPurchaseDataStrings
                        ArrayList<String> purchaseDataStrings = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        // getPurchaseSignatureStrings
                        ArrayList<String> signatureStrings = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        
                        // Data and signature lists are matched by index. An entry whose signature
                        // fails verification is dropped without changing the response code. A null
                        // data list throws and ends up in the catch below.
                        for (int i = 0; i < purchaseDataStrings.size(); ++i) {
                            BillingPurchase purchase = BillingSecurity.verifyPurchase(purchaseDataStrings.get(i), signatureStrings.get(i));
                            if (purchase != null) {
                                // The type comes from the query, because verifyPurchase does not
                                // set it.
                                purchase.type = productType;
                                mPurchases.add(purchase);
                            }
                        }
                                               
                        // A null or empty token ends paging for this type.
                        continueToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
                        
                    } while (!TextUtils.isEmpty(continueToken));
                    
                    if (0 != nRet)
                        break;
                }
                
            } catch (Exception e) {
                // The request still reports after an exception. nRet holds the last code read (6
                // if none was read), and the purchases gathered so far are kept.
                Logger.warn(TAG, "send()", e);                
            }

            // Partial success counts as success. If at least one purchase was collected, the
            // observer gets 0 even when a later page failed; for example, two purchases from the
            // first type followed by code 5 on the next type reports 0. With no purchases, the
            // actual code, possibly 0, is passed on.
            onResponse(!mPurchases.isEmpty() && 0 != nRet ? 0 : nRet);
        }
        
        @Override
        public String toString() {
            StringBuilder strbuf = new StringBuilder(256);
            strbuf.append("GetPurchasesRequest { ");            
            strbuf.append("mProductTypes = "); strbuf.append(mProductTypes);
            strbuf.append(", mPurchases = "); strbuf.append(mPurchases);
            strbuf.append(" }");
            
            return strbuf.toString();
        }
    }
    
    /**
     * Asks the service to consume the purchase identified by mToken. It reports the service's
     * integer result as is, or 6 if the call throws.
     */
    public static class ConsumePurchaseRequest extends Request {
        
        private final String mToken;
        
        public ConsumePurchaseRequest(Context context, ResponseObserver observer, String token) {
            super(context, observer);
            
            mToken = token;
        }

        @Override
        public void send(IInAppBillingService service) {
            
            int nRet = 6;
            try {
                nRet = service.consumePurchase(3, mContext.getPackageName(), mToken);
                
            } catch (Exception e) {
                Logger.warn(TAG, "send()", e);
            }
            
            onResponse(nRet);
        }
        
        @Override
        public String toString() {
            StringBuilder strbuf = new StringBuilder(128);
            strbuf.append("ConsumePurchaseRequest { ");            
            strbuf.append("mToken = "); strbuf.append(mToken);            
            strbuf.append(" }");
            
            return strbuf.toString();
        }
    }

    /**
     * Starts a buy flow and takes its result in two separate steps. While the purchase screen
     * runs, the request is registered in the public RuntimeRepository under a stub.
     * BillingActivity is given that stub, and fromStub looks the request up by it.
     */
    public static class BuyRequest extends Request {
       
        private final String mProductId;
        private final String mProductType;
        private final String mDeveloperPayload;
                        
        /**
         * Set only by onReceivePurchaseResult, and only when the returned data passes signature
         * verification; otherwise null.
         */
        private BillingPurchase mPurchase;
        
        /**
         * Non-null only while this object is registered in the repository. getStub creates it on
         * first use and dropStub clears it.
         */
        private RuntimeRepository.Stub mStub;
        
        public BuyRequest(Context context, ResponseObserver observer, String productId, String productType, String developerPayload) {
            super(context, observer);
            
            mProductId = productId;
            mProductType = productType;
            mDeveloperPayload = developerPayload;            
        }
        
        /**
         * Does nothing once the stub is cleared, so send, onReceivePurchaseResult and finalize can
         * each call it.
         */
        private final void dropStub () {
            if (mStub != null) {
                RuntimeRepository.getPublicRepository().remove(mStub, BillingRequests.Request.class);                
                mStub = null;
            }
        }
        
        /**
         * Returns the BuyRequest that the public repository holds under this stub.
         */
        public static BuyRequest fromStub (RuntimeRepository.Stub stub) {
            BuyRequest req = null;
            req = RuntimeRepository.getPublicRepository().get(stub, BuyRequest.class);
            return req;
        }

        private final RuntimeRepository.Stub getStub () {
            if (mStub == null) {
                mStub = RuntimeRepository.getPublicRepository().add(this);
            }
            return mStub;
        }
        
        /**
         * Unregisters a stub that neither send nor onReceivePurchaseResult has cleared.
         */
        @Override
        protected void finalize () throws Throwable {
            dropStub();
            super.finalize();
        }
        
        public BillingPurchase getPurchase() {
            return mPurchase;
        }        
        
        /**
         * Handles the purchase activity's result, dropping the stub first because the flow is
         * over. A non-OK result or missing data reports 1. A nonzero RESPONSE_CODE is reported as
         * is. Code 0 reports 0 only if the signed data verifies, and 6 otherwise. An exception
         * while reading the result also leaves 6.
         */
        public void onReceivePurchaseResult (int resultCode, Intent data) {
            dropStub();
            int nRet = 6;
            // -1 is Activity.RESULT_OK
            if (-1 == resultCode && null != data) {
                
                try {
                    int response = getResponseCodeFromBundle(data.getExtras());
                    
                    if (response == 0) {
                        String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                        
                        if (Logger.isLoggable(TAG, 3))
                            Logger.debug(TAG, "the purchaseData is "+ signedData);
                        
                        mPurchase = BillingSecurity.verifyPurchase(signedData, signature);
                        
                        // A purchase that fails verification leaves nRet at 6, so the observer
                        // sees 0 only when mPurchase is set.
                        if (mPurchase != null) {
                            mPurchase.type = mProductType;
                            nRet = response;
                        }
                    } else {
                        nRet = response;
                    }
                    
                } catch (Exception e) {
                    
                    Logger.debug ( TAG, "send()", e );
                    
                    // ignore.                    
                }
                
            } else {
                // The purchase flow did not complete; report it as cancelled.
                nRet = 1;
            }
            
            onResponse(nRet);
        }
        
        /**
         * Nothing is reported here on success; the observer hears from onReceivePurchaseResult
         * once the activity returns. A nonzero code or an exception drops the stub and reports at
         * once.
         */
        @Override
        public void send(IInAppBillingService service) {
            
            int nRet = 6;
            try {
                Bundle bundle = service.getBuyIntent(3, mContext.getPackageName(), mProductId, mProductType, mDeveloperPayload );
                
                if (Logger.isLoggable(TAG, 3))
                    Logger.debug ( TAG, toString() );
                
                nRet = getResponseCodeFromBundle(bundle);
            
                if (nRet == 0) {
                    PendingIntent pendingIntent = (PendingIntent) bundle.get("BUY_INTENT");
                    
                    // getStub registers this object before the activity starts, so the result can
                    // be routed back to it.
                    BillingActivity.startBillingActivity(mContext, getStub(), pendingIntent );                    
                }
                
            } catch (Exception e) {
                Logger.debug ( TAG, "send()", e );
                // Resets to 6 because the exception may come after the code was read as 0, for
                // example from launching the activity; the stub is then still dropped and the
                // failure reported.
                nRet = 6;
            }
            
            if (0 != nRet) {
                dropStub();
                onResponse(nRet);
            }
        }

        @Override
        public String toString() {
            StringBuilder strbuf = new StringBuilder(256);
            strbuf.append("BuyRequest { ");
            
            strbuf.append("mProductId = "); strbuf.append(mProductId);
            strbuf.append(", mProductType = "); strbuf.append(mProductType);
            strbuf.append(", mDeveloperPayload = "); strbuf.append(mDeveloperPayload);
            strbuf.append(", mPurchase = "); strbuf.append(mPurchase);
            strbuf.append(", mStub = "); strbuf.append(mStub);
            
            strbuf.append(" }");
            
            return strbuf.toString();
        }
    }
}
