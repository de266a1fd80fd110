/*
 * Processes GCM intents on the IntentService worker thread and sorts them by message type. Send
 * errors and deleted-message notices are only logged. A "gcm" message with a "Message" extra is
 * first acknowledged to the core with the ack status, and only when that succeeds is it handled
 * further. A logging command switches the logging flag and sends the completion status; any other
 * message is forwarded to the app as a local broadcast on the action that the core's GetIntent
 * returns.
 */
package com.zenrivio.csp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenrivio.csp.common.logging.CloudLogger;
import com.zenrivio.csp.common.logging.LogUtils;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.utils.CoreUtils;
import com.zenrivio.csp.utils.GCMUtils;

import org.json.JSONException;

public class GcmIntentService extends IntentService {

    /**
     * Status values placed in acknowledgements: the first is sent on receipt, the second after a
     * logging command has been applied.
     */
    private static final String MSG_CMD_STATUS_ACK = "3";
    private static final String MSG_CMD_STATUS_CMPLT = "7";
    private static final String MESSAGE_KEY = "Message";
    public static final String TAG = "GcmIntentService";
    /**
     * Static and set lazily by ackMessage or sendMessage, so the CloudLogger calls in
     * onHandleIntent may still receive null if neither has run yet in this process.
     */
    public static Context mContext = null;

    /**
     * If building the acknowledgement fails, whether from JSON or a null value, ackMessage stays
     * empty, so the core is not called and the method returns false.
     */
    private boolean ackMessage(String message, String status) {
        // Build ack message
        String ackMessage = "";

        try {
            ackMessage = GCMUtils.buildACKFromGCMMessage(message, status);
        } catch (JSONException e) {
            Tracer.e(TAG, "Could not build ack message " + e.getMessage());
        } catch (NullPointerException npe) {
            Tracer.e(TAG, "Could not build ack message " + npe.getMessage());
        }

        boolean ackRes = false;

        if (!"".equals(ackMessage)) {
            // Core initialization uses the service itself as context, while the
            // UpdateMessagingEvent call uses mContext.
            if (!CoreUtils.isCoreInitialized(this)) {
                CoreUtils.InitializeCore(this);
            }

            if (mContext == null) {
                mContext = this.getApplicationContext();
            }

            ackRes = McCSPClientImpl.getInstance(mContext).UpdateMessagingEvent(ackMessage, true);
        }

        // Log acknowledgment status
        if (ackRes) {
            Tracer.d(TAG, "GCM is acked");
        } else {
            Tracer.e(TAG, "GCM is not acked");
        }

        return ackRes;
    }

    private void sendMessage(String message) {
        //Send Intent to AppClient
        Tracer.d(TAG, "Received message at SDK: " + message);

        if (mContext == null) {
            mContext = this.getApplicationContext();
        }

        // A null action and an empty action are logged separately; in both cases the message is
        // dropped without a broadcast.
        String intent = McCSPClientImpl.getInstance(mContext).GetIntent();

        if (intent == null) {
            Tracer.e(TAG, "intentFilter is null");
        } else if ("".equals(intent)) {
            Tracer.e(TAG, "intentFilter has been blanked out (normal if you unregistered)");
        } else {
            Intent messageIntent = new Intent(intent);
            messageIntent.putExtra("message", message);
            if (LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent)) {
                Tracer.d(TAG, "Sending message to Client");
            } else {
                Tracer.e(TAG, "Message boradcast failed");
            }
        }
    }

    public GcmIntentService() {
        // The name is given to the IntentService worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // Based on the messageType, we know how to handle this message
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
                CloudLogger.getInstance(mContext)
                        .e(TAG, "onHandleIntent() " + "Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                CloudLogger.getInstance(mContext)
                        .i(TAG, "onHandleIntent() " + "Deleted messages on server: " + extras.toString());
            } else if ("gcm".equals(messageType)) {
                // Application specific. Process the message.
                String gcmMessage = extras.getString(MESSAGE_KEY);

                if (null != gcmMessage) {
                    // When the acknowledgement fails, the message is logged as not acked and is
                    // neither applied nor forwarded.
                    if (ackMessage(gcmMessage, MSG_CMD_STATUS_ACK)) {
                        // Logging commands toggle the logging flag; other messages go to the client
                        try {
                            // The command is extracted up to twice: 1 turns logging on, 0 turns it
                            // off, and any other value forwards the message. A JSONException while
                            // extracting skips both the logging change and the forwarding.
                            if (1 == GCMUtils.extractCommandStringForLogging(gcmMessage)) {
                                LogUtils.setLoggingFlag(this, true, true);
                                ackMessage(gcmMessage, MSG_CMD_STATUS_CMPLT);
                            } else if (0 == GCMUtils.extractCommandStringForLogging(gcmMessage)) {
                                LogUtils.setLoggingFlag(this, false, true);
                                ackMessage(gcmMessage, MSG_CMD_STATUS_CMPLT);
                            } else {
                                sendMessage(gcmMessage);
                            }
                        } catch (JSONException e) {
                            Tracer.e(TAG, e.getMessage());
                        }
                    } else {
                        CloudLogger.getInstance(mContext)
                                .e(TAG, "onHandleIntent() Could not perform ack call");
                    }
                } else {
                    Tracer.e(TAG, "onHandleIntent() message is null");
                }
            }
        } else {
            Tracer.e(TAG, "onHandleIntent() - extras is empty");
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
