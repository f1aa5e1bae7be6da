/*
 * Bridges Facebook app requests to native callers: sending a request through a dialog, and
 * listing, fetching and deleting requests, each answered with one string for a callbackId. Work
 * starts through ThreadUtils.runOnUiThread, and every result goes through delegateBackOnGLThread,
 * which re-posts DelegateManager.invokeDelegate onto the GL thread. Sending takes two steps. The
 * dialog listener first builds a JSON status object. On success, fetchExtraDataAndDelegate then
 * reads the created request back from the Graph API and copies the stored fields in before
 * delivery.
 */
package com.meldelix.wordtilt.jni.managers;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.jni.delegates.DefaultDelegate;
import com.meldelix.wordtilt.managers.FacebookManager;
import com.meldelix.wordtilt.util.ThreadUtils;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    public static final String LOG_TAG = RequestManager.class.getSimpleName();

    /**
     * These keys are written into the request's attached data by sendFBRequestWithKey and read
     * back by fetchExtraDataAndDelegate, so both sides must use the same names.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_REQUEST_RESPONDING_TO_TYPE = "requestRespondingToType";
    private static final String KEY_REQUEST_TEXT = "request_text";
    private static final String KEY_REQUEST_ID = "request_id";
    private static final String KEY_DATA = "data";

    /**
     * fbids and excludeFBIds are forwarded as given into the "to" and "exclude_ids" dialog
     * parameters, and a null or empty value leaves that parameter out. The result is a JSON object
     * whose code is 0 for success, 1 for an error, 2 when no recipient ids came back, and 3 for a
     * cancel or a missing request key.
     */
    public static void sendFBRequestWithKey(final String title, final String message, final String request_text, final String request_id, final String type,
                                            final String requestRespondingToType, final String fbids, final String excludeFBIds, long pCallback, int callbackId)
    {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();

                // Attached to the request as serialized JSON. type and requestRespondingToType are
                // always put, and a null for either is dropped, since org.json put with a null
                // value removes the key. A JSONException leaves the object partly filled rather
                // than stopping the send.
                JSONObject internalData = new JSONObject();
                try {
                    internalData.put(KEY_TYPE, type);
                    internalData.put(KEY_REQUEST_RESPONDING_TO_TYPE, requestRespondingToType);
                    if(request_text != null && !request_text.isEmpty()) {
                        internalData.put(KEY_REQUEST_TEXT, request_text);
                    }
                    if(request_id != null && !request_id.isEmpty()) {
                        internalData.put(KEY_REQUEST_ID, request_id);
                    }
                } catch (JSONException e) {
                }

                if(fbids != null && !fbids.isEmpty()) {
                    params.putString("to", fbids);
                }
                if(excludeFBIds != null && !excludeFBIds.isEmpty()) {
                    params.putString("exclude_ids", excludeFBIds);
                }
                params.putString("frictionless", "1");

                FacebookManager.getInstance().appRequestsWithMessage(title, message, params, internalData.toString(), new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        JSONObject data = new JSONObject();
                        try {
                            // A user cancel maps to code 3. Any other FacebookException maps to
                            // code 1 with its message, and putOpt skips the description when that
                            // message is null.
                            if (error != null) {
                                if (error instanceof FacebookOperationCanceledException) {
                                    data.put("code", 3);//Cancelled
                                    data.put("description", "cancelled");
                                } else {
                                    data.put("code", 1);
                                    data.putOpt("description", error.getMessage());
                                }
                            } else if (values != null && values.containsKey("request")) {
                                JSONArray members = new JSONArray();

                                Set<String> keys = values.keySet();
                                for (String k : keys) {
                                    // Every key whose name contains "to" counts as a recipient, so
                                    // keys to[0] and to[1] yield a two-element ids array; the
                                    // check is a substring match, not a prefix match.
                                    if (k != null && k.contains("to")) {
                                        members.put(values.getString(k));
                                    }
                                }

                                if (members.length() != 0) {
                                    data.put("code", 0);
                                    data.put("description", "success");
                                    data.put("ids", members);
                                    fetchExtraDataAndDelegate(values, data, pCallback, callbackId);
                                    // Returning here skips the delivery at the end of the
                                    // listener, because fetchExtraDataAndDelegate delivers the
                                    // object itself once its Graph call completes; without the
                                    // return, the callback would fire twice.
                                    return;
                                } else {
                                    data.put("code", 2);//Empty...
                                    data.put("description", "no data sent");
                                }
                            } else {
                                data.put("code", 3);//Same as Cancelled
                                data.put("description", "cancelled");
                            }
                        } catch (JSONException e) {
                        }

                        delegateBackOnGLThread(new DefaultDelegate(pCallback), callbackId, data.toString());
                    }
                });
            }
        });
    }

    /**
     * requestsDic already holds code 0, description and ids; this method adds the stored request
     * fields and then delivers it. The bundle must contain "request", which the caller checks
     * first.
     */
    private static void fetchExtraDataAndDelegate(Bundle bundle, final JSONObject requestsDic, final long pCallback, final int callbackId) {
        // Issues a GET on the Graph path named by the request id, under the active session, as a
        // single-request batch run asynchronously.
        Request.executeBatchAsync(new Request(Session.getActiveSession(), bundle.getString("request"), null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject object = response.getGraphObject();
                FacebookRequestError error = response.getError();
                if (object != null && error == null) {
                    Object result = object.getProperty(KEY_DATA);

                    // The request's data property is expected to be the string built in
                    // sendFBRequestWithKey. Only when it is a String are the four keys parsed and
                    // copied, and a key missing from it is not added.
                    if (result instanceof String) {
                        try {
                            JSONObject jsonData = new JSONObject((String) result);
                            if (jsonData.has(KEY_TYPE)) {
                                requestsDic.put(KEY_TYPE, jsonData.getString(KEY_TYPE));
                            }
                            if (jsonData.has(KEY_REQUEST_RESPONDING_TO_TYPE)) {
                                requestsDic.put(KEY_REQUEST_RESPONDING_TO_TYPE, jsonData.getString(KEY_REQUEST_RESPONDING_TO_TYPE));
                            }
                            if (jsonData.has(KEY_REQUEST_ID)) {
                                requestsDic.put(KEY_REQUEST_ID, jsonData.getString(KEY_REQUEST_ID));
                            }
                            if (jsonData.has(KEY_REQUEST_TEXT)) {
                                requestsDic.put(KEY_REQUEST_TEXT, jsonData.getString(KEY_REQUEST_TEXT));
                            }
                        } catch (JSONException jsonException) {
                        }
                    }
                }

                // Delivery happens even when the Graph call failed or parsing threw, so the caller
                // still gets the success object with its ids, only without the extra fields.
                delegateBackOnGLThread(new DefaultDelegate(pCallback), callbackId, requestsDic.toString());
            }
        }));
    }

    /**
     * Lists app requests through FacebookManager and delivers the response's inner JSON, or
     * "error" when the response has an error.
     */
    public static void getFBRequests(long pCallback, int callbackId) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookManager.getInstance().getAppRequests(new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        delegateBackOnGLThread(new DefaultDelegate(pCallback), callbackId, response.getError() == null ? response.getGraphObject().getInnerJSONObject().toString() : "error");
                    }
                });
            }
        });
    }

    public static void deleteFBRequest(final String requestId, long pCallback, int callbackId) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookManager.getInstance().deleteAppRequest(requestId, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        delegateBackOnGLThread(new DefaultDelegate(pCallback), callbackId, response.getError() == null ? response.getGraphObject().getInnerJSONObject().toString() : "error");
                    }
                });
            }
        });
    }

    /**
     * Fetches one request by id and delivers the response's whole inner JSON, without copying
     * individual fields out as fetchExtraDataAndDelegate does.
     */
    public static void getRequest(final String requestId, long pCallback, int callbackId) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookManager.getInstance().fetchRequest(requestId, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        delegateBackOnGLThread(new DefaultDelegate(pCallback), callbackId, response.getError() == null ? response.getGraphObject().getInnerJSONObject().toString() : "error");
                    }
                });
            }
        });
    }

    // hands the result to the delegate on the GL thread
    private static void delegateBackOnGLThread(final DefaultDelegate delegate, final int callbackId, final String data) {
        // Each caller passes a fresh DefaultDelegate built from pCallback, and invokeDelegate is
        // called from this posted runnable rather than directly from the Facebook callback.
        WordTiltApplication.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                DelegateManager.invokeDelegate(delegate, callbackId, data);
            }
        });
    }
}
