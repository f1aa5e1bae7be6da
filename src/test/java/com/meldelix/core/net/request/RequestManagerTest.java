package com.meldelix.core.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The game's HTTP requests (J16), against a server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private HttpServer mServer;
    private String mUrl;
    private volatile HttpExchange mLast;
    private volatile String mLastBody;

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mLastBody = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            mLast = exchange;
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("answer to " + path).getBytes("UTF-8");
            int code = path.equals("/missing") ? 404 : 200;
            // 0 makes the server send the body chunked, with no length declared
            exchange.sendResponseHeaders(code, path.equals("/chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        RequestManager.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void getWithHeadersAndPostWithBodyReachServerAndGame() throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Game", "tilt");
        RequestManager.submit(1, mUrl + "/words", "GET", headers, "");
        awaitGame("RequestManager.nativeOnHttpRequestComplete(1, 200, answer to /words)");
        assertEquals("GET", mLast.getRequestMethod());
        assertEquals("tilt", mLast.getRequestHeaders().getFirst("X-Game"));

        RequestManager.submit(2, mUrl + "/score", "POST", new HashMap<String, String>(), "points=12");
        awaitGame("RequestManager.nativeOnHttpRequestComplete(2, 200, answer to /score)");
        assertEquals("POST", mLast.getRequestMethod());
        assertEquals("points=12", mLastBody);
    }

    @Test
    public void errorStatusReachesGameWithItsBody() throws Exception {
        RequestManager.submit(3, mUrl + "/missing", "GET", new HashMap<String, String>(), "");
        awaitGame("RequestManager.nativeOnHttpRequestComplete(3, 404, answer to /missing)");
    }

    @Test
    public void unreachableHostGives600() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        RequestManager.submit(4, "http://127.0.0.1:" + port + "/", "GET", new HashMap<String, String>(), "");
        awaitGame("RequestManager.nativeOnHttpRequestComplete(4, 600, )");
    }

    @Test
    public void chunkedResponseKeepsItsBody() throws Exception {
        RequestManager.submit(5, mUrl + "/chunked", "GET", new HashMap<String, String>(), "");
        awaitGame("RequestManager.nativeOnHttpRequestComplete(5, 200, answer to /chunked)");
    }

    /** Waits for the engine stand-in to log a call that starts so. */
    public static void awaitGame(String call) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dcpp")) {
                if (item.msg.startsWith(call)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("the game never got " + call + ", only " + ShadowLog.getLogsForTag("cocos2dcpp"));
    }
}
