/*
 * Builds POST requests with optional headers and an optional body. The body is given as raw bytes
 * or as an HttpEntity that is read into a byte array when the request is constructed. After the
 * request runs, onPostExecute sends the listener either the stored error code, message and any
 * response entity, or the success status code, all response headers and the entity.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpPostRequest extends BaseRequest<HttpEntity> {
    private static final long serialVersionUID = -1036769848279526723L;

    private static final String LOG_TAG = "HttpPostRequest";

    /**
     * Headers and body are left unset, and the base request gets a null parameter map, as in every
     * constructor here.
     */
    public HttpPostRequest(String urlAddress, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.POST, null, listener);
    }

    public HttpPostRequest(String urlAddress, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.POST, null, listener);
        setHeaders(headers);
    }
    
    public HttpPostRequest(String urlAddress, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.POST, null, listener);
        try {
            // This consumes the entity's content. If reading fails no body is set, and the error
            // is recorded, so the request is not sent and its listener gets the error.
            setBody(EntityUtils.toByteArray(body));
        } 
        catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
            setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
        }
    }

    /**
     * Headers are set first, so they remain even if reading the entity then fails.
     */
    public HttpPostRequest(String urlAddress, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.POST, null, listener);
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
     * The bytes are passed straight to setBody, so this constructor cannot record an error.
     */
    public HttpPostRequest(String urlAddress, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
        super(urlAddress, Type.POST, null, listener);
        setHeaders(headers);
        setBody(body);
    }

    @Override
    public void onPostExecute() {
        ResponseListener<HttpEntity> listener = getListener();
        // When there is no listener, the result is not reported.
        if (listener != null) {
            if (hasErrors()) {
                // A recorded error takes priority over any response. The entity is passed only if
                // a response object exists; otherwise the listener gets null.
                listener.onError(getErrorCode(), getErrorMessage(), (getResponse() != null) ? getResponse().getEntity() : null);
            } else {
                listener.onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), getResponse().getEntity());
            }
        }
    }
}
