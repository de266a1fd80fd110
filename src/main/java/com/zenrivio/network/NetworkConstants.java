package com.zenrivio.network;

/**
 * All constants declared here are used by network mgr and http client.
 */

public final class NetworkConstants {

    //////////////////////////////////////////////////////////
    // Settings
    //////////////////////////////////////////////////////////

    /**
     * Name of properties storage.
     */
    public static final String STORAGE_NAME = "global.network";

    /**
     * Property as connection timeout. (max wait time to establish connection).
     */
    public static final String PROPERTY_CONNECTION_TIMEOUT = "conn_timeout";

    /**
     * Property as socket timeout. (max wait time for a single TCP operation).
     */
    public static final String PROPERTY_SOCKET_TIMEOUT = "so_timeout";

    /**
     * Property as proxy host address.
     */
    public static final String PROPERTY_PROXY_HOST = "proxy_host";

    /**
     * Property as proxy port.
     */
    public static final String PROPERTY_PROXY_PORT = "proxy_port";

    /**
     * Property as proxy user name.
     */
    public static final String PROPERTY_PROXY_USER = "proxy_user";

    /**
     * Property as proxy user password.
     */
    public static final String PROPERTY_PROXY_PASSWORD = "proxy_pwd";

}
