package com.zenrivio.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Common implementation of {@code HttpClient}.
 * <p/>
 * It uses global proxy and timeout settings from {@link NetworkConstants#STORAGE_NAME} storage.
 * </p>
 * <p/>
 * This class provides additional restriction:<br/>
 * <ol>
 * <li>Network restrictions</li>
 * </ol>
 * If any of this validator's fail {@code ConnectException} will be thrown back
 * immediately from called method.
 * </p>
 */
public class CommonHttpClient implements HttpClient {

    /**
     * Allow any network.
     */
    public static final int NETWORK_ANY = 0;

    /**
     * Allow only wifi network.
     */
    public static final int NETWORK_WIFI_ONLY = 1;

    /**
     * Allow only no roaming network.
     */
    public static final int NETWORK_NOT_ROAMING = 2;

    /**
     * Debug tag;
     */
    private static final String TAG = "CommonHttpClient";

    /**
     * Application's context.
     */
    protected final Context mContext;

    /**
     * Default client's implementation.
     */
    protected final DefaultHttpClient mImpl;

    /**
     * Client's policy on type of network which can be
     * used.
     */
    protected final NetworkRestriction mRestriction;

    /**
     * Constructs {@code CommonHttpClient}.
     * <p/>
     * Use default {@code NetworkRestriction} for network restrictions.
     * </p>
     * 
     * @param context
     *            Application's context.
     */
    public CommonHttpClient(Context context) {
        this(context, NetworkRestriction.Any);
    }

    /**
     * Constructs {@code CommonHttpClient}.
     * 
     * @param context
     *            Application's context.
     * @param restriction
     *            Client's policy on network restriction.
     */
    public CommonHttpClient(Context context, NetworkRestriction restriction) {
        // Only the application context is kept, so restriction checks and the storage lookup in
        // onInitialize() do not hold on to the caller's component.
        mContext = context.getApplicationContext();
        mRestriction = restriction;
        mImpl = new DefaultHttpClient();
        // Must run after mImpl is assigned, because onInitialize() reads and changes mImpl's
        // params and scheme registry. A subclass override runs before that subclass's own
        // constructor body.
        onInitialize();
        Tracer.register(this, TAG);
    }

    /**
     * Constructs {@code CommonHttpClient}.
     * 
     * @param context
     *            Application's context.
     * @param restriction
     *            Client's policy on network restriction.
     * @param ccm
     *            Client's connection manager.
     * @param params
     *            Client's configuration.
     */
    public CommonHttpClient(Context context, NetworkRestriction restriction, ClientConnectionManager ccm, HttpParams params) {
        mContext = context.getApplicationContext();
        mRestriction = restriction;
        mImpl = new DefaultHttpClient(ccm, params);
        onInitialize();
        Tracer.register(this, TAG);
    }

    /**
     * Constructs {@code CommonHttpClient}.
     * <p/>
     * Use default {@code NetworkRestriction} for network restrictions.
     * </p>
     * 
     * @param context
     *            Application's context.
     * @param ccm
     *            Client's connection manager.
     * @param params
     *            Client's configuration.
     */
    public CommonHttpClient(Context context, ClientConnectionManager ccm, HttpParams params) {
        this(context, NetworkRestriction.Any, ccm, params);
    }

    /**
     * Constructs {@code CommonHttpClient}.
     * <p/>
     * Use default {@code NetworkRestriction} for network restrictions.
     * </p>
     * 
     * @param context
     *            Application's context.
     * @param params
     *            Client's configuration.
     */
    public CommonHttpClient(Context context, HttpParams params) {
        this(context, NetworkRestriction.Any, params);
    }

    /**
     * Constructs {@code CommonHttpClient}.
     * 
     * @param context
     *            Application's context.
     * @param restriction
     *            Client's policy on network restriction.
     * @param params
     *            Client's configuration.
     */
    public CommonHttpClient(Context context, NetworkRestriction restriction, HttpParams params) {
        mContext = context.getApplicationContext();
        mRestriction = restriction;
        mImpl = new DefaultHttpClient(params);
        onInitialize();
        Tracer.register(this, TAG);
    }



    /**
     * Checks network restrictions if they are set.
     * 
     * @return {@code true} if network can be used else {@code false}.
     */
    protected boolean checkNetworkRestriction() {
        // The restriction must be non-null. It is checked on every request and never cached, so a
        // network change between calls applies to the next execute.
        return mRestriction.isFulfilled(mContext);
    }

    /**
     * Every execute overload checks the restriction before delegating. On failure it throws
     * ConnectException without opening a connection or calling the response handler.
     */
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction())
            throw new ConnectException("Network is unavailable.");

        return mImpl.execute(target, request, responseHandler);
    }

    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction())
            throw new ConnectException("Network is unavailable.");

        return mImpl.execute(target, request, responseHandler, context);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction())
            throw new ConnectException("Network is unavailable.");

        return mImpl.execute(request, responseHandler);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction())
            throw new ConnectException("Network is unavailable.");

        return mImpl.execute(request, responseHandler, context);
    }

    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction())
            throw new ConnectException("Network is unavailable.");

        return mImpl.execute(target, request);
    }

    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction())
            throw new ConnectException("Network is unavailable.");

        return mImpl.execute(target, request, context);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction())
            throw new ConnectException("Network is unavailable.");

        return mImpl.execute(request);
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        if (!checkNetworkRestriction())
            throw new ConnectException("Network is unavailable.");

        return mImpl.execute(request, context);
    }

    /**
     * {@inheritDoc}
     */
    public ClientConnectionManager getConnectionManager() {
        // With the constructor that takes a ccm, this is the caller's manager. The https scheme
        // that onInitialize() registers therefore also changes that manager's registry.
        return mImpl.getConnectionManager();
    }

    /**
     * Get credentials provider of client's implementation.
     * @return {@code CredentialsProvider} used by the implementation of this class.
     */
    public CredentialsProvider getCredentialsProvider() {
        return mImpl.getCredentialsProvider();
    }

    /**
     * {@inheritDoc}
     */
    public HttpParams getParams() {
        return mImpl.getParams();
    }

    /**
     * Initialization logic.
     */
    protected void onInitialize() {
        // Any failure here is logged and swallowed, and the client keeps whatever was applied
        // before it. Steps run in order (proxy, timeouts, TLS), so a failure in proxy setup also
        // skips the timeouts and the TLS wrapper.
        try {
            StorageManager manager = new StorageManager(mContext);
            Storage service = manager.getStorage(NetworkConstants.STORAGE_NAME);

            // Set proxy if set.
            String host = service.getString(NetworkConstants.PROPERTY_PROXY_HOST, null);
            // An empty or missing host means no proxy. A missing port reads as 0, and a null user
            // or password means no credentials are set.
            if (!TextUtils.isEmpty(host)) {
                setProxy(
                    host,
                    service.getInt(NetworkConstants.PROPERTY_PROXY_PORT, 0),
                    service.getString(NetworkConstants.PROPERTY_PROXY_USER, null),
                    service.getString(NetworkConstants.PROPERTY_PROXY_PASSWORD, null));
            }

            // Set connection timeout if valid.
            int conn = service.getInt(NetworkConstants.PROPERTY_CONNECTION_TIMEOUT, -1);
            // Values of 0 or less, including the -1 used for a missing key, leave the library
            // default in place. Values are milliseconds.
            if (conn > 0)
                setConnectTimeout(conn);

            // Set socket timeout if valid.
            int so = service.getInt(NetworkConstants.PROPERTY_SOCKET_TIMEOUT, -1);
            if (so > 0)
                setSocketTimeout(so);

            // Only on API 16 to 20 is https rebuilt so that SSL sockets enable every supported
            // protocol; other versions keep the stock factory. If no https scheme exists, or its
            // factory is not layered, the exception is caught and logged below.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                SchemeRegistry sregs = getConnectionManager().getSchemeRegistry();
                Scheme https = sregs.get("https");
                // The existing factory is wrapped, not replaced, so its trust and verification
                // behaviour stays. The port is fixed at 443 for this scheme.
                sregs.register(new Scheme("https", new TLSSocketFactory((LayeredSocketFactory) https.getSocketFactory()), 443));
            }
        } catch (Exception e) {
            Logger.d(TAG, "onInitialize()", e);
        }
    }

    /**
     * Sets connection timeout in milliseconds.
     */
    public void setConnectTimeout(int timeout) {
        mImpl.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
    }

    /**
     * Set credential provider to client's implementation.
     * 
     * @param provider
     *            Credential provider which will be set.
     */
    public void setCredentialsProvider(CredentialsProvider provider) {
        mImpl.setCredentialsProvider(provider);
    }

    /**
     * Sets default proxy and, if user and password are given, its credentials.
     */
    public void setProxy(String host, int port, String user, String password) {
        HttpParams params = mImpl.getParams();
        // This replaces any earlier default proxy. Credentials are scoped to this host and port.
        // If user or password is empty, credentials already stored for that scope are left as they
        // are.
        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password))
            mImpl.getCredentialsProvider().setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, password));
    }

    /**
     * Sets socket timeout in milliseconds.
     */
    public void setSocketTimeout(int timeout) {
        mImpl.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
    }

    /**
     * Socket factory enabling all supported protocols on created SSL sockets.
     */
    private static final class TLSSocketFactory implements LayeredSocketFactory {

        private final LayeredSocketFactory mDelegate;

        /**
         * Every call is delegated unchanged, except that SSL sockets from the createSocket methods
         * get all supported protocols enabled.
         */
        public TLSSocketFactory(LayeredSocketFactory delegate) {
            mDelegate = delegate;
        }

        public Socket connectSocket(Socket socket, String host, int port, InetAddress local_address, int local_port,
                                    HttpParams params) throws IOException {
            // Passed through as is; protocols are only adjusted where sockets are created.
            return mDelegate.connectSocket(socket, host, port, local_address, local_port, params);
        }

        public Socket createSocket() throws IOException {
            Socket s = mDelegate.createSocket();
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(((SSLSocket) s).getSupportedProtocols());
            }
            return s;
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // The layered form, used to put SSL over an existing socket such as a proxy tunnel,
            // gets the same protocol widening.
            Socket s = mDelegate.createSocket(socket, host, port, autoClose);
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(((SSLSocket) s).getSupportedProtocols());
            }
            return s;
        }

        public boolean isSecure(Socket socket) {
            return mDelegate.isSecure(socket);
        }

    }
}
