package com.meldelix.core.dapi;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used for batching a series of individual DAPI requests
 * into a single call.
 * Once the batch has executed, the contained requests are dropped from the DB
 * and each individual call in the response is passed to the listener.
 */

public class BatchedDAPIRequest extends DAPIRequest
{

    private static final long serialVersionUID = 73748531731703561L;
    private static final String TAG = BatchedDAPIRequest.class.getSimpleName();

    // List of requests comprising the batched request
    private List<DAPIRequest> mRequests;


    // App Authenticated constructor with a listener attached
    public BatchedDAPIRequest(String url, String appId, SocialUtil.SNID snid, String appSecret, ResponseListener<DAPIResponse> listener)
    {
        // The shared constructor runs first, so params are added after the listener is set. mType
        // stays null until the last line.
        this(url, listener);
        // Each value is stored under the same keys DAPIRequest uses, because encodePayload reads
        // them back by key.
        getParams().put(SECRET, appSecret);
        getParams().put(APP_ID, appId);
        getParams().put(SN_ID, snid.toString());
        mType = DAPIType.APP_AUTH;
    }

    // User Authenticated constructor with a listener attached
    public BatchedDAPIRequest(String url, String appId, SocialUtil.SNID snid, String userSession, String userId, ResponseListener<DAPIResponse> listener)
    {
        this(url, listener);
        getParams().put(SESSION, userSession);
        getParams().put(USER, userId);
        getParams().put(APP_ID, appId);
        getParams().put(SN_ID, snid.toString());
        mType = DAPIType.USER_AUTH;
    }

    // Common private constructor
    private BatchedDAPIRequest(String url, ResponseListener<DAPIResponse> listener)
    {
        super(url);
        if (listener != null)
        {
            setListener(listener);
        }
    }

    /**
     * The list is created on the first add. Requests are encoded in the order they were added, and
     * duplicates are kept.
     */
    public void addRequest(DAPIRequest request)
    {
        if (mRequests == null)
        {
            mRequests = new ArrayList<DAPIRequest>();
        }
        mRequests.add(request);
    }

    // Consolidate the list of requests into an encoded JSON payload
    @Override
    protected String encodePayload()
    {
        Log.d(TAG, "encoding payload in batched mode");
        String p = null;
        // If no request was ever added, the payload is null and the request is sent without a
        // body.
        if (mRequests != null)
        {
            try
            {
                JSONArray calls = new JSONArray();
                for (DAPIRequest request : mRequests)
                {
                    calls.put(request.getEncodedCall());
                }

                // Only the two auth types build a batch envelope. If mType is changed to MULTIPART
                // through the inherited enableMultiPart, the default branch runs and the payload
                // stays null.
                switch (mType)
                {
                    case USER_AUTH:
                        // User-auth batches are signed with the session alone. The stored user id
                        // is not part of the payload.
                        String session = getParams().get(SESSION);
                        p = DAPIEncoder.encodePayload(session, calls);
                        break;
                    case APP_AUTH:
                        String appId = getParams().get(APP_ID);
                        String snId = getParams().get(SN_ID);
                        String secret = getParams().get(SECRET);
                        p = DAPIEncoder.encodePayload(appId, snId, secret, calls);
                        break;
                    default:
                        Log.e(TAG, "Unsupported request type");
                        break;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error encoding batched dapi payload", e);
            }
        }
        return p;
    }

    @Override
    public void onPostExecute()
    {
        // drop the requests from the db since they are now managed by this request
        if (mRequests != null)
        {
            // Each contained request is dropped by tracking id before the listener runs. This
            // happens even when the batch failed.
            for (DAPIRequest req: mRequests)
            {
                ConnectionManager.INSTANCE.dropRequestFromDB(req.getTrackingId());
            }
        }

        ResponseListener<DAPIResponse> listener = getListener();
        if (listener != null)
        {
            // A transport failure is reported once for the whole batch, with no response object.
            if (hasErrors())
            {
                listener.onError(getErrorCode(), getErrorMessage(), null);
                Log.v(TAG, "response error " + getErrorMessage());
            }
            else
            {
                // handle the normal response
                String response = readResponse();
                Log.v(TAG, "batched response=" + response);

                DAPIResponse result = null;
                JSONArray calls = null;
                // inspect for errors
                try
                {
                    result = new DAPIResponse(response);
                    // A server-level failure produces one onError for the whole batch. No per-call
                    // callbacks follow.
                    if (!result.isSuccess())
                    {
                        Log.d(TAG, "response had an error and no calls");

                        // The message comes from the error's "message" key, or is "" when that key
                        // is absent.
                        if ((result.getError() != null) && (result.getError().has("message")))
                        {
                            listener.onError(getErrorCode(), result.getError().getString("message"), result);
                        }
                        else
                        {
                            listener.onError(getErrorCode(), "", result);
                        }
                        return;
                    }
                    else
                    {
                        calls = result.getCalls();
                    }
                }
                catch (Exception e)
                {
                    Log.d(TAG, "exception in response format: ", e);
                    // Reported once here; the no-calls branch below is not reached.
                    listener.onError(getErrorCode(), e.toString(), null);
                    return;
                }

                // handle the individual responses
                if (calls != null)
                {
                    try
                    {
                        int length = calls.length();
                        // A copy of the parsed batch object, mutated on every iteration, so the
                        // batch result handed to onError stays whole. Each DAPIResponse is rebuilt
                        // from toString(), so later overwrites do not reach earlier results.
                        JSONObject responseObject = new JSONObject(result.getResponse().toString());         // get full response from the batch
                        // There is one callback per entry, in response order. For example, 3 calls
                        // give 3 callbacks (onSuccess, or onError for a bad entry).
                        for (int i = 0; i < length; i++)
                        {
                            try
                            {
                                // This throws if the entry is not an object. The inner catch turns
                                // that into an onError for this entry, and the loop continues.
                                JSONObject call = calls.getJSONObject(i);
                                JSONArray callsArray = new JSONArray();
                                if (call != null)
                                {
                                    callsArray.put(call);                               // take a copy of the individual call as DAPIResponse stores an array of calls
                                }
                                responseObject.put("calls", callsArray); // override the response with individual call data
                                DAPIResponse dapiResponse = new DAPIResponse(responseObject.toString());
                                // Every per-call success reports the batch's single HTTP status
                                // and headers.
                                listener.onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), dapiResponse);
                            }
                            catch (Exception e)
                            {
                                // in the case of error, pass the full batch result as the response
                                Log.d(TAG, "exception: ", e);
                                listener.onError(getErrorCode(), e.toString(), result);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // in the case of error, pass the full batch result as the response
                        Log.d(TAG, "exception in response format: ", e);
                        listener.onError(getErrorCode(), e.toString(), result);
                    }
                }
                else
                {
                    Log.d(TAG, "response had no error and no calls");
                    // in the case of error, pass the full batch result as the response
                    listener.onError(getErrorCode(), response, result);
                }
            }
        }
    }

}
