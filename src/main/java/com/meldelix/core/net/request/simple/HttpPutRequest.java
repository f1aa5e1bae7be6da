/*
 * Builds PUT requests with optional headers, no parameter map, and an optional body given as raw
 * bytes or as an HttpEntity copied into bytes during construction. onPostExecute later routes the
 * outcome to the listener. The error callback gets the stored code and message plus the response
 * entity if there is one, and the success callback gets the status code, the headers and the
 * entity.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpPutRequest extends BaseRequest<HttpEntity> {
    private static final String LOG_TAG = "HttpPutRequest";

    public HttpPutRequest(String urlAddress, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.PUT, null, listener);
    }

    public HttpPutRequest(String urlAddress, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.PUT, null, listener);
        setHeaders(headers);
    }
    
    public HttpPutRequest(String urlAddress, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.PUT, null, listener);
        try {
            // Reading consumes the entity's content. On IOException setBody is not called, and the
            // error is recorded, so the request is not sent and its listener gets the error.
            setBody(EntityUtils.toByteArray(body));
        } 
        catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
            setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Headers are applied before the entity is read, so a read failure still leaves them set.
     */
    public HttpPutRequest(String urlAddress, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.PUT, null, listener);
        setHeaders(headers);
        try {
            setBody(EntityUtils.toByteArray(body));
        } 
        catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
            setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * No entity is read here, so no error can be recorded while constructing.
     */
    public HttpPutRequest(String urlAddress, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.PUT, null, listener);
        setHeaders(headers);
        setBody(body);
    }

    @Override
    public void onPostExecute() {
        ResponseListener<HttpEntity> listener = getListener();
        // Nothing is reported when the request has no listener.
        if (listener != null) {
            if (hasErrors()) {
                // Errors are checked first, so a recorded error is reported even if the server
                // replied. The entity is null when no response was kept.
                listener.onError(getErrorCode(), getErrorMessage(), (getResponse() != null) ? getResponse().getEntity() : null);
            } else {
                listener.onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), getResponse().getEntity());
            }
        }
    }
}
