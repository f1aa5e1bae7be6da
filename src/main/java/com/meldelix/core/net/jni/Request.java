/*
 * Wraps an HTTP request whose result goes back to native code, which is identified by a long
 * pointer. setCallback or setDelegate installs a listener. After execution, onPostExecute hands
 * that listener the outcome. The listener reads the response entity into a byte array and the
 * headers into a map, then calls the matching native method with the pointer. Successes carry the
 * HTTP status code and headers, while errors carry the recorded error code and a null header map.
 * Without one of the two setters, onPostExecute reports nothing.
 */
package com.meldelix.core.net.jni;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class Request extends BaseRequest<HttpEntity> {

    private static final String LOG_TAG = "NetClient";
    private static final int bufferSize = 2048;
    private static final long serialVersionUID = -6663030712564563062L;

    private String mStreamingPath = null;

    public Request(String url, Type requestType, Map<String, String> params) {
        super(url, requestType, params);
        // The base constructor without a listener sets mIsImmediate to false, so this resets it
        // and these requests start out immediate.
        mIsImmediate = true;
    }

    public void setStreamingPath(String path) {
        mStreamingPath = path;
    }

    public void setBody(String body) {
        // Encodes with the platform default charset, and a null body throws NullPointerException.
        setBody(body.getBytes());
    }

    /**
     * Replaces any listener set earlier, so of setCallback and setDelegate only the last call
     * decides which native method receives the result.
     */
    public void setCallback(final long pointer) {
        setListener(new ResponseListener<HttpEntity>() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, HttpEntity response) {
                byte[] responseBuffer = getContentFromHttpEntity(response);
                HashMap<String, String> headerMap = getHashMapFromHeaders(headers);

                nativeHttpRequestCompleteCallback(pointer, responseCode, responseBuffer, headerMap);
            }

            @Override
            public void onError(int responseCode, String body, HttpEntity response) {
                byte[] responseBuffer = getContentFromHttpEntity(response);
                // Headers are dropped on error, so native code receives null instead of a map.
                nativeHttpRequestCompleteCallback(pointer, responseCode, responseBuffer, null);
            }
        });
    }

    public void setDelegate(final long pointer) {
        setListener(new ResponseListener<HttpEntity>() {
            @Override
            public void onSuccess(int responseCode, Header[] headers, HttpEntity response) {
                byte[] responseBuffer = getContentFromHttpEntity(response);
                HashMap<String, String> headerMap = getHashMapFromHeaders(headers);
                nativeHttpRequestCompleteDelegate(pointer, responseCode, responseBuffer, headerMap);
            }

            @Override
            public void onError(int responseCode, String body, HttpEntity response) {
                byte[] responseBuffer = getContentFromHttpEntity(response);
                nativeHttpRequestCompleteDelegate(pointer, responseCode, responseBuffer, null);
            }
        });
    }

    @Override
    public void onPostExecute() {
        ResponseListener<HttpEntity> listener = getListener();
        if (listener != null) {

            HttpResponse response = getResponse();
            HttpEntity responseEntity = null;

            if(response != null){
                responseEntity = response.getEntity();
            }

            // Success needs both no recorded error and a response. Because execute records any
            // status outside 200–299 as an error, a 404 reaches onError with code 404. A missing
            // status line is reported as code 0.
            if ( ( ! hasErrors()) && response != null) {
                Log.i(LOG_TAG, "onPostExecute success response=" + response);
                listener.onSuccess(response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : 0, response.getAllHeaders(), responseEntity);
            } else {
                // The entity can still be present here, so an error response's body is passed on
                // as well. After a connection failure there is no response, and the body becomes
                // an empty array.
                listener.onError(getErrorCode(), getErrorMessage(), responseEntity);
            }
        }
    }

    /**
     * Parse HttpEntity for effective content
     *
     * @param httpEntity
     * @return
     */
    private static byte[] getContentFromHttpEntity(HttpEntity httpEntity) {

        // Any exception while copying is logged and yields an empty array, so native code never
        // receives a null body.
        byte[] entityBytes = null;
        try {
            if (httpEntity != null) {
                ByteArrayOutputStream dataVal = new ByteArrayOutputStream();

                // Copies the whole entity content, whatever length it declares.
                httpEntity.writeTo(dataVal);
                entityBytes = dataVal.toByteArray();

            } else {
                entityBytes = new byte[] {};
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "HTTP response handling exception: " + e.toString());
            entityBytes = new byte[] {};
        }

        return entityBytes;
    }

    /**
     * Transforms headers to hashmap
     *
     * @param headers
     * @return
     */
    private static HashMap<String, String> getHashMapFromHeaders(Header[] headers) {
        HashMap<String, String> headerMap = new HashMap<String, String>();
        // A repeated header name keeps only its last value, and a null array throws
        // NullPointerException.
        for (int i = 0; i < headers.length; i++) {
            headerMap.put(headers[i].getName(), headers[i].getValue());
        }
        return headerMap;
    }

    /**
     * Passes the completed request to the corresponding native delegate
     *
     * @param requestPointer
     * - client id
     * @param responseCode
     * @param body
     * @param headers
     */
    private static native void nativeHttpRequestCompleteDelegate(long requestPointer, int responseCode, byte[] body,
        HashMap<String, String> headers);

    /**
     * Passes the completed request to the corresponding native callback
     *
     * @param requestPointer
     * - client id
     * @param responseCode
     * @param body
     * @param headers
     */
    private static native void nativeHttpRequestCompleteCallback(long requestPointer, int responseCode, byte[] body,
        HashMap<String, String> headers);
}
