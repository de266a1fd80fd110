// Stand-in for the hosts entries of this machine (test sources only): routes the https requests
// of the named hosts to a stand-in server on this machine (plain http on its port), as a hosts
// entry and the server's certificate would; other https requests keep the default handler. The
// JVM takes one URL handler factory, once, so each stand-in whose host is a constant of the app's
// code routes it here. The routes are system properties, process-wide as the factory is.
package com.zenrivio.standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HostRoutes {

    private static final String PREFIX = "standin.route.";
    private static final String INSTALLED = PREFIX + "installed";

    private HostRoutes() {
    }

    /** Requests for https://host/... go to http://127.0.0.1:port/... from now on. */
    public static synchronized void route(String host, int port) {
        System.setProperty(PREFIX + host, Integer.toString(port));
        if (null != System.getProperty(INSTALLED)) {
            return;
        }
        final URL anyHttps;
        try {
            anyHttps = new URL("https://localhost/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                final String port = System.getProperty(PREFIX + url.getHost());
                if (null != port) {
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                }
                return new URL(anyHttps, url.toExternalForm()).openConnection();
            }
        });
        System.setProperty(INSTALLED, "true");
    }
}
