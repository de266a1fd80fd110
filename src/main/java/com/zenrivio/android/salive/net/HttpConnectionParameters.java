/*
 * Holds the settings for one outgoing HTTP connection: host name, resolved address, port, secure
 * flag, connect and socket timeouts, retry count, keep-alive and a body size limit. The
 * five-argument constructor fills defaults and resolves the host through DNS before delegating to
 * the full constructor, so building one can block and can fail with UnknownHostException. All
 * fields are final, so an instance cannot change after construction. equals and hashCode compare
 * every field except maxBodyBytes, with the host name compared case-insensitively.
 */
package com.zenrivio.android.salive.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class HttpConnectionParameters {

    private final String hostName;

    private final InetAddress inetAddress;

    private final int portNumber;

    private final boolean isSecure;

    private final int connectionTimeout;

    private final int connectionRetryCount;

    private final boolean keepAlive;

    private final int soTimeout;

    private final int maxBodyBytes;

    public HttpConnectionParameters(String hostName, int portNumber,
            int connectionTimeoutMilliseconds, int soTimeoutMilliseconds, boolean getIsSecure)
            throws UnknownHostException {

        // Resolves the address immediately and fixes the retry count at 2, keepAlive at false and
        // maxBodyBytes at -1; note that the argument order differs from the full constructor,
        // where the secure flag comes before the timeout.
        this(hostName, getIP(hostName), portNumber, getIsSecure, connectionTimeoutMilliseconds, 2,
                soTimeoutMilliseconds, false, -1);

    }

    public HttpConnectionParameters(String hostName, InetAddress inetAddress, int portNumber,
            boolean getIsSecure, int connectionTimeout, int connectionRetryCount, int soTimeout,
            boolean keepAlive, int maxBodyBytes) {

        super();
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.isSecure = getIsSecure;
        this.connectionTimeout = connectionTimeout;
        this.connectionRetryCount = connectionRetryCount;
        this.soTimeout = soTimeout;
        this.keepAlive = keepAlive;
        this.maxBodyBytes = maxBodyBytes;
        this.inetAddress = inetAddress;

    }

    /**
     * A null host is rejected explicitly because InetAddress.getByName(null) would quietly resolve
     * to the loopback address instead of failing.
     */
    private static InetAddress getIP(String hostName) throws UnknownHostException {
        if (hostName == null) {
            throw new UnknownHostException();
        }
        return InetAddress.getByName(hostName);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        boolean ipEquality = false;
        boolean ports = false;
        boolean connectionRetry = false;
        boolean socketTimeOut = false;
        boolean host = false;
        boolean isSecure = false;
        boolean keepAlive = false;
        boolean connTimeOut = false;

        if (object instanceof HttpConnectionParameters) {
            HttpConnectionParameters connectionInfo = (HttpConnectionParameters) object;

            // Two instances that both have a null address count as equal; otherwise
            // InetAddress.equals compares the resolved IP addresses.
            ipEquality = (this.inetAddress != null && this.inetAddress.equals(connectionInfo
                    .getInetAddress()))
                    || (connectionInfo.inetAddress == null && this.inetAddress == null);

            ports = (this.portNumber == connectionInfo.portNumber);

            connectionRetry = (this.connectionRetryCount == connectionInfo.connectionRetryCount);

            socketTimeOut = (this.soTimeout == connectionInfo.soTimeout);

            // Host names match without regard to case, so "Example.com" and "example.com" are
            // equal.
            host = (this.hostName != null && this.hostName
                    .equalsIgnoreCase(connectionInfo.hostName))
                    || (connectionInfo.hostName == null && this.hostName == null);

            isSecure = (this.isSecure == connectionInfo.isSecure);
            keepAlive = (this.keepAlive == connectionInfo.keepAlive);

            connTimeOut = (this.connectionTimeout == connectionInfo.connectionTimeout);

            // All eight comparisons must hold; maxBodyBytes takes no part in equality.
            if (!ipEquality || !ports || !connectionRetry || !socketTimeOut || !host || !isSecure
                    || !keepAlive || !connTimeOut) {

                return false;

            }

            return true;

        }
        return false;

    }

    public int getConnectionRetryCount() {
        return connectionRetryCount;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public String getHostName() {
        return hostName;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public boolean getIsSecure() {
        return isSecure;
    }

    public boolean getKeepAlive() {
        return keepAlive;
    }

    public int getMaxBodyBytes() {
        return maxBodyBytes;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The host is lower-cased before hashing so that hosts which are equal ignoring case also
        // produce the same hash, keeping hashCode consistent with equals.
        return (this.hostName == null ? 0 : this.hostName.toLowerCase().hashCode()) + this.portNumber
                + (this.isSecure ? 1 : 0)
                + (this.inetAddress == null ? 0 : this.inetAddress.hashCode()) + this.soTimeout
                + this.connectionRetryCount + (this.keepAlive ? 1 : 0) + this.soTimeout
                + this.connectionTimeout;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        // Prints the resolved InetAddress, which includes the IP, rather than the host name field
        // alone.
        result.append(
                "HTTP Connection Info {Host/IP:Port:isSecure}: [").append(
                this.inetAddress).append(" : ").append(this.portNumber)
                .append(" : ").append(this.isSecure).append("]");
        return result.toString();
    }
}
