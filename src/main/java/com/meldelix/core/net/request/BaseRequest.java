package com.meldelix.core.net.request;

import android.net.Uri;

import com.meldelix.core.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Defines a generic request object, parameterized on the response type.
 */
public abstract class BaseRequest<Response> implements Serializable {

    public enum Priority {
        VeryLow,
        Low,
        Normal,
        High,
        VeryHigh
    }

    public enum Type {
        GET,
        PUT,
        POST,
        DELETE
    }

    /**
     * 600 is outside the standard HTTP status range. It marks failures on the client side: a
     * missing client or request, or a protocol or I/O exception.
     */
    public static final int SC_INTERNAL_CLIENT_ERROR = 600;
    private static final long serialVersionUID = -4396740160093087524L;
    private static final String LOG_TAG = "BaseRequest";

    protected String mUrl;
    protected boolean mIsImmediate = true;
    private HttpResponse mResponse = null;
    private int mErrorCode = 0;
    private String mErrorMessage;

    private Priority mPriority = Priority.Normal;

    private boolean mIsCancelled = false;

    private ResponseListener<Response> mListener;

    private Type mRequestType = null;

    private Map<String, String> mHeaders = new HashMap<String, String>();

    private Map<String, String> mParams = new HashMap<String, String>();

    private byte[] mHttpEntityBytes = null;

    private boolean mIsWifiOnly = false;

    private long mTrackingId = -1;

    protected long mRequestPointer = 0;

    /**
     * This form starts without a listener and not immediate. The four-argument form sets both. A
     * null params argument keeps the empty map, so mParams is never null after construction.
     */
    public BaseRequest(String url, Type requestType, Map<String, String> params) {
        mUrl = url;
        mRequestType = requestType;
        mIsImmediate = false;
        mListener = null;
        if (params != null) {
            mParams = params;
        }
    }

    public BaseRequest(String url, Type requestType, Map<String, String> params, ResponseListener<Response> listener) {
        mUrl = url;
        mRequestType = requestType;
        mIsImmediate = true;
        mListener = listener;
        if (params != null) {
            mParams = params;
        }
    }

    /**
     * @return HTTP request parameters
     */
    public Map<String, String> getParams() {
        return mParams;
    }
    
    /**
     * Associates request with given tracking id
     * 
     * @param trackingId
     */
    public void setTrackingId(long trackingId) {
        mTrackingId = trackingId;
    }
    
    /**
     * @return Tracking id of the request
     */
    public long getTrackingId() {
        return mTrackingId;
    }
    
    /**
     * Enables request to be executed only in wifi mode
     * 
     */
    public void enableWifiOnly() {
        mIsWifiOnly = true;
    }
    
    /**
     * Disables wifi only execution
     * 
     */
    public void disableWifiOnly() {
        mIsWifiOnly = false;
    }
    
    /**
     * @return Wifi only execution status of the request
     */
    public boolean isWifiOnly() {
        return mIsWifiOnly;
    }
    
    /**
     * cancel only sets this flag. execute never reads it in this class.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Assigns priority to request
     *
     * @param priority
     */
    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    /**
     * @return Priority of the request
     */
    public Priority getPriority() {
        return mPriority;
    }    
    
    /**
     * Adds additional header to the request
     * 
     * @param name
     * @param value
     */
    public void addHeader(String name, String value) {
        // Null names and values are dropped here, so this path never puts nulls into the map. Maps
        // passed to setHeaders can contain them, which is why execute checks again.
        if (name != null && value != null) {
            mHeaders.put(name, value);
        } else {
            Log.w(LOG_TAG, "header name or value is null, ignored...");
        }
    }
    
    public String getHeaderValue(String name) {
        return mHeaders.get(name);
    }
    
    public void removeHeaderValue(String name) {
        mHeaders.remove(name);
    }
    
    /**
     * Sets predefined header set in the request
     * 
     * @param headers
     */
    protected void setHeaders(Map<String, String> headers) {
        // Stores the caller's map itself, so later changes the caller makes to it show up in this
        // request.
        mHeaders = headers;
    }
    
    protected HttpResponse getResponse() {
        return mResponse;
    }

    /**
     * @return Error state of the request
     */
    protected boolean hasErrors() {
        // Any non-zero code counts as an error, whether it is 600 or an HTTP status set by
        // execute.
        return mErrorCode != 0;
    }

    /**
     * @return Error code of request
     */
    protected int getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return Error message of request
     */
    protected String getErrorMessage() {
        return mErrorMessage;
    }
    
    /**
     * @return Listener object for request
     */
    public ResponseListener<Response> getListener() {
        return mListener;
    }
    
