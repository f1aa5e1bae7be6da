/*
 * Runs RequestManager's static submit against LocalServer for a GET, a POST, an error status, an
 * unreachable port and a chunked reply, and calls ConnectionManager directly for a POST whose body
 * cannot be read. Results are observed as logged nativeOnHttpRequestComplete lines holding the
 * request id, the status and the body, so each test uses its own id to tell its answer apart. A
 * failed connection is reported as status 600 with an empty body rather than as an HTTP code.
 */
package com.meldelix.core.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.LocalServer;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.wordtilt.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's HTTP requests, against a server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    @Rule
    public final LocalServer mServer = new LocalServer();

    @Before
    public void setUp() {
        // This runs before each test, so every submit below is made on an initialised manager.
        RequestManager.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getWithHeadersAndPostWithBodyReachServerAndGame() throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Game", "tilt");
        // A GET still passes a body string, here an empty one.
        RequestManager.submit(1, mServer.url + "/words", "GET", headers, "");
        Logs.await("cocos2dcpp", "RequestManager.nativeOnHttpRequestComplete(1, 200, answer to /words)");
        assertEquals("GET", mServer.last.getRequestMethod());
        assertEquals("tilt", mServer.last.getRequestHeaders().getFirst("X-Game"));

        // A fresh empty header map is used here, because only the method and the body are checked.
        RequestManager.submit(2, mServer.url + "/score", "POST", new HashMap<String, String>(), "points=12");
        Logs.await("cocos2dcpp", "RequestManager.nativeOnHttpRequestComplete(2, 200, answer to /score)");
        assertEquals("POST", mServer.last.getRequestMethod());
        // lastBody shows that the POST body arrived unchanged.
        assertEquals("points=12", mServer.lastBody);
    }

    @Test
    public void errorStatusReachesGameWithItsBody() throws Exception {
        RequestManager.submit(3, mServer.url + "/missing", "GET", new HashMap<String, String>(), "");
        // An error status is not turned into 600: the server's own 404 and its body reach the
        // game.
        Logs.await("cocos2dcpp", "RequestManager.nativeOnHttpRequestComplete(3, 404, answer to /missing)");
    }

    @Test
    public void unreachableHostGives600() throws Exception {
        int port;
        // Binds a free port and closes the socket straight away, so nothing listens there and the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        RequestManager.submit(4, "http://127.0.0.1:" + port + "/", "GET", new HashMap<String, String>(), "");
        Logs.await("cocos2dcpp", "RequestManager.nativeOnHttpRequestComplete(4, 600, )");
    }

    @Test
    public void chunkedResponseKeepsItsBody() throws Exception {
        // LocalServer sends /chunked with no Content-Length, so the body is only complete once the
        // stream ends.
        RequestManager.submit(5, mServer.url + "/chunked", "GET", new HashMap<String, String>(), "");
        Logs.await("cocos2dcpp", "RequestManager.nativeOnHttpRequestComplete(5, 200, answer to /chunked)");
    }

    @Test
    public void postWhoseBodyCannotBeReadIsNotSentAndFails() throws Exception {
        final CompletableFuture<Integer> answer = new CompletableFuture<Integer>();
        // Every read throws, so the entity can never be written out.
        InputStream unreadable = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        };
        // The length -1 tells the entity its length is unknown.
        ConnectionManager.INSTANCE.executeRequest(new HttpPostRequest(mServer.url + "/score",
                new InputStreamEntity(unreadable, -1), new ResponseListener<HttpEntity>() {
                    @Override
                    public void onSuccess(int code, Header[] headers, HttpEntity response) {
                        // Both callbacks complete the future, so the test gets the code whichever
                        // path the failure takes.
                        answer.complete(code);
                    }

                    @Override
                    public void onError(int code, String message, HttpEntity response) {
                        answer.complete(code);
                    }
                }), null);
        // Waits at most 10 seconds; a timeout fails the test with TimeoutException.
        assertEquals(600, (int) answer.get(10, TimeUnit.SECONDS));
        // The handler sets last only for a request it receives, so null proves nothing reached the
        // server.
        assertNull(mServer.last);
    }
}
