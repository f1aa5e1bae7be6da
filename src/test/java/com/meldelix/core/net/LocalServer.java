/*
 * A JUnit rule that starts a JDK HttpServer on a free loopback port before each test and stops it
 * afterwards. One handler answers every request and records its body and exchange in volatile
 * fields, because the handler runs on the server's thread while the test reads them on its own.
 * url holds the base address with no trailing slash.
 */
package com.meldelix.core.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.rules.ExternalResource;

/**
 * A server on the loopback address for each test of the game's HTTP requests: it answers
 * "answer to <path>", 404 for /missing, and keeps the last request and its body.
 */
public class LocalServer extends ExternalResource {
    public String url;
    public volatile HttpExchange last;
    public volatile String lastBody;
    private HttpServer mServer;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for url below.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // The body is stored before last is set, so a test that sees the new last also sees
            // the matching lastBody.
            lastBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            last = exchange;
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("answer to " + path).getBytes("UTF-8");
            // Only the path decides the status; the method and the body never do.
            int code = path.equals("/missing") ? 404 : 200;
            // 0 makes the server send the body chunked, with no length declared
            exchange.sendResponseHeaders(code, path.equals("/chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        url = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @Override
    protected void after() {
        // Passing 0 stops the server without waiting for exchanges still running.
        mServer.stop(0);
    }
}
