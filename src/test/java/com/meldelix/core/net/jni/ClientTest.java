package com.meldelix.core.net.jni;

import static org.junit.Assert.assertEquals;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.RequestManagerTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's HTTP client (J16): requests built by Client, answered through Request's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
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
            exchange.sendResponseHeaders(path.endsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void requestGoesToBaseUrlWithClientHeadersAndReachesCallback() throws Exception {
        Client client = new Client(RuntimeEnvironment.getApplication(), mUrl + "/api");
        // the game fills the client's headers through JNI
        Field headers = BaseClient.class.getDeclaredField("mHeaders");
        headers.setAccessible(true);
        ((Map<String, String>) headers.get(client)).put("X-Client", "tilt");

        Request request = client.generateRequest(BaseRequest.Type.POST, "/score");
        request.setBody("points=12");
        request.setCallback(21);
        client.addRequestToQueue(request);

        RequestManagerTest.awaitGame("Request.nativeHttpRequestCompleteCallback(21, 200, answer to /api/score, {");
        assertEquals("POST", mLast.getRequestMethod());
        assertEquals("tilt", mLast.getRequestHeaders().getFirst("X-Client"));
        assertEquals("points=12", mLastBody);
    }

    @Test
    public void errorReachesDelegateWithItsBody() throws Exception {
        Client client = new Client(RuntimeEnvironment.getApplication(), mUrl);
        Request request = client.generateRequest(BaseRequest.Type.GET, "/missing");
        request.setDelegate(22);
        client.addRequestToQueue(request);

        RequestManagerTest.awaitGame("Request.nativeHttpRequestCompleteDelegate(22, 404, answer to /missing, null)");
    }
}
