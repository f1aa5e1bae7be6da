/*
 * Builds DELETE requests with optional headers and an optional body. The body comes either as raw
 * bytes or as an HttpEntity that is read fully into a byte array when the request is constructed.
 * No constructor passes a parameter map to the base request. After the request runs, onPostExecute
 * reports to the listener: the error callback gets the stored code, the message and any response
 * entity, and the success callback gets the status code, all headers and the entity.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpDeleteRequest extends BaseRequest<HttpEntity> {
    private static final String LOG_TAG = "HttpDeleteRequest";

    public HttpDeleteRequest(String urlAddress, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.DELETE, null, listener);
    }

    public HttpDeleteRequest(String urlAddress, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.DELETE, null, listener);
        setHeaders(headers);
    }
    
    public HttpDeleteRequest(String urlAddress, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.DELETE, null, listener);
        try {
            // Reading the entity consumes its content. On IOException setBody is skipped, and the
            // error is recorded, so the request is not sent and its listener gets the error.
            setBody(EntityUtils.toByteArray(body));
        } 
        catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
            setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Headers are set before the entity is read, so they stay in place even when reading fails and
     * the error is recorded.
     */
    public HttpDeleteRequest(String urlAddress, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.DELETE, null, listener);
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
     * The byte array goes to setBody as given, with no conversion and so no IOException path.
     */
    public HttpDeleteRequest(String urlAddress, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.DELETE, null, listener);
        setHeaders(headers);
        setBody(body);
    }

    @Override
    public void onPostExecute() {
        ResponseListener<HttpEntity> listener = getListener();
        // With no listener the outcome is dropped.
        if (listener != null) {
            if (hasErrors()) {
                // The entity is passed only when a response object exists, so a failure before any
                // reply gives the listener null.
                listener.onError(getErrorCode(), getErrorMessage(), (getResponse() != null) ? getResponse().getEntity() : null);
            } else {
                listener.onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), getResponse().getEntity());
            }
        }
    }
}
