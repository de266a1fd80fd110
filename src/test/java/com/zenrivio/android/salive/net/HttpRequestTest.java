package com.zenrivio.android.salive.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivio.wp.sdk.IHttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The lookup SDK's own HTTP client against a one-shot server on this machine: the request as
 * written on the wire, a skipped "100 Continue", and a chunked body.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private static final String RESPONSE = "HTTP/1.1 100 Continue\r\n\r\n"
            + "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: text/plain\r\n\r\n"
            + "5\r\nhello\r\n6;ext=1\r\n world\r\n0\r\nX-Trailer: t\r\n\r\n";

    @Test
    public void postsAndReadsChunkedBody() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final AtomicReference<String> received = new AtomicReference<String>();
        final Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = server.accept()) {
                    final InputStream in = s.getInputStream();
                    final ByteArrayOutputStream req = new ByteArrayOutputStream();
                    // headers up to the empty line, then the 4-byte body
                    while (!req.toString("ISO-8859-1").contains("\r\n\r\n")) {
                        req.write(in.read());
                    }
                    for (int i = 0; i < 4; i++) {
                        req.write(in.read());
                    }
                    received.set(req.toString("ISO-8859-1"));
                    final OutputStream out = s.getOutputStream();
                    out.write(RESPONSE.getBytes("ISO-8859-1"));
                    out.flush();
                } catch (Exception e) {
                    received.set("server failed: " + e);
                }
            }
        });
        serverThread.start();

        final IHttpRequest request = new HttpRequestFactory(5000, 5000).newRequest();
        request.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/x2?v=1");
        request.setHeaderField("Content-Type", "application/octet-stream");
        request.send("data".getBytes("ISO-8859-1"));

        final byte[] buffer = new byte[4];
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int n;
        while ((n = request.receive(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        request.close();
        serverThread.join(5000);
        server.close();

        assertEquals("hello world", body.toString("UTF-8"));
        final String sent = received.get();
        assertTrue(sent, sent.startsWith("POST /x2?v=1 HTTP/1.1\r\n"));
        assertTrue(sent, sent.contains("\r\nHost: 127.0.0.1\r\n"));
        // send() replaces the Content-Type with the form type and adds the length
        assertTrue(sent, sent.contains("\r\nContent-Type: application/x-www-form-urlencoded\r\n"));
        assertTrue(sent, sent.contains("\r\nContent-length: 4\r\n"));
        assertTrue(sent, sent.endsWith("\r\n\r\ndata"));
    }

    @Test
    public void readTimeoutIsTheOneGiven() throws Exception {
        // a server that takes the connection and never answers: each of the two tries waits the
        // read timeout given to the factory
        final ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        final IHttpRequest request = new HttpRequestFactory(5000, 200).newRequest();
        request.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/x");
        final long start = System.nanoTime();
        request.send(null);
        final long took = (System.nanoTime() - start) / 1000000;
        server.close();
        assertTrue("took " + took + " ms", took < 5000);
    }

    @Test
    public void headerHelpersAndDecoder() throws Exception {
        final java.util.List<HttpHeaderField> headers = new java.util.ArrayList<HttpHeaderField>();
        headers.add(new HttpHeaderField("Set-Cookie", "a=1"));
        headers.add(new HttpHeaderField("set-cookie", "b=2"));
        assertEquals("a=1", Http.getHeaderValue("SET-COOKIE", headers));
        assertEquals(2, Http.getHeaderValues("Set-Cookie", headers).length);
        assertEquals(null, Http.getHeaderValues("Location", headers));
        assertTrue(Http.STATUS_LINE_PATTERN.matcher("HTTP/1.0 404 Not Found").matches());
        // a '%' that starts no escape is kept; '+' is a space
        assertEquals("a b%zz\u00e9", Http.customUrlDecoder("a+b%zz%C3%A9", "UTF-8"));
    }

    @Test
    public void chunkedStreamStopsAtLastChunk() throws Exception {
        final InputStream in = new ChunkedInputStream(new ByteArrayInputStream(
                "3\r\nabc\r\n0\r\n\r\nrest".getBytes("ISO-8859-1")));
        final byte[] b = new byte[10];
        assertEquals(3, in.read(b));
        assertEquals(-1, in.read(b));
    }
}
