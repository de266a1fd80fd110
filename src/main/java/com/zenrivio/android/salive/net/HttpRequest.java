/*
 * Builds and sends a single synchronous HTTP/1.1 request. setUrl parses and validates the URL,
 * storing protocol, host, port and path and setting the Host header, and setHeaderField keeps at
 * most one header per name. send then chooses POST or GET depending on whether a body is present,
 * builds HttpConnectionParameters and hands the request to the connection handler. A status-200
 * response body is wrapped in an in-memory stream that receive reads from, and close releases it.
 * setUrl must succeed before send, because send does nothing when isValidRequest fails.
 */
package com.zenrivio.android.salive.net;

import com.intel.android.log.Logger;
import com.zenrivio.android.salive.Log;
import com.zenrivio.wp.sdk.IHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HttpRequest extends Http implements IHttpRequest {

    private static final String TAG = "HttpRequest";

    public static final String GET = "GET";

    public static final String POST = "POST";

    public static final String COOKIE = "Cookie";

    public static final String AUTHORIZATION = "Authorization";

    public static final String ACCEPT = "Accept";

    public static final String ACCEPT_ENCODING = "Accept-Encoding";

    public static final String ACCEPT_CHARSET = "Accept-Charset";

    public static final String REFERER = "Referer";

    public static final String FROM = "From";

    public static final String HOST = "Host";

    public static final String ACCEPT_LANGUAGE = "Accept-Language";

    public static final String AGENT = "User-Agent";

    public static final String DEFAULT_HEADER_ACCEPT_ENCODING = "gzip";

    public static final String DEFAULT_HEADER_ACCEPT = "*/*";

    public static final String DEFAULT_HEADER_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.9) Gecko/2009040821 Firefox/3.0.9";

    /**
     * Performs the actual network exchange; send passes this request and the connection parameters
     * to it and stores what it returns.
     */
    protected final IHttpConnectionHandler connectionHandler;

    protected final int connectionTimeoutMilliseconds;

    protected final int connectionReadTimeoutMilliseconds;

    /**
     * The request fields are set together by setUrl and all cleared when setUrl fails; method is
     * set by send or setMethod.
     */
    protected String requestURI, method, requestHost, requestProtocol, requestPath, requestQuery;

    protected byte[] body;

    protected int requestPort;

    /**
     * Both are set by send and reset to null by close; responseReader is non-null only after a
     * send that received status 200.
     */
    protected HttpResponse response = null;

    protected ByteArrayInputStream responseReader = null;

    public HttpRequest(IHttpConnectionHandler connectionHandler, int connectionTimeoutMilliseconds,
            int connectionReadTimeoutMilliseconds) {

        // Headers begin as null and are created lazily by the first accepted setHeaderField call.
        super("HTTP/1.1", null);
        this.connectionHandler = connectionHandler;
        this.connectionTimeoutMilliseconds = connectionTimeoutMilliseconds;
        this.connectionReadTimeoutMilliseconds = connectionReadTimeoutMilliseconds;

    }

    /**
     * requestPath comes from URL.getFile and so includes the query, giving for example "GET /a?b=1
     * HTTP/1.1\r\n".
     */
    private String getRequestLine() {
        final StringBuffer requestLine = new StringBuffer();
        requestLine.append(this.method).append(" ").append(this.requestPath).append(" ").append(
                this.getHttpVersion()).append("\r\n");
        return requestLine.toString();
    }

    private byte[] getgetRequestLineAsBytes() throws UnsupportedEncodingException {
        return getRequestLine().getBytes("ISO_8859_1");
    }

    private boolean isValidRequest() {

        return this.requestProtocol != null
                && (this.requestProtocol.equalsIgnoreCase("http") || this.requestProtocol
                        .equalsIgnoreCase("https"))
                && (this.requestHost != null && this.requestHost.length() > 0)
                && (this.requestPath != null && this.requestPath.length() > 0)
                && (this.requestPort > -1 && this.requestPort < 65535);
    }

    /**
     * Decodes each name=value pair with customUrlDecoder and re-encodes it with URLEncoder, so
     * mixed or partial encodings come out in one consistent form.
     */
    private String sanitizeQueryEncoding(String queryEncoded) {

        String normalizedQueryString = queryEncoded;
        // Null and empty query strings are returned unchanged.
        if (queryEncoded == null || queryEncoded.length() == 0) {
            return queryEncoded;
        }
        final List<GenericPair<String, String>> normalized = new ArrayList<GenericPair<String, String>>();
        try {
            final String[] params = queryEncoded.split("&");
            for (final String param : params) {
                final int separatorPosition = param.indexOf("=");
                // A parameter with no '=' is dropped entirely, so "a=1&flag" keeps only the "a"
                // pair.
                if (separatorPosition == -1) {
                    continue;
                }
                // Only the first '=' separates name from value, so "a=b=c" gives the name "a" and
                // the value "b=c".
                final String rawValue = param.substring(separatorPosition + 1);
                final String rawName = param.substring(0, separatorPosition);
                final String val1 = customUrlDecoder(rawName, "UTF-8");
                final String val2 = customUrlDecoder(rawValue, "UTF-8");
                normalized.add(new GenericPair<String, String>(
                        val1,
                        val2));
            }

            final StringBuilder sb = new StringBuilder();
            final int len = normalized.size();
            final int maxPos = len - 1;
            for (int i = 0; i < len; i++) {
                final GenericPair gp = normalized.get(i);
                // A null part becomes an empty string, so the pair is still written as "name=".
                final String queryParamName = gp.getVal1() == null ? ""
                        : URLEncoder.encode((String) gp.getVal1(), "UTF-8");
                final String queryParamVal = gp.getVal2() == null ? ""
                        : URLEncoder.encode((String) gp.getVal2(), "UTF-8");
                sb.append(queryParamName).append("=").append(queryParamVal);
                // The '&' goes only between pairs, never after the last one.
                if (i < maxPos) {
                    sb.append("&");
                }
            }

            normalizedQueryString = sb.toString();
        } catch (final Exception e) {
            // the original query string is kept
        }
        return normalizedQueryString;

    }

    @Override
    public void close() {
        // Nothing to release when no successful response has been received.
        if (this.responseReader == null) {
            return;
        }
        try {
            this.responseReader.close();
        } catch (final IOException e) {
            Log.e("Error while attempting to close request",
                    e);
        } finally {
            // Clearing in finally drops the response even if closing the stream fails, so later
            // receive calls throw instead of reading stale data.
            this.response = null;
            this.responseReader = null;
        }
    }

    @Override
    public String getBodyAsString() {

        try {
            // The body is decoded as UTF-8; the checked exception is rethrown without being
            // declared.
            return this.body == null ? null : new String(this.body, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }

    }

    @Override
    public byte[] getBodyBytes() {

        return this.body;

    }

    @Override
    public int getBodyBytesCount() {

        return this.body == null ? 0 : this.body.length;

    }

    public String[] getCookies() {

        return getHeaderValues(COOKIE, getHeaders());
    }

    /**
     * Counts only the header lines joined by CRLF, with no trailing CRLF and no request line; for
     * example "A: 1" and "B: 2" give "A: 1\r\nB: 2", which is 10 bytes. That is fewer bytes than
     * serialize writes.
     */
    @Override
    public int getHeaderBytesCount() throws UnsupportedEncodingException {
        int headerBytesCount = 0;
        if (this.headers != null && !this.headers.isEmpty()) {
            final StringBuilder result = new StringBuilder();
            final int count = this.headers.size();
            for (int i = 0; i < count; i++) {
                result.append(this.headers.get(i).toString());
                if (i < count - 1) {
                    result.append("\r\n");
                }
            }

            headerBytesCount = result.toString().getBytes("ISO_8859_1").length;
        }
        return headerBytesCount;

    }

    @Override
    public String getHeaderValueByName(String headerName) {

        return super.getHeaderValueByName(headerName);
    }

    @Override
    public List<HttpHeaderField> getHeaders() {
        // Returns a read-only view, so callers must use setHeaderField to change headers; null
        // means no header has been accepted yet.
        return this.headers == null ? null : Collections
                .unmodifiableList(this.headers);
    }

    public String getHost() {

        return getHeaderValueByName(HOST);
    }

    public String getMethod() {

        return this.method;

    }

    /**
     * Text form of the request for display, with each line ending in CRLF and the body decoded as
     * UTF-8.
     */
    public String getRawRequest() {

        final StringBuilder request = new StringBuilder();
        request.append(method).append(" ").append(requestPath).append(" ").append(
                this.getHttpVersion()).append("\r\n");

        for (final HttpHeaderField field : getHeaders()) {

            request.append(field.toString()).append("\r\n");
        }

        request.append("\r\n");

        if (getBodyBytesCount() > 0) {

            request.append(getBodyAsString());
        }
        return request.toString();

    }

    public String getReferer() {

        return getHeaderValueByName(REFERER);

    }

    public String getRequestPath() {

        return this.requestPath;

    }

    public String getRequestQuery() {

        return this.requestQuery;

    }

    public String getRequestURI() {

        return this.requestURI;

    }

    /**
     * Null before any send, after a failed send, and after close.
     */
    public HttpResponse getResponse() {

        return this.response;

    }

    public String getUserAgent() {

        return getHeaderValueByName(AGENT);

    }

    @Override
    public boolean isAsynchronous() {

        return false;

    }

    /**
     * A null or empty buffer returns 0 without touching the stream. Otherwise the call reads from
     * the status-200 body; at end of stream ByteArrayInputStream returns -1, and an IOException is
     * logged and reported as 0 bytes.
     */
    @Override
    public int receive(final byte[] inputBuffer) {

        int readCount = 0;
        if (inputBuffer == null || inputBuffer.length == 0) {
            return 0;
        }
        // The reader is missing before send, after close, and whenever the last response was not
        // status 200.
        if (this.responseReader == null) {
            throw new NullPointerException(
                    "Invalid response from server, no data to process for this request.");
        }
        try {
            readCount = this.responseReader.read(inputBuffer);
        } catch (final IOException ioe) {
            if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                Log.e("Error while attempting to read response for:  "
                        + this.requestURI, ioe);
            }
        }
        return readCount;

    }

    @Override
    public void send(byte[] bytes) {

        // When setUrl has not produced a valid target, the call returns silently and leaves
        // response and responseReader as they were.
        if (isValidRequest()) {
            this.body = bytes;
            // Any non-null body, even an empty one, switches to POST with a form content type and
            // its length, so the method set earlier through setMethod is overridden here.
            if (this.body != null) {
                this.method = POST;
                this.setHeaderField("Content-Type", "application/x-www-form-urlencoded");
                this.setHeaderField("Content-length", Integer.toString(this.body.length));
            } else {
                this.method = GET;
                // For GET, the content headers left from an earlier POST on this object are
                // removed; names match without regard to case.
                if (this.headers != null) {
                    final Iterator<HttpHeaderField> iterator = this.headers.iterator();
                    while (iterator.hasNext()) {
                        final String name = iterator.next().getHeaderName();
                        if (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-length")) {
                            iterator.remove();
                        }
                    }
                }
            }

            try {
                // Built again on every send; its constructor performs a DNS lookup, and an
                // UnknownHostException from it is handled by the catch below like any other
                // failure.
                final HttpConnectionParameters connParams = new HttpConnectionParameters(
                        this.requestHost,
                        this.requestPort, this.connectionTimeoutMilliseconds,
                        this.connectionReadTimeoutMilliseconds,
                        this.requestProtocol.equalsIgnoreCase("https"));
                this.response = this.connectionHandler.send(this, connParams);
            } catch (final Exception ex) {
                // Every failure, including one thrown by the handler, leaves response null rather
                // than propagating.
                if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.e("Inavlid response for request:"
                            + this.requestURI, ex);
                }
                this.response = null;
            }
            // Reset first so that a reader from an earlier send cannot survive a failed or non-200
            // one; a non-200 response stays available through getResponse but cannot be read with
            // receive.
            this.responseReader = null;
            if (this.response != null && this.response.getStatus() == 200) {
                this.responseReader = new ByteArrayInputStream(this.response.getBodyAsBytes());
            }
        }

    }

    /**
     * Writes the request line, then each header followed by NEWLINE_BYTE_VALUE, then one more
     * NEWLINE_BYTE_VALUE. When there is a body, the raw body bytes follow.
     */
    public byte[] serialize() {

        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();

            baos.write(getgetRequestLineAsBytes());
            // Writes the header list directly in insertion order, so a header replaced through
            // setHeaderField appears at the end.
            final List<HttpHeaderField> serializedHeaders = this.headers;
            if (serializedHeaders != null) {
                final int count = serializedHeaders.size();

                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        baos.write(serializedHeaders.get(i).toString().getBytes("ISO-8859-1"));
                        baos.write(NEWLINE_BYTE_VALUE);
                    }
                }
            }

            // The blank line that ends the header block is written even when there are no headers.
            baos.write(NEWLINE_BYTE_VALUE);
            if (this.body != null && this.body.length > 0) {
                baos.write(this.body);
            }
            return baos.toByteArray();
        } catch (final Exception e) {
            // IOException and the like are rethrown unchecked, so callers of serialize do not have
            // to catch them.
            throw sneakyThrow(e);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (final IOException ioe) {
                    // do-nothing
                }
            }
        }
    }

    @Override
    public void setHeaderField(String headerName, String headerValue) {
        // A null or blank name or value is silently ignored, so a header cannot be cleared by
        // setting it to an empty value.
        if (headerName == null
                || headerName.trim().length() == 0
                || headerValue == null
                || headerValue.trim().length() == 0) {
            return;
        }

        if (this.headers == null) {
            this.headers = new ArrayList<HttpHeaderField>();
        } else {

            // Every existing header whose name matches without regard to case is removed before
            // the new one is appended; setting "host" to "a" and then "Host" to "b" leaves the
            // single header "Host: b".
            final Iterator<HttpHeaderField> iterator = this.headers.iterator();
            while (iterator.hasNext()) {
                if ((iterator.next()).getHeaderName().equalsIgnoreCase(headerName)) {
                    iterator.remove();
                }
            }
        }
        this.headers.add(new HttpHeaderField(headerName, headerValue));
    }

    @Override
    public void setMethod(String newMethod) {
        // Only GET and POST are accepted, ignoring case, and the value is stored as given, so
        // "get" stays lowercase; send replaces the method anyway.
        if (newMethod == null
                || (!newMethod.equalsIgnoreCase(POST) && !newMethod.equalsIgnoreCase(GET))) {
            return;
        }
        this.method = newMethod;
    }

    @Override
    public void setUrl(String url) {

        // A null URL is ignored and leaves the previous target in place.
        if (url != null) {
            URL newURL = null;
            String newHost = null;
            String requestProtocolNew = null;
            String newURLPath = null;
            int newURLPort = -1;

            try {
                newURL = new URL(url);

                requestProtocolNew = newURL.getProtocol();
                newHost = newURL.getHost();
                newURLPort = newURL.getPort();
                // URL.getPort returns -1 when no port is given, which passes this check; a
                // rejected protocol, host or port returns early and leaves all earlier state
                // unchanged.
                if (requestProtocolNew == null
                        || !(requestProtocolNew.equalsIgnoreCase("http") || requestProtocolNew
                                .equalsIgnoreCase("https"))
                        || (newHost == null || newHost.length() <= 0) || (newURLPort <= -2 || newURLPort > 65535)) {
                    return;
                }

                this.requestURI = newURL.toString();
                this.requestHost = newHost;
                this.requestProtocol = requestProtocolNew.toLowerCase();

                // A missing port falls back to the scheme default, 80 for http and 443 for https.
                if (newURLPort == -1) {
                    this.requestPort = this.requestProtocol.equals("http") ? 80 : 443;
                } else {
                    this.requestPort = newURLPort;
                }
                newURLPath = newURL.getFile();

                if (newURLPath == null || newURLPath.length() == 0) {
                    newURLPath = "/";
                }

                this.requestPath = newURLPath;
                this.requestQuery = newURL.getQuery();
                this.setHeaderField(HOST,
                        newHost);
            } catch (final Exception e) {
                if (Logger.isLoggable(TAG, android.util.Log.ERROR)) {
                    Log.e("Error while attempting to set url :"
                            + url + " for request", e);
                }
                // A malformed URL clears the whole target and every header, including headers set
                // before this call, so send does nothing afterwards until a valid URL is set.
                this.requestURI = null;
                this.requestProtocol = null;
                this.requestQuery = null;
                this.requestPath = null;
                this.requestHost = null;
                this.requestPort = -1;
                if (this.headers != null) {
                    this.headers.clear();
                }
            }

        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        final StringBuilder result = new StringBuilder();
        result.append("URI: ").append(this.requestURI);
        result.append(" || PORT: ").append(this.requestPort);
        result.append(" || Method: ").append(this.method);

        // count is the index of the last header, so headers are joined with ';' and the last one
        // has no trailing separator; an empty list gives -1 and no header section.
        final int count = this.headers == null ? -1 : this.headers.size() - 1;
        if (count >= 0) {
            result.append(" || Headers: ");

            for (int i = 0; i < count; i++) {
                result.append(this.headers.get(i)).append(";");
            }

            result.append(this.headers.get(count));
        }

        if (getBodyBytesCount() > 0) {
            result.append(" || bytes in body: ").append(getBodyBytesCount());
        }

        return result.toString();

    }

    /**
     * Rethrows the given exception unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
