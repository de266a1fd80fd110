/*
 * Applies a GETP response from the server. When err parses to 0, it stores the payment method and
 * URL in ConfigManager, and the pp subscription JSON and the epk encrypted product key in
 * PolicyManager. Any other err value, or a missing err, clears the stored subscription types
 * instead. The ack sends getp=1 plus rpk, which tells the server whether config already records an
 * encrypted product key received from the server.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;

/**
 * GETP - Get payment methods, payment list, and encrypted product key
 *
 */
public class GetPaymentCommand extends WSBaseCommand {

    public static final CommandCreator creator = new CommandCreator() {
        @Override
        public Command newInstance(Context ctx, String tokens) {
            return new GetPaymentCommand(tokens, ctx);
        }
    };

    public GetPaymentCommand(String cmdStr, Context ctx) {
        super(cmdStr, ctx);
    }

    public enum Keys {
        getp, err, pm, url, lo, pp, ins, epk, rpk
    }

    @Override
    protected void processResponse() {
        Logger.debug("GetPaymentCommand", "internal Command Execution");

        String err = getTrimmedField(Keys.err.toString());
        // err_flag ends true only when err is present and parses to 0. For example, "0" keeps it
        // true, while "3" or a missing err makes it false.
        boolean err_flag = true;
        if (null == err) {
            err_flag = false;
        } else {
            boolean error = (Integer.valueOf(err) == 0) ? false : true;
            if (error) {
                err_flag = false;
            }
        }

        if (err_flag) {
            try {
                // setting the payment method from server to configmanager
                String payment_method = getTrimmedField(Keys.pm.toString());
                // The URL, subscriptions and key are only read when a payment method came back;
                // without pm, nothing from this response is stored.
                if (payment_method != null) {
                    ConfigManager.getInstance(mContext).setConfig(
                            ConfigManager.Configuration.ODT_PAYMENT_METHOD, payment_method);

                    // setting the payment url from server to configmanager
                    String url = getTrimmedField(Keys.url.toString());
                    if (url != null) {
                        ConfigManager.getInstance(mContext).setConfig(
                                ConfigManager.Configuration.ODT_PAYMENT_URL, url);
                    }

                    String jsonString = getTrimmedField(Keys.pp.toString());
                    // An empty or "null" pp stores an empty string, which clears any earlier
                    // subscription types.
                    if (TextUtils.isEmpty(jsonString) || jsonString.equals("null")) {

                        PolicyManager.sharedInstance(mContext).setSubscriptionTypes("");

                    } else {
                        PolicyManager.sharedInstance(mContext).setSubscriptionTypes(jsonString);
                        if (Logger.isLoggable("GetPaymentCommand", Log.DEBUG)) {
                            Logger.debug("GetPaymentCommand", "Json String = " + jsonString);
                        }
                    }

                    String encrptedKey = getTrimmedField(Keys.epk.toString());
                    // An empty or "null" epk leaves any stored key unchanged.
                    if (TextUtils.isEmpty(encrptedKey) || encrptedKey.equals("null")) {
                    } else {
                        PolicyManager.sharedInstance(mContext).setEncryptedProductKey(encrptedKey);
                    }

                }
            } catch (Exception e) {
                // Values saved before the exception stay saved; the failure is only logged.
                Logger.e("GetPaymentCommand", "internalCommandExecution", e);
            }
        } else {
            // Error response: the subscription types are cleared.
            PolicyManager.sharedInstance(mContext).setSubscriptionTypes("");
        }
    }

    @Override
    public void populateAckFields() {
        setField(Keys.getp.name(), "1");
        // rpk reports "1" or "0" according to the ENCRYPTED_PRODUCT_KEY_FROM_SERVER config flag.
        if (ConfigManager.getInstance(mContext).getBooleanConfig(
                ConfigManager.Configuration.ENCRYPTED_PRODUCT_KEY_FROM_SERVER)) {
            // Set product key has been received from server.
            setField(Keys.rpk.name(), "1");
        } else {
            // Set product key has not been received from server.
            setField(Keys.rpk.name(), "0");
        }
    }

    @Override
    protected String getFallbackAck() {

        return null;

    }

}
