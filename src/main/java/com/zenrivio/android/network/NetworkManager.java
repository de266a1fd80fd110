package com.zenrivio.android.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Single entry point for network state: callers check or wait for a Constraint before network
 * work, and open HTTP connections through this interface rather than directly.
 */
public interface NetworkManager {

    /**
     * Checks whether the given network constraint is met.
     *
     * @return true if met else false
     */
    public boolean isConstraintMet(Constraint constraint);

    /**
     * Waits for the network constraints.
     *
     * @param constraint  constraint to check
     * @param constraintCallback  callback to notify about the network constraints
     */
    public void waitForConstraint(Constraint constraint, ConstraintCallback constraintCallback);

    /**
     * Call to un-register a previously registered callback.
     *
     * @param constraintCallback callback to unregister
     */
    public void unregisterCallback(ConstraintCallback constraintCallback);

    /**
     * Opens a HttpURLConnection.
     * @param url The url to open the connection on
     * @return HttpURLConnection
     * @throws IOException if no connection can be established
     */
    HttpURLConnection openConnection(URL url) throws IOException;

    /**
     * Constraints can be {@link Constraint#UnMetered}
     * or {@link Constraint#NotRoaming} or {@link Constraint#Any}
     */
    public enum Constraint {
        /**
         * Don't use metered network
         */
        UnMetered,
        /**
         * The network shall not be roaming
         */
        NotRoaming,
        Any
    }

    /**
     * Network callbacks can be {@link ConstraintCallback#onAvailable()}
     * or {@link ConstraintCallback#onUnavailable()}
     */
    public interface ConstraintCallback {
        /**
         * Invoked when the specified constraints are available from the network
         */
        public void onAvailable();

        /**
         * Invoked when the specified constraints become unavailable
         */
        public void onUnavailable();
    }
}
