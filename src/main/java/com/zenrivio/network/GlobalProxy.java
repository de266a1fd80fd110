package com.zenrivio.network;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The {@code GlobalProxy} class is a proxy for default proxy selector to allow to use global network
 * configuration storage.
 */
class GlobalProxy implements Storage.Listener {

    /**
     * Debug tag;
     */
    private static final String TAG = "GlobalProxy";

    /**
     * Global proxy settings list.
     */
    private static final Set<String> PROXY_PROPERTIES = new HashSet<String>();

    static {
        PROXY_PROPERTIES.add(NetworkConstants.PROPERTY_PROXY_HOST);
        PROXY_PROPERTIES.add(NetworkConstants.PROPERTY_PROXY_PORT);
        PROXY_PROPERTIES.add(NetworkConstants.PROPERTY_PROXY_USER);
        PROXY_PROPERTIES.add(NetworkConstants.PROPERTY_PROXY_PASSWORD);
    }

    /**
     * Global proxy address.
     */
    private InetSocketAddress mProxyAddress;

    /**
     * Global proxy credentials.
     */
    private PasswordAuthentication mProxyAuthentication;

    /**
     * Global proxy list.
     */
    private List<Proxy> mProxyList;

    /**
     * Internal proxy selector.
     */
    private final ProxySelector mDefaultSelector;

    /**
     * Settings storage.
     */
    private final Storage mSettings;

    /**
     * Settings are up-to-date.
     */
    private boolean mIsUpToDate;

    /**
     * Constructs {@code GlobalProxy}.
     *
     * @param context
     *            Application's context.
     */
    public GlobalProxy(Context context) {
        // stop() restores this selector, the default when this object was built, not whichever one
        // was default when start() ran.
        mDefaultSelector = ProxySelector.getDefault();
        mSettings = new StorageManager(context).getStorage(NetworkConstants.STORAGE_NAME);
    }

    /**
     * Select the proxy server to use.
     *
     * @param uri
     *            The URI to which we are connecting.
     * @return a list of Proxy instances to use.
     */
    protected List<Proxy> getProxy(URI uri) {
        synchronized (this) {
            validateProxySettingsLocked();
            // The default selector is used only when no proxy host is configured. Otherwise every
            // URI goes through the single HTTP proxy, and the same list instance is returned until
            // the settings change.
            return mProxyList != null ? mProxyList : mDefaultSelector.select(uri);
        }
    }

    /**
     * Get authentication data for a proxy server.
     *
     * @param proxyAddress
     *            The address of the proxy server in need of authentication.
     * @param proxyPort
     *            The port number of the proxy server in need of authentication.
     * @return {@code PasswordAuthentication} object if the given proxy server has authentication data else null.
     */
    protected PasswordAuthentication getProxyAuthentication(InetAddress proxyAddress, int proxyPort) {
        synchronized (this) {
            validateProxySettingsLocked();
            // Credentials are given only when the requesting site equals the resolved proxy
            // address and port. Requests for any other host, including server authentication, get
            // null.
            return mProxyAddress != null && mProxyAddress.getAddress() != null
                    && mProxyAddress.getAddress().equals(proxyAddress)
                    && mProxyAddress.getPort() == proxyPort ? mProxyAuthentication : null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStorageChanged(Storage storage, String key) {
        // Only proxy keys mark the cache stale, and the reload happens lazily on the next select
        // or authentication request. Timeout keys do not affect this class.
        if (PROXY_PROPERTIES.contains(key)) {
            synchronized (this) {
                mIsUpToDate = false;
            }
        }
    }

    /**
     * Starts proxy.
     */
    public void start() {
        // This forces a reload on first use, even after stop() and a later start(). The listener
        // is registered before the process-wide authenticator and selector are replaced.
        synchronized (this) {
            mIsUpToDate = false;
        }
        // Listen to changes in configuration storage.
        mSettings.registerOnStorageChangeListener(this);
        // Replace default authenticator by internal one.
        Authenticator.setDefault(new ProxyAuthenticator());
        // Replace default selector by internal one.
        ProxySelector.setDefault(new GlobalProxySelector());
    }

    /**
     * Stops proxy.
     */
    public void stop() {
        // The authenticator is cleared to null rather than restored to one that existed before
        // start().
        ProxySelector.setDefault(mDefaultSelector);
        Authenticator.setDefault(null);
        // Stop listening to changes in configuration storage.
        mSettings.unregisterOnStorageChangeListener(this);
    }

    /**
     * Validates current network proxy configuration.
     */
    protected void validateProxySettingsLocked() {
        // The caller must hold the lock on this. All fields are reset first, so a failed read
        // leaves no proxy instead of stale values. The host name is resolved here while the lock
        // is held.
        if (!mIsUpToDate) {
            mProxyAddress = null;
            mProxyAuthentication = null;
            mProxyList = null;
            try {
                String host = mSettings.getString(NetworkConstants.PROPERTY_PROXY_HOST, null);
                if (!TextUtils.isEmpty(host)) {
                    // A missing port reads as 0. A port outside 0 to 65535 throws; the exception
                    // is caught, no proxy is used, and the next attempt waits for another proxy
                    // key change.
                    mProxyAddress = new InetSocketAddress(host, mSettings.getInt(NetworkConstants.PROPERTY_PROXY_PORT, 0));
                    mProxyList = new ArrayList<Proxy>(1);
                    mProxyList.add(new Proxy(Proxy.Type.HTTP, mProxyAddress));

                    String login = mSettings.getString(NetworkConstants.PROPERTY_PROXY_USER, null);
                    String password = mSettings.getString(NetworkConstants.PROPERTY_PROXY_PASSWORD, null);
                    // Credentials are set only when both login and password are non-empty.
                    if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password))
                        mProxyAuthentication = new PasswordAuthentication(login, password.toCharArray());
                }
            } catch (Exception exception) {
                Logger.d(TAG, "validateProxySettingsLocked()", exception);
            }
            mIsUpToDate = true;
        }
    }

    /**
     * Proxy authenticator.
     */
    private final class ProxyAuthenticator extends Authenticator {

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Installed as the process-wide default by start(), so every password prompt in the
            // process is answered through the proxy check.
            return GlobalProxy.this.getProxyAuthentication(getRequestingSite(), getRequestingPort());
        }

    }

    /**
     * Proxy selector.
     */
    private final class GlobalProxySelector extends ProxySelector {

        /**
         * Failures are not recorded, so the next select returns the same proxy list.
         */
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Do nothing.
        }

        public List<Proxy> select(URI uri) {
            return GlobalProxy.this.getProxy(uri);
        }

    }

}
