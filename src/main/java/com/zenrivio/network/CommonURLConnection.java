package com.zenrivio.network;

import android.content.Context;
import android.os.Build;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Utility class to create custom Url connection.
 */
public final class CommonURLConnection {

    /**
     * Debug tag;
     */
    private static final String TAG = "CommonURLConnection";

    /**
     * Initializes given {@code URLConnection}.
     * 
     * @param context
     *            Application's context;
     * @param urlc
     *            Connection to be initialized.
     */
    private static final void initConnection(Context context, HttpURLConnection urlc) {
        // Failures are logged and swallowed, and the connection is still returned. A storage
        // failure therefore also skips the redirect setting and the TLS wrapper.
        try {
            StorageManager manager = new StorageManager(context);
            Storage storage = manager.getStorage(NetworkConstants.STORAGE_NAME);

            // Set connection timeout if valid.
            int timeout = storage.getInt(NetworkConstants.PROPERTY_CONNECTION_TIMEOUT, -1);
            // A missing key reads as -1, and any value of 0 or less keeps the connection's own
            // default. Values are milliseconds.
            if (timeout > 0)
                urlc.setConnectTimeout(timeout);

            // Set socket timeout if valid.
            timeout = storage.getInt(NetworkConstants.PROPERTY_SOCKET_TIMEOUT, -1);
            if (timeout > 0)
                urlc.setReadTimeout(timeout);

            // Allow redirections.
            urlc.setInstanceFollowRedirects(true);

            // Enable all version of supported TLS protocol per stack.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                // Only HTTPS connections on API 16 to 20 get the wrapper. Plain HTTP and other
                // versions keep the default factory.
                if (urlc instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlc).setSSLSocketFactory(new TLSSocketFactory(((HttpsURLConnection) urlc).getSSLSocketFactory()));
                }
            }

        } catch (Exception e) {
            Logger.d(TAG, "initConnection()", e);
        }
    }

    /**
     * Initializes connections.
     * 
     * @param context
     *            Application's context.
     * @param url
     *            URL for which connection will be initialized.
     * @return Created connection.
     * @throws IOException
     *             If problem while creating connection occurs.
     */
    public static HttpURLConnection open(Context context, String url) throws IOException {
        // A malformed string throws MalformedURLException, which reaches the caller as an
        // IOException.
        return open(context, new URL(url));
    }

    /**
     * Initializes connections.
     * 
     * @param context
     *            Application's context.
     * @param url
     *            URL for which connection will be initialized.
     * @return Created connection.
     * @throws IOException
     *             If problem while creating connection occurs.
     */
    public static HttpURLConnection open(Context context, URL url) throws IOException {
        // The URL must be http or https. For other schemes openConnection returns a type that
        // fails this cast with ClassCastException, not IOException.
        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
        // Configured before it is returned and before any connect, because the SSL factory and
        // timeouts must be set on an unconnected connection.
        initConnection(context, urlc);
        return urlc;
    }

    /**
     * Socket factory enabling all supported protocols on created SSL sockets.
     */
    private static final class TLSSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory mDelegate;

        /**
         * Delegates every call. Only SSL sockets it creates are changed, by enabling all supported
         * protocols.
         */
        public TLSSocketFactory(SSLSocketFactory delegate) {
            mDelegate = delegate;
        }

        public Socket createSocket(String host, int port) throws IOException {
            Socket s = mDelegate.createSocket(host, port);
            // All supported protocols are enabled, not just defaults; non-SSL sockets are returned
            // as is.
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(((SSLSocket) s).getSupportedProtocols());
            }
            return s;
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            Socket s = mDelegate.createSocket(host, port, localHost, localPort);
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(((SSLSocket) s).getSupportedProtocols());
            }
            return s;
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket s = mDelegate.createSocket(host, port);
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(((SSLSocket) s).getSupportedProtocols());
            }
            return s;
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            Socket s = mDelegate.createSocket(address, port, localAddress, localPort);
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(((SSLSocket) s).getSupportedProtocols());
            }
            return s;
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            Socket s = mDelegate.createSocket(socket, host, port, autoClose);
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(((SSLSocket) s).getSupportedProtocols());
            }
            return s;
        }

        /**
         * Cipher suites are passed through unchanged; only protocols are widened.
         */
        public String[] getDefaultCipherSuites() {
            return mDelegate.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }
    }
}
