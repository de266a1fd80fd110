/*
 * Reports one verified purchase to the backend server and tells an observer whether the server
 * accepted it. execute maps the purchase fields, plus two values parsed from the developer
 * payload, onto a BuySubscriptionCommand. It sends the command through an MMSServerInterface that
 * has this object as its response listener. The reply arrives through onResponded or onFailed, and
 * each calls the observer once with a success flag and a status or error code. execute reads the
 * purchase directly, so it throws if the purchase is null.
 */
package com.zenrivio.purchase.google;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commands.Commands;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.utils.ODTUtils;

final class BillingSynchronizeOpreation implements CommandResponseListener {
    private static final String TAG = "BillingSynchronizeOpreation";
    
    public static interface Observer {
        public void onResponded(BillingSynchronizeOpreation bso, boolean succeed, int error);
    }
    
    private final Context mContext;
    
    private final MMSServerInterface mServerInterface;
    
    private final Observer mObserver;
    
    private final BillingPurchase mPurchaseInfo;
    
    public BillingSynchronizeOpreation(Context context, BillingPurchase purchase, Observer observer) {
        mContext = context.getApplicationContext();
        mPurchaseInfo = purchase;
        
        mObserver = observer;
        // The listener is registered here so that replies to the command sent by execute reach
        // onResponded or onFailed.
        mServerInterface = new MMSServerInterface(mContext, false);
        mServerInterface.setServerResponseListener(this);
    }
     
    
    /**
     * Base64-encodes the token's UTF-8 bytes on one line (NO_WRAP). Any failure, such as a null
     * token, yields an empty string instead.
     */
    private String encodeToken(String token) {
        
        String encodeToken = "";
        try {
            encodeToken = Base64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            if(Logger.isLoggable(TAG, 3))
                Logger.debug(TAG, "exception happended when encoding token : "+token);
        }
        
        return encodeToken;
    }

    /**
     * Reads a value from a dot-separated developer payload: index 3 for provision_id and index 4
     * for asp. With the split limit of 5, the last field keeps any further dots; for example,
     * "a.b.c.d.e.f" gives provision_id "d" and asp "e.f". A non-empty payload with too few fields
     * falls back to the stored ID. An empty or null payload, or any other key, returns an empty
     * string.
     */
    private String parseParameter(String key, String payload) {
        
        String result = "";
        
        if(!TextUtils.isEmpty(payload)) {
            String[] token = payload.split("\\.", 5);
            
            if(TextUtils.equals("provision_id", key)) {                
                if(token.length >= 4) {
                    result = token[3];
                } else {
                    result = ODTUtils.getProvisionId(mContext);
                }
            } else if(TextUtils.equals("asp", key)) {                
                if(token.length >= 5) {
                    result = token[4];
                } else {
                    result = ODTUtils.getInAppPurchaseASPId(mContext);
                }
            }
        }
        
        if(Logger.isLoggable(TAG, 3))
            Logger.debug(TAG, key + " in payload: " + result + ", payload"+ payload);
        
        return result;
    }
        
    public void execute() {
        final CommandManager manager = CommandManager.getInstance(mContext);
        final BuySubscriptionCommand cmd = 
            (BuySubscriptionCommand) manager.createCommand(Commands.BS.toString());
        
        String transactionSignature = encodeToken(mPurchaseInfo.purchaseToken);
        String billingProductSSKU = mPurchaseInfo.orderId;
        
        String appPackageID = parseParameter("asp", mPurchaseInfo.developerPayload);
                
        // Converted from milliseconds to whole seconds by integer division, e.g. 1500 becomes 1.
        long subscriptionDuration = mPurchaseInfo.purchaseTime / 1000;
        // Only purchase state 0 maps to 0; every other state is sent as 1.
        int nTransactionStatus = mPurchaseInfo.purchaseState == 0 ? 0 : 1; 
        
        int nStoreID = 3; 
        
        boolean bAutoRenewType = isAutoRenewType();
        boolean bAutoRenew = mPurchaseInfo.autoRenewing;
        
        String strSubReceipt = mPurchaseInfo.packageName;
        String strAndroidSku = mPurchaseInfo.productId;    
        
        String appSSKU = parseParameter("provision_id", mPurchaseInfo.developerPayload);
                
        cmd.setPurchaseDetails(appPackageID, billingProductSSKU, subscriptionDuration,
                nTransactionStatus, nStoreID, bAutoRenewType,
                bAutoRenew, strSubReceipt, strAndroidSku,
                appSSKU, transactionSignature);
        
        // The command is queued and then sent. The reply comes back through the listener
        // registered in the constructor.
        mServerInterface.addCommand(cmd);
        mServerInterface.sendCommandsToServer(false, false, false);
    }
    
    public BillingPurchase getBillingPurchase() {
        return mPurchaseInfo;
    }
    
    /**
     * Both accessors return false when no purchase is held.
     */
    public boolean isAutoRenewType() {
        return mPurchaseInfo != null ? mPurchaseInfo.isAutoRenewType() : false;
    }    
    
    public boolean isAutoRenewing() {
        return mPurchaseInfo != null ? mPurchaseInfo.autoRenewing : false;
    }

    /**
     * Failure path: the observer gets succeed false and the error code supplied by the server
     * interface.
     */
    @Override
    public void onFailed(Command[] commands, int errorCode) {
        if ( mObserver != null )
            mObserver.onResponded ( this, false, errorCode );
    }

    /**
     * Runs every WSBaseCommand in the reply, but reads the status only from the first
     * BuySubscriptionCommand's er field. Success means status 0 or 4. A missing or non-numeric
     * field leaves the status at -1 and success false, and so does a reply without such a command.
     */
    @Override
    public void onResponded(Command[] cmds, String command) {
        if (Logger.isLoggable(TAG, 3))
            Logger.debug(TAG, "onResponded(" + command + ")");
        
        boolean bSucceed = false;
        int nStatus = -1;
        if ( cmds != null ) {
            
            // Set after the first BuySubscriptionCommand, so later ones are still run but cannot
            // change the result.
            boolean bboo = false;            
            for (Command cmd : cmds) {
                if (cmd != null) {                    
                    if ( cmd instanceof WSBaseCommand )
                        ((WSBaseCommand)cmd).runCommand();
                    
                    if (!bboo && cmd instanceof BuySubscriptionCommand) {
                        String field = cmd.getField ( BuySubscriptionCommand.Keys.er.toString() );
                        
                        if (Logger.isLoggable(TAG, 3))
                            Logger.debug(TAG, "onResponded(), er = " + field);
                        try {
                            nStatus = Integer.valueOf ( field );
                            // 0 is success, 4 means the transaction already exists
                            bSucceed = (nStatus == 0 || 4 == nStatus );
                        } catch (Exception e) {
                            if (Logger.isLoggable(TAG, 5))
                                Logger.warn(TAG, "onResponded()", e);
                        }
                        
                        bboo = true;
                    }
                }
            }
        }
        
        if ( mObserver != null ) {
            mObserver.onResponded ( this, bSucceed, nStatus );
        }        
    }
    
    @Override
    public String toString() {
        StringBuilder strbuf = new StringBuilder(256);
        strbuf.append("BillingSynchronizeOpreation { ");
        strbuf.append("mPurchaseInfo = "); strbuf.append(mPurchaseInfo);
        strbuf.append(" }");
        
        return strbuf.toString();
    }
}
