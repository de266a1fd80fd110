package com.zenrivio.android.salive.net;

import com.intel.android.log.Logger;
import com.zenrivio.android.salive.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTP connection handler that communicates with an HTTP backend via either Transport Control
 * Protocol (TCP) or Secure TCP. Note that this class is thread safe.
 * 
 * 
 */
final public class HttpConnectionHandler implements IHttpConnectionHandler {
	// Default timeout in ms for tcp connection
	public static final int DEFAULT_TCP_CONNECTION_TIMEOUT = 10 * 1000;
	// Default timeout in ms for socket read activity
	public static final int DEFAULT_TCP_SO_TIMEOUT = 10 * 1000;
	// Default total connection attempts (including first)
	public static final int DEFAULT_TCP_CONNECTION_RETRY_COUNT = 2;
	// SSL protocols tried in order when creating the SSL context; the first
	// supported one is used.
	private static final String[] SUPPORTED_SSL_PROTOCOLS = {"TLS", "TLSv1"};

	/**
	 * Length of the throttle window in ms.
	 */
	private static final long millisecond = 1000;

	// Regular expression for a valid v4 IP address
	public static final Pattern VALID_IP_PATTERN_V4 = Pattern.compile(
			"(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");

    // TCP protocol literal
    public static final String TCP_PROTOCOL = "TCP";

    private final boolean isSecureTCPEnabled;
    private SocketFactory secureFactory;

    // Total amount of open tcp sockets
	private final AtomicInteger openTCPSockets = new AtomicInteger(0);

	/**
	 * Total amount of attempted request not counting retrys.
	 */
	private final AtomicInteger requestCounter = new AtomicInteger(0); // Attempted/Current request
	
	// Maximum number of requests allowed per second
	private final int maxRrequestsPerSecond;

	// Timestamp of the last request attempt
	private long lastRequestTime = 0;

	// Current number of attempted requests
	private int throttledRequestCounter = 0;
	
	// An executor for handling asynchronous requests
	private final ExecutorService threadExecutor;
	
	private static final String TAG = "HttpConnectionHandler";

	/**
	 * Constructor
	 * 
	 * @param maxRequestsPerSecond
	 *            The maximum number of requests allowed per second
	 */
	public HttpConnectionHandler(int maxRequestsPerSecond) {
        // No client certificate and no executor, so asynchronous requests are unsupported.
        this(null, null, maxRequestsPerSecond, null);
	}

	/**
	 * Constructor
	 *
	 * @param maxRequestsPerSecond
	 *            The maximum number of requests allowed per second
	 * @param threadExecutor
	 *            Thread executor for asynchronous requests
	 */
	public HttpConnectionHandler(int maxRequestsPerSecond, ExecutorService threadExecutor) {
		this(null, null, maxRequestsPerSecond, threadExecutor);
	}
	
    /**
     * Constructor
     *
     * @param clientCertificate
     *          Client certificate in p12 format or null if non are used
     * @param clientCertificatePassword
     *          The client certificate password or null if client certificate is null
     * @param maxRequestsPerSecond
     *          The maximum number of requests allowed per second
     */
    public HttpConnectionHandler(byte[] clientCertificate, String clientCertificatePassword, int maxRequestsPerSecond) {
        this(clientCertificate, clientCertificatePassword, maxRequestsPerSecond, null);
    }

	/**
	 * Constructor
	 *
	 * @param clientCertificate
	 *          Client certificate in p12 format or null if non are used
	 * @param clientCertificatePassword
	 *          The client certificate password or null if client certificate is null
	 * @param maxRequestsPerSecond
	 *          The maximum number of requests allowed per second
	 * @param threadExecutor
	 *          Thread executor for asynchronous requests
	 */
	public HttpConnectionHandler(byte[] clientCertificate, String clientCertificatePassword, int maxRequestsPerSecond, ExecutorService threadExecutor) {
		boolean secureTCPEnabled = false;
		try {
			// TLS failure does not fail construction. Plain TCP still works, and secure requests
			// get a null socket from connect.
			prepareTLS(clientCertificate, clientCertificatePassword);
			secureTCPEnabled = true;
		} catch (Exception e) {
			Log.e("SSL CONNECTION NOT SUPPORTED!", e);
		}
		// Fixed at construction. Secure support is never retried later.
		isSecureTCPEnabled = secureTCPEnabled;
		this.maxRrequestsPerSecond = maxRequestsPerSecond;
		this.threadExecutor = threadExecutor;
	}

