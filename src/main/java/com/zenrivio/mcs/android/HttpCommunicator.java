/*
 * Sends one HTTP GET or POST for a session identified by a long id, with native callbacks
 * supplying the request body and consuming the response. get and post parse the URL, check the
 * session id and parameters, and turn any non-HTTPS scheme into plain HTTP before handing off to
 * performRequest. performRequest picks a SOCKS, HTTP or system proxy, sets timeouts and headers,
 * and streams the body from requestCallback. It then reports the status and headers to
 * responseCallback and feeds response chunks to receivedCallback. I/O failures become negative
 * MQ_BROKER_STATE codes, while a non-zero value returned by a callback is passed back unchanged.
 */
package com.zenrivio.mcs.android;

import android.util.Base64;

import com.zenrivio.mcs.McsHttpParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Bridge class called by native code to send an HTTP request and receive a
 * response.
 * 
 */
class HttpCommunicator {
    /**
     * Wraps the platform default SSLSocketFactory: every createSocket overload delegates to it and
     * then adjusts the new socket's enabled protocols, while the cipher-suite queries pass
     * straight through.
     */
    private static class SSLSocketFactoryProxy extends SSLSocketFactory {
        private SSLSocketFactory mRealFactory;

        public SSLSocketFactoryProxy() {
            mRealFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
        }

        /**
         * Rewrites the enabled protocol list of an SSL socket so that SSLv3 is off and each of
         * TLSv1, TLSv1.1 and TLSv1.2 is on when the socket supports it; other already-enabled
         * protocols are kept.
         */
        private void enableTlsProtocols(Socket socket) {
            // instanceof is false for null as well, so a non-SSL socket or a null result is
            // returned untouched.
            if (socket != null && socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket)socket;

                List<String> supportedProtocols =
                        Arrays.asList(sslSocket.getSupportedProtocols());
                // A set is used so that adding a protocol that is already enabled does not create
                // a duplicate entry; the order of the final array is therefore not defined.
                HashSet<String> enabledProtocols = new HashSet<String>();
                enabledProtocols.addAll(
                        Arrays.asList(sslSocket.getEnabledProtocols()));

                // Removal happens before the additions, and only TLS names are added afterwards,
                // so SSLv3 can never end up enabled.
                enabledProtocols.remove("SSLv3");

                // Names are added only when supported, because setEnabledProtocols throws
                // IllegalArgumentException for an unsupported protocol name.
                if (supportedProtocols.contains("TLSv1")) {
                    enabledProtocols.add("TLSv1");
                }

                if (supportedProtocols.contains("TLSv1.1")) {
                    enabledProtocols.add("TLSv1.1");
                }

                if (supportedProtocols.contains("TLSv1.2")) {
                    enabledProtocols.add("TLSv1.2");
                }

                // Example: enabled {SSLv3, TLSv1} with all four supported gives {TLSv1, TLSv1.1,
                // TLSv1.2}.
                sslSocket.setEnabledProtocols(enabledProtocols.toArray(
                        new String[enabledProtocols.size()]));
            }
        }

