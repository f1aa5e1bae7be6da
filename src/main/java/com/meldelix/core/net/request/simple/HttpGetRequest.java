/*
 * Builds GET requests, the only kind here whose constructors can pass a query parameter map to the
 * base request. Headers are optional and no body is set. onPostExecute then reports the outcome to
 * the listener through one of three branches.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import java.util.Map;

import org.apache.http.HttpEntity;

public class HttpGetRequest extends BaseRequest<HttpEntity> {

    private static final long serialVersionUID = 1895495333044456811L;

    public HttpGetRequest(String urlAddress, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.GET, null, listener);
    }

    public HttpGetRequest(String urlAddress, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.GET, null, listener);
        setHeaders(headers);
    }

    /**
     * params go to the base constructor, unlike the other two constructors, which pass null.
     */
    public HttpGetRequest(String urlAddress, Map<String, String> headers, Map<String, String> params,
            ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.GET, params, listener);
        setHeaders(headers);
    }

    @Override
    public void onPostExecute() {
        ResponseListener<HttpEntity> listener = getListener();

        if (listener != null) {
            // This branch is checked first, so a recorded error is reported even when a response
            // exists, and the server status is not passed on.
            if (hasErrors()) {
                listener.onError(getErrorCode(), getErrorMessage(), (getResponse() != null) ? getResponse().getEntity() : null);
            } else if (getResponse() != null) {
                listener.onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), getResponse().getEntity());
            } else {
                // No response and no error recorded: report a generic failure
                listener.onError(SC_INTERNAL_CLIENT_ERROR, getErrorMessage(), null);
            }
        }
    }

}