	/**
	 * Decrement the open socket counter.
	 * 
	 * @return The count after the decrement
	 */
	public int decrementOpenTCPSocketCount() {
		return openTCPSockets.decrementAndGet();
	}
	
	@Override
	public void delegateAsynchResponse(final HttpRequest request, final HttpConnectionParameters connectionParameters, final IHttpAsyncResponseDelegate delegate) {

		// Fails fast when no executor was given, before any thread is started.
		if (threadExecutor == null) {
			throw new UnsupportedOperationException("No thread executor specified");
		}

		// Call send on the executor
		threadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = null;
				try {
					response = send(request, connectionParameters);
					
				} catch (Exception ex) {
					// After onException the finally block still calls onResponseRecieved, with
					// null, so the delegate hears from both callbacks on failure.
					delegate.onException(ex);
					return;
				} finally {
					// Return the response. Sending null for any error.
					delegate.onResponseRecieved(response);
				}
			}
		});
	}

	/**
	 * Returns whether or not secure TCP connections are supported.
	 * 
	 * @return True if supported, false if not
	 */
	public boolean getIsSecureTCPEnabled() {
		return isSecureTCPEnabled;
	}

	/**
	 * Returns the count of currently open tcp sockets.
	 * 
	 * @return The current open tcp socket count
	 */
	public int getOpenTCPSocketsCount() {
		return openTCPSockets.get();
	}

	/**
	 * Connect to the host using the specified connection parameters.
	 * 
	 * @param params
	 *            The connection parameters to use
	 * @return A socket connected to the specified host or null if a secure connection is requested but not supported
	 * @throws IOException
	 *             If the socket could not be created or connected
	 */
    private Socket connect(HttpConnectionParameters params) throws IOException {

        final int port;
        final Socket socket;

        // Get the port
        port = params.getPortNumber();

        // Create the socket
        if (params.getIsSecure()) {
            if (!isSecureTCPEnabled) {
                return null;
            }
            socket = secureFactory.createSocket();
        } else {
            socket = new Socket();
        }

        // Set keep alive
        socket.setKeepAlive(params.getKeepAlive());

        // The connect timeout applies to the TCP connect only. The read timeout is set after the
        // connection is made.
        InetSocketAddress inetSocketAddress = new InetSocketAddress(params.getInetAddress(), port);
        SocketAddress socketAddress = inetSocketAddress;
        socket.connect(socketAddress, params.getConnectionTimeout());

        // The SO_TIMEOUT with a value of 0 specifies a timeout of
        // infinity. Should not happen with the default values, note
        // that read blocks till timeout or socket is closed...
        socket.setSoTimeout(params.getSoTimeout());

        // Verify that the server certificate matches the requested host
        if (params.getIsSecure()) {
            // Only secure sockets reach here, and the factory creates SSL sockets, so the cast
            // holds.
            verifyPeerHost((SSLSocket) socket, inetSocketAddress.getHostString());
        }

        // Increment the open socket count
        openTCPSockets.incrementAndGet();

        // The open-socket count is raised only after connect and host verification succeed, so
        // each socket returned here must be matched by exactly one decrement.
        return socket;
    }

    /**
     * Performs the handshake and checks the server certificate against the host name.
     */
    private static void verifyPeerHost(SSLSocket socket, String host) throws IOException {
        try {
            // The handshake is forced here so a session exists before the hostname check, and
            // handshake errors surface on connect rather than on first write.
            socket.startHandshake();
            // Uses the platform default hostname verifier against the name or literal the address
            // was built from.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                throw new SSLPeerUnverifiedException("Server certificate does not match host " + host);
            }
        } catch (IOException e) {
            // The socket is closed before rethrowing, because connect has not counted it yet and
            // the caller gets no reference to close.
            try {
                socket.close();
            } catch (IOException closeException) {
            }
            throw e;
        }
    }

	/**
	 * Create an Http response object from an input stream containing server response to an Http request.
	 * 
	 * @param req
	 *            HTTP request
	 * @param stream
	 *            Input stream containing Http response to be parsed
	 * @param maxBodyBytes
	 *            Max number of bytes to consume for the body of the response
	 * @return A new HttpResponse object
	 */
	private static HttpResponse getResponse(HttpRequest req, BufferedInputStream stream, int maxBodyBytes) throws IOException {

		int status = 0;

		// Reads the status line, must be the first line in response
		String statusLine = null;
		Matcher statusMatcher;
		boolean isHttp11 = false;
		ArrayList<HttpHeaderField> headers = new ArrayList<HttpHeaderField>();

		// Iterate over the HTTP lines
		long netTime = System.currentTimeMillis();
		// Loops until a status line parses or the stream fails, and keeps looping while the status
		// is 100, so interim Continue responses are skipped. Their headers are appended to the
		// same list as the final response's. Example: "HTTP/1.1 100 Continue", a blank line, then
		// "HTTP/1.1 200 OK" ends with status 200.
		while (status != -1 && statusLine == null || status == 100) {
			// Read the next http line
			statusLine = readSingleHeaderLine(stream);

			// Validate
			if (statusLine == null) {
				status = -1;
				continue;
			}
			
			// Any line that mentions "HTTP/1.1" marks the response as 1.1. Otherwise 1.0 is
			// assumed.
			isHttp11 = ((statusLine != null) && statusLine.contains("HTTP/1.1")) ? true : false;
			statusMatcher = Http.STATUS_LINE_PATTERN.matcher(statusLine);
			if (statusMatcher.matches()) {
				// Get status
				status = Integer.parseInt(statusMatcher.group(1));
				// Get the headers
				readResponseHeaders(stream, headers);
			} else {
				status = -1;
			}
		}

		// Covers reading the status line and headers, including any 100 Continue responses.
		netTime = System.currentTimeMillis() - netTime;

		// A status of -1 means no valid status line was read
		if (status == -1)
			return new HttpResponse("HTTP/1.0", 
					statusLine, status, req.getRequestURI(), headers, null);

		final HttpResponse result;

		// We have at least one header
		if (headers.size() > 0) {

			// Read the body into the output stream
			ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
			long parseTime = System.currentTimeMillis();
			int contentLength = -1; 
			try {
				// A missing or non-numeric Content-length leaves -1, meaning the length is
				// unknown.
				contentLength = Integer.parseInt(Http.getHeaderValue("Content-length", headers));
			} catch (Exception e) {
				// Missing or malformed, the content length stays unknown
			}
			readResponseBody(contentLength, Http.getHeaderValue("Content-Encoding", headers), 
					Http.getHeaderValue("Transfer-Encoding", headers), stream, bodyStream, maxBodyBytes);

			parseTime = System.currentTimeMillis() - parseTime;

			// Create the response
			byte[] bodyAsBytes = bodyStream.toByteArray();

			result = new HttpResponse(isHttp11 ? "HTTP/1.1" : "HTTP/1.0", statusLine, status, req.getRequestURI(), 
					headers, netTime, bodyAsBytes, parseTime);
		} else { // 0 headers were found
			result = new HttpResponse(isHttp11 ? "HTTP/1.1" : "HTTP/1.0", statusLine, status, req.getRequestURI(), headers, null);
		}

		return result;
	}

	/**
	 * Indicates whether the specified string is the <b>.(dot)</b> separated numerical labels that represent a valid IP address.
	 * 
	 * @param value
	 *            The value of the IP address the caller wishes to validate.
	 * 
	 * @return True if a valid IPV-4 address was passed, else otherwise.
	 */
	public static boolean isValidV4IP(String value) {
		Matcher m = VALID_IP_PATTERN_V4.matcher(value);
		return m.matches();
	}
	
	/**
	 * Prepares the TLS connection
	 * @throws Exception 
	 */
	private void prepareTLS(byte [] clientCertificate, String password) throws Exception{
		// Set up the secure factory
		secureFactory = GlobalTrustManager.getTrustAllCertsContext(clientCertificate, password).getSocketFactory();
	}

	/**
	 * Read all of the remaining data from an InputStream.
	 * 
	 * @param contentLength
	 *            The content length indicated in the HTTP message
	 * @param contentEncondingHeaderValue
	 *            The content encoding indicated in the HTTP message
	 * @param transferEncoding
	 *            The transfer encoding indicated in the HTTP message
	 * @param in
	 *            The server response to be parsed
	 * @param outStream
	 *            Output stream to write parsed response
	 * @param maxByteRead
	 *            The maximum number of bytes that should be read from the InputStream
	 */
	private static void readResponseBody(final int contentLength, final String contentEncondingHeaderValue, final String transferEncoding, final BufferedInputStream in,
			final ByteArrayOutputStream outStream, final int maxByteRead) throws IOException {
		boolean chunked = transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked");
		boolean gzip = contentEncondingHeaderValue != null && (contentEncondingHeaderValue.equalsIgnoreCase("gzip") || contentEncondingHeaderValue.equalsIgnoreCase("x-gzip"));

		byte[] buf = null;
		InputStream inStream = null;

		// Unknown length with no cap reads until the server closes the stream, which may block
		// until the socket read timeout.
		if (contentLength == -1 && maxByteRead <= 0) {
			buf = new byte[1024];
			inStream = in;
		} else {
			int maxbytes;
			if (maxByteRead > 0 && (contentLength > maxByteRead || contentLength == -1))
				maxbytes = maxByteRead;
			else
				maxbytes = contentLength;

			// The metered stream sits under the chunked and gzip decoders, so the byte limit
			// counts raw bytes as received, not decoded ones. Example: Content-length 5000 with a
			// 2048 cap meters 2048 bytes through a 1024-byte buffer.
			inStream = new MeteredInputStream(in, maxbytes);
			// The buffer never exceeds 1024 bytes and shrinks to the expected size for short
			// bodies, e.g. a 300-byte body uses a 300-byte buffer.
			buf = new byte[(maxbytes >= 1024) ? 1024 : maxbytes];
		}

		int next;
		// Chunk framing is removed before decompression, because gzip data is carried inside the
		// chunks.
		if (chunked)
			inStream = new ChunkedInputStream(inStream);

		if (gzip)
			inStream = new GZIPInputStream(inStream);

		while ((next = inStream.read(buf)) != -1) {
			outStream.write(buf, 0, next);
		}

		// Closing the outer stream also closes the socket's input below it. The socket is closed
		// by send anyway.
		inStream.close();
		outStream.close();
	}

	/**
	 * Read the HTTP headers. This method should be called after the first line of the response is read since found headers are immediately added to the headers array list
	 * 
	 * @param stream
	 *            Server response stream
	 * @param headers
	 *            Result list containing all read headers
	 */
	private static void readResponseHeaders(BufferedInputStream stream, ArrayList<HttpHeaderField> headers) throws IOException {

		int next;
		boolean done = false;

		StringBuilder builder = new StringBuilder();
		String headerName = null;

		// While we aren't at the empty line
		while (!done) {
			next = stream.read();

			if (next == -1)
				break;

			// We're at the end of the header name, grab the value
			if (next == ':' && headerName == null) {
				// Header names are kept as sent, without trimming. Only values are trimmed.
				headerName = builder.toString();
				builder.setLength(0);
			}
			// We're at the end of the line
			else if (next == '\n') {
				// If the current header is null then we're at the end
				if (headerName == null) {
					// An empty line, or one with no ':', ends the header block.
					done = true;
					continue;
				}

				// Get the header value out of the result array
				String headerValue = builder.toString().trim();

				// Append to the result list
				headers.add(new HttpHeaderField(headerName, headerValue));

				// Clear the header name
				headerName = null;

				// Reset the buffer
				builder.setLength(0);
			}
			// This is probably just part of the header name or header value
			else {
				// Bytes are taken as single chars, so header text is treated as ISO-8859-1. A '\r'
				// before '\n' stays in the builder and is removed by the trim of the value.
				builder.append((char) next);
			}
		}
	}

	/**
	 * Read a single line of Http and return the result.
	 * 
	 * @param stream
	 *            Server response stream
	 * @return The string value of the first http line on the response stream. The value does not include the trailing carriage return.
	 */
	private static String readSingleHeaderLine(BufferedInputStream stream) throws IOException {

		StringBuilder result = new StringBuilder();

		int c;
		while ((c = stream.read()) != -1 && (char) c != '\n') {
			result.append((char) c);
		}

		// The trim drops the '\r' of a CRLF line ending. At end of stream this returns an empty
		// string, never null.
		return result.toString().trim();
	}

	/**
	 * A Secure socket layer trust manager that provides protection from man in the middle attacks by performing standard certificate validation.
	 */
	private static class GlobalTrustManager implements X509TrustManager {

		/**
		 * The default trust manager's checks will be applied.
		 */
		private X509TrustManager standardTrustManager = null;

		/**
		 * Constructor
		 * 
		 * @param keyStore
		 *            The key store to for the default trust manager to use to validate the server certificate
		 * @throws NoSuchAlgorithmException 
		 * @throws KeyStoreException 
		 */
		public GlobalTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
			TrustManagerFactory factory = null;
			String algo = TrustManagerFactory.getDefaultAlgorithm();
			factory = TrustManagerFactory.getInstance(algo);
			// A null key store makes the factory use the platform's default trusted certificates.
			factory.init(keyStore);
			TrustManager[] trustmanagers = factory.getTrustManagers();
			if (trustmanagers.length == 0) {
				throw new NoSuchAlgorithmException("no trust manager found");
			}
			// Only the first trust manager is used. It is expected to be an X509 one, otherwise
			// the cast fails.
			standardTrustManager = (X509TrustManager) trustmanagers[0];

		}

		/**
		 * Creates an SSL context that validates server certificates with the default trust manager
		 * 
		 * @param clientCertificate
		 *            Client certificate in p12 format or null if non are used
		 * @param password
		 *            The client certificate password or null if client certificate is null
		 * @return The SSL context
		 * @throws Exception
		 */
		public static SSLContext getTrustAllCertsContext(byte [] clientCertificate, String password) throws Exception {
			SSLContext context = null;

			// Find a supported SSL context
			for (int i = 0; (i < SUPPORTED_SSL_PROTOCOLS.length) && (context == null); i++) {
				// An unavailable protocol is logged and the next one in the list is tried.
				try {
					context = SSLContext.getInstance(SUPPORTED_SSL_PROTOCOLS[i]);
				} catch (Exception e) {
					if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.ERROR)) {
						Log.e("Protocol :" + SUPPORTED_SSL_PROTOCOLS[i] + " not supported");
					}
				}
			}

			if (context == null) {
				throw new Exception("NO supported https protocols found!");
			}

			KeyManager[] keyManager = null;
			if (clientCertificate != null) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// The same password unlocks both the PKCS12 store and its private keys.
				char [] passwordArray = (password == null) ? null : password.toCharArray();
				ks.load(new ByteArrayInputStream(clientCertificate), passwordArray);
				kmf.init(ks, passwordArray);
				keyManager = kmf.getKeyManagers();
			}
			// Server chains are checked by the default trust manager. The key managers stay null
			// when no client certificate is given.
			context.init(keyManager, new TrustManager[] { new GlobalTrustManager(null) }, new SecureRandom());
			return context;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			standardTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			standardTrustManager.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return standardTrustManager.getAcceptedIssuers();
		}
	}

	/**
	 * Throttle the request rate. Ensures that no more than the specified number of requests are sent per second.
	 */
	private synchronized void throttle() {
		// Get the time since last request
		long delta = System.currentTimeMillis() - lastRequestTime;

		// Is it still within a second
		if (delta < millisecond) {
			// Increment throttled request counter if not over the limit
			if (throttledRequestCounter < maxRrequestsPerSecond) {
				throttledRequestCounter++;
			} else {
				// Wait for the rest of the second
				try {
					// The lock is held while sleeping, so other senders wait as well until the
					// one-second window ends.
					Thread.sleep(millisecond - delta);
				} catch (InterruptedException ie) {
				}
				// The request that waited counts as the first one of the new window.
				throttledRequestCounter = 1;
			}

			// Set the last response time
			lastRequestTime = System.currentTimeMillis();
		} else {
			// A new window starts with this request
			throttledRequestCounter = 1;
			lastRequestTime = System.currentTimeMillis();
		}
	}

	/**
	 * Validate the data on the specified input stream as being HTTP data.
	 * 
	 * @param stream
	 *            The stream to be validated.
	 * @return True if the data on the specified stream is valid, else otherwise.
	 */
	private static boolean validateHttpStream(BufferedInputStream stream) throws IOException {
		// The first 7 bytes are compared with "HTTP/1.". The eighth is read but not checked.
		byte[] copy = new byte[8];

		// Read some of the data (but don't mangle it too much)
		stream.mark(10);
		int len = stream.read(copy, 0, copy.length);
		// Resets to the mark, so the status line is still there for getResponse.
		stream.reset();

		// If we hit the end of the stream then return false
		if (len == -1)
			return false;

		// Compare the beginning of the stream to 'HTTP/1.' and return true if they're
		// equal
		byte[] template = "HTTP/1.".getBytes();
		for (int i = 0; i < 7; ++i) {
			if (copy[i] != template[i])
				return false;
		}

		return true;
	}

	// Core method that perform the actual communication using sockets
	@Override
	public HttpResponse send(final HttpRequest request, final HttpConnectionParameters connectionParameters) {

		final int connectionRetryCount = connectionParameters.getConnectionRetryCount();

		HttpResponse response = null;
		Socket socket = null; // Use of different socket, connection for every connection!
		boolean complete = false;
		OutputStream out = null;
		BufferedInputStream in = null;
		Exception ex = null;
		boolean validResponse = false;
		// Counted once per send call, not per retry.
		requestCounter.incrementAndGet();

		if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.DEBUG)) {
			Log.d("Attempting to connect to: " + request.getRequestURI());
		}

		// For the number of retry counts we must perform send query to server
		// and read back it response
		for (int attempt = 1; attempt <= connectionRetryCount && !complete; attempt++) {
			// Reset per attempt so an earlier failure cannot decide this attempt's outcome.
			validResponse = false;
			ex = null;
			try {
				long startTime;

				// Trottle down the number of requests that we are getting
				if (this.maxRrequestsPerSecond > 0)
					throttle();

				// Init the tcp stack!
				// Get a socket and verify it was created
				startTime = System.currentTimeMillis();
				socket = connect(connectionParameters);
				// Null means a secure connection was requested but TLS setup failed in the
				// constructor. This still uses up an attempt.
				if (socket == null) {

					if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.ERROR)) {
						Log.e("Connect to: " + request.getRequestURI() + " failed socket is null");
					}

					complete = false;
					continue;
				}
				
				if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.DEBUG)) {
					Log.d("Connect to: " + request.getRequestURI() + " successful, took " +
							(System.currentTimeMillis() - startTime) + " ms");
					Log.d("Start data send to: " + request.getRequestURI() + " request:" + request.getRawRequest());
				}

				// Start data send to server
				startTime = System.currentTimeMillis();

				// Create output stream
				out = new BufferedOutputStream(socket.getOutputStream(), 8192);
				// The whole serialized request is flushed before any response is read.
				out.write(request.serialize());
				out.flush();

				if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.DEBUG)) {
					Log.d("Sent data to: " + request.getRequestURI() + ", took " + (System.currentTimeMillis() - startTime) + " ms");
					Log.d("Start response read from: " + request.getRequestURI());
				}
				startTime = System.currentTimeMillis();

				// Wrap inputstream and read data from server
				in = new BufferedInputStream(socket.getInputStream(), 8192);
				// Non-HTTP data leaves the response unparsed, and the attempt counts as invalid.
				final boolean validatedHttpStream = validateHttpStream(in);
				if (validatedHttpStream)
					response = getResponse(request, in, connectionParameters.getMaxBodyBytes());

				validResponse = validatedHttpStream;

				if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.DEBUG)) {
					Log.d("Response recieved from " + request.getRequestURI() + 
							" response body: " + ((response != null && response.getBodyAsBytes() != null) ? new String(response.getBodyAsBytes()) : null) + ", took " +
							(System.currentTimeMillis() - startTime) + " ms");
				}

			} catch (Exception e) {

				ex = e;
				// Log the error
				if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.ERROR)) {
					Log.e("Error on connection attempt #" + attempt + " for request: " + request, e);
				}

			} finally {

				// Close the input and the output streams
				if (out != null)
					try {
						out.close();
						out = null;
					} catch (Exception e) {
						out = null;
					}
				if (in != null)
					try {
						in.close();
						in = null;
					} catch (Exception e) {
						in = null;
					}

				// Close the socket
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
					} finally {
						// Runs even if close fails, keeping the open-socket count paired with the
						// increment in connect.
						decrementOpenTCPSocketCount();
						socket = null;
					}
				}
			}
			
			// An attempt succeeds only with a stream that starts like HTTP, no exception, and a
			// parsed response. Anything else goes to the next attempt.
			complete = (validResponse && ex == null && response != null);
			if (complete) {
				if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.DEBUG)) {
					Log.d("Response for: " + request.getRequestURI() + "was valid");
				}
			} else if (attempt == connectionRetryCount && ex != null) {
				// On the last attempt the failure propagates unchanged, even if it is a checked
				// exception. Earlier failures are only logged.
				throw rethrow(ex); // We reach the maximum retry connection count : rethrow exception
			} else {
				if (Logger.isLoggable("HttpConnectionHandler", android.util.Log.DEBUG)) {
					Log.d("Response for: " + request.getRequestURI() + "was not valid");
				}
				
			}
		}

		// Reached when no attempt threw on the final try. The result may be null, e.g. when every
		// attempt got a null socket because secure TCP is unavailable.
		return response;
	}

	// Throws the given exception without it being declared by the caller
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so checked exceptions pass without a
		// throws clause. The return type lets callers write "throw rethrow(e)" as a terminating
		// statement.
		throw (T) thrown;
	}
}
