/*
 * Checked exception for failed subscription handling, built from a single message or from a list
 * of error messages joined into one text.
 */
package com.zenrivio.subscription;

import java.util.ArrayList;

public class SubscriptionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Each message is prefixed with Error: and ended with a carriage return and line feed, so [x]
     * gives Error:x followed by CRLF.
     */
    private static String formatMessage(ArrayList<String> messages) {
        StringBuilder message = new StringBuilder();
        for (String error : messages) {
            message.append("Error:");
            message.append(error);
            message.append("\r\n");
        }
        return message.toString();
    }

    public SubscriptionException(ArrayList<String> messages) {
        super(formatMessage(messages));
    }

    public SubscriptionException(String message) {
        super(message);

    }
}