        @Override
        public Socket createSocket(String host, int port)
                throws IOException {
            Socket socket = mRealFactory.createSocket(host, port);

            // Protocols are adjusted before the socket is returned, so the handshake that follows
            // uses the new list; the other overloads repeat this step.
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port,
                InetAddress localHost, int localPort) throws IOException {
            Socket socket =
                    mRealFactory.createSocket(host, port, localHost, localPort);

            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port)
                throws IOException {
            Socket socket = mRealFactory.createSocket(address, port);

            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                InetAddress localAddress, int localPort) throws IOException {
            Socket socket = mRealFactory.createSocket(
                    address, port, localAddress, localPort);

            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port,
                boolean autoClose) throws IOException {
            // This overload layers TLS over an already connected socket s, so the protocol change
            // also covers connections built on an existing stream.
            Socket socket = mRealFactory.createSocket(s, host, port, autoClose);

            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mRealFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mRealFactory.getSupportedCipherSuites();
        }
    }

    /**
     * Runs the whole exchange on a URL whose scheme is already decided. It returns
     * MQ_BROKER_STATE_OK, a negative state code, or the non-OK value of a callback. The connection
     * is disconnected on every path after it is opened, because the finally block also runs on the
     * early returns inside the try.
     */
    private static int performRequest(int mode, URL url, String contentType,
            String[] headers, boolean closeConnection,
            McsHttpParameter httpParameter, long sessionId) {
        int result;
        HttpURLConnection urlConnection = null;

        // withProtocol and withResolvedHost signal failure with null, which ends up here as a URL
        // error.
        if (url == null) {
            return MQ_BROKER_STATE_URL_ERROR;
        }

        McsHttpParameter.HttpProxyParameter httpProxyParameter =
                httpParameter.c();
        McsHttpParameter.SocksProxyParameter socksProxyParameter =
                httpParameter.d();
        Proxy proxyToUse = null;

        // A SOCKS setting is checked first and wins over the other branches; combining it with an
        // HTTP proxy is rejected rather than resolved.
        if (socksProxyParameter != null) {
            if ((httpProxyParameter != null)
                    || (socksProxyParameter.c() != 0)) {
                /*
                 * A SOCKS proxy cannot be combined with an HTTP proxy and
                 * must be of type 0.
                 */
                return MQ_BROKER_STATE_NO_SETTINGS;
            }

            if (socksProxyParameter.d()) {
                /*
                 * Resolve the host name locally and put the address into the
                 * URL.
                 */
                try {
                    InetAddress socksAddress =
                            InetAddress.getByName(url.getHost());

                    // withResolvedHost returns null for an address that is not 4 bytes long, so a
                    // host that resolves only to IPv6 yields MQ_BROKER_STATE_URL_ERROR.
                    url = withResolvedHost(socksAddress, url);

                    if (url == null) {
                        return MQ_BROKER_STATE_URL_ERROR;
                    }
                }
                catch (UnknownHostException e) {
                    return MQ_BROKER_STATE_UNKNOWN_HOST;
                }
            }

            // a() and b() are passed as the proxy host name and port; the original URL keeps its
            // own host unless it was replaced above.
            proxyToUse = new Proxy(Proxy.Type.SOCKS,
                    new InetSocketAddress(
                            socksProxyParameter.a(), socksProxyParameter.b()));
        }
        else if (httpProxyParameter != null) {
            // Only types 0 and 1 pass; type 1 additionally triggers the credential headers added
            // further down.
            if ((httpProxyParameter.c() != 0) &&
                (httpProxyParameter.c() != 1)) {
                /*
                 * Unsupported HTTP proxy type, so report no settings error.
                 */
                return MQ_BROKER_STATE_NO_SETTINGS;
            }

            proxyToUse = new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(
                            httpProxyParameter.a(),
                            httpProxyParameter.b()));
        }
        else {
            proxyToUse = Proxy.NO_PROXY;
        }

        try {
            // Identity comparison works because the else branch assigns this exact constant.
            if (proxyToUse == Proxy.NO_PROXY) {
                /*
                 * Use HTTP proxy set by system.
                 */
                urlConnection = (HttpURLConnection)url.openConnection();
            }
            else {
                /*
                 * Use the proxy specified.
                 */
                urlConnection =
                        (HttpURLConnection)url.openConnection(proxyToUse);
            }

            // Only HTTPS connections get the protocol-adjusting factory; a new factory is created
            // for each request.
            if (urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(
                        new SSLSocketFactoryProxy());
            }

            // Both values are multiplied by 1000 because these setters take milliseconds; for
            // example 30 becomes 30000. A value of 0 means no timeout to HttpURLConnection.
            urlConnection.setConnectTimeout(httpParameter.a() * 1000);
            urlConnection.setReadTimeout(httpParameter.b() * 1000);

            // Stays 0 for GET, which keeps output disabled and skips the upload loop.
            int totalRequestSize = 0;

            if (mode == MQ_HTTP_GET_METHOD) {
                urlConnection.setRequestMethod("GET");
            }
            else {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", contentType);

                /*
                 * Get the size by calling the native code.
                 */
                totalRequestSize = sizeCallback(sessionId);

                // A negative size aborts before anything is sent; the finally block still
                // disconnects.
                if (totalRequestSize < 0) {
                    /*
                     * The body is not available; return error.
                     */
                    result = MQ_BROKER_STATE_NO_SETTINGS;
                    return result;
                }

                // Content-Length is set even for size 0, so an empty POST announces zero bytes
                // without enabling output.
                urlConnection.setRequestProperty("Content-Length",
                        String.valueOf(totalRequestSize));

                if (totalRequestSize > 0) {
                    urlConnection.setDoOutput(true);
                }
            }

            if (closeConnection) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            // Extra headers are set after the built-in ones, and setRequestProperty replaces
            // earlier values, so an entry such as "Connection: keep-alive" overrides what was set
            // above.
            if (headers != null) {
                /*
                 * Set the extra headers passed in.
                 */
                for (String header: headers) {
                    // Example: "Accept: text/plain" gives name "Accept" and value "text/plain".
                    int separation = header.indexOf(": ");

                    // Entries without ": " (index -1) or with an empty name (index 0) are silently
                    // skipped.
                    if (separation > 0) {
                        String headerName = header.substring(0, separation);
                        String headerValue =
                                header.substring(separation + ": ".length());

                        urlConnection.setRequestProperty(
                                headerName, headerValue);
                    }
                }
            }

            // Credentials are added only for proxy type 1 with a non-null d(); the SOCKS branch
            // never reaches this.
            if ((httpProxyParameter != null) &&
                (httpProxyParameter.c() == 1) &&
                (httpProxyParameter.d() != null)) {
                /*
                 * Add HTTP proxy authentication credentials.
                 */
                StringBuilder credBuffer = new StringBuilder();

                credBuffer.append(httpProxyParameter.d());

                // Without e() the credential string is d() alone, with no colon.
                if (httpProxyParameter.e() != null) {
                    credBuffer.append(":");
                    credBuffer.append(httpProxyParameter.e());
                }

                /*
                 * Use Base64 encoding and add to the Authorization header and
                 * Proxy-Authorization header.
                 */
                final String basicAuth = "Basic " +
                        Base64.encodeToString(credBuffer.toString().getBytes(),
                        Base64.DEFAULT);

                // Example: d() "u" and e() "p" give "u:p", whose header value begins "Basic dTpw".
                urlConnection.setRequestProperty("Authorization", basicAuth);
                urlConnection.setRequestProperty(
                        "Proxy-Authorization", basicAuth);
            }

            // Connection, proxy and TLS failures thrown here reach the outer catch blocks and
            // become state codes.
            urlConnection.connect();

            // One 8192-byte buffer serves both the upload loop and the download loop.
            byte[] readBuffer = new byte[8192];

            if (totalRequestSize > 0) {
                OutputStream requestBodyStream =
                        urlConnection.getOutputStream();

                try {
                    int nBytes;

                    // requestCallback fills up to readBuffer.length bytes per call; a positive
                    // count is written, and 0 or a negative value ends the loop.
                    do {
                        nBytes = requestCallback(
                                sessionId, readBuffer, readBuffer.length);

                        if (nBytes > 0) {
                            requestBodyStream.write(readBuffer, 0, nBytes);
                        }
                        else {
                            break;
                        }
                    } while (true);

                    // After the loop nBytes is either 0 (body complete) or negative (the native
                    // side failed).
                    if (nBytes != 0) {
                        /*
                         * nBytes is less than zero indicating error case.
                         */
                        result = MQ_BROKER_STATE_NO_SETTINGS;
                        return result;
                    }
                }
                catch (IOException e) {
                    result = MQ_BROKER_STATE_WRITE_ERROR;
                    return result;
                }
                finally {
                    // Closing in finally covers the early returns at the error checks above as
                    // well as the normal path.
                    requestBodyStream.close();
                }
            }

            // Flattens response headers into alternating name and value entries; a header with two
            // values adds four strings, with its name repeated.
            List<String> headersStrings = new ArrayList<String>();
            Map<String, List<String>> headerMap =
                    urlConnection.getHeaderFields();

            if (headerMap != null) {
                for (Map.Entry<String, List<String>> entry:
                     headerMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> value = entry.getValue();

                    for (int i = 0; i < value.size(); i++) {
                        // HttpURLConnection reports the status line under a null key, so that
                        // entry never reaches the callback.
                        if (key != null) {
                            headersStrings.add(key);
                            headersStrings.add(value.get(i));
                        }
                    }
                }
            }

            String[] headerStringsArray = headersStrings.toArray(
                    new String[headersStrings.size()]);

            // getResponseCode waits for the response status; the headers were already read by
            // getHeaderFields above.
            result = responseCallback(sessionId,
                    urlConnection.getResponseCode(), headerStringsArray);

            // A non-OK callback result stops the exchange before any body is read and is returned
            // as is.
            if (result != MQ_BROKER_STATE_OK) {
                return result;
            }

            // For error statuses getInputStream throws, so the outer IOException handler turns
            // them into MQ_BROKER_STATE_CONNECTION_ERROR.
            InputStream responseStream = urlConnection.getInputStream();

            try {
                do {
                    // read returns -1 at end of stream, which the else branch treats as successful
                    // completion.
                    int nBytes = responseStream.read(readBuffer);

                    if (nBytes > 0) {
                        result = receivedCallback(
                                sessionId, readBuffer, nBytes);

                        if (result != MQ_BROKER_STATE_OK) {
                            // The callback's own value becomes the return value of performRequest.
                            break;
                        }
                    }
                    else {
                        result = MQ_BROKER_STATE_OK;
                        break;
                    }
                } while (true);
            }
            catch (IOException e) {
                // Only failures while reading the body map to the read error; failures before this
                // point map to connection, timeout or SSL codes.
                result = MQ_BROKER_STATE_READ_ERROR;
            }
            finally {
                responseStream.close();
            }
        }
        catch (UnknownHostException e) {
            /*
             * Host name cannot be resolved.
             */
            result = MQ_BROKER_STATE_UNKNOWN_HOST;
        }
        catch (SocketTimeoutException e) {
            /*
             * The connection timed out.
             */
            result = MQ_BROKER_STATE_TIMEOUT_ERROR;
        }
        catch (SocketException e) {
            /*
             * Connection reset or connection refused.
             */
            result = MQ_BROKER_STATE_CONNECTION_ERROR;
        }
        catch (SSLHandshakeException e) {
            /*
             * CN mismatch or untrusted server certificate.
             */
            result = MQ_BROKER_STATE_SSL_HANDSHAKE_ERROR;
        }
        catch (SSLProtocolException e) {
            /*
             * Protocol exception such as the SSL record header is
             * invalid.
             */
            result = MQ_BROKER_STATE_SSL_HANDSHAKE_ERROR;
        }
        catch (SSLException e) {
            // Reached for SSL errors other than handshake and protocol errors; those subclasses
            // must be caught before their superclass here.
            result = MQ_BROKER_STATE_SSL_ERROR;
        }
        catch (IOException e) {
            // Catches the remaining I/O failures, including an input stream refused for an error
            // status.
            result = MQ_BROKER_STATE_CONNECTION_ERROR;
        }
        finally {
            if (urlConnection != null) {
                // Releases the connection on every exit path, including the early returns made
                // inside the try.
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Builds a copy of url with a different scheme, keeping the host, port and getFile() (path
     * plus query); the fragment and user info are not carried over.
     */
    private static URL withProtocol(String protocol, URL url) {
        URL newUrl = null;

        try {
            if (url.getPort() < 0) {
                newUrl = new URL(protocol, url.getHost(), url.getFile());
            }
            else {
                newUrl = new URL(protocol, url.getHost(), url.getPort(),
                        url.getFile());
            }
        }
        catch (MalformedURLException e) {
            // Returning null lets performRequest report MQ_BROKER_STATE_URL_ERROR.
            newUrl = null;
        }

        return newUrl;
    }

    /**
     * Replaces the host name in url with the dotted-decimal form of an IPv4 address, keeping the
     * scheme, port and file part.
     */
    private static URL withResolvedHost(InetAddress address, URL url) {
        URL newUrl = null;
        byte[] netAddress = address.getAddress();

        if (netAddress.length == IPV4_ADDRESS_LENGTH) {
            String host = String.valueOf(netAddress[0] & 0x000000FF) + "." +
                    String.valueOf(netAddress[1] & 0x000000FF) + "." +
                    String.valueOf(netAddress[2] & 0x000000FF) + "." +
                    String.valueOf(netAddress[3] & 0x000000FF);

            try {
                if (url.getPort() < 0) {
                    newUrl = new URL(url.getProtocol(), host, url.getFile());
                }
                else {
                    newUrl = new URL(url.getProtocol(), host, url.getPort(),
                            url.getFile());
                }
            }
            catch (MalformedURLException e) {
            }
        }

        // Null is returned when the address is not 4 bytes long or the URL cannot be built.
        return newUrl;
    }

    /**
     * Runs a GET and returns performRequest's code; the URL is parsed first, so a malformed URL
     * yields MQ_BROKER_STATE_URL_ERROR even when the session checks would also fail.
     */
    private static int get(String urlString, String[] headers,
            boolean closeConnection, McsHttpParameter httpParameter,
            long sessionId) {
        // Stays as the result when the URL constructor throws, since the catch block leaves it
        // unchanged.
        int result = MQ_BROKER_STATE_URL_ERROR;
        URL url = null;

        try {
            url = new URL(urlString);

            // A session id of 0 or a missing parameter object is rejected before any connection is
            // attempted.
            if ((sessionId == 0L) || (httpParameter == null)) {
                return MQ_BROKER_STATE_NO_SETTINGS;
            }

            /*
             * If HTTPS was specified in the URL, use it; otherwise, use HTTP
             * instead.
             */
            if (url.getProtocol().equals("https")) {
                return HttpCommunicator.performRequest(MQ_HTTP_GET_METHOD,
                        url, null, headers, closeConnection, httpParameter,
                        sessionId);
            }

            // Any scheme other than "https" is rewritten to "http" by withProtocol, which may
            // return null for performRequest to reject.
            result = HttpCommunicator.performRequest(MQ_HTTP_GET_METHOD,
                    HttpCommunicator.withProtocol("http", url), null, headers,
                    closeConnection, httpParameter, sessionId);
        }
        catch (MalformedURLException e) {
        }

        return result;
    }

    /**
     * Same flow as get, except that the request is a POST and contentType is passed on for the
     * Content-Type header.
     */
    private static int post(String urlString, String contentType,
            String[] headers, boolean closeConnection,
            McsHttpParameter httpParameter, long sessionId) {
        int result = MQ_BROKER_STATE_URL_ERROR;
        URL url = null;

        try {
            url = new URL(urlString);

            if ((sessionId == 0L) || (httpParameter == null)) {
                return MQ_BROKER_STATE_NO_SETTINGS;
            }

            /*
             * If HTTPS was specified in the URL, use it; otherwise, use HTTP
             * instead.
             */
            if (url.getProtocol().equals("https")) {
                return HttpCommunicator.performRequest(MQ_HTTP_POST_METHOD,
                        url, contentType, headers, closeConnection,
                        httpParameter, sessionId);
            }

            result = HttpCommunicator.performRequest(MQ_HTTP_POST_METHOD,
                    HttpCommunicator.withProtocol("http", url), contentType,
                    headers, closeConnection, httpParameter, sessionId);
        }
        catch (MalformedURLException e) {
        }

        return result;
    }

    /**
     * Internal HTTP method type for a GET request.
     */
    private static final int MQ_HTTP_GET_METHOD = 0;

    /**
     * Internal HTTP method type for a POST request.
     */
    private static final int MQ_HTTP_POST_METHOD = 1;

    /**
     * Returned for unsupported settings or when the request body cannot be
     * supplied.
     */
    private static final int MQ_BROKER_STATE_NO_SETTINGS = -2;

    /**
     * Returned because URL is malformed.
     */
    private static final int MQ_BROKER_STATE_URL_ERROR = -3;

    /**
     * Returned because the request body could not be written to the server.
     */
    private static final int MQ_BROKER_STATE_WRITE_ERROR = -8;

    /**
     * Returned because there is an I/O error while reading the response.
     */
    private static final int MQ_BROKER_STATE_READ_ERROR = -9;

    /**
     * Returned because the connection timed out.
     */
    private static final int MQ_BROKER_STATE_TIMEOUT_ERROR = -10;

    /**
     * Returned when the host name cannot be resolved to any IP address.
     */
    private static final int MQ_BROKER_STATE_UNKNOWN_HOST = -4;

    /**
     * Returned on an SSL handshake or SSL protocol error.
     */
    private static final int MQ_BROKER_STATE_SSL_HANDSHAKE_ERROR = -5;

    /**
     * Returned on any other SSL error.
     */
    private static final int MQ_BROKER_STATE_SSL_ERROR = -6;

    /**
     * Returned on a socket or other I/O error of the connection.
     */
    private static final int MQ_BROKER_STATE_CONNECTION_ERROR = -7;

    /**
     * Returned when everything is ok in the request process.
     */
    private static final int MQ_BROKER_STATE_OK = 0;

    /**
     * Length of IPv4 address in bytes.
     */
    private static final int IPV4_ADDRESS_LENGTH = 4;

    /**
     * Declared native and implemented outside Java; performRequest passes each received response
     * chunk and treats any return value other than MQ_BROKER_STATE_OK as a reason to stop reading.
     */
    private static native int receivedCallback(long id, byte[] data, int size);

    /**
     * Expected to copy up to size body bytes into data and return the count, returning 0 when the
     * body is complete and a negative value on failure.
     */
    private static native int requestCallback(long id, byte[] data, int size);

    /**
     * Receives the status code and the flattened name/value header array; returning
     * MQ_BROKER_STATE_OK lets the body be read.
     */
    private static native int responseCallback(long id, int refStatusCode,
            String[] headers);

    /**
     * Returns the request body length in bytes; a negative value makes performRequest abort with
     * MQ_BROKER_STATE_NO_SETTINGS.
     */
    private static native int sizeCallback(long id);
}
