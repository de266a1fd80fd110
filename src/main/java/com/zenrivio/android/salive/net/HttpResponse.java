/*
 * Holds a received HTTP response: status, headers, body, the original request URI and timing
 * figures. The constructor derives the redirect flag and the header and body byte counts once, so
 * later calls only return stored values. The remaining methods rebuild the raw response text and
 * bytes or expose selected headers, such as Set-Cookie values.
 */
package com.zenrivio.android.salive.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class HttpResponse extends Http {

    public static final String WWW_AUTHENTICATE = "WWW-Authenticate";

    public static final String SERVER = "Server";

    public static final String SET_COOKIE = "Set-Cookie";

    public static final String LOCATION = "Location";

    public static final String ETAG = "ETag";

    public static final String CONTENT_LOCATION = "Content-Location";

    public static final String CACHE_CONTROL = "Cache-Control";

    public static final String PRAGMA = "Pragma";

    public static final String EXPIRES = "Expires";

    private final String statusLine;

    private final boolean isRedirect;

    private final int statusNumber, headerBytesCount, bodyBytesCount;

    private final long elapsedHeaderReadTime, elapsedBodyReadTime;

    private final String requestURI;

    private final byte[] body;

    public HttpResponse(String httpVersion, String statusLine, int get,
            String originalRequestURI,
            List<HttpHeaderField> headers, byte[] body) {
        // Both elapsed times are recorded as 0 ms.
        this(httpVersion, statusLine, get, originalRequestURI, headers, 0L, body, 0L);
    }

    public HttpResponse(String httpVersion, String statusLine, int get,
            String originalRequestURI,
            List<HttpHeaderField> headers, long headerReadElapsedTime, byte[] body,
            long bodyReadElapsedTime) {
        super(httpVersion, headers);
        this.elapsedHeaderReadTime = headerReadElapsedTime;
        this.statusLine = statusLine;
        this.statusNumber = get;
        // Any status from 300 to 399 counts as a redirect; 304 is included as well.
        this.isRedirect = (this.statusNumber >= 300 && this.statusNumber < 400);
        // The status line is measured in the platform default charset and added to the count that
        // countHeaderBytes gives for the headers.
        this.headerBytesCount = (statusLine != null ? statusLine.getBytes().length : 0)
                + countHeaderBytes(headers);
        this.requestURI = originalRequestURI;
        this.body = body;
        this.elapsedBodyReadTime = bodyReadElapsedTime;
        this.bodyBytesCount = body != null ? body.length : 0;
    }

    /**
     * @return the body
     */
    public byte[] getBodyAsBytes() {
        // Returns the stored array itself, so changes a caller makes to it also change this
        // response's body.
        return this.body == null ? null : this.body;
    }

    /**
     * @return body as a string, UTF-8 is used for conversion
     */
    @Override
    public String getBodyAsString() throws IOException {
        return getBodyAsString("UTF-8");
    }

    /**
     * @return body as a string, encoding is used for conversion
     */
    public String getBodyAsString(String encoding)
            throws IOException {
        if (this.body == null) {
            return null;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(this.body);
        // Decodes with the given charset name, which must be one the platform supports.
        return baos.toString(encoding);
    }

    @Override
    public byte[] getBodyBytes() {
        // Always returns an empty array; the received body is available through getBodyAsBytes.
        return new byte[0];
    }

    @Override
    public int getBodyBytesCount() {

        return this.bodyBytesCount;

    }

    /**
     * @return the elapsed body read time
     */
    public long getElapsedBodyReadTime() {
        return this.elapsedBodyReadTime;
    }

    /**
     * @return the elapsed body read time in seconds
     */
    public long getElapsedBodyReadTimeSec() {
        // Integer division truncates, so 1999 ms gives 1 second, and a value of zero or below
        // gives 0.
        return this.elapsedBodyReadTime > 0 ? this.elapsedBodyReadTime / 1000 : 0;
    }

    /**
     * @return the timeElapsed in milliseconds
     */
    public long getElapsedHeaderReadTime() {
        return this.elapsedHeaderReadTime;
    }

    /**
     * @return the timeElapsed in seconds
     */
    public long getElapsedHeaderReadTimeSec() {

        return this.elapsedHeaderReadTime > 0 ? this.elapsedHeaderReadTime / 1000 : 0;
    }

    /**
     * @return the headerBytesCount
     */
    @Override
    public int getHeaderBytesCount() {

        return this.headerBytesCount;

    }

    /**
     * @return boolean value indicating if the response is a redirect
     */
    public boolean getIsRedirect() {
        return this.isRedirect;
    }

    /**
     * Reads the first eight body bytes as a big-endian long, with body[0] most significant: i=7 is
     * shifted by 0 bits and i=0 by 56. The body must hold at least eight bytes.
     */
    public long getMagicNumber() {
        long tMagicNumber = 0L;

        final int end = 7;
        for (int i = end; i >= 0; i--) {
            // Masking with 0xFFL stops sign extension, so a byte such as -1 contributes 0xFF and
            // not a run of one bits.
            tMagicNumber |= (this.body[i] & 0xFFL) << (end - i) * 8;
        }
        return tMagicNumber;
    }

    /**
     * @return original request URL string
     */
    public String getOriginalRequestURI() {

        return this.requestURI;

    }

    /**
     * @return the raw response including both response line and headers and body
     * @throws IOException
     */
    public byte[] getRawResponseBytes() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The header text is encoded as ISO-8859-1, matching how requests serialize their headers,
        // and a null body adds no bytes.
        final byte[] responseLinesAndHeaders = getRawResponseHeader().getBytes("ISO_8859_1");
        baos.write(responseLinesAndHeaders != null ? responseLinesAndHeaders : "".getBytes());
        baos.write(this.body != null ? this.body : "".getBytes());
        return baos.toByteArray();
    }

    /**
     * Rebuilds the status line, one CRLF-terminated line per header and the empty line that ends
     * the header block.
     */
    public String getRawResponseHeader() {

        final StringBuffer result = new StringBuffer();
        result.append(getStatusLine()).append("\r\n");

        for (final HttpHeaderField field : getHeaders()) {
            result.append(field.toString()).append("\r\n");

        }

        result.append("\r\n");

        return result.toString();
    }

    public String[] getSetCookies() {

        // Collects every Set-Cookie value, since a response may carry several.
        final String[] setCookies = getHeaderValues(SET_COOKIE, getHeaders());

        return setCookies == null ? null : setCookies;
    }

    /**
     * @return status code integer
     */
    public int getStatus() {
        return this.statusNumber;
    }

    /**
     * @return status line string
     */
    public String getStatusLine() {
        return this.statusLine;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("Status line: ").append(getStatusLine());
        result.append(" || Original request uri: ").append(this.requestURI);

        // The body size is shown only when the body is non-empty.
        if (this.bodyBytesCount > 0) {
            result.append(" || bytes in body: ").append(this.bodyBytesCount);
        }

        return result.toString();
    }

}
