/*
 * Builds Request objects aimed at this client's base URL and copies the client's stored headers
 * into each one. Queued requests pass through dispatch unchanged.
 */
package com.meldelix.core.net.jni;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Client extends BaseClient {

    private static final String LOG_TAG = "NetClient";

    private long mClientPointer = 0;

    public Client(Context context, String baseUrl) {
        super(context);
        setBaseUrl(baseUrl);
    }

    @Override
    public void addRequestToQueue(BaseRequest<?> request) {
        super.addRequestToQueue(request);
    }

    /**
     * The uri is appended to mBaseUrl by plain string concatenation, so the separating slash must
     * come from one side only. Passing null params leaves the request with an empty parameter map.
     */
    public Request generateRequest(BaseRequest.Type type, String uri) {
        Request request = new Request(mBaseUrl + uri, type, null);

        Iterator<Map.Entry<String, String>> it = mHeaders.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pairs = it.next();
            request.addHeader(pairs.getKey(), pairs.getValue());
        }

        return request;
    }

    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requestQueue) {
        return requestQueue;
    }

}
