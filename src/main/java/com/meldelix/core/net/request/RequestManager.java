package com.meldelix.core.net.request;

import android.content.Context;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.simple.HttpClientRequest;
import com.meldelix.core.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Request manager responsible for handling HTTP requests coming from JNI
 * 
 */
public class RequestManager {

    private static final String LOG_TAG = "RequestManager";

    /**
     * Initializes the shared ConnectionManager used by submit.
     */
    public static void initialize(final Context context) {
        ConnectionManager.INSTANCE.init(context);
    }

    /**
     * Reads the response content into a byte array and passes it to native code
     * 
     * @param requestId
     * @param httpEntity
     * @param responseCode
     * @param success
     */
    public static void onHttpResponse(final long requestId, final HttpEntity httpEntity, final int responseCode, final boolean success) {
        try {
            // The whole body is read, whatever length is declared, so a body of unknown length
            // (chunked) reaches the game too. A missing entity or content is delivered as an empty
            // array.
            byte[] buffer = (httpEntity != null) ? EntityUtils.toByteArray(httpEntity) : null;
            nativeOnHttpRequestComplete(requestId, responseCode, (buffer != null) ? buffer : new byte[]{});
        } catch (Exception e) {
            Log.e(LOG_TAG, "HTTP response handling exception: " + e.toString());
            nativeOnHttpRequestComplete(requestId, BaseRequest.SC_INTERNAL_CLIENT_ERROR, new byte[]{});
        }
    }

    private static void logHttpRequest(final String url, final String httpMethod, final HashMap<String, String> headers,
            final String body) {
        Log.d(LOG_TAG, "HTTP Request Issued: " + url + " Method: " + httpMethod + " Body:[" + body + "]");

        Set<Entry<String, String>> set = headers.entrySet();
        Iterator<Entry<String, String>> it = set.iterator();
        while (it.hasNext()) {
            Entry<String, String> me = it.next();
            String key = me.getKey();
            String val = me.getValue();
            Log.d(LOG_TAG, "Header: " + key + "/" + val);
        }
    }

    /**
     * Submits HTTP request from given parameters; on completion
     * calls onHttpResponse method
     * 
     * @param requestId
     * @param url
     * @param httpMethod
     * @param headers
     * @param body
     */
    public static void submit(final long requestId, final String url, final String httpMethod,
        final HashMap<String, String> headers, final String body) {
        logHttpRequest(url, httpMethod, headers, body);
        // httpMethod must exactly match a Type name (GET, PUT, POST or DELETE), or valueOf throws
        // IllegalArgumentException. body and headers must not be null. The body is converted with
        // the platform default charset.
        HttpClientRequest request = new HttpClientRequest(url, BaseRequest.Type.valueOf(httpMethod), headers, body.getBytes(),
                new ResponseListener<HttpEntity>() {

                    @Override
                    public void onSuccess(int responseCode, Header[] header, HttpEntity response) {
                        onHttpResponse(requestId, response, responseCode, true);
                    }

                    @Override
                    public void onError(int responseCode, String error, HttpEntity response) {
                        onHttpResponse(requestId, response, responseCode, false);
                    }
                });

        ConnectionManager.INSTANCE.executeRequest(request, null);
    }

    private static native void nativeOnHttpRequestComplete(long requestPointer, int responseCode, byte[] body);

}
