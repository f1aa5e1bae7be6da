/*
 * Checks Client against LocalServer. A request built from a path is sent under the client's base
 * URL with the client's headers and its body, and the answer reaches the native callback or
 * delegate identified by the id set on the request. Completion is observed as text logged under
 * the cocos2dcpp tag, so the expected strings must match the logged text exactly, including the
 * id, status and body.
 */
package com.meldelix.core.net.jni;

import static org.junit.Assert.assertEquals;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.LocalServer;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.wordtilt.Logs;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's HTTP client: requests built by Client, answered through Request's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    @Rule
    public final LocalServer mServer = new LocalServer();

    @Test
    public void requestGoesToBaseUrlWithClientHeadersAndReachesCallback() throws Exception {
        Client client = new Client(RuntimeEnvironment.getApplication(), mServer.url + "/api");
        // the game fills the client's headers through JNI
        Field headers = BaseClient.class.getDeclaredField("mHeaders");
        headers.setAccessible(true);
        ((Map<String, String>) headers.get(client)).put("X-Client", "tilt");

        // The path is appended to the base ".../api", so the server sees /api/score, as the
        // awaited line shows.
        Request request = client.generateRequest(BaseRequest.Type.POST, "/score");
        request.setBody("points=12");
        request.setCallback(21);
        client.addRequestToQueue(request);

        // The 21 passed to setCallback comes back as the first value, which ties the answer to
        // this request.
        Logs.await("cocos2dcpp", "Request.nativeHttpRequestCompleteCallback(21, 200, answer to /api/score, {");
        assertEquals("POST", mServer.last.getRequestMethod());
        assertEquals("tilt", mServer.last.getRequestHeaders().getFirst("X-Client"));
        assertEquals("points=12", mServer.lastBody);
    }

    @Test
    public void errorReachesDelegateWithItsBody() throws Exception {
        Client client = new Client(RuntimeEnvironment.getApplication(), mServer.url);
        Request request = client.generateRequest(BaseRequest.Type.GET, "/missing");
        request.setDelegate(22);
        client.addRequestToQueue(request);

        // A 404 goes to the delegate, not the callback, and still carries the server's body; its
        // last value is null.
        Logs.await("cocos2dcpp", "Request.nativeHttpRequestCompleteDelegate(22, 404, answer to /missing, null)");
    }
}
