/*
 * Sends a request with a method the caller picks, fixed headers and a raw byte body, and passes no
 * parameter map to the base request. After the request runs, onPostExecute reads the stored
 * response and error state, then calls either the listener's error callback or its success
 * callback.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

import org.apache.http.HttpEntity;

public class HttpClientRequest extends BaseRequest<HttpEntity> {
    private static final long serialVersionUID = 1L;

    public HttpClientRequest(String urlAddress, final Type requestType, final Map<String, String> headers, final byte[] body,
            ResponseListener<HttpEntity> listener) {
        super(urlAddress, requestType, null, listener);
        setHeaders(headers);
        setBody(body);
    }

    @Override
    public void onPostExecute() {
        ResponseListener<HttpEntity> listener = getListener();
        if (listener != null) {
            HttpEntity entity = null;
            // The entity is taken whenever a response exists, so an error callback can still carry
            // the server's body.
            if (this.getResponse() != null) {
                entity = this.getResponse().getEntity();
            }
            if (hasErrors()) {
                listener.onError(getErrorCode(), getErrorMessage(), entity);
            } else {
                listener.onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), entity);
            }
        }
    }
}