    /**
     * Sets request listener
     * 
     * @param listener
     */
    public void setListener(ResponseListener<Response> listener) {
        mListener = listener;
    }
    
    /**
     * Sets http entity request body
     * 
     * @param body
     *            as byte array
     */
    public void setBody(byte[] body) {
        mHttpEntityBytes = body;
    }

    /**
     * @return Http entity body
     */
    public byte[] getBody() {
        return mHttpEntityBytes;
    }

    /**
     * Callback executed before request execution
     * 
     * @param request 
     *            This method should be implemented in subclasses
     */
    public void onPreExecute(HttpRequestBase request) {
    }
    
    /**
     * Executes the request by given client object
     * 
     * @param client
     */
    public void execute(final HttpClient client) {
        HttpUriRequest request = null;
        if (mUrl != null) {
            try {
                if (mRequestType == Type.GET) {
                    // Parameters are used only for GET, where they are appended as query
                    // parameters. Entries with a null key or value are skipped. PUT, POST and
                    // DELETE ignore mParams.
                    if (mParams != null) {
                        Uri u = Uri.parse(mUrl);
                        Uri.Builder builder = u.buildUpon();

                        Set<String> paramKeys = mParams.keySet();
                        for (String key : paramKeys) {
                            if ((key != null) && (mParams.get(key) != null)) {
                                builder.appendQueryParameter(key, mParams.get(key));
                            }
                        }
                        try {
                            request = new HttpGet(builder.build().toString());
                        } catch (UnsupportedOperationException e) {
                            Log.e(LOG_TAG, "Operation unsupported in constructing GET: " + e.getMessage());
                        }
                    } else {
                        request = new HttpGet(mUrl);
                    }
                } else if (mRequestType == Type.PUT) {
                    request = new HttpPut(mUrl);
                } else if (mRequestType == Type.POST) {
                    request = new HttpPost(mUrl);
                } else if (mRequestType == Type.DELETE) {
                    request = new HttpDelete(mUrl);
                }
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        } else {

            Log.e(LOG_TAG, "Interface URL is invalid, request is null");

        }

        // A missing client or request records error 600 and makes no network call; an error
        // recorded while the request was built is kept, and nothing is sent either.
        if ((client == null) || (request == null)) {
            String errorMessage = "Client and/or request object invalid";
            setError(SC_INTERNAL_CLIENT_ERROR, errorMessage);
            Log.e(LOG_TAG, errorMessage);
        } else if (!hasErrors()) {
            Set<String> headerKeys = mHeaders.keySet();
            // Set headers for request object
            for (String key : headerKeys) {
                if (key != null && mHeaders.get(key) != null) {
                    request.addHeader(key, mHeaders.get(key));
                }
            }

            // Set request entity
            if (((mRequestType == Type.POST) || (mRequestType == Type.PUT)) && (mHttpEntityBytes != null)) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(mHttpEntityBytes));
            }
            // Call preExecute()
            onPreExecute((HttpRequestBase) request);

            try {
                mResponse = client.execute(request);
                if (mResponse != null) {
                    // Any status outside 200–299 becomes the error code, unless an error was
                    // already recorded, in which case the first one is kept. mResponse is kept
                    // either way so its entity can be handed to the listener.
                    if ((mResponse.getStatusLine().getStatusCode() < 200)
                            || (mResponse.getStatusLine().getStatusCode() >= 300)) {
                        if (mErrorCode == 0) {
                            setError(mResponse.getStatusLine().getStatusCode(), mResponse.getStatusLine().toString());
                            Log.e(LOG_TAG, mResponse.getStatusLine().toString());
                        }
                    }
                }
            } catch (ClientProtocolException e) {
                setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
                Log.e(LOG_TAG, e.getMessage());
            } catch (IOException e) {
                setError(SC_INTERNAL_CLIENT_ERROR, e.getMessage());
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Cancels request
     */
    public void cancel() {
        // The listener gets the current error code, which is 0 if no error was recorded, together
        // with a null entity.
        mIsCancelled = true;
        if (mListener != null) {
            mListener.onError(mErrorCode, mErrorMessage, null);
        }
    }

    /**
     * @return Whether the request is immediate
     */
    public boolean isImmediate() {
        return mIsImmediate;
    }

    /**
     * Sets whether the request is immediate
     * 
     * @param isImmediate
     */
    public void setIsImmediate(boolean isImmediate) {
        mIsImmediate = isImmediate;
    }

    /**
     * Sets error state of the request
     * 
     * @param code
     * @param message
     */
    public void setError(int code, String message) {
        // Overwrites any earlier error. A code of 0 clears the error state for hasErrors.
        mErrorCode = code;
        mErrorMessage = message;
    }
    
    /**
     * Callback method executed after the request
     */
    public abstract void onPostExecute();

}
